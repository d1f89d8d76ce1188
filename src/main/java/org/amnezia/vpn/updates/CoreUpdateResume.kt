/*
 * Keeps a VPN session alive across an app update by storing the session's profile in a resume
 * record and starting it again afterwards. request sends an ordered broadcast asking the running
 * service to capture its session. capture then checks the attempt and writes the record through
 * CoreEnrollmentStore. After replacement, afterReplacement checks the record and starts
 * XrayService with the RESUME action, and take hands the profile out at most once by deleting the
 * record first. Every read or change of the record runs inside locked, so these steps never
 * interleave.
 */
package org.amnezia.vpn.updates

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import org.amnezia.vpn.BuildConfig
import org.amnezia.vpn.XrayService
import org.amnezia.vpn.enrollment.CoreEnrollmentStore
import org.amnezia.vpn.enrollment.CoreManagedSession
import org.json.JSONObject

object CoreUpdateResume {
    const val CAPTURE = "app.corevpn.client.CAPTURE_VPN_FOR_UPDATE"
    const val RESUME  = "app.corevpn.client.RESUME_VPN_AFTER_UPDATE"
    // Broadcast extras, also used as keys of the stored resume record.
    const val JOB             = "core_update_job"
    private const val SLOT    = "core_update_slot"
    private const val SESSION = "core_update_session"
    private const val BUILD   = "core_update_build"
    private const val VERSION = "core_update_version"

    private data class Snapshot(val attempt: CoreUpdateResumeAttempt, val config: JSONObject)

    /**
     * Returns -1 when the boot counter cannot be read, and usable compares this value with the one
     * saved in the record.
     */
    private fun boot(context: Context) = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    // Runs the action under an exclusive file lock; any exception yields null.
    @Synchronized
    private fun <T> locked(context: Context, action: () -> T): T? {
        return try {
            val file = RandomAccessFile(File(context.noBackupFilesDir, "core-update-resume.lock"), "rw")
            file.use { raf -> raf.channel.lock().use { action() } }
        }

        catch (e: Exception) {
            null
        }
    }

    /**
     * Called only inside locked. It returns null for a missing, empty or malformed record, a
     * record failing validResume, or a record whose profile maps to a different slot than the
     * stored one.
     */
    private fun read(context: Context): Snapshot? {
        val raw = CoreEnrollmentStore.readUpdateResume(context)
        try {
            if (raw == null || raw.isEmpty()) {
                return null
            }

            val json = JSONObject(String(raw, Charsets.UTF_8))

            val attempt = CoreUpdateResumeAttempt(
                json.getString(JOB),
                json.getString(SLOT),
                json.getInt(SESSION),
                json.getLong("oldBuild"),
                json.getLong(BUILD),
                json.getString(VERSION),
                json.getInt("boot"),
                json.getLong("preparedAt"),
            )

            val config = json.getJSONObject("profile")

            // For example, a missing key makes getString throw and yields null, and so does a
            // profile whose slot is not attempt.slot.
            if (CoreUpdatePolicy.validResume(attempt) &&
                CoreManagedSession.Id.from(config)?.slot == attempt.slot
            ) {
                return Snapshot(attempt, config)
            }

            return null
        }

        catch (e: Exception) {
            return null
        }

        finally {
            // Wipe the raw record from memory.
            raw?.fill(0)
        }
    }

    // Asks the running VPN (via ordered broadcast) to capture its session for resuming after the update.
    fun request(context: Context, plan: CoreUpdatePlan, session: Int, done: (Boolean) -> Unit) {
        // An empty reconnectSlot means there is no session to carry over, so done reports success
        // without any broadcast.
        if (plan.reconnectSlot.isEmpty()) {
            done(true)
            return
        }

        // setPackage keeps the broadcast within this app's own receivers.
        val intent = Intent(CAPTURE).setPackage(context.packageName)
            .putExtra(JOB, plan.job)
            .putExtra(SLOT, plan.reconnectSlot)
            .putExtra(SESSION, session)
            .putExtra(BUILD, plan.build)
            .putExtra(VERSION, plan.version)

        try {
            // The initial code is RESULT_CANCELED, so done receives false unless a receiver sets
            // RESULT_OK. The final receiver runs on the main looper even when no other receiver
            // handled the intent.
            context.sendOrderedBroadcast(
                intent,
                null,
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        done(resultCode == Activity.RESULT_OK)
                    }
                },
                Handler(Looper.getMainLooper()),
                Activity.RESULT_CANCELED,
                null,
                null
            )
        }

        catch (e: Exception) {
            done(false)
        }
    }

    // Stores the current session profile together with the update attempt, if it is resumable.
    fun capture(context: Context, intent: Intent, config: JSONObject): Boolean {
        // Only a lambda value of exactly true counts, so a failed check, a false write or an
        // exception in locked all return false.
        return locked(context) {
            val now = SystemClock.elapsedRealtime()

            // Missing extras become empty strings or -1 before validResume sees them. oldBuild is
            // the same build code that usable later passes as the current build.
            val attempt = CoreUpdateResumeAttempt(
                intent.getStringExtra(JOB).orEmpty(),
                intent.getStringExtra(SLOT).orEmpty(),
                intent.getIntExtra(SESSION, -1),
                BuildConfig.VERSION_CODE.toLong(),
                intent.getLongExtra(BUILD, -1L),
                intent.getStringExtra(VERSION).orEmpty(),
                boot(context),
                now
            )

            // A non-null VpnService.prepare means VPN permission is not held. The session must
            // also have time left at now, or nothing is stored.
            if (!CoreUpdatePolicy.validResume(attempt) ||
                CoreManagedSession.Id.from(config)?.slot != attempt.slot ||
                CoreManagedSession.remaining(config, now) <= 0 ||
                VpnService.prepare(context) != null
            ) return@locked false

            val bytes = JSONObject()
                .put(JOB,       attempt.job)
                .put(SLOT,      attempt.slot)
                .put(SESSION,   attempt.session)
                .put("oldBuild", attempt.oldBuild)
                .put(BUILD,     attempt.newBuild)
                .put(VERSION,   attempt.version)
                .put("boot",    attempt.boot)
                .put("preparedAt", attempt.preparedAt)
                .put("profile", config)
                .toString().toByteArray(Charsets.UTF_8)

            CoreEnrollmentStore.writeUpdateResume(context, bytes)
        } == true
    }

    /**
     * A null filter matches anything. With both filters null, the record is removed even when read
     * fails, but with a job given, an unreadable record is kept.
     */
    fun discard(context: Context, job: String? = null, slot: String? = null) {
        locked(context) {
            val current = read(context)?.attempt

            if ((job == null || current?.job == job) && (slot == null || current?.slot == slot)) {
                CoreEnrollmentStore.discardUpdateResume(context)
            }
        }
    }

    /**
     * The profile deadline defaults to 0 when absent. Permission, remaining time and mayResume are
     * all checked again at resume time.
     */
    private fun usable(context: Context, snapshot: Snapshot): Boolean {
        val now = SystemClock.elapsedRealtime()

        return VpnService.prepare(context) == null &&
                CoreManagedSession.remaining(snapshot.config, now) > 0 &&
                CoreUpdatePolicy.mayResume(
                    snapshot.attempt,
                    BuildConfig.VERSION_CODE.toLong(),
                    BuildConfig.VERSION_NAME,
                    boot(context),
                    now,
                    snapshot.config.optLong("coreManagedDeadlineElapsedMs", 0L)
                )
    }

    /**
     * An unusable record is deleted under the lock. The service start happens after the lock is
     * released.
     */
    fun afterReplacement(context: Context) {
        val job = locked(context) {
            val snapshot = read(context) ?: return@locked null

            if (!usable(context, snapshot)) {
                CoreEnrollmentStore.discardUpdateResume(context)
                null
            }

            else {
                snapshot.attempt.job
            }
        } ?: return

        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, XrayService::class.java)
                    .setAction(RESUME)
                    .putExtra(JOB, job)
            )
        }

        catch (e: Exception) {
            // Passing job removes the record only if it still belongs to this job.
            discard(context, job)
        }
    }

    // Consumes the stored resume record and returns its profile tagged with a fresh start nonce.
    fun take(context: Context, job: String?): JSONObject? {
        // The job must match and the record must be deleted successfully before the profile is
        // returned, so the same record cannot be handed out twice.
        return locked(context) {
            val snapshot = read(context) ?: return@locked null

            if (job != snapshot.attempt.job || !usable(context, snapshot)) {
                return@locked null
            }

            if (!CoreEnrollmentStore.discardUpdateResume(context)) {
                return@locked null
            }

            // JSONObject.put returns the same object, so the stored profile is returned carrying
            // the new nonce.
            snapshot.config.put("coreManagedStartNonce", UUID.randomUUID().toString())
        }
    }
}
