/*
 * Stage of a device connection: connecting, connected or not.
 */
package side.quest.mobile;

enum ConnectionState {
    CONNECTING,
    CONNECTED,
    NOT_CONNECTED
}
