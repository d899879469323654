#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AAR dependencies into target/aar/{main,test}.
#  1. explodes every AAR, and unpacks its classes.jar (+ libs/*.jar) into target/classes
#     (main) or target/test-classes (test-only AARs) so kotlinc, javac and surefire see them;
#  2. runs Debian's aapt (v1) over src/main/res + every AAR's res/ to produce
#     target/generated-sources/r/**/R.java (app package + every library package) and the
#     binary resources APK target/android/resources.ap_;
#  3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
# Usage: android-resources.sh <basedir> <build-dir> <applicationId> <framework-res.apk>
set -euo pipefail
BASE=$1; OUT=$2; APP_ID=$3; FRAMEWORK=$4

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

EXPLODED=$OUT/aar/exploded
GEN=$OUT/generated-sources/r
AND=$OUT/android
rm -rf "$EXPLODED" "$GEN" "$AND"
mkdir -p "$EXPLODED" "$GEN" "$AND" "$OUT/classes" "$OUT/test-classes/com/android/tools"

extract() { # archive dest: unzip is ~10x faster than the JDK's jar (a JVM start each)
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

unpack_classes() { # aar-dir dest
  local d=$1 dest=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    extract "$j" "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}

RES_ARGS=()
declare -A LIB_RTXT=()
for scope in main test; do
  for aar in "$OUT/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d=$EXPLODED/$name
    mkdir -p "$d"
    extract "$aar" "$d"
    if [ $scope = main ]; then
      unpack_classes "$d" "$OUT/classes"
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES_ARGS+=(-S "$d/res")
        # resources for API 30+ (values-v31 ...) name framework resources that the API 29
        # framework-res.apk lacks (@android:color/system_neutral1_1000): drop them
        find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
          -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
        # AARs are built for aapt2; rewrite the aapt2-only forms aapt v1 rejects:
        #  <id name="x"/>  ("Found tag id where item is expected") -> <item type="id" name="x"/>
        #  <attr format="float" name="android:alpha"/> in a styleable (re-declaring a
        #  framework attr's format: "Attribute "android:alpha" has already been defined")
        #  -> <attr name="android:alpha"/>
        #  <dimen name="x">30%</dimen> ("Fraction types not allowed")
        #  -> <item name="x" type="dimen" format="fraction">30%</item>
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
          -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
        #  forward references "@id/x" to ids declared later/elsewhere (aapt v1: "No resource
        #  found that matches the given name") -> "@+id/x"
        find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
      # a library needs its own R class when its R.txt is non-empty
      if [ -s "$d/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        LIB_RTXT[$pkg]="${LIB_RTXT[$pkg]:-} $d/R.txt"
      fi
    else
      unpack_classes "$d" "$OUT/test-classes"
    fi
  done
done

# the copies are exploded now; drop them so a changed dependency leaves no stale AAR behind
rm -rf "$OUT/aar/main" "$OUT/aar/test"

# No manifest merger: the app's manifest is used as is, with ${applicationId} substituted.
sed "s/\${applicationId}/$APP_ID/g" "$BASE/src/main/AndroidManifest.xml" > "$AND/AndroidManifest.xml"

EXTRA_I=()
ASSETS_DIR=$BASE/src/main/assets
[ -d "$ASSETS_DIR" ] || { ASSETS_DIR=$AND/assets; mkdir -p "$ASSETS_DIR"; }

set -x
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$AND/AndroidManifest.xml" \
  -I "$FRAMEWORK" "${EXTRA_I[@]}" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -A "$ASSETS_DIR" \
  -J "$GEN" \
  --output-text-symbols "$AND" \
  -F "$AND/resources.ap_"
set +x

# R classes of the libraries: like AGP, each library package gets an R holding only the
# symbols listed in its own R.txt, with the ids aapt assigned in the app (target/android/R.txt).
# (aapt --extra-packages would instead write the app's full R, ~2 MB of source, per package.)
gen_r() { # package lib-R.txt...
  local pkg=$1 f; shift
  f=$GEN/$(echo "$pkg" | tr . /)/R.java
  mkdir -p "$(dirname "$f")"
  awk -v pkg="$pkg" '
    NR == FNR { all[$2 " " $3] = $0; next }
    { k = $2 " " $3; if ((k in all) && !(k in seen)) { seen[k] = 1; n[$2]++; body[$2] = body[$2] decl(all[k]) } }
    function decl(l,   t, f, v) {
      split(l, f, " "); v = substr(l, length(f[1] " " f[2] " " f[3] " ") + 1)
      return "    public static final " f[1] " " f[3] " = " v ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {\n  private R() {}"
      for (t in body) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", t, t, body[t]
      print "}"
    }' "$AND/R.txt" "$@" > "$f"
}
for pkg in "${!LIB_RTXT[@]}"; do
  # shellcheck disable=SC2086
  [ "$pkg" = "$APP_ID" ] || gen_r "$pkg" ${LIB_RTXT[$pkg]}
done

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$AND/AndroidManifest.xml
android_resource_apk=$AND/resources.ap_
android_merged_assets=$ASSETS_DIR
android_custom_package=$APP_ID
EOF
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, $(du -sh "$GEN" | cut -f1)"
