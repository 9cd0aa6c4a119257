package app.transcode.util;

import android.os.Build;

import java.io.File;

public final class AppUtil {

    private AppUtil() {}

    /**
     * Makes the parent folders of path and removes a file already there. False when the path
     * can't be written.
     */
    public static boolean prepareOutputFile(Object caller, String path) {
        File file = new File(path).getAbsoluteFile();
        File parent = file.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs()) || !parent.canWrite()) {
            return false;
        }
        return !file.exists() || file.delete();
    }

    public static boolean isApiAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }
}
