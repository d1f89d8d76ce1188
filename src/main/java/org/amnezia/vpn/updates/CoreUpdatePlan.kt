/*
 * Describes one requested update; CoreUpdatePolicy.planError validates its fields before any
 * archive check.
 */
package org.amnezia.vpn.updates

data class CoreUpdatePlan(
  val job:String,
  val path:String,
  val size:Long,
  val sha256:String,
  val build:Long,
  val version:String,
  val signer:String,
  val abi:String,
  // Optional reconnect slot; empty when none is set.
  val reconnectSlot:String=""
)
