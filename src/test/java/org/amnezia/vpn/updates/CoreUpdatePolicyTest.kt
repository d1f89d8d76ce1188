/*
 * Tests the update policy's rules: plan and archive checks, result acceptance and resume.
 */
package org.amnezia.vpn.updates

import org.junit.Assert.*
import org.junit.Test

class CoreUpdatePolicyTest {
    private val job = "0123abcd-0123-4567-89ab-0123456789ab"
    private val signer = "b".repeat(64)
    private val plan = CoreUpdatePlan(job, "/update.apk", 1000, "a".repeat(64), 20, "5.0.21.0", signer, "x86_64")
    /**
     * An archive that matches the plan on every checked field and is not debuggable.
     */
    private val archive = CoreUpdateArchive("app.corevpn.client", 20, "5.0.21.0", setOf(signer), setOf("x86_64"), false)
    /**
     * A resume from build 19 to 20 on boot 7. The tests count its window from 1_000.
     */
    private val attempt = CoreUpdateResumeAttempt(job, "core-managed-" + "c".repeat(64), 3, 19, 20, "5.0.21.0", 7, 1_000)

    /**
     * Checks against installed build 19, the one allowed signer, and device ABIs x86_64 and
     * arm64-v8a.
     */
    private fun archiveError(archive: CoreUpdateArchive = this.archive, installed: Long = 19) =
        CoreUpdatePolicy.archiveError(plan, archive, installed, setOf(signer), setOf("x86_64", "arm64-v8a"))

    @Test
    fun planErrorNamesTheFirstBrokenRule() {
        assertNull(CoreUpdatePolicy.planError(plan))
        // A malformed reconnect slot and a size one byte over 300 MiB both fail as plan.
        assertEquals("plan", CoreUpdatePolicy.planError(plan.copy(reconnectSlot = "core-managed-x")))
        assertEquals("plan", CoreUpdatePolicy.planError(plan.copy(size = 300L * 1024 * 1024 + 1)))
        assertEquals("version", CoreUpdatePolicy.planError(plan.copy(version = "1.70000.0.0")))
        assertEquals("abi", CoreUpdatePolicy.planError(plan.copy(abi = "armeabi-v7a")))
    }

    @Test
    fun archiveErrorChecksTheArchiveAgainstPlanAndInstalledApp() {
        assertNull(archiveError())
        // A job not in UUID form is reported as plan even with a matching archive.
        assertEquals("plan", CoreUpdatePolicy.archiveError(plan.copy(job = "x"), archive, 19, setOf(signer), setOf("x86_64")))
        assertEquals("package", archiveError(archive.copy(packageName = "app.other")))
        // An installed build equal to the plan's 20 fails, because the update must be newer.
        assertEquals("version", archiveError(installed = 20))
        // An extra signer fails even though the expected signer is present.
        assertEquals("signer", archiveError(archive.copy(signers = setOf(signer, "d".repeat(64)))))
        assertEquals("abi", archiveError(archive.copy(abis = setOf("arm64-v8a"))))
        assertEquals("debuggable", archiveError(archive.copy(debuggable = true)))
    }

    @Test
    fun acceptsResultOnlyForTheStoredJobWhileInstalling() {
        // Only installing or confirmation_required, with the stored job and session, count. No
        // stored job, another session, or the status installed is refused.
        assertTrue(CoreUpdatePolicy.acceptsResult(job, 3, "installing", job, 3))
        assertTrue(CoreUpdatePolicy.acceptsResult(job, 3, "confirmation_required", job, 3))
        assertFalse(CoreUpdatePolicy.acceptsResult(null, 3, "installing", job, 3))
        assertFalse(CoreUpdatePolicy.acceptsResult(job, 3, "installing", job, 4))
        assertFalse(CoreUpdatePolicy.acceptsResult(job, 3, "installed", job, 3))
    }

    @Test
    fun resumeNeedsANewerBuildTheSameBootAndTheWindow() {
        assertTrue(CoreUpdatePolicy.validResume(attempt))
        // A newBuild of 19, equal to oldBuild, is not a valid resume.
        assertFalse(CoreUpdatePolicy.validResume(attempt.copy(newBuild = 19)))
        val window = 1_000 + CoreUpdatePolicy.resumeWindowMs
        // The fifth argument may reach 1_000 + resumeWindowMs exactly. One past it, 999 (before
        // the attempt's 1_000), equal fifth and sixth values, or boot 8 against 7 all refuse.
        assertTrue(CoreUpdatePolicy.mayResume(attempt, 20, "5.0.21.0", 7, window, window + 1))
        assertFalse(CoreUpdatePolicy.mayResume(attempt, 20, "5.0.21.0", 7, window + 1, window + 2))
        assertFalse(CoreUpdatePolicy.mayResume(attempt, 20, "5.0.21.0", 7, 999, window))
        assertFalse(CoreUpdatePolicy.mayResume(attempt, 20, "5.0.21.0", 7, 2_000, 2_000))
        assertFalse(CoreUpdatePolicy.mayResume(attempt, 20, "5.0.21.0", 8, 2_000, window))
    }
}
