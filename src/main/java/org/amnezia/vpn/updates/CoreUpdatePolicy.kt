/*
 * Pure validation for core updates with no state. archiveError runs planError first, then compares
 * the archive with the plan and the installed app; both return the first failed rule's code or
 * null. mayResume builds on validResume with candidate, boot and timing checks.
 */
package org.amnezia.vpn.updates

object CoreUpdatePolicy {
  /**
   * Ten minutes; mayResume rejects attempts prepared longer ago.
   */
  const val resumeWindowMs=10 * 60_000L
  private val digest=Regex("[0-9a-f]{64}")
  private val job=Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
  /**
   * Four dot-separated numbers without leading zeros, up to five digits each.
   */
  private val version=Regex("(?:0|[1-9][0-9]{0,4})(?:\\.(?:0|[1-9][0-9]{0,4})){3}")
  private val slot=Regex("core-managed-[a-f0-9]{64}")

  /**
   * A null stored job never matches, so a result is accepted only for the stored job and session
   * while installing or awaiting confirmation.
   */
  fun acceptsResult(
    storedJob:String?,
    storedSession:Int,
    storedState:String?,
    job:String,
    session:Int
  ):Boolean=storedJob == job && storedSession >= 0 && storedSession == session &&
    storedState in setOf("installing","confirmation_required")

  // Checks that a stored resume attempt is well-formed and moves to a strictly newer build.
  fun validResume(attempt:CoreUpdateResumeAttempt):Boolean=
    job.matches(attempt.job) && slot.matches(attempt.slot) &&
    attempt.session >= 0 &&
    attempt.oldBuild in 1L..<Int.MAX_VALUE.toLong() &&
    attempt.oldBuild + 1 <= attempt.newBuild &&
    attempt.newBuild in 1L..Int.MAX_VALUE.toLong() &&
    version.matches(attempt.version) && attempt.boot >= 0 &&
    attempt.preparedAt >= 0

  // Resume only the exact candidate, in the same boot, within the resume window and before the lease ends.
  fun mayResume(
    attempt:CoreUpdateResumeAttempt,
    build:Long,
    name:String,
    boot:Int,
    now:Long,
    leaseEnd:Long
  ):Boolean=validResume(attempt) &&
    build == attempt.newBuild && name == attempt.version && boot == attempt.boot &&
    now >= attempt.preparedAt && now - attempt.preparedAt <= resumeWindowMs &&
    now < leaseEnd

  fun planError(
    plan:CoreUpdatePlan
  ):String?=when {
    plan.reconnectSlot.isNotEmpty() && !slot.matches(plan.reconnectSlot) -> "plan"
    !job.matches(plan.job) -> "plan"
    !digest.matches(plan.sha256) || !digest.matches(plan.signer) -> "plan"
    plan.size !in 1L..(300L * 1024 * 1024) -> "plan"
    plan.build !in 1L..Int.MAX_VALUE.toLong() -> "plan"
    // The pattern allows parts up to 99999, so 1.70000.0.0 passes it but fails the 65535 cap here.
    !version.matches(plan.version) ||
      plan.version.split('.').any { it.toInt()>65535 } -> "version"
    plan.abi != "arm64-v8a" && plan.abi != "x86_64" -> "abi"
    else -> null
  }

  fun archiveError(
    plan:CoreUpdatePlan,
    archive:CoreUpdateArchive,
    installedBuild:Long,
    installedSigners:Set<String>,
    supportedAbis:Set<String>
  ):String?=planError(plan) ?: when {
    archive.packageName != "app.corevpn.client" -> "package"
    // Builds must match the plan and exceed the installed one; reinstalling an equal build fails.
    archive.build != plan.build || archive.version != plan.version ||
      plan.build <= installedBuild -> "version"
    // Exactly one signer on both sides: an extra signer on either fails.
    archive.signers != setOf(plan.signer) || installedSigners != setOf(plan.signer) -> "signer"
    plan.abi !in supportedAbis || plan.abi !in archive.abis -> "abi"
    archive.debuggable -> "debuggable"
    else -> null
  }
}
