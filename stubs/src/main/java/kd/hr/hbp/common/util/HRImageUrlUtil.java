// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.util;

/** The address of a stored picture. */
public class HRImageUrlUtil {
    /** Where the image server hands out stored pictures by their key. */
    public static final String IMAGE_SERVER = "/image/download/";

    private HRImageUrlUtil() {
    }

    /** A full address stays as it is; a picture's key gets the image server's address in front; empty gives "". */
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return IMAGE_SERVER + (path.startsWith("/") ? path.substring(1) : path);
    }
}
