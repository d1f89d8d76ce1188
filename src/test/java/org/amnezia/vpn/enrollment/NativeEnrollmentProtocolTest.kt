/*
 * Tests the enrollment protocol: context, validate, response and transcript for each layout, the
 * control transcript, and the rejections.
 */
package org.amnezia.vpn.enrollment

import java.security.MessageDigest
import org.amnezia.vpn.enrollment.NativeEnrollmentProtocol as P
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class NativeEnrollmentProtocolTest {
    /**
     * Encodes 32 bytes counting up from seed in the protocol's base64, so each seed gives a
     * distinct token.
     */
    private fun token(seed: Int) = P.base64(ByteArray(32) { (seed + it).toByte() })
    private val rpId = "vpn.example"
    private val native = "android:apk-key-hash:" + token(1)
    private val policy = P.Policy(true, "https://$rpId", rpId, native)
    private val credential = P.base64(byteArrayOf(9, 8, 7))
    /**
     * Extra fields for document(). login selects the browser handoff with a six-digit code; rotate
     * selects recovery-key rotation at generation 4.
     */
    private val login = arrayOf("protocol" to "core-browser-handoff-v1", "intent" to "login", "browserCode" to "654321")
    private val rotate = arrayOf("protocol" to "core-recovery-key-rotation-v1", "purpose" to "rotate-recovery-key", "generation" to 4)
    private fun entry(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))

    /**
     * Authentication options, as for a get, list the one allowed credential. Registration options,
     * as for a create, give rp, user and the COSE algorithm -7. Both require user verification and
     * use token(5), the document's challenge.
     */
    private fun options(authentication: Boolean) = if (authentication)
        entry("challenge" to token(5), "rpId" to rpId, "userVerification" to "required",
            "allowCredentials" to JSONArray().put(entry("type" to "public-key", "id" to credential)))
    else entry("challenge" to token(5), "rp" to entry("id" to rpId), "user" to entry("id" to token(8)),
        "authenticatorSelection" to entry("userVerification" to "required", "residentKey" to "required"),
        "pubKeyCredParams" to JSONArray().put(entry("alg" to -7, "type" to "public-key")))

    /**
     * expiresAt is 120_000 after issuedAt; one more is rejected below. The options take the
     * authentication form when an extra value is "login" or "rotate-recovery-key".
     */
    private fun document(vararg extra: Pair<String, Any>): JSONObject = entry(
        "siteOrigin" to "https://$rpId", "rpId" to rpId, "nativeOrigin" to native, "operationId" to token(2),
        "transactionId" to token(3), "nonce" to token(4), "challenge" to token(5), "publicKey" to token(6),
        "requestId" to token(7), "issuedAt" to 1_000, "expiresAt" to 121_000, "serverTime" to 1_000,
        "optionsJSON" to options(extra.any { it.second == "login" || it.second == "rotate-recovery-key" }).toString(),
        *extra)

    /**
     * Builds the credential JSON as UTF-8 bytes; client edits the client data before it is
     * encoded. The default flags 5 set user present (0x01) and user verified (0x04).
     */
    private fun raw(authentication: Boolean, flags: Byte = 5, client: JSONObject.() -> Unit = {}): ByteArray {
        val data = entry("type" to if (authentication) "webauthn.get" else "webauthn.create",
            "challenge" to token(5), "origin" to native).apply(client)
        val response = entry("clientDataJSON" to P.base64(P.utf8(data.toString())))
        val json = entry("type" to "public-key", "response" to response)
        if (authentication) {
            val rpHash = MessageDigest.getInstance("SHA-256").digest(P.utf8(rpId))
            // authenticatorData is the SHA-256 of rpId, then one flags byte, then a four-byte
            // counter of 1.
            response.put("authenticatorData", P.base64(rpHash + byteArrayOf(flags, 0, 0, 0, 1)))
                .put("signature", P.base64(byteArrayOf(1)))
            json.put("id", credential).put("rawId", credential)
        } else response.put("attestationObject", P.base64(byteArrayOf(1, 2)))
        return P.utf8(json.toString())
    }

    /** Runs context, validate, response and transcript, and gives the transcript's lines. */
    private fun finish(vararg extra: Pair<String, Any>): List<String> {
        val context = P.context(document(*extra).toString())
        context.validate(policy)
        // The response kind follows the context: a get for authentication, a create otherwise.
        val raw = raw(context.authentication)
        P.response(context, raw)
        return context.transcript(raw).split("\n").also { assertEquals(P.hash(raw), it.last()) }
    }

    @Test
    fun registerRunsFromContextToTranscript() {
        val lines = finish()
        // The register transcript opens with its tag, the site origin, rpId, the native origin,
        // "register" and the operationId.
        assertEquals(listOf("CORE-NATIVE-ENROLL-V1", "https://$rpId", rpId, native, "register", token(2)), lines.take(6))
    }

    @Test
    fun eachProtocolHasItsOwnLayout() {
        val handoff = finish(*login)
        // The handoff has the intent at index 4 and the browser code at 10. The device link has 13
        // lines. Recovery has the operationId at 4. Rotation has the purpose at 4 and the
        // generation as text at 10.
        assertEquals(listOf("CORE-BROWSER-HANDOFF-V1", "login", "654321"), listOf(handoff[0], handoff[4], handoff[10]))
        val link = finish("protocol" to "core-device-link-v1", "purpose" to "link")
        assertEquals(listOf("CORE-DEVICE-LINK-FINISH-V1", 13), listOf(link[0], link.size))
        val recover = finish("protocol" to "core-account-recovery-v1", "purpose" to "recover")
        assertEquals(listOf("CORE-ACCOUNT-RECOVERY-FINISH-V1", token(2)), listOf(recover[0], recover[4]))
        val rotation = finish(*rotate)
        assertEquals(listOf("CORE-RECOVERY-KEY-FINISH-V1", "rotate-recovery-key", "4"), listOf(rotation[0], rotation[4], rotation[10]))
    }

    @Test
    fun controlTranscriptHasElevenLines() {
        fun control(action: String = "status", site: String = "https://$rpId") =
            P.controlTranscript(site, rpId, action, token(3), token(9), token(4), token(6), token(7), 1_000, 121_000)
        val lines = control().split("\n")
        // Index 3 is the action, index 5 the token(9) argument, and index 10 the expiry as decimal
        // text.
        assertEquals(listOf(11, "CORE-NATIVE-ENROLL-CONTROL-V1", "status", token(9), "121000"), listOf(lines.size, lines[0], lines[3], lines[5], lines[10]))
        // The action delete and a site other than the policy's both throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { control(action = "delete") }
        assertThrows(IllegalArgumentException::class.java) { control(site = "https://other.example") }
    }

    @Test
    fun rejectsBadContexts() {
        // Any exception from parsing or validating counts as a rejection.
        fun rejected(document: JSONObject, policy: P.Policy = this.policy) =
            assertThrows(Exception::class.java) { P.context(document.toString()).validate(policy) }
        // In order: an unknown field, an unknown protocol, a five-digit browser code, a lifetime 1
        // ms too long, a short nonce, a negative generation, options whose challenge differs from
        // the document's, and a policy site origin with a trailing slash.
        rejected(document("extra" to "x"))
        rejected(document("protocol" to "core-other-v1"))
        rejected(document(*login, "browserCode" to "12345"))
        rejected(document("expiresAt" to 121_001))
        rejected(document("nonce" to "AB"))
        rejected(document(*rotate, "generation" to -1))
        rejected(document("optionsJSON" to options(false).put("challenge", token(9)).toString()))
        rejected(document(), policy.copy(siteOrigin = "https://$rpId/"))
    }

    @Test
    fun rejectsBadResponses() {
        // The response checks run on contexts that were parsed but never validated.
        val register = P.context(document().toString())
        val rotation = P.context(document(*rotate).toString())
        fun rejected(context: P.Context, raw: ByteArray) =
            assertThrows(Exception::class.java) { P.response(context, raw) }
        // A UTF-8 byte-order mark before the JSON is refused.
        rejected(register, byteArrayOf(0xef.toByte(), 0xbb.toByte(), 0xbf.toByte()) + raw(false))
        // Swaps the closing brace for a string field holding byte 0xFF, a quote and a brace. The
        // JSON is complete but is not valid UTF-8.
        rejected(register, raw(false).dropLast(1).toByteArray() + P.utf8(",\"x\":\"") + byteArrayOf(-1, 34, 125))
        // The client data origin must be the native origin, not the site.
        rejected(register, raw(false) { put("origin", "https://$rpId") })
        // crossOrigin must be a boolean: the string "false" is refused, while the boolean false is
        // accepted.
        rejected(register, raw(false) { put("crossOrigin", "false") })
        P.response(register, raw(false) { put("crossOrigin", false) })
        // Flags 1 mean user present without user verified, and the rotation refuses that.
        rejected(rotation, raw(true, flags = 1))
        // A credential id other than the one allowed in the options is refused.
        rejected(rotation, P.utf8(JSONObject(P.text(raw(true))).put("id", token(9)).put("rawId", token(9)).toString()))
    }
}
