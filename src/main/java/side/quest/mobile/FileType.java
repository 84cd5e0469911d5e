/*
 * The three file kinds a FileEntry can be tagged with.
 */
package side.quest.mobile;

enum FileType {
    APK,
    OBB,
    ZIP,
}
