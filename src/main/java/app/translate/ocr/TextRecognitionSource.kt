package app.translate.ocr

import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * Recognises the text of the image and emits it, or the recognizer's error. An image without text
 * is an error too, so that the screen tells that nothing was found.
 */
class TextRecognitionSource(private val image: FirebaseVisionImage) : FlowableOnSubscribe<FirebaseVisionText> {
    override fun subscribe(emitter: FlowableEmitter<FirebaseVisionText>) {
        FirebaseVision.getInstance().onDeviceTextRecognizer.processImage(image)
            .addOnSuccessListener { text ->
                if (text.textBlocks.isEmpty()) {
                    emitter.tryOnError(NoSuchElementException("no text recognised"))
                } else {
                    emitter.onNext(text)
                    emitter.onComplete()
                }
            }
            .addOnFailureListener { emitter.tryOnError(it) }
    }
}
