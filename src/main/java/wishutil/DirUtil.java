/*
 * Empties a directory tree depth first: each subdirectory is emptied before it is deleted, and the
 * given directory itself is kept.
 */
package wishutil;

import java.io.File;

public class DirUtil {
    /** Deletes everything inside the directory and keeps the directory. */
    public static void clean(String dir) {
        if (dir == null) {
            return;
        }
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clean(file.getPath());
            }
            file.delete();
        }
    }
}
