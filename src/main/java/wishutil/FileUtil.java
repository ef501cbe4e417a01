package wishutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {
    /** The file's bytes, or null when it cannot be read. */
    public static byte[] readBytes(String path) {
        if (path == null) {
            return null;
        }
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
