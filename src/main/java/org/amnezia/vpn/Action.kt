/*
 * Lists the client requests the activity sends to the VPN service over IPC.
 */
package org.amnezia.vpn

internal enum class Action : IpcMessage {

    // client actions (Request)
    REGISTER_CLIENT,
    UNREGISTER_CLIENT,
    CONNECT,
    DISCONNECT,
    REQUEST_STATUS,
    NOTIFICATION_PERMISSION_GRANTED,
    SET_SAVE_LOGS,
    STOP_MANAGED
}
