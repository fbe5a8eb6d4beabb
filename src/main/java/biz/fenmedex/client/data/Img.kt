/*
 * Prepares a picked photo for upload: decodes it subsampled, scales the longer side down to at
 * most MAX pixels and re-encodes it as JPEG. Null when the data can't be decoded as an image.
 */
package biz.fenmedex.client.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

object Img {
    private const val MAX = 1600

    fun fromUri(ctx: Context, uri: Uri): ByteArray? = try {
        val cr = ctx.contentResolver
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
        var s = 1
        while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= MAX) s *= 2
        val b = if (o.outWidth <= 0 || o.outHeight <= 0) null else cr.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s })
        }
        b?.let {
            val k = MAX.toFloat() / maxOf(it.width, it.height)
            val out = if (k >= 1f) it else Bitmap.createScaledBitmap(it,
                (it.width * k).roundToInt().coerceAtLeast(1), (it.height * k).roundToInt().coerceAtLeast(1), true)
            ByteArrayOutputStream().also { bos -> out.compress(Bitmap.CompressFormat.JPEG, 85, bos) }.toByteArray()
        }
    } catch (e: Exception) {
        null
    }
}
