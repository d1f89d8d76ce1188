/*
 * Copies a cropped luminance plane out of a ByteBuffer with any row and pixel stride into a packed
 * array. It then asks the ZXing QR reader to decode that array, first as is and then inverted.
 * copyPlane returns null instead of throwing when sizes or bounds don't fit. decode returns the
 * first acceptable text, or null.
 */
package org.amnezia.vpn

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import java.nio.Buffer
import java.nio.ByteBuffer

class CoreQrLuminance private constructor(
    val width: Int,
    val height: Int,
    private val pixels: ByteArray,
) {
    companion object {
        /**
         * Decoded text longer than this is discarded.
         */
        const val MAX_PAYLOAD_CHARS = 8192
        /**
         * 4,194,304 is 2048 × 2048, which caps the cropped area.
         */
        private const val MAX_PIXELS = 4_194_304

        fun copyPlane(
            buffer: ByteBuffer,
            width: Int,
            height: Int,
            rowStride: Int,
            pixelStride: Int,
            left: Int = 0,
            top: Int = 0,
            cropWidth: Int = width,
            cropHeight: Int = height,
        ): CoreQrLuminance? {
            // Sums use Long so bad inputs can't overflow Int. The stride check requires a full row
            // to fit; for example, width 640 with pixelStride 2 needs rowStride ≥ 1279.
            if (
                width !in 21..4096 ||
                height !in 21..4096 ||
                rowStride <= 0 ||
                pixelStride <= 0 ||
                left < 0 ||
                top < 0 ||
                cropWidth < 21 ||
                cropHeight < 21 ||
                left.toLong() + cropWidth > width ||
                top.toLong() + cropHeight > height ||
                cropWidth.toLong() * cropHeight > MAX_PIXELS ||
                rowStride < ((width - 1L) * pixelStride + 1)
            ) return null

            // The duplicate has its own position, so moving it leaves the caller's buffer position
            // untouched.
            val duplicate = buffer.duplicate()
            val firstByte = duplicate.position().toLong() +
                top.toLong() * rowStride +
                left.toLong() * pixelStride
            // Take position 0, top 10, left 5, rowStride 1280, pixelStride 2 and a 200×100 crop:
            // firstByte is 12810 and lastByte is 12810 + 126720 + 398 = 139928, which must be
            // below the limit.
            val lastByte = firstByte + (cropHeight - 1L) * rowStride + (cropWidth - 1L) * pixelStride
            // This single bound covers every read in the loop below and makes the Int conversions
            // safe.
            if (lastByte >= duplicate.limit() || lastByte > Int.MAX_VALUE)
                return null

            // The cap checked above keeps this size within Int.
            val output = ByteArray(cropWidth * cropHeight)
            for (row in 0 until cropHeight) {
                val start = (firstByte + row * rowStride).toInt()
                // Contiguous pixels are copied a row at a time with a bulk get. Otherwise each
                // pixel is read by absolute index.
                if (pixelStride == 1) {
                    (duplicate as Buffer).position(start)
                    duplicate.get(output, row * cropWidth, cropWidth)
                } else {
                    for (column in 0 until cropWidth)
                        output[row * cropWidth + column] = duplicate.get(start + column * pixelStride)
                }
            }
            return CoreQrLuminance(cropWidth, cropHeight, output)
        }
    }

    fun decode(): String? {
        val luminance = PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false)
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        // The inverted image is tried second, for light-on-dark codes.
        for (source in listOf<LuminanceSource>(luminance, luminance.invert())) {
            try {
                val result = QRCodeReader()
                    .decode(BinaryBitmap(HybridBinarizer(source)), hints)
                    .text
                // An empty or oversized result falls through to the next attempt instead of being
                // returned.
                if (result.isNotEmpty() && result.length <= MAX_PAYLOAD_CHARS)
                    return result
            } catch (ignored: ReaderException) {
            }
        }
        return null
    }
}
