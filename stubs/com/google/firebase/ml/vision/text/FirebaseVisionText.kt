// Stand-in for Firebase ML Kit vision (not served here): recognised text, block by block, in the
// image's pixels.
package com.google.firebase.ml.vision.text

import android.graphics.Point
import android.graphics.Rect

class FirebaseVisionText(val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val cornerPoints: Array<Point>?)
}
