/*
 * Failures of a VPN protocol: a general one, a tunnel that could not start, and a config that
 * could not be read.
 */
package org.amnezia.vpn.protocol

open class VpnException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

class VpnStartException(message: String? = null, cause: Throwable? = null) : VpnException(message, cause)

class BadConfigException(message: String? = null, cause: Throwable? = null) : VpnException(message, cause)
