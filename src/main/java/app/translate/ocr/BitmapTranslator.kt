/*
 * Paints translations over the text recognized in a bitmap. translateBitmap copies the source into
 * a new bitmap. For each text block that has a bounding box and corner points, it translates the
 * block's text, renders the result in a white text view the size of the box, and draws that image
 * at the block's first corner point. text and resultBitmap are filled in by TranslateFunction but
 * not read by translateBitmap, which takes its inputs as arguments.
 */
package app.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.photo.translation.R
import com.cylerex.camera.translate.trans.HiTranslator

class BitmapTranslator(val context: Context, val sourceBitmap: Bitmap, var sourceLanguage:String, var targetLanguage:String) {
    var text: FirebaseVisionText? = null
    // The property's own JVM setter takes another name, so that setResultBitmap below stays.
    @set:JvmName("assignResultBitmap")
    var resultBitmap: Bitmap? = null

    fun setFirebaseVisionText(text: FirebaseVisionText?) {
        this.text = text
    }

    fun setResultBitmap(resultBitmap: Bitmap?) {
        this.resultBitmap = resultBitmap
    }

    /**
     * Runs one translation request per block through execute() on the calling thread;
     * TranslateSubscriber calls it inside Flowable.create. The translator is built with
     * this.context and the layout is inflated with the context parameter.
     */
    fun translateBitmap(context: Context, text: FirebaseVisionText, bitmap: Bitmap): Bitmap {
        // Copying into a fresh bitmap of the same size and config leaves the source bitmap
        // unchanged.
        val bufferBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        val canvas = Canvas(bufferBitmap)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        for (block in text.textBlocks) {
            val bounds = block.boundingBox
            if (bounds != null) {
                val originalText = block.text
                val cornerPoints = block.cornerPoints
                if (cornerPoints != null) {
                    // The overlay is placed at the first corner point, not at the box's left and
                    // top, which can differ for tilted text. An empty array throws here, outside
                    // the try, and the error reaches the caller.
                    val point = cornerPoints[0]
                    var translatedText: String? = null
                    try {
                        val hiTranslator = HiTranslator.Builder(this.context)
                            .setSourceLanguage(sourceLanguage)
                            .setTargetLanguage(targetLanguage)
                            .setText(originalText)
                            .setKey("YOUR_TRANSLATOR_KEY")
                            .build()
                        val response = hiTranslator.execute()
                        translatedText = response.translation
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (translatedText != null) {
                        val boundingBox = block.boundingBox
                        var mutableBitmap: Bitmap? = null
                        if(boundingBox != null) {
                            val textview: AppCompatTextView = LayoutInflater.from(context)
                                .inflate(R.layout.layout_text,null) as AppCompatTextView
                            // Laying out at the box bounds gives the view its size for draw; for a
                            // box from (10,20) to (110,60), the view and the bitmap below are both
                            // 100x40.
                            textview.layout(boundingBox.left, boundingBox.top, boundingBox.right, boundingBox.bottom)
                            textview.width = boundingBox.width()
                            textview.height = boundingBox.height()

                            textview.layoutParams = ViewGroup.LayoutParams(boundingBox.width(), boundingBox.height())
                            textview.measure(0, 0)
                            textview.setBackgroundColor(Color.WHITE)
                            textview.text= translatedText

                            val dynamicTextViewBitmap = Bitmap.createBitmap(boundingBox.width(),boundingBox.height(),Bitmap.Config.ARGB_8888)
                            val mCanvas = Canvas(dynamicTextViewBitmap)
                            textview.draw(mCanvas)
                            mutableBitmap = dynamicTextViewBitmap
                        }

                        if (mutableBitmap != null)  canvas.drawBitmap(mutableBitmap,point.x.toFloat(), point.y.toFloat(),Paint())
                    }
                }
            }
        }
        canvas.save()
        canvas.restore()
        return bufferBitmap
    }

}
