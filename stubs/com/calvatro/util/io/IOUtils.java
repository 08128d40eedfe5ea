/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.springframework.util.StreamUtils;

public class IOUtils {

    private IOUtils() {
    }

    public static String getContent(InputStream in, Charset charset) throws IOException {
        return StreamUtils.copyToString(in, charset);
    }

    public static void pipeStream(InputStream in, OutputStream out) throws IOException {
        StreamUtils.copy(in, out);
    }
}
