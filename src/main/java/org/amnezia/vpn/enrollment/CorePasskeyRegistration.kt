/*
 * Runs a passkey sign-in or registration through Android Credential Manager for a native caller
 * and reports each outcome through the native deliver method. start checks the busy state, policy,
 * activity state and signing identity, turns the context JSON into a ticket from attempts, arms a
 * timeout watchdog and issues a get or create request. Credential callbacks, the watchdog, cancel
 * and destroy all end in complete, fail or a direct deliver. complete and fail deliver only after
 * attempts.take accepts the ticket, so a path whose take is refused delivers nothing. cancellation
 * and timeout hold the one pending request, and clearPending tears both down.
 */
package org.amnezia.vpn.enrollment

import android.app.Activity
import android.content.pm.PackageManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import java.security.MessageDigest

class CorePasskeyRegistration(private val activity: Activity) {
    /**
     * Success passes the transaction id, base64 response and transcript with an empty error, while
     * failures pass empty strings plus an error code. Rejections in start pass an empty
     * transaction id because no ticket exists yet.
     */
    private external fun deliver(
        generation: Long,
        transactionId: String,
        responseB64: String,
        transcript: String,
        error: String,
    )

    /**
     * Posts to the main looper, the same thread the main executor uses for credential callbacks,
     * so the watchdog and the results do not run concurrently.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val policy =
        NativeEnrollmentProtocol.Policy(
            true,
            "https://enroll.example",
            "enroll.example",
            "android:apk-key-hash:FTSR9wIDfiQoU5uS0KIng-NTe22khqwbPfwRC6Bu8z4",
        )
    /**
     * Uses SystemClock.elapsedRealtime, so attempt deadlines do not move when the wall clock is
     * changed.
     */
    private val attempts = NativeEnrollmentAttempt { SystemClock.elapsedRealtime() }
    private var cancellation: CancellationSignal? = null
    private var timeout: Runnable? = null

    fun start(generation: Long, contextJSON: String) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // A second start while one is running is answered with platform_busy and leaves the
        // running attempt untouched.
        if (attempts.busy) {
            deliver(generation, "", "", "", "platform_busy")
            return
        }
        if (!policy.valid()) {
            deliver(generation, "", "", "", "enrollment_disabled")
            return
        }
        if (activity.isFinishing || activity.isDestroyed) {
            deliver(generation, "", "", "", "platform_unavailable")
            return
        }
        if (!signingIdentityMatches()) {
            deliver(generation, "", "", "", "platform_identity_mismatch")
            return
        }
        // Any exception from parsing the context, from rejecting a recover or
        // rotate-recovery-key intent or from attempts.begin yields invalid_context before any
        // watchdog or signal exists.
        val ticket = try {
            val value = NativeEnrollmentProtocol.context(contextJSON)
            require(value.intent != "recover")
            require(value.intent != "rotate-recovery-key")
            attempts.begin(generation, value, policy)
        } catch (_: Exception) {
            deliver(generation, "", "", "", "invalid_context")
            return
        }
        val signal = CancellationSignal()
        cancellation = signal
        val watchdog = Runnable { fail(ticket, "operation_expired") }
        timeout = watchdog
        // The delay is the ticket deadline minus the current time, on the same clock attempts
        // uses.
        handler.postDelayed(watchdog, ticket.deadline - SystemClock.elapsedRealtime())
        try {
            // Authentication contexts use a get request and all others a create request, both
            // built from the same optionsJSON.
            if (ticket.context.authentication) {
                CredentialManager.create(activity).getCredentialAsync(
                    activity,
                    GetCredentialRequest(listOf(GetPublicKeyCredentialOption(ticket.context.optionsJSON))),
                    signal,
                    ContextCompat.getMainExecutor(activity),
                    object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                        override fun onResult(result: GetCredentialResponse) {
                            complete(
                                ticket,
                                (result.credential as? PublicKeyCredential)?.authenticationResponseJson,
                            )
                        }

                        override fun onError(error: GetCredentialException) {
                            fail(
                                ticket,
                                if (error is GetCredentialCancellationException) "platform_cancelled"
                                else "platform_failed",
                            )
                        }
                    },
                )
                return
            }
            CredentialManager.create(activity).createCredentialAsync(
                activity,
                CreatePublicKeyCredentialRequest(ticket.context.optionsJSON),
                signal,
                ContextCompat.getMainExecutor(activity),
                object :
                    CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                    override fun onResult(result: CreateCredentialResponse) {
                        complete(
                            ticket,
                            (result as? CreatePublicKeyCredentialResponse)?.registrationResponseJson,
                        )
                    }

                    override fun onError(error: CreateCredentialException) {
                        fail(
                            ticket,
                            when (error) {
                                is CreateCredentialCancellationException -> "platform_cancelled"
                                is CreateCredentialProviderConfigurationException -> "platform_no_provider"
                                is CreateCredentialUnsupportedException -> "platform_unsupported"
                                else -> "platform_failed"
                            },
                        )
                    }
                },
            )
        } catch (_: Exception) {
            // A synchronous throw from either request call ends the attempt, which also removes
            // the watchdog and cancels the signal.
            fail(ticket, "platform_failed")
        }
    }

    private fun complete(ticket: NativeEnrollmentAttempt.Ticket, response: String?) {
        // Callbacks for a ticket that attempts no longer owns are dropped silently.
        if (!attempts.owns(ticket)) return
        if (attempts.expired(ticket)) {
            fail(ticket, "operation_expired")
            return
        }
        if (response == null) {
            fail(ticket, "invalid_platform_response")
            return
        }
        val responseBytes = try {
            NativeEnrollmentProtocol.utf8(response)
        } catch (_: Exception) {
            fail(ticket, "invalid_platform_response")
            return
        }
        try {
            NativeEnrollmentProtocol.response(ticket.context, responseBytes)
            // Expiry is checked again after validation so a response that arrives near the
            // deadline is not delivered late.
            if (attempts.expired(ticket)) {
                fail(ticket, "operation_expired")
                return
            }
            // A false take means another path has already ended this ticket, so nothing is
            // delivered.
            if (!attempts.take(ticket)) return
            // The signal is not cancelled here because the platform operation has already
            // finished.
            clearPending(false)
            deliver(
                ticket.generation,
                ticket.context.transactionId,
                NativeEnrollmentProtocol.base64(responseBytes),
                ticket.context.transcript(responseBytes),
                "",
            )
        } catch (_: Exception) {
            fail(ticket, "invalid_platform_response")
        } finally {
            // Zeroes the response bytes on every exit once they exist, after the base64 and
            // transcript have been built from them.
            responseBytes.fill(0)
        }
    }

    fun cancel(generation: Long) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Without an attempt for this generation, nothing is cleared or delivered.
        val ticket = attempts.cancel(generation) ?: return
        clearPending(true)
        deliver(ticket.generation, ticket.context.transactionId, "", "", "platform_cancelled")
    }

    fun destroy() {
        // Has no main-thread check and reports any running attempt as platform_interrupted.
        val ticket = attempts.clear()
        clearPending(true)
        if (ticket != null) {
            deliver(
                ticket.generation,
                ticket.context.transactionId,
                "",
                "",
                "platform_interrupted",
            )
        }
    }

    private fun fail(ticket: NativeEnrollmentAttempt.Ticket, code: String) {
        // Does nothing if the ticket was already taken, such as when the watchdog fires after a
        // result.
        if (!attempts.take(ticket)) return
        clearPending(true)
        deliver(ticket.generation, ticket.context.transactionId, "", "", code)
    }

    private fun clearPending(cancelSignal: Boolean) {
        // Removing the watchdog keeps it from firing after the attempt has ended.
        timeout?.let { handler.removeCallbacks(it) }
        timeout = null
        val signal = cancellation
        cancellation = null
        // Only failure paths cancel the in-flight platform request.
        if (cancelSignal) signal?.cancel()
    }

    // The app must be signed by exactly one certificate whose hash matches the policy's native origin.
    private fun signingIdentityMatches(): Boolean =
        runCatching {
            // Any exception, such as a missing package, makes the whole check false through
            // getOrDefault.
            if (activity.packageName != "app.corevpn.client") return@runCatching false
            // singleOrNull gives null for both zero and multiple signers, which fails the check.
            val signerBytes = activity.packageManager.getPackageInfo(
                activity.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            ).signingInfo?.apkContentsSigners?.singleOrNull()?.toByteArray()
                ?: return@runCatching false
            // SHA-256 digest of the signer certificate, base64-encoded through
            // NativeEnrollmentProtocol and prefixed to match the nativeOrigin format.
            val observed = "android:apk-key-hash:" + NativeEnrollmentProtocol.base64(
                MessageDigest.getInstance("SHA-256").digest(signerBytes),
            )
            observed == policy.nativeOrigin
        }.getOrDefault(false)
}
