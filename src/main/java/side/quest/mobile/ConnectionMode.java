/*
 * Transport used for a device link: none, TCP or USB.
 */
package side.quest.mobile;

enum ConnectionMode {
    NONE,
    TCP,
    USB
}
