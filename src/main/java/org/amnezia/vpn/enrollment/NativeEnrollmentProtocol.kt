/*
 * Parses a server-issued enrollment context, checks it against a local Policy, checks the
 * credential JSON returned by the authenticator against that context, and builds newline-joined
 * transcripts that bind the context fields to a SHA-256 hash of the raw response. Shared helpers
 * enforce strict unpadded base64url, 32-byte tokens and strict UTF-8 in both directions. The
 * expected order is context(json), then Context.validate(policy), then response(context, raw),
 * then Context.transcript(raw); controlTranscript stands alone for status and cancel requests.
 * Every check reports failure by throwing, from require, error or org.json, never through a return
 * value.
 */
package org.amnezia.vpn.enrollment

import java.net.URI
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

object NativeEnrollmentProtocol {
    /**
     * 32 bytes are 256 bits, which need ceil(256 / 6) = 43 base64url characters without padding.
     */
    private val tokenPattern = Regex("[A-Za-z0-9_-]{43}")

    fun base64(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun decode(value: String): ByteArray {
        // 43_691 is the unpadded length for 32_768 bytes (32_768 * 4 / 3 rounded up), the same
        // byte cap used for responses.
        require(value.isNotEmpty() && value.length <= 43_691)
        // && binds tighter than ||, so only ASCII letters and digits, '-' and '_' pass;
        // isLetterOrDigit alone would admit non-ASCII letters.
        require(value.all { character ->
            character.isLetterOrDigit() && character.code < 128 || character == '-' || character == '_'
        })
        // A length of 1 mod 4, such as 5 characters, makes the decoder throw; "AB" decodes to one
        // zero byte but re-encodes as "AA", so the check below rejects it.
        val decoded = Base64.getUrlDecoder().decode(value)
        // Only the canonical unpadded encoding is accepted.
        require(base64(decoded) == value)
        return decoded
    }

    /**
     * The regex runs first, so decode only sees 43-character strings, and runCatching turns any
     * exception from it into false.
     */
    fun token(value: String): Boolean =
        tokenPattern.matches(value) && runCatching { decode(value).size == 32 }.getOrDefault(false)

    /**
     * Gives 64 lower-case hex characters, which the transcripts use as their final line.
     */
    fun hash(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The REPORT actions make lone surrogates throw CharacterCodingException instead of being
     * replaced, and only the remaining bytes are copied because the output buffer's backing array
     * may be larger than its content.
     */
    fun utf8(value: String): ByteArray =
        Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(value))
            .let { buffer -> ByteArray(buffer.remaining()).also(buffer::get) }

    /**
     * Invalid UTF-8 throws instead of being turned into replacement characters.
     */
    fun text(bytes: ByteArray): String =
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()

    /**
     * Numbers, booleans and null are not coerced and end in IllegalStateException, while a missing
     * key already throws from get.
     */
    private fun contextString(json: JSONObject, name: String): String =
        json.get(name) as? String ?: error("invalid_context")

    /**
     * Only integral values parsed as Int or Long pass, so 1.5 or "100" fails the require.
     */
    private fun contextTime(json: JSONObject, name: String): Long =
        json.get(name).let {
            require(it is Int || it is Long)
            (it as Number).toLong()
        }

    data class Policy(
        val enabled: Boolean,
        val siteOrigin: String,
        val rpId: String,
        val nativeOrigin: String,
    ) {
        fun valid(): Boolean = runCatching {
            val uri = URI(siteOrigin)
            enabled && uri.scheme == "https" && uri.host == rpId && rpId.isNotEmpty() &&
                uri.rawAuthority == rpId &&
                uri.rawPath.isNullOrEmpty() && uri.rawQuery == null && uri.rawFragment == null &&
                siteOrigin == "https://$rpId" &&
                rpId.all { character -> character in 'a'..'z' || character in '0'..'9' || character == '.' || character == '-' } &&
                nativeOrigin.startsWith("android:apk-key-hash:") &&
                token(nativeOrigin.removePrefix("android:apk-key-hash:"))
        }.getOrDefault(false)
    }

    data class Context(
        val siteOrigin: String,
        val rpId: String,
        val nativeOrigin: String,
        val operationId: String,
        val transactionId: String,
        val nonce: String,
        val challenge: String,
        val publicKey: String,
        val requestId: String,
        val issuedAt: Long,
        val expiresAt: Long,
        val serverTime: Long,
        val optionsJSON: String,
        val intent: String = "register",
        val browserCode: String = "",
        val generation: Long? = null,
    ) {
        /**
         * These two intents carry get options with allowCredentials; all others carry create
         * options.
         */
        val authentication: Boolean get() = intent == "login" || intent == "rotate-recovery-key"
        fun validate(policy: Policy) {
            require(policy.valid() && siteOrigin == policy.siteOrigin && rpId == policy.rpId &&
                    nativeOrigin == policy.nativeOrigin)
            require(listOf(operationId, transactionId, nonce, challenge, publicKey, requestId)
                    .all(NativeEnrollmentProtocol::token))
            // serverTime must lie in [issuedAt, expiresAt) and the window may span at most
            // 120_000. For example, issuedAt 1_000, serverTime 1_000 and expiresAt 121_000 pass,
            // but expiresAt 121_001 fails.
            require(issuedAt > 0 && issuedAt <= serverTime && serverTime < expiresAt &&
                    expiresAt - issuedAt <= 120_000)
            require(utf8(optionsJSON).size in 1 until 32_769)
            val options = JSONObject(optionsJSON)
            // A register intent comes with a code from the handoff protocol or without one as
            // plain enrollment, while login only ever comes from the handoff, so it always needs
            // the code.
            require(when(intent) {
                "register" -> browserCode.isEmpty() || browserCode.matches(Regex("[0-9]{6}"))
                "login" -> browserCode.matches(Regex("[0-9]{6}"))
                "link", "recover" -> browserCode.isEmpty()
                // Generation must fit in the safe integer range of a JSON number.
                "rotate-recovery-key" -> browserCode.isEmpty() && generation != null &&
                        generation in 0L..9_007_199_254_740_991L
                else -> false
            })
            // A generation on any other intent is rejected, so only rotation transcripts include
            // one.
            require(intent == "rotate-recovery-key" || generation == null)
            require(options.getString("challenge") == challenge)
            // The early return skips the create-option checks that follow.
            if (authentication) {
                require(options.getString("rpId") == rpId &&
                        options.getString("userVerification") == "required")
                val credentials = options.getJSONArray("allowCredentials")
                require(credentials.length() > 0)
                // Each credential id must be canonical base64url of 1 to 1024 bytes; response
                // later requires the returned rawId to match one of these strings exactly.
                for (index in 0 until credentials.length()) {
                    val credential = credentials.getJSONObject(index)
                    require(credential.getString("type") == "public-key" &&
                            decode(credential.getString("id")).size in 1..1024)
                }
                return
            }
            require(options.getJSONObject("rp").getString("id") == rpId)
            val selection = options.getJSONObject("authenticatorSelection")
            require(selection.getString("userVerification") == "required" &&
                    selection.getString("residentKey") == "required")
            val user = options.getJSONObject("user")
            require(token(user.getString("id")))
            // Exactly one algorithm is allowed, COSE -7 (ES256).
            val algorithms = options.getJSONArray("pubKeyCredParams")
            require(algorithms.length() == 1 &&
                    algorithms.getJSONObject(0).getInt("alg") == -7 &&
                    algorithms.getJSONObject(0).getString("type") == "public-key")
        }

        /**
         * No field can add a line, because tokens, rpId, the digit-only browser code and the fixed
         * labels contain no newline; this holds only once validate has passed. The label on the
         * first line selects one of four layouts.
         */
        fun transcript(raw: ByteArray): String {
            require(raw.size in 1..32_768)
            if (intent == "rotate-recovery-key") {
                val value = requireNotNull(generation)
                return listOf(
                    "CORE-RECOVERY-KEY-FINISH-V1", siteOrigin, rpId, nativeOrigin, intent,
                    operationId, transactionId, nonce, challenge, publicKey, value.toString(),
                    requestId, issuedAt.toString(), expiresAt.toString(), hash(raw),
                ).joinToString("\n")
            }
            // Link and recover share a layout without an intent line, and only the label tells
            // them apart.
            if (intent == "link" || intent == "recover") {
                return listOf(
                    if (intent == "recover") "CORE-ACCOUNT-RECOVERY-FINISH-V1" else "CORE-DEVICE-LINK-FINISH-V1",
                    siteOrigin, rpId, nativeOrigin, operationId, transactionId, nonce,
                    challenge, publicKey, requestId, issuedAt.toString(), expiresAt.toString(),
                    hash(raw),
                ).joinToString("\n")
            }
            // Reached for login and for register with a code; the code sits between publicKey and
            // requestId.
            if (browserCode.isNotEmpty()) return listOf(
                "CORE-BROWSER-HANDOFF-V1", siteOrigin, rpId, nativeOrigin, intent, operationId,
                transactionId, nonce, challenge, publicKey, browserCode, requestId,
                issuedAt.toString(), expiresAt.toString(), hash(raw),
            ).joinToString("\n")
            // Writes the literal "register" rather than the intent field.
            return listOf(
                "CORE-NATIVE-ENROLL-V1", siteOrigin, rpId, nativeOrigin, "register",
                operationId, transactionId, nonce, challenge, publicKey, requestId,
                issuedAt.toString(), expiresAt.toString(), hash(raw),
            ).joinToString("\n")
        }
    }

    fun context(json: String): Context {
        // The whole context is capped at 49_152 UTF-8 bytes, above the 32_768 cap validate later
        // applies to optionsJSON alone.
        require(utf8(json).size in 1 until 49_153)
        val document = JSONObject(json)
        val keys = document.keys().asSequence().toSet()
        val base = setOf(
            "siteOrigin", "rpId", "nativeOrigin", "operationId", "transactionId", "nonce",
            "challenge", "publicKey", "requestId", "issuedAt", "expiresAt", "serverTime",
            "optionsJSON",
        )
        // Without a protocol key the document is plain registration; a non-string protocol fails
        // in contextString.
        val protocol = if (document.has("protocol")) contextString(document, "protocol") else null
        // A handoff document, for example, needs the 13 base keys plus these 3, exactly 16, so any
        // unknown or absent key fails the check below.
        val extra = when (protocol) {
            null -> emptySet()
            "core-browser-handoff-v1" -> setOf("protocol", "intent", "browserCode")
            "core-device-link-v1" -> setOf("protocol", "purpose")
            "core-account-recovery-v1" -> setOf("protocol", "purpose")
            "core-recovery-key-rotation-v1" -> setOf("protocol", "purpose", "generation")
            else -> error("unsupported_protocol")
        }
        // The document must contain exactly the fields expected for its protocol.
        require(keys == base + extra)
        val intent = when (protocol) {
            "core-browser-handoff-v1" -> contextString(document, "intent").also {
                require(it == "register" || it == "login")
            }
            "core-device-link-v1" -> contextString(document, "purpose").also {
                require(it == "link")
            }
            "core-account-recovery-v1" -> contextString(document, "purpose").also {
                require(it == "recover")
            }
            "core-recovery-key-rotation-v1" -> contextString(document, "purpose").also {
                require(it == "rotate-recovery-key")
            }
            else -> "register"
        }
        // Only the handoff protocol carries a browser code, and it must be six ASCII digits.
        val browserCode = if (protocol == "core-browser-handoff-v1") {
            contextString(document, "browserCode").also {
                require(it.matches(Regex("[0-9]{6}")))
            }
        } else ""
        // Construction checks only field types; the caller must still run validate against a
        // Policy.
        return Context(
            siteOrigin = contextString(document, "siteOrigin"),
            rpId = contextString(document, "rpId"),
            nativeOrigin = contextString(document, "nativeOrigin"),
            operationId = contextString(document, "operationId"),
            transactionId = contextString(document, "transactionId"),
            nonce = contextString(document, "nonce"),
            challenge = contextString(document, "challenge"),
            publicKey = contextString(document, "publicKey"),
            requestId = contextString(document, "requestId"),
            issuedAt = contextTime(document, "issuedAt"),
            expiresAt = contextTime(document, "expiresAt"),
            serverTime = contextTime(document, "serverTime"),
            optionsJSON = contextString(document, "optionsJSON"),
            intent = intent,
            browserCode = browserCode,
            generation = if (protocol == "core-recovery-key-rotation-v1") {
                // Its range is checked later in validate, not here.
                contextTime(document, "generation")
            } else {
                null
            },
        )
    }

    /**
     * Uses the same 1 to 32_768 byte bound as transcript, so both accept the same raw bytes.
     */
    fun response(context: Context, raw: ByteArray) {
        require(raw.size in 1..32_768)
        // A leading UTF-8 byte order mark is rejected.
        require(raw.size < 3 || raw[0] != 0xef.toByte() || raw[1] != 0xbb.toByte() ||
                raw[2] != 0xbf.toByte())
        // Strict decoding rejects invalid UTF-8 before any JSON parsing.
        val json = JSONObject(text(raw))
        require(json.getString("type") == "public-key")
        val response = json.getJSONObject("response")
        if (context.authentication) {
            val credentialID = json.getString("rawId")
            require(json.getString("id") == credentialID)
            val options = JSONObject(context.optionsJSON).getJSONArray("allowCredentials")
            require((0 until options.length()).any { index ->
                options.getJSONObject(index).getString("id") == credentialID
            })
            // Authenticator data begins with a 32-byte rpId hash, then a flags byte at index 32
            // and a 4-byte counter, which makes 37 bytes the minimum.
            val authenticatorData = decode(response.getString("authenticatorData"))
            // Flags byte must have both user-present and user-verified bits set.
            require(authenticatorData.size >= 37 &&
                    authenticatorData[32].toInt() and 0x05 == 0x05)
            require(decode(response.getString("signature")).isNotEmpty())
            // The rpId hash must equal SHA-256 of the UTF-8 rpId.
            require(authenticatorData.copyOfRange(0, 32) contentEquals
                    MessageDigest.getInstance("SHA-256").digest(utf8(context.rpId)))
        } else {
            // For registration only a non-empty attestationObject is required here.
            require(decode(response.getString("attestationObject")).isNotEmpty())
        }
        val client = JSONObject(text(decode(response.getString("clientDataJSON"))))
        // The origin must be the app's native origin, not the site origin.
        require(client.getString("type") == (if (context.authentication) "webauthn.get" else "webauthn.create") &&
                client.getString("challenge") == context.challenge &&
                client.getString("origin") == context.nativeOrigin && !client.has("topOrigin"))
        // Only an absent key or the JSON boolean false passes; the string "false" does not.
        require(!client.has("crossOrigin") || client.get("crossOrigin") == false)
    }

    fun controlTranscript(
        siteOrigin: String,
        rpId: String,
        action: String,
        transactionId: String,
        proofId: String,
        nonce: String,
        publicKey: String,
        requestId: String,
        issuedAt: Long,
        expiresAt: Long,
    ): String {
        require(action == "status" || action == "cancel")
        require(listOf(transactionId, proofId, nonce, publicKey, requestId).all(::token))
        require(issuedAt > 0 && expiresAt > issuedAt && expiresAt - issuedAt <= 120_000)
        require(siteOrigin == "https://$rpId" && !rpId.contains('\n') && !rpId.contains('\r'))
        // Gives eleven lines with no response hash, starting with the control label and ending
        // with expiresAt.
        return listOf(
            "CORE-NATIVE-ENROLL-CONTROL-V1", siteOrigin, rpId, action, transactionId,
            proofId, nonce, publicKey, requestId, issuedAt.toString(),
            expiresAt.toString(),
        ).joinToString("\n")
    }
}
