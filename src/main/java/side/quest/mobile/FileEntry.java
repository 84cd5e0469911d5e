package side.quest.mobile;

import java.io.File;
import java.util.UUID;

public class FileEntry {
    String name;
    String path;
    boolean usePath;

    FileType type;

    // The name is derived lazily from the path, or is a random UUID
    public String getName() {
        if (name == null) {
            // For "/sdcard/x.apk" this keeps "x.apk". A path without a separator is kept whole.
            name = usePath ? path.substring(path.lastIndexOf(File.separator) + 1) : UUID.randomUUID().toString();
        }
        return name;
    }
}
