/*
 * Holds package-wide constants: intent action names, message keys, preference keys and two
 * timeouts in milliseconds.
 */
package org.amnezia.vpn

const val ACTION_CONNECT = "org.amnezia.vpn.action.connect"
const val ACTION_DISCONNECT = "org.amnezia.vpn.action.disconnect"
const val ACTION_STOP_MANAGED = "org.amnezia.vpn.action.stop_managed"
const val MSG_ERROR = "ERROR"
const val MSG_VPN_CONFIG = "VPN_CONFIG"
const val MSG_CLIENT_NAME = "CLIENT_NAME"
const val MSG_SAVE_LOGS = "SAVE_LOGS"
/**
 * These keys carry the managed-session nonce, slot and stop-match values in messages.
 */
const val MSG_MANAGED_NONCE = "CORE_NONCE"
const val MSG_MANAGED_SLOT = "CORE_SLOT"
const val MSG_STOP_MATCH = "CORE_STOP_MATCH"
const val CORE_MANAGED_START = "CORE_MANAGED_START"

const val AFTER_PERMISSION_CHECK = "AFTER_PERMISSION_CHECK"

private const val TAG = "AmneziaVpnService"

private const val PREFS_SERVER_NAME = "LAST_SERVER_NAME"
private const val PREFS_SERVER_INDEX = "LAST_SERVER_INDEX"
private const val PREFS_CONFIG_KEY = "LAST_CONF"
private const val PREFS_MANAGED_LAST = "CORE_MANAGED_LAST"

/**
 * 5000L is five seconds.
 */
private const val DISCONNECT_TIMEOUT = 5000L
private const val STOP_SERVICE_TIMEOUT = 5000L
