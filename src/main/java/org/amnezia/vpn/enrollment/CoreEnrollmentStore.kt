/*
 * Each kind of record is a Slot naming its key alias, file and binding. Public methods resolve a
 * Slot and pass it to readSlot or writeSlot, which seal or open through CoreEnrollmentRecord with
 * a key from key(). Every public method is synchronized on the object, so within one process a
 * write and its read-back never interleave with another call. Reads report failure as null and
 * writes as false.
 */
package org.amnezia.vpn.enrollment

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.DataInputStream
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

// Android Keystore AES-GCM storage for enrollment, update-resume and managed-profile records
// kept in the app's no-backup files directory, written atomically and verified by read-back.
object CoreEnrollmentStore {
    private data class Slot(val alias: String, val file: String, val binding: String)

    private val enrollment =
        Slot(
            "CoreVPN-NativeEnrollment-AES-v1",
            "core-native-enrollment-v1.enc",
            CoreEnrollmentRecord.enrollmentBinding
        )

    private val updateResume =
        Slot(
            "CoreVPN-UpdateResume-AES-v1",
            "core-update-resume-v1.enc",
            "CoreVPN-UpdateResume-v1"
        )

    private val profileId = Regex("core-managed-[0-9a-f]{64}")

    /**
     * Only ids of the form core-managed- followed by 64 lowercase hex digits get a slot, so the id
     * placed in the alias and file name always has that fixed shape. Any other id yields null, so
     * readProfile returns null and writeProfile returns false.
     */
    private fun profile(id: String): Slot? =
        if (profileId.matches(id))
            Slot(
                "CoreVPN-ManagedProfile-AES-v1/$id",
                "$id.enc",
                "CoreVPN-ManagedProfile-v1/$id"
            )
        else null

    /**
     * Returns the existing key for alias. A new 256-bit GCM key is generated only when create is
     * true and the alias holds no entry at all; otherwise check throws and the calling read or
     * write fails.
     */
    private fun key(alias: String, create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        check(create && !store.containsAlias(alias))
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
            init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            generateKey()
        }
    }

    @JvmStatic
    @Synchronized
    fun read(context: Context): ByteArray? = readSlot(context, enrollment)

    @JvmStatic
    @Synchronized
    fun readProfile(context: Context, id: String): ByteArray? =
        profile(id)?.let { readSlot(context, it) }

    @Synchronized
    fun readUpdateResume(context: Context): ByteArray? = readSlot(context, updateResume)

    @Synchronized
    fun writeUpdateResume(context: Context, plain: ByteArray): Boolean =
        writeSlot(context, updateResume, plain)

    @Synchronized
    fun discardUpdateResume(context: Context): Boolean {
        val primary = File(context.noBackupFilesDir, updateResume.file)
        AtomicFile(primary).delete()
        // AtomicFile.delete removes the file and its backup; success means that none of the base,
        // .bak or .new files remain.
        return listOf(primary, File(primary.path + ".bak"), File(primary.path + ".new"))
            .none { it.exists() }
    }

    private fun readSlot(context: Context, slot: Slot): ByteArray? =
        try {
            val file = AtomicFile(File(context.noBackupFilesDir, slot.file))
            val stream =
                try {
                    file.openRead()
                } catch (exception: FileNotFoundException) {
                    // A missing file counts as absent only when neither the base file nor its
                    // backup exists; otherwise the exception propagates and the read returns null.
                    if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists())
                        throw exception
                    null
                }
            if (stream == null) {
                val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                // With no file, an empty array means nothing was ever written for this slot, since
                // no key exists either; null means the key exists but the file is gone.
                if (store.containsAlias(slot.alias)) null else ByteArray(0)
            } else {
                val sealed = stream.use {
                    val size = it.channel.size()
                    // The size is checked against the same bounds as CoreEnrollmentRecord.open
                    // before allocating, so a 29-byte or oversized file is rejected without being
                    // read.
                    require(size in
                        (CoreEnrollmentRecord.overhead + 1)..
                            (CoreEnrollmentRecord.overhead + CoreEnrollmentRecord.maxPlain)
                    )
                    ByteArray(size.toInt()).also { buffer -> DataInputStream(it).readFully(buffer) }
                }
                // key is called with create false, so a read never generates a key.
                CoreEnrollmentRecord.open(key(slot.alias, false), sealed, slot.binding)
            }
        } catch (_: Exception) {
            null
        }

    @JvmStatic
    @Synchronized
    fun write(context: Context, plain: ByteArray): Boolean =
        writeSlot(context, enrollment, plain)

    @JvmStatic
    @Synchronized
    fun writeProfile(context: Context, id: String, plain: ByteArray): Boolean =
        profile(id)?.let { writeSlot(context, it, plain) } ?: false

    private fun writeSlot(context: Context, slot: Slot, plain: ByteArray): Boolean =
        try {
            val file = AtomicFile(File(context.noBackupFilesDir, slot.file))
            val sealed =
                CoreEnrollmentRecord.seal(
                    key(slot.alias, !file.baseFile.exists()),
                    plain,
                    slot.binding
                )
            file.startWrite().let { stream ->
                try {
                    stream.write(sealed)
                    file.finishWrite(stream)
                } catch (exception: Exception) {
                    // failWrite discards the partial write, so the previously committed record
                    // stays in place.
                    file.failWrite(stream)
                    throw exception
                }
            }
            // Read the record back and confirm it decrypts to the bytes just written.
            val readBack = readSlot(context, slot)
            try {
                readBack != null && readBack.contentEquals(plain)
            } finally {
                // The read-back copy is zeroed whatever the comparison gives.
                readBack?.fill(0)
            }
        } catch (_: Exception) {
            false
        } finally {
            // plain is zeroed on every path, so callers lose the contents of the array they pass
            // in.
            plain.fill(0)
        }
}
