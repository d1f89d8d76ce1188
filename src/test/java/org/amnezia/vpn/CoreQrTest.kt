/*
 * Tests the QR scanner's helpers: the camera_preview binding, plane copy and decode, the fallback
 * gate, the frame lease and the scan state.
 */
package org.amnezia.vpn

import android.view.LayoutInflater
import android.widget.LinearLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import org.amnezia.vpn.databinding.CameraPreviewBinding
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreQrTest {
    private val text = "vless://scan-me"

    /** A 160×130 frame after a 3-byte header, the code at (20, 10), stride gaps grey. */
    private fun frame(pixelStride: Int, inverted: Boolean): ByteBuffer {
        // A 100×100 QR bit matrix, placed at (20, 10) in the 160×130 frame.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 100, 100)
        // Adds six spare bytes per row. pixelStride 2 gives 326 and pixelStride 1 gives 166, the
        // rowStride values passed to copyPlane.
        val rowStride = 160 * pixelStride + 6
        val bytes = ByteArray(3 + rowStride * 130) { 0x80.toByte() }
        for (y in 0 until 130) for (x in 0 until 160) {
            val dark = x - 20 in 0 until 100 && y - 10 in 0 until 100 && code[x - 20, y - 10]
            // Only bytes at x * pixelStride carry pixels. Dark is 0 and light is -1 (0xFF),
            // swapped when inverted; every other byte keeps the 0x80 fill.
            bytes[3 + y * rowStride + x * pixelStride] = if (dark != inverted) 0 else -1
        }
        // Leaving the position after the 3-byte header makes the plane start at offset 3.
        return ByteBuffer.wrap(bytes).position(3) as ByteBuffer
    }

    @Test
    fun cameraPreviewInflatesFromTheLayout() {
        val context = RuntimeEnvironment.getApplication()
        val binding = CameraPreviewBinding.inflate(LayoutInflater.from(context))
        // The view finder is the root's fifth child.
        assertSame(binding.viewFinder, binding.root.getChildAt(4))
        assertEquals("Close", binding.closeScanner.text.toString())
        // Binding a layout that lacks these views fails with a NullPointerException naming the
        // missing closeScanner id.
        val error = assertThrows(NullPointerException::class.java) { CameraPreviewBinding.bind(LinearLayout(context)) }
        assertTrue(error.message!!.endsWith(":id/closeScanner"))
    }

    @Test
    fun copyPlaneCropsStridedFramesForDecode() {
        val strided = frame(2, false)
        // Cropping exactly the code square out of the strided frame decodes. copyPlane leaves the
        // buffer's position at 3.
        assertEquals(text, CoreQrLuminance.copyPlane(strided, 160, 130, 326, 2, 20, 10, 100, 100)!!.decode())
        assertEquals(3, strided.position())
        assertEquals(text, CoreQrLuminance.copyPlane(frame(1, true), 160, 130, 166, 1)!!.decode())
        // A 21×21 crop at the origin holds only column 20, rows 10 to 20, of the code, so decode
        // finds nothing.
        assertNull(CoreQrLuminance.copyPlane(frame(1, false), 160, 130, 166, 1, 0, 0, 21, 21)!!.decode())
    }

    @Test
    fun copyPlaneRefusesWhatDoesNotFit() {
        val buffer = frame(2, false)
        assertNull(CoreQrLuminance.copyPlane(buffer, 20, 130, 326, 2))
        // 318 bytes is less than the 160 × 2 = 320 bytes the pixels of one row need.
        assertNull(CoreQrLuminance.copyPlane(buffer, 160, 130, 318, 2))
        // A 100-wide crop from x 70 would end at 170, past the width of 160.
        assertNull(CoreQrLuminance.copyPlane(buffer, 160, 130, 326, 2, 70, 0, 100, 100))
        // The last pixel sits at 3 + 129 × 326 + 159 × 2 = 42375. Cutting the limit from 42383 to
        // 42375 excludes it.
        assertNull(CoreQrLuminance.copyPlane(buffer.limit(buffer.limit() - 8) as ByteBuffer, 160, 130, 326, 2))
    }

    @Test
    fun fallbackGateGrantsOneTokenPerInterval() {
        // A negative time is refused. The grant at 1_000 gives token 1, and no new token is given
        // while it is out. The next grant comes 400 ms after the first, at 1_400. Completing the
        // stale token 1 leaves token 2 owned, but close takes it and blocks further grants.
        val gate = CoreQrFallbackGate()
        assertNull(gate.begin(-1))
        assertEquals(1L, gate.begin(1_000))
        assertNull(gate.begin(2_000))
        gate.complete(1)
        assertNull(gate.begin(1_399))
        assertEquals(2L, gate.begin(1_400))
        gate.complete(1)
        assertTrue(gate.owns(2))
        gate.close()
        assertFalse(gate.owns(2))
        assertNull(gate.begin(5_000))
    }

    @Test
    fun frameLeaseReleasesOnce() {
        var released = 0
        val lease = CoreQrFrameLease { released++ }
        // done is called twice and close follows, yet the release runs only once.
        lease.submit { done -> done(); done() }
        lease.close()
        assertEquals(1, released)
        val failing = CoreQrFrameLease { released++ }
        // When the submitted block throws, the exception passes through and the release still runs
        // once.
        assertThrows(IllegalStateException::class.java) { failing.submit { error("camera") } }
        assertEquals(2, released)
    }

    @Test
    fun scanStateTakesOneResultPerBegin() {
        // A state made with 0 never begins. With 7, a second begin fails while waiting. A result
        // for 8 is refused, and a failed result for 7 ends the wait. The first successful result
        // for 7 finishes the state, and it cannot begin again.
        assertFalse(CoreQrScanState(0).begin())
        val state = CoreQrScanState(7)
        assertTrue(state.begin())
        assertFalse(state.begin())
        assertFalse(state.complete(8, true))
        assertFalse(state.complete(7, false))
        assertFalse(state.awaitingResult)
        assertTrue(state.begin())
        assertTrue(state.complete(7, true))
        assertTrue(state.finished)
        assertFalse(state.begin())
    }
}
