/*
 * Shows a bitmap in the stop photo view, and leaves the current image unchanged when the bitmap is
 * null.
 */
package com.example.somoslineas

import android.graphics.Bitmap

private suspend fun MainActivity.setStopPhoto(bitmap: Bitmap?) {
    bitmap?.let {
        ivStopPhoto.setImageBitmap(it)
    }
}
