/*
 * Serves as an RxJava Function for a flatMap-style chain. Given the recognized text, it stores
 * that text and the image's bitmap on the shared translator and returns a Flowable. The
 * translation itself runs in TranslateSubscriber each time that Flowable is subscribed, not when
 * apply is called.
 */
package app.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher

class TranslateFunction(
    private val translator: BitmapTranslator,
    private val image: FirebaseVisionImage,
    private val context:Context
) : Function<FirebaseVisionText, Publisher<out Bitmap>> {
    override fun apply(text: FirebaseVisionText):
            Publisher<out Bitmap> {
        translator.setFirebaseVisionText(text)
        translator.setResultBitmap(image.bitmap)
        val bitmap = image.bitmap
        // BUFFER holds the single emitted bitmap until downstream requests it.
        return Flowable.create(
            TranslateSubscriber(translator, context, text, bitmap),
            BackpressureStrategy.BUFFER
        )
    }

}
