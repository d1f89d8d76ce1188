/*
 * Facts read from a downloaded update archive, checked against a plan.
 */
package org.amnezia.vpn.updates

data class CoreUpdateArchive(
  val packageName:String,
  val build:Long,
  val version:String,
  val signers:Set<String>,
  val abis:Set<String>,
  val debuggable:Boolean
)
