// Stand-in for Firebase ML Kit vision's on-device text recognizer (not served here): hands the
// work to Debian's tesseract (tesseract-ocr, tesseract-ocr-eng). Without the program or its
// English data the task fails with FirebaseMLException, as the library does without its model.
package com.google.firebase.ml.vision.text

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.common.FirebaseMLException
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Recognises text on one background thread by running tesseract on a temporary PNG of the bitmap
 * and grouping its TSV words into lines and blocks.
 */
class FirebaseVisionTextRecognizer internal constructor() {
    private val executor = Executors.newSingleThreadExecutor()

    fun processImage(image: FirebaseVisionImage): Task<FirebaseVisionText> =
        Tasks.call(executor) { recognize(image.bitmap) }

    private fun recognize(bitmap: Bitmap): FirebaseVisionText {
        if (!run("--list-langs").lines().contains(LANGUAGE)) {
            throw FirebaseMLException("no text recognition model for $LANGUAGE")
        }
        val png = File.createTempFile("recognize", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return parse(run(png.path, "stdout", "-l", LANGUAGE, "tsv"))
        } finally {
            png.delete()
        }
    }

    private fun run(vararg args: String): String {
        val process = try {
            ProcessBuilder(listOf("tesseract") + args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: IOException) {
            throw FirebaseMLException("no text recognition model: tesseract can't run", e)
        }
        val out = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw FirebaseMLException("tesseract failed")
        return out
    }

    /**
     * tesseract's TSV: level page_num block_num par_num line_num word_num left top width height
     * conf text. Level 2 rows give a block's box, level 5 rows its words.
     */
    private fun parse(tsv: String): FirebaseVisionText {
        val boxes = LinkedHashMap<Int, Rect>()
        val lines = LinkedHashMap<Int, LinkedHashMap<String, MutableList<String>>>()
        for (row in tsv.lines().drop(1)) {
            val cols = row.split('\t')
            if (cols.size < 12) continue
            val block = cols[2].toInt()
            val left = cols[6].toInt()
            val top = cols[7].toInt()
            when (cols[0]) {
                "2" -> boxes[block] = Rect(left, top, left + cols[8].toInt(), top + cols[9].toInt())
                "5" -> if (cols[11].isNotBlank()) {
                    lines.getOrPut(block) { LinkedHashMap() }
                        .getOrPut(cols[3] + ":" + cols[4]) { mutableListOf() } += cols[11].trim()
                }
            }
        }
        return FirebaseVisionText(lines.mapNotNull { (block, blockLines) ->
            val box = boxes[block] ?: return@mapNotNull null
            // Corners are always those of the upright box, clockwise from top-left; the library
            // gives the text's own corners, which need not form a rectangle.
            FirebaseVisionText.TextBlock(
                blockLines.values.joinToString("\n") { it.joinToString(" ") },
                box,
                arrayOf(
                    Point(box.left, box.top), Point(box.right, box.top),
                    Point(box.right, box.bottom), Point(box.left, box.bottom)
                )
            )
        })
    }

    private companion object {
        const val LANGUAGE = "eng"
    }
}
