/*
 * Stages of an install task, from waiting to success or failure.
 */
package side.quest.mobile;

enum TaskState {
    WAITING,
    RETRIEVING,
    DOWNLOADING,
    CANCELLING,
    INSTALLING,
    SUCCESS,
    FAIL
}
