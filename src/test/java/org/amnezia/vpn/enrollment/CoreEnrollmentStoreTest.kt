/*
 * Tests the enrollment store over the in-memory AndroidKeyStore stand-in: the enrollment, profile
 * and update-resume records, wrong ids, a tampered file, a lost key and discard.
 */
package org.amnezia.vpn.enrollment

import android.content.Context
import java.io.File
import java.security.Security
import org.amnezia.vpn.host.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreEnrollmentStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A profile id of "core-managed-" followed by 64 lowercase hex characters.
     */
    private val profile = "core-managed-" + "0a".repeat(32)

    /**
     * Each test gets a newly installed provider, which remove() takes out afterwards. One test
     * calls the pair mid-test to empty the keystore.
     */
    @Before
    fun install() {
        Security.addProvider(AndroidKeyStoreProvider())
    }

    @After
    fun remove() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
    }

    @Test
    fun recordsReadBackWhatWasWritten() {
        // A store with nothing written reads back an empty array. A failed read gives null
        // instead.
        assertArrayEquals(ByteArray(0), CoreEnrollmentStore.read(context))
        assertTrue(CoreEnrollmentStore.write(context, "enrollment".toByteArray()))
        assertTrue(CoreEnrollmentStore.writeProfile(context, profile, "profile".toByteArray()))
        assertTrue(CoreEnrollmentStore.writeUpdateResume(context, "resume".toByteArray()))
        assertArrayEquals("enrollment".toByteArray(), CoreEnrollmentStore.read(context))
        assertArrayEquals("profile".toByteArray(), CoreEnrollmentStore.readProfile(context, profile))
        assertArrayEquals("resume".toByteArray(), CoreEnrollmentStore.readUpdateResume(context))
        // After discard, the update-resume record reads as null.
        assertTrue(CoreEnrollmentStore.discardUpdateResume(context))
        assertNull(CoreEnrollmentStore.readUpdateResume(context))
    }

    @Test
    fun wrongIdsTamperedFilesAndLostKeysFail() {
        // The same id with uppercase hex is refused.
        assertFalse(CoreEnrollmentStore.writeProfile(context, "core-managed-" + "0A".repeat(32), byteArrayOf(1)))
        // An id containing a path gives null.
        assertNull(CoreEnrollmentStore.readProfile(context, "../core-native-enrollment-v1"))
        assertTrue(CoreEnrollmentStore.writeProfile(context, profile, byteArrayOf(1)))
        assertTrue(CoreEnrollmentStore.write(context, byteArrayOf(2)))
        val file = File(context.noBackupFilesDir, "core-native-enrollment-v1.enc")
        // Adding one to the file's last byte makes the read fail with null.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertNull(CoreEnrollmentStore.read(context))
        // With the keystore emptied, a file that exists can neither be read nor overwritten.
        remove()
        install()
        assertNull(CoreEnrollmentStore.readProfile(context, profile))
        assertFalse(CoreEnrollmentStore.writeProfile(context, profile, byteArrayOf(3)))
    }
}
