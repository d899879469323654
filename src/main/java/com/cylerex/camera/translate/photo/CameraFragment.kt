/*
 * Runs a photo-translation screen: a camera capture, a gallery pick or a shared image goes into a
 * crop view, and the cropped picture passes through text recognition and translation on Rx before
 * the merged result is shown. currentStatus holds one of the companion's STATE values and decides
 * what the control button, the back key and the finish button do; capture, gallery selection,
 * enterCameraState and enterResultState set it. Source and target language tags live in two
 * LiveData fields loaded from shared preferences, which the bottom-sheet pickers and the exchange
 * button write. Each translation subscription is kept in translateDisposable, and its results
 * reach the UI on the main thread through weakly held consumers.
 */
package com.cylerex.camera.translate.photo

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.ml.common.FirebaseMLException
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.photo.translation.R
import com.cylerex.TranslationController
import com.cylerex.base.view.WheelView
import com.cylerex.camera.edmodo.cropper.CropImageView
import com.cylerex.camera.translate.view.CaptureButton
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import app.translate.camera.CameraController
import app.translate.camera.CameraViewController
import app.translate.camera.CameraXController
import app.translate.ocr.BitmapTranslator
import app.translate.ocr.TextRecognitionSource
import app.translate.ocr.TranslateFunction
import app.translate.ocr.TranslateSubscriber
import app.util.EventReporter
import app.util.GraphicsUtils.mergeBitmaps
import app.util.GraphicsUtils.saveCameraPreference
import app.core.language.mapping.LanguageMaps
import app.core.translate.cropper.view.window.edge.Anchor
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Acts as the click listener for every control and as the camera's status listener, so user input
 * and camera callbacks both land in this one instance.
 */
@Keep
class CameraFragment : Fragment(), View.OnClickListener, CameraController.StatusListener {

    /**
     * Chosen in onViewCreated from TranslationController.engine; it must be set before anything
     * calls attach, resume, pause, setTorch or release on it.
     */
    lateinit var mCameraSource: CameraController
    private lateinit var mControlView: CaptureButton
    /**
     * Nullable, unlike the other views, so the helpers below stop early with ?: return or skip the
     * call through ?. when it is absent.
     */
    var mCropImageView: CropImageView? = null
    private lateinit var mSelectImage: ImageView

    /**
     * Crop rectangle of the last successful translation; croppedImage compares against it, and
     * enterResultState resets it to null.
     */
    var lastRectF: RectF? = null

    /**
     * Starts in the camera state. Event reports and several branches read it, so its value at the
     * moment of each call matters.
     */
    var currentStatus = STATE_CAMERA

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_camera, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new engine needs a branch here.
        mCameraSource = when (TranslationController.engine) {
            TranslationController.Engine.CAMERAX ->
                CameraXController()
            TranslationController.Engine.CAMERAVIEW ->
                CameraViewController()
        }
        // The order matters: mCameraSource is assigned above before initPreviewView attaches it,
        // initView fills the lateinit mControlView and mSelectImage before enterCameraState uses
        // them, and the receiver exists before registerBroadcast registers it.
        initPreviewView(view)
        initView(view)
        cameraBroadcastReceiver = KeyEventReceiver(this)
        registerBroadcast()
        enterCameraState()
        // readLanguage runs after initView has registered the LiveData observers, so the stored
        // tags reach the labels and exchangeState.
        readLanguage(view)
        // Runs after enterCameraState, so a shared image can move the screen on from the camera
        // state that was just entered.
        handleIntent()
        mCameraSource.setStatusListener(this)
    }

    /**
     * Only an ACTION_SEND launch carrying an EXTRA_STREAM Uri opens an image; any other launch
     * keeps the camera state.
     */
    private fun handleIntent() = with(requireActivity().intent) {
        if (this?.action == Intent.ACTION_SEND) {
            this?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let {
                setImageFromUri(it)
            }
        }
    }

    /**
     * Pauses the preview and switches the control button to its crop look; currentStatus is set by
     * the caller, not here.
     */
    private fun enterCropState() {
        mCameraSource.pause()
        mControlView.setState(mControlView.cropState)
        if (mCropImageView?.visibility != View.VISIBLE) {
            mCropImageView?.visibility = View.VISIBLE
        }
        // The translate and result states disable cropping; a new crop allows it again.
        mCropImageView?.isEnabled = true
        // INVISIBLE hides the torch and gallery buttons but keeps their layout space, so the views
        // around them do not move.
        flashLight?.visibility = View.INVISIBLE
        mSelectImage.visibility = View.INVISIBLE
    }

    /**
     * Leaves currentStatus and the crop view alone; setImageFromUri and the delayed enterCropState
     * handle those for the gallery flow.
     */
    private fun enterSelectImageState() {
        hideProgressBar()
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
    }

    private fun enterCameraState() {
        mCameraSource.resume()
        // Cancels a translation still in flight, so its result cannot land on the camera screen
        // later.
        translateDisposable?.takeIf { !it.isDisposed }?.run {
            dispose()
            translateDisposable = null
        }
        // Clearing the translator's text and result makes a later picker submit skip
        // retranslation, since that path needs both to be non-null.
        imgTranslate?.let {
            it.text = null
            it.resultBitmap = null
        }
        currentStatus = STATE_CAMERA
        mControlView.visibility = View.VISIBLE
        mControlView.setState(mControlView.cameraState)
        // Stops the click animation that onClick or enterTranslateState started.
        mControlView.animation?.run { cancel() }
        if (mCropImageView?.visibility != View.GONE) {
            mCropImageView?.visibility = View.GONE
        }
        flashLight?.visibility = View.VISIBLE

        mSelectImage.visibility = View.VISIBLE
        hideProgressBar()

        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
    }

    /**
     * Locks the language controls and the crop window while a translation runs; enterResultState
     * undoes each of these changes.
     */
    private fun enterTranslateState() {
        tvSourceLanguage?.isClickable = false
        tvTargetLanguage?.isClickable = false
        mControlView.setState(mControlView.cameraState)
        mControlView.startAnimation(mControlView.clickAnimation)
        mControlView.isClickable = false
        // An alpha of 102 out of 255 is 40 percent opacity; enterResultState sets 255 again.
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.background?.alpha = 102
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.isClickable = false
        tvSourceLanguage?.setTextColor(
            ContextCompat.getColor(requireContext(),
                R.color.camera_tool_bg2)
        )
        tvTargetLanguage?.setTextColor(
            ContextCompat.getColor(requireContext(),
                R.color.camera_tool_bg2)
        )
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha = 0.5f
        mCropImageView?.isEnabled = false
    }

    /**
     * Restores what enterTranslateState dimmed and picks the result state from where the crop came
     * from.
     */
    private fun enterResultState() {
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
        mControlView.animation?.run { cancel() }
        mControlView.setState(mControlView.resultState)
        mControlView.isClickable = true
        mControlView.visibility = View.VISIBLE
        // Only a gallery crop leads to the gallery result; any other current state gives the
        // camera result.
        currentStatus = if (currentStatus == STATE_CROP_FROM_GALLERY) {
            STATE_RESULT_FROM_GALLERY
        } else {
            STATE_RESULT_FROM_CAMERA
        }

        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.background?.alpha = 255
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.isClickable = true
        tvSourceLanguage?.setTextColor(
            ContextCompat.getColor(requireContext(),
                R.color.camera_tool_bg)
        )
        tvTargetLanguage?.setTextColor(
            ContextCompat.getColor(requireContext(),
                R.color.camera_tool_bg)
        )
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha = 1.0f
        // Clears the rectangle that recognitionSuccess has just stored, so the equality check in
        // the next croppedImage call does not match.
        lastRectF = null
        mCropImageView?.isEnabled = false
    }

    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment;
     * onImageSaved posts its UI work through it.
     */
    var cameraHandler = Handler()
    private fun initView(view: View) {
        mControlView = view.findViewById(R.id.btn_control)
        mControlView.setOnClickListener(this)
        mCropImageView = view.findViewById(R.id.iv_preview)

        mSelectImage = view.findViewById(R.id.iv_select_image)
        mSelectImage.setOnClickListener(this)
        view.findViewById<View>(R.id.language_selector).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_finish).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_exchange).setOnClickListener(this)
        flashLight = view.findViewById(R.id.torch_selector)
        flashLight?.setOnClickListener(this)

        tvSourceLanguage = view.findViewById(R.id.tv_source_language)
        tvTargetLanguage = view.findViewById(R.id.tv_target_language)
        tvSourceLanguage?.setOnClickListener(this)
        tvTargetLanguage?.setOnClickListener(this)

        // Both observers are bound to viewLifecycleOwner, so they stop when the view is destroyed,
        // and a new view registers fresh ones.
        sourceLiveData.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(languageTag: String) {
                tvSourceLanguage?.let {
                    // The label shows the language name in the device's default locale; on an
                    // English device the tag "fr" shows as "French".
                    it.text = Locale.forLanguageTag(languageTag).displayLanguage
                }
            }
        })
        targetLiveData.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(languageTag: String) {
                tvTargetLanguage?.let {
                    it.text = Locale.forLanguageTag(languageTag).displayLanguage
                }
                // Every target change checks again whether the exchange button may be enabled.
                exchangeState()
            }
        })

        // Keep the content above the navigation bar
        view.setPadding(view.paddingLeft,
            view.paddingTop,
            view.paddingRight,
            view.context.resources.getDimensionPixelSize(
                view.context.resources.getIdentifier("navigation_bar_height",
                    "dimen",
                    "android"))
        )
    }

    /**
     * Loads both tags from the prefer_camera preferences into the LiveData, and the observers then
     * update the labels.
     */
    private fun readLanguage(view: View) {
        val preferences = view.context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)
        val locale = Locale.getDefault().toLanguageTag()
        // A missing source tag falls back to English ("en"); the ?: also covers a stored null.
        val lang = preferences.getString("key_source_lang",
            Locale.ENGLISH.language) ?: "en"

        // A missing target tag falls back to the device locale's full tag, such as "de-DE".
        val targetLang = preferences.getString(PREFER_KEY_TARGET_LANG, locale) ?: locale
        sourceLiveData.value = lang
        targetLiveData.value = targetLang
    }

    /**
     * Builds a bottom sheet with a source wheel and a target wheel preset to the current tags.
     * Each wheel move saves its preference at once through LanguageSelectListener; submit reloads
     * the preferences and may retranslate.
     */
    @SuppressLint("InflateParams")
    private fun languagePicker(context: Context, anchorView: View) {
        val mBottomSheetDialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.layout_language_picker, null)
        mBottomSheetDialog.setContentView(view)

        val window: Window? = mBottomSheetDialog.window
        // Makes the material bottom sheet container transparent so that only the inflated layout
        // draws a background.
        window?.findViewById<View>(R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)

        val sourcePicker = view.findViewById<WheelView>(R.id.np_source_picker)
        val targetPicker = view.findViewById<WheelView>(R.id.np_target_picker)
        val submit = view.findViewById<View>(R.id.submit_language)

        val source = supportSourceLanguages()
        val sourceNumber = source.size()
        // Index of the current tag in the supported list; with no value or no match the wheel
        // starts at entry 0. For a list "en,fr,de" and a value "fr" the index is 1.
        val sourceSelectedIndex = sourceLiveData.value?.let { language ->
            (0..sourceNumber).firstOrNull {
                source[it]?.toLanguageTag() == language
            }
        } ?: 0

        // Names are filled in list order, so a wheel position equals the LocaleListCompat index
        // that LanguageSelectListener reads back.
        var languageNames = arrayOfNulls<String>(sourceNumber)
        for (index in 0 until sourceNumber) {
            languageNames[index] = source[index].displayLanguage
        }
        sourcePicker.setData(languageNames.toList())
        sourcePicker.setSelectedItemPosition(sourceSelectedIndex)

        val target = supportTargetLanguages()
        val targetNumber = target.size()
        val targetSelectedIndex = targetLiveData.value?.let { language ->
            (0..targetNumber).firstOrNull {
                target[it]?.toLanguageTag() == language
            }
        } ?: 0
        // The target wheel is built the same way from the target list, reusing the names variable.
        languageNames = arrayOfNulls(targetNumber)
        for (index in 0 until targetNumber) {
            languageNames[index] = target[index].displayLanguage
        }
        targetPicker.setData(languageNames.toList())
        targetPicker.setSelectedItemPosition(targetSelectedIndex)

        // One listener for both wheels; it tells them apart by comparing against sourcePicker.
        val listener = LanguageSelectListener(sourcePicker, source, target, context)
        sourcePicker.setOnItemSelectedListener(listener)
        targetPicker.setOnItemSelectedListener(listener)

        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // reload the languages the pickers saved
                readLanguage(submit)
                mBottomSheetDialog.takeIf { it.isShowing }?.dismiss()
                val success = SuccessConsumer(this@CameraFragment)
                val fail = FailureConsumer(this@CameraFragment)
                // Retranslation needs a picture in the crop view and a translator kept from an
                // earlier croppedImage run.
                val image = mCropImageView
                val drawable = image?.drawable
                val bitmap = drawable?.toBitmap() // provided by androidx-ktx
                val translator = imgTranslate
                val sourceLanguage = sourceLiveData.value
                val targetLanguage = targetLiveData.value
                if (image != null && drawable != null && bitmap != null
                    && translator != null && sourceLanguage != null && targetLanguage != null) {
                    val texts = translator.text
                    // A translator is reused only when it still holds recognized text and a result
                    // bitmap; it takes the new tags, and TranslateSubscriber gets the stored text
                    // and result bitmap instead of the picture being recognized again.
                    val flowable = if (texts != null) {
                        translator.sourceLanguage = sourceLanguage
                        translator.targetLanguage = targetLanguage
                        val ctx = translator.context
                        val result = translator.resultBitmap
                        if (result != null) {
                            Flowable.create(
                                TranslateSubscriber(translator, ctx, texts, result),
                                BackpressureStrategy.BUFFER)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                    // A null flowable means nothing runs. Kept in translateDisposable, so that
                    // enterCameraState and onDestroyView cancel it.
                    flowable?.let {
                        // BitmapMapper merges each output with the crop view's current picture.
                        // The stream ends at ON_DESTROY, runs on the single scheduler and delivers
                        // to the consumers on the main thread, as in croppedImage.
                        translateDisposable = it.bindUntilEvent(this@CameraFragment, Lifecycle.Event.ON_DESTROY)
                            .map(BitmapMapper(bitmap))
                            .subscribeOn(Schedulers.single())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(success, fail)
                    }
                }

                // The event goes out whenever both tags exist, whether a retranslation started or
                // not.
                val oSourceLang = sourceLiveData.value
                val oTargetLang = targetLiveData.value
                if (oSourceLang != null && oTargetLang != null) {
                    EventReporter.sendEvent(
                        "PT_lan_click_success",
                        "source_target_language",
                        "$oSourceLang&$oTargetLang"
                    )
                }
            }
        })

        // The language bar is hidden while the sheet is showing and is shown again when the sheet
        // is dismissed.
        mBottomSheetDialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialogInterface: DialogInterface) {
                requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.visibility =
                    View.INVISIBLE
            }
        })
        mBottomSheetDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialogInterface: DialogInterface) {
                requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.visibility =
                    View.VISIBLE
            }
        })

        targetPicker.setVibratorEnable(true)
        sourcePicker.setVibratorEnable(true)
        mBottomSheetDialog.show()
    }

    /**
     * Parses the comma-separated tag string on every call; the string itself is read only once,
     * through the lazy delegate below.
     */
    private fun supportSourceLanguages(): LocaleListCompat {
        return LocaleListCompat.forLanguageTags(sourceSupportLanguages)
    }

    /**
     * exchangeState also uses this raw string.
     */
    private val sourceSupportLanguages by lazy {
        TranslateHelper.sourceSupportLanguages
    }

    private fun supportTargetLanguages(): LocaleListCompat {
        return LocaleListCompat.forLanguageTags(targetSupportLanguages)
    }

    private val targetSupportLanguages by lazy {
        TranslateHelper.targetSupportLanguages
    }

    /**
     * Swaps the two tags, saving both to preferences before it updates the LiveData; if either tag
     * is null nothing changes. Source "en" and target "fr" become source "fr" and target "en", and
     * the target observer then checks the exchange button again.
     */
    private fun exchangeLanguage(context: Context) {
        // exchange language
        val newSource = targetLiveData.value ?: return
        val newTarget = sourceLiveData.value ?: return
        saveCameraPreference(context, "key_source_lang", newSource)
        saveCameraPreference(context, PREFER_KEY_TARGET_LANG, newTarget)
        sourceLiveData.value = newSource
        targetLiveData.value = newTarget
    }

    private fun initPreviewView(view: View) {
        val container = view.findViewById<ViewGroup>(R.id.preview_container)
        mCameraSource.attach(requireContext(), container, this)
    }

    /**
     * Any camera setup failure shows the blocking alert that closes the activity.
     */
    override fun cameraInitializeFail(exception: Exception) {
        showErrorAlert(requireContext(), exception)
    }

    private fun takePicture(context: Context) {
        mCameraSource.takePicture()
    }

    /**
     * Posting runs the state change, the layout switch and the image load on cameraHandler's
     * looper, in that order.
     */
    private fun onImageSaved(b: ByteArray) {
        cameraHandler.post {
            currentStatus =
                STATE_CROP_FROM_CAMERA
            cropImageMatchParent()
            showCropImageView(b)
        }
    }

    /**
     * Used for camera shots: it sets both sizes to 0 and scales with CENTER_CROP, so the picture
     * fills the view and any overflow is cut off.
     */
    private fun cropImageMatchParent() {
        val mCropImageView = mCropImageView ?: return
        val layoutParams = mCropImageView.layoutParams ?: return
        layoutParams.width = 0
        layoutParams.height = 0
        mCropImageView.layoutParams = layoutParams
        mCropImageView.scaleType = ImageView.ScaleType.CENTER_CROP
    }

    /**
     * Used for gallery images: it sets both sizes to MATCH_PARENT and scales with FIT_CENTER, so
     * the whole picture shows, with margins where the aspect ratios differ.
     */
    private fun cropImageWrapContent() {
        val mCropImageView = mCropImageView ?: return
        val layoutParams = mCropImageView.layoutParams ?: return
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        mCropImageView.layoutParams = layoutParams
        mCropImageView.scaleType = ImageView.ScaleType.FIT_CENTER
    }

    @Suppress("SameParameterValue")
    private fun showCropImageView(data: ByteArray? = null, uri: Uri? = null) {
        val mCropImageView = mCropImageView ?: return
        if (data != null) {
            Glide.with(this).load(data).into(mCropImageView)
        } else {
            Glide.with(this).load(uri).into(mCropImageView)
        }
        // The crop state is entered 100 ms after the load is started, without waiting for Glide to
        // finish.
        mCropImageView.postDelayed({ enterCropState() }, 100)
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which finishes the hosting
     * activity.
     */
    private fun showErrorAlert(context: Context, exc: Exception) {
        val okClicked = DialogInterface.OnClickListener { _, _ ->
            activity?.finish()
        }
        AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.camera_unavailable)
            .setPositiveButton(android.R.string.ok, okClicked)
            .setCancelable(false)  //设置对话框外区域不可取消
            .create()
            .show()
    }

    /**
     * Translates the current crop: it skips a repeat of the last rectangle, grabs the bitmaps,
     * locks the UI, maps the language tags and starts the Rx chain.
     */
    private fun croppedImage(context: Context) {
        val rectF =
            RectF(Anchor.LEFT.value,
                Anchor.TOP.value,
                Anchor.RIGHT.value,
                Anchor.BOTTOM.value)
        // Returns without any feedback when the crop rectangle equals lastRectF.
        if (rectF == lastRectF) return

        var cropBitmap: Bitmap? = null
        var original: Bitmap? = null
        // An exception while cropping, or a null crop or drawable, ends in recognitionFailure with
        // no throwable, which shows the no-content message; the return inside finally ends the
        // method in that case.
        try {
            cropBitmap = mCropImageView?.croppedImage
            original = mCropImageView?.drawable?.toBitmap()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (cropBitmap == null || original == null) {
                recognitionFailure()
                return
            }
        }
        // The UI is locked only after both bitmaps exist, so a failed grab leaves the crop state
        // usable.
        showProgressBar()
        enterTranslateState()
        val source = sourceLiveData.value ?: "en"
        val target = targetLiveData.value ?: "en"
        // Tags go through LanguageMaps.localeToGoogleLanguage; an unknown tag and a null LiveData
        // value both end up as "en".
        val from = LanguageMaps.localeToGoogleLanguage[source] ?: "en"
        val to = LanguageMaps.localeToGoogleLanguage[target] ?: "en"
        val translateFlowable = translateImage(context, cropBitmap, from, to)
        val success = SuccessConsumer(this)
        val fail = FailureConsumer(this)

        // The translated output is merged with the full picture, not the crop, using the
        // result_mask color. The work runs on the single scheduler, and the consumers run on the
        // main thread.
        translateDisposable = translateFlowable.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .map(Function<Bitmap, Bitmap> {
                mergeBitmaps(original, it,
                    ContextCompat.getColor(requireContext(), R.color.result_mask))
            })
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(success, fail)
    }

    /**
     * Also stores the new translator in imgTranslate, where the language picker's submit can reuse
     * it.
     */
    private fun translateImage(

        context: Context,
        bitmap: Bitmap,
        sourceLanguage: String,
        targetLanguage: String
    ): Flowable<Bitmap> {
        val translator =
            BitmapTranslator(context, bitmap, sourceLanguage, targetLanguage).also {
                imgTranslate = it
            }
        val image = FirebaseVisionImage.fromBitmap(translator.sourceBitmap)
        // TextRecognitionSource emits into a buffered Flowable, and each emission is flat-mapped
        // through TranslateFunction on the single scheduler.
        return Flowable.create(
            TextRecognitionSource(image),
            BackpressureStrategy.BUFFER
        ).observeOn(Schedulers.single())
            .flatMap(TranslateFunction(translator, image, translator.context))
            .subscribeOn(Schedulers.single())
    }

    /**
     * Set by croppedImage and by the picker's submit.
     */
    var translateDisposable: Disposable? = null

    /**
     * Called with no throwable for a failed crop, and with the stream's error from
     * FailureConsumer.
     */
    private fun recognitionFailure(throwable: Throwable? = null) {
        hideProgressBar()
        showTranslateError(throwable)
    }

    /**
     * Shows the merged bitmap in the crop view and records the crop rectangle; success events are
     * sent only from the two crop states.
     */
    private fun recognitionSuccess(newBitmap: Bitmap) {
        if (isDetached) return
        mCropImageView?.setImageBitmap(newBitmap)
        hideProgressBar()
        lastRectF =
            RectF(Anchor.LEFT.value,
                Anchor.TOP.value,
                Anchor.RIGHT.value,
                Anchor.BOTTOM.value)
        // send event success
        when (currentStatus) {
            STATE_CROP_FROM_GALLERY -> {
                EventReporter.sendEvent("PT__gallery_click_success")
            }
            STATE_CROP_FROM_CAMERA -> {
                EventReporter.sendEvent("PT__camera_click_success")
            }
        }
    }

    private fun showProgressBar() {
        view?.findViewById<LottieAnimationView>(R.id.progress)?.run {
            if (visibility != View.VISIBLE) {
                visibility = View.VISIBLE
            }
        }
    }

    private fun hideProgressBar() {
        view?.findViewById<LottieAnimationView>(R.id.progress)?.run {
            if (visibility != View.GONE) {
                visibility = View.GONE
            }
        }
    }

    /**
     * Picks the message from the error type: FirebaseMLException gives the model-download message,
     * IOException the network message, and anything else, null included, the no-content message.
     */
    private fun showTranslateError(throwable: Throwable? = null) {
        val view = view ?: return
        val isMLException = throwable is FirebaseMLException
        @Suppress("MoveVariableDeclarationIntoWhen")
        val messageRes = if (isMLException) {
            R.string.waiting_recognition_model_download
        } else {
            when (throwable) {
                is IOException -> {
                    R.string.network_unavailable
                }
                else -> {
                    R.string.no_content_identified
                }
            }
        }
        // The toast hides itself 2000 ms after it is shown.
        view.findViewById<LinearLayout>(R.id.fail_toast)?.visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.fail_toast_text)?.setText(messageRes)
        view.findViewById<LinearLayout>(R.id.fail_toast)?.postDelayed({
            view.findViewById<LinearLayout>(R.id.fail_toast)?.visibility = View.GONE
        }, 2000)
        // send event fail
        when (currentStatus) {
            STATE_CROP_FROM_GALLERY -> {
                when {
                    isMLException -> {
                        EventReporter.sendEvent("PT__gallery_click_fail",
                            "errorcode",
                            "timeout")
                    }
                    throwable is IOException -> {
                        EventReporter.sendEvent("PT__gallery_click_fail",
                            "errorcode",
                            "network_problem")
                    }
                    else -> {
                        EventReporter.sendEvent("PT__gallery_click_fail",
                            "errorcode",
                            "translation_fail")
                    }
                }
            }
            STATE_CROP_FROM_CAMERA -> {
                when {
                    isMLException -> {
                        EventReporter.sendEvent("PT__camera_click_fail",
                            "errorcode",
                            "timeout")
                    }
                    throwable is IOException -> {
                        EventReporter.sendEvent("PT__camera_click_fail",
                            "errorcode",
                            "network_problem")
                    }
                    else -> {
                        EventReporter.sendEvent("PT__camera_click_fail",
                            "errorcode",
                            "translation_fail")
                    }
                }
            }
        }
    }

    /**
     * Drops the picture when the fragment is detached or its activity is destroyed, so no view
     * work runs on a screen that is gone.
     */
    override fun onPicturetaked(data: ByteArray) {
        val activity = activity
        if (!isDetached && activity != null && !activity.isDestroyed) {
            onImageSaved(data)
        }
    }

    /**
     * Not an override here; it shows the same alert, which finishes the activity, as a setup
     * failure does.
     */
    fun onPicturetakeFail(exception: Exception) {
        val context = requireActivity()
        showErrorAlert(context, exception)
    }

    /**
     * Only the values 0 and 1 change the torch checkbox; any other value is ignored.
     */
    override fun onStatusChange(state: Int) {
        when (state) {
            0 -> {
                flashLight?.isChecked = true
            }
            1 -> {
                flashLight?.isChecked = false
            }
        }
    }

    private var flashLight: CheckBox? = null
    private var tvSourceLanguage: TextView? = null
    private var tvTargetLanguage: TextView? = null

    /**
     * Both start as "en"; readLanguage replaces them with the stored or default tags during
     * onViewCreated.
     */
    private val sourceLiveData = MutableLiveData("en")
    private val targetLiveData = MutableLiveData("en")

    /**
     * Translator from the last croppedImage run; enterCameraState clears its text and result.
     */
    private var imgTranslate: BitmapTranslator? = null

    private lateinit var cameraBroadcastReceiver: KeyEventReceiver
    /**
     * Time of the last click, accepted or rejected, used by the 300 ms guard in onClick.
     */
    private var singleClickTime: Long = 0
    override fun onClick(v: View) {
        val timeMillis = System.currentTimeMillis()
        // A rejected click also moves the timestamp, so taps kept under 300 ms apart are all
        // dropped. With taps at 0, 200, 450 and 800 ms, the first is handled, 200 and 450 are
        // dropped, and 800 is handled because 800 − 450 = 350.
        if (timeMillis - singleClickTime < 300) { // 单击时间间隔距离设为 300ms
            singleClickTime = timeMillis
            return
        }
        singleClickTime = timeMillis
        when (v.id) {
            R.id.btn_control -> {
                val context = v.context
                // The control button needs a connected network in every state, even to take a
                // picture or to go back to the camera; without one it shows a snackbar and does
                // nothing else.
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                        as ConnectivityManager
                val networkInfo = manager.activeNetworkInfo
                val networkAvailable: Boolean =
                    networkInfo?.run {
                        isAvailable && isConnected
                    } == true
                if (!networkAvailable) {
                    Snackbar.make(v,
                        R.string.network_unavailable,
                        Snackbar.LENGTH_SHORT).show()
                    return
                }
                mControlView.startAnimation(mControlView.clickAnimation)
                when (currentStatus) {
                    STATE_CAMERA -> {
                        takePicture(v.context)
                        EventReporter.sendEvent("PT_camera_click")
                    }
                    // croppedImage does not change currentStatus, so the inner check still sees
                    // the crop state and reports the camera event.
                    STATE_CROP_FROM_CAMERA -> {
                        croppedImage(v.context)
                        when (currentStatus) {
                            STATE_CROP_FROM_CAMERA -> {
                                EventReporter.sendEvent("PT_camera_iden_click")
                            }
                            STATE_CROP_FROM_GALLERY -> {
                                EventReporter.sendEvent("PT_gallery_iden_click")
                            }
                        }
                    }
                    // The same steps as the camera crop; here the inner check reports the gallery
                    // event.
                    STATE_CROP_FROM_GALLERY -> {
                        croppedImage(v.context)
                        when (currentStatus) {
                            STATE_CROP_FROM_CAMERA -> {
                                EventReporter.sendEvent("PT_camera_iden_click")
                            }
                            STATE_CROP_FROM_GALLERY -> {
                                EventReporter.sendEvent("PT_gallery_iden_click")
                            }
                        }
                    }
                    // From either result state the button starts over with the camera.
                    STATE_RESULT_FROM_CAMERA, STATE_RESULT_FROM_GALLERY -> {
                        enterCameraState()
                    }
                }
            }

            R.id.iv_select_image -> {
                // The picked image comes back through onActivityResult under
                // REQUEST_CODE_SELECT_IMAGE.
                val intent = Intent(Intent.ACTION_PICK).setType("image/*")
                startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE)
                EventReporter.sendEvent("PT_gallery_click")
            }

            R.id.torch_selector -> {
                // A CheckBox toggles itself before its click listener runs, so the new checked
                // value is what goes to the camera.
                mCameraSource.setTorch((v as? Checkable)?.isChecked == true)
                EventReporter.sendEvent("PT_flash_click")
            }

            // All three language views open the same picker; the event's type number records the
            // state it was opened from, for example 4 for a camera crop.
            R.id.tv_source_language,
            R.id.tv_target_language, R.id.language_selector -> {
                languagePicker(v.context, v)
                when (currentStatus) {
                    STATE_CAMERA -> {
                        EventReporter.sendEvent("PT_lan_click", "type", "1")
                    }
                    STATE_CROP_FROM_CAMERA -> {
                        EventReporter.sendEvent("PT_lan_click", "type", "4")
                    }
                    STATE_CROP_FROM_GALLERY -> {
                        EventReporter.sendEvent("PT_lan_click", "type", "2")
                    }
                    STATE_RESULT_FROM_CAMERA -> {
                        EventReporter.sendEvent("PT_lan_click", "type", "5")
                    }
                    STATE_RESULT_FROM_GALLERY -> {
                        EventReporter.sendEvent("PT_lan_click", "type", "3")
                    }
                }
            }

            R.id.iv_exchange -> {
                exchangeLanguage(v.context)
            }
            // From a crop, finish returns to the camera; from the camera or a result state, it
            // closes the activity.
            R.id.iv_finish -> when (currentStatus) {
                STATE_CROP_FROM_CAMERA, STATE_CROP_FROM_GALLERY -> {
                    // same as capture for result action
                    enterCameraState()
                }
                else -> activity?.finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {

            REQUEST_CODE_SELECT_IMAGE -> {

                // A cancelled pick returns no data, so the screen stays as it was.
                data?.data?.let {
                    currentStatus =
                        STATE_CROP_FROM_GALLERY
                    setImageFromUri(it)
                }
            }
            // The two language request codes only save the preference; the LiveData and labels
            // pick the new value up at the next readLanguage call.
            REQUEST_CODE_SELECT_SOURCE_LANGUAGE -> {
                val context = this.context ?: return
                val newSourceLanguageTag = data?.getStringExtra("languageTag") ?: return
                saveCameraPreference(context, "key_source_lang", newSourceLanguageTag)
            }
            REQUEST_CODE_SELECT_TARGET_LANGUAGE -> {
                val context = this.context ?: return
                val newTargetLanguageTag = data?.getStringExtra("languageTag") ?: return
                saveCameraPreference(context, PREFER_KEY_TARGET_LANG, newTargetLanguageTag)
            }
        }
    }

    /**
     * Entry point for gallery and shared images; it sets the gallery crop state before the load,
     * so the next control click crops and translates.
     */
    fun setImageFromUri(uri: Uri) {
        currentStatus =
            STATE_CROP_FROM_GALLERY
        cropImageWrapContent()
        showCropImageView(uri = uri)
        enterSelectImageState()
    }

    private fun exchangeState() {
        // check exchange button status
        val currentTarget = targetLiveData.value ?: return
        // contains on the raw comma-separated string is a substring test, so the button is enabled
        // whenever the target tag appears anywhere in the source list text.
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isEnabled =
            sourceSupportLanguages.contains(currentTarget)
    }

    private fun registerBroadcast() {
        // The receiver listens only on the app's LocalBroadcastManager for "key_event_action";
        // onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(cameraBroadcastReceiver, IntentFilter("key_event_action"))
    }

    private fun unregisterBroadcast() {
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(cameraBroadcastReceiver)
    }

    override fun onPause() {
        super.onPause()
        // Turns the torch off on every pause.
        mCameraSource.setTorch(false)
    }

    /**
     * Cancels translation, a picker retranslation included, and releases the camera.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters first so no key event can start a capture while the translation and the
        // camera are being torn down.
        unregisterBroadcast()
        translateDisposable?.takeIf { !it.isDisposed }?.run {
            dispose()
            translateDisposable = null
        }
        mCameraSource.release()
    }

    /**
     * Turns local key-event broadcasts into screen actions; the fragment is held weakly, so the
     * receiver does not keep it reachable.
     */
    class KeyEventReceiver(cameraFragment: CameraFragment) : BroadcastReceiver() {
        val fragmentRef = WeakReference(cameraFragment)
        override fun onReceive(context: Context, intent: Intent) {
            val fragment = fragmentRef.get() ?: return
            val isEvent = intent.action == "key_event_action"
            if (!isEvent) {
                return
            }
            // An intent without the extra counts as volume down and takes a picture.
            val keyCode = intent.getIntExtra("key_event_extra", KeyEvent.KEYCODE_VOLUME_DOWN)
            when (keyCode) {
                // Volume down takes a picture in any state.
                KeyEvent.KEYCODE_VOLUME_DOWN -> fragment.takePicture(context)
                KeyEvent.KEYCODE_BACK ->
                    when (fragment.currentStatus) {
                        // Back returns to the camera from a crop or a result state; from the
                        // camera state it finishes the activity.
                        STATE_CROP_FROM_CAMERA, STATE_CROP_FROM_GALLERY, STATE_RESULT_FROM_CAMERA,
                        STATE_RESULT_FROM_GALLERY -> fragment.enterCameraState()
                        else -> fragment.activity?.finish()
                    }
                else -> return
            }
        }
    }

    /**
     * Error consumer for the translation streams, holding the fragment weakly and doing nothing
     * once it is gone or detached.
     */
    class FailureConsumer(cameraFragment: CameraFragment) : Consumer<Throwable> {
        val fragmentRef = WeakReference(cameraFragment)
        override fun accept(t: Throwable?) {
            val fragment = fragmentRef.get() ?: return
            if (!fragment.isDetached) {
                fragment.requireContext()
                t?.printStackTrace()
                // recognitionFailure runs first because its event report reads the crop state,
                // which enterResultState then overwrites. enterResultState undoes the
                // translate-state dimming that enterCameraState does not restore, and
                // enterCameraState then resets to the camera.
                fragment.recognitionFailure(t)
                fragment.enterResultState()
                fragment.enterCameraState()
            }
        }
    }

    /**
     * Success consumer for the translation streams, holding the fragment weakly.
     */
    class SuccessConsumer(cameraFragment: CameraFragment) : Consumer<Bitmap> {
        val fragmentRef = WeakReference(cameraFragment)
        override fun accept(t: Bitmap) {
            val fragment = fragmentRef.get() ?: return
            if (!fragment.isDetached) {
                // recognitionSuccess must run before enterResultState, because its event reads the
                // crop state and enterResultState replaces it with a result state.
                fragment.recognitionSuccess(t)
                fragment.enterResultState()
            }
        }
    }

    companion object {
        /**
         * Screen states stored in currentStatus; the code checks them only for equality.
         */
        const val STATE_CAMERA = 100
        const val STATE_CROP_FROM_CAMERA = 200
        const val STATE_SELECT_IMAGE = 300
        const val STATE_RESULT_FROM_CAMERA = 400
        const val STATE_RESULT_FROM_GALLERY = 401
        const val STATE_CROP_FROM_GALLERY = 500
        /**
         * Request codes that onActivityResult tells apart; the two language codes are handled
         * there only.
         */
        const val REQUEST_CODE_SELECT_IMAGE = 1000
        const val REQUEST_CODE_SELECT_SOURCE_LANGUAGE = 1100
        const val REQUEST_CODE_SELECT_TARGET_LANGUAGE = 1200
        const val PREFER_KEY_TARGET_LANG = "key_target_lang"
    }
}
