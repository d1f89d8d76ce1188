/*
 * Seals and opens small records with AES-GCM under a caller's key. A record is one version byte,
 * the 12-byte IV, then the ciphertext with its 16-byte tag. A context string is bound to each
 * record as associated data.
 */
package org.amnezia.vpn.enrollment

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object CoreEnrollmentRecord {
    const val maxPlain = 128 * 1024
    /**
     * 1 version byte + 12 IV bytes + 16 tag bytes; a 100-byte record seals to 129 bytes.
     */
    const val overhead = 29
    private const val version: Byte = 1
    private const val ivSize = 12
    private const val tagSize = 16
    const val enrollmentBinding = "CoreVPN-Installation/native-enrollment-v1"

    fun seal(
        key: SecretKey,
        plain: ByteArray,
        binding: String = enrollmentBinding
    ): ByteArray {
        require(plain.size in 1..maxPlain)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher generates one; its size is checked before it is written
        // out.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(binding.toByteArray(Charsets.UTF_8))
        require(cipher.iv.size == ivSize)
        return byteArrayOf(version) + cipher.iv + cipher.doFinal(plain)
    }

    fun open(
        key: SecretKey,
        sealed: ByteArray,
        binding: String = enrollmentBinding
    ): ByteArray {
        require(sealed.size in (overhead + 1)..(overhead + maxPlain))
        require(sealed[0] == version)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is read in place from bytes 1 to 12; doFinal throws if the binding or any stored
        // byte differs from what was sealed.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(tagSize * 8, sealed, 1, ivSize))
        cipher.updateAAD(binding.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(sealed, 1 + ivSize, sealed.size - (1 + ivSize))
    }
}
