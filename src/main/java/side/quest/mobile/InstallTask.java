/*
 * Holds the state of one install job: its files, the downloader, unzip and push tasks working on
 * it, and its progress, state and message. The class has no methods, so callers use the fields
 * directly.
 */
package side.quest.mobile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InstallTask {
    String name;
    List<FileEntry> files = new ArrayList<>();
    StatusListener listener;
    FileDownloader downloader;
    UnzipTask unzipper;
    AdbPushTask transfer;
    boolean finished;
    boolean active;
    Integer progress = 0;
    TaskState state;
    String message;
    String packageName;
    String[] installedPaths;

    String url;
    JSONObject info;
    long size;
}
