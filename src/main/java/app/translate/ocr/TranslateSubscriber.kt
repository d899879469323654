package app.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

class TranslateSubscriber(
    private val translator: BitmapTranslator, private val context: Context,
    private val text: FirebaseVisionText, private val bitmap: Bitmap
) : FlowableOnSubscribe<Bitmap> {
    /**
     * Emits at most one bitmap, then completes, or one error, and skips both once the subscriber
     * has cancelled.
     */
    override fun subscribe(emitter: FlowableEmitter<Bitmap>) {
        try {
            val result = translator.translateBitmap(context, text, bitmap)
            if (!emitter.isCancelled) {
                emitter.onNext(result)
                emitter.onComplete()

            }
        } catch (e: Exception) {
            if (!emitter.isCancelled) {
                // tryOnError returns false instead of reaching the global error handler if the
                // stream has already ended.
                emitter.tryOnError(e)
            }
        }
    }
}
