package wishverify;

import java.io.File;

public class WishPaths {
    /** The file of one wish's item in the cache directory, such as dir/wish_0_1.wav. */
    public static String build(String dir, int wishIndex, int itemIndex, String ext) {
        return dir + File.separator + "wish_" + wishIndex + "_" + itemIndex + "." + ext;
    }
}
