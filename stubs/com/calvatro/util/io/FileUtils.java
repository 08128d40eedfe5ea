/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private FileUtils() {
    }

    public static void pipeStream(InputStream in, OutputStream out) throws IOException {
        IOUtils.pipeStream(in, out);
    }

    /**
     * The extension with its dot (".xlsx"), or null when the name has none.
     */
    public static String getFileExtName(String filename) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        return dot < 0 ? null : filename.substring(dot);
    }

    /**
     * The path with a leading "/".
     */
    public static String appendSperatorPrefix(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * The path without its trailing "/".
     */
    public static String delSeparatorSuffix(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
