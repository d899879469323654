/*
 * Mapper for an Rx chain that merges each incoming translation bitmap with the bitmap given at
 * construction, passing 0 as the third argument to mergeBitmaps.
 */
package com.cylerex.camera.translate.photo

import android.graphics.Bitmap

import app.util.GraphicsUtils.mergeBitmaps

import io.reactivex.functions.Function

class BitmapMapper(private val bitmap: Bitmap) : Function<Bitmap, Bitmap> {
    override fun apply(translationBitmap: Bitmap): Bitmap {
        return mergeBitmaps(bitmap, translationBitmap, 0)
    }
}
