/*
 * A native library of a protocol could not be loaded.
 */
package org.amnezia.vpn.util

class LoadLibraryException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
