/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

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

    /**
     * Runs the reader on the executor against a pipe that the writer fills on this thread, and
     * returns the reader's result; a failure of either side is rethrown.
     */
    public static <R> R pipeStream(Executor executor, Function<InputStream, R> reader, Consumer<OutputStream> writer) throws Exception {
        PipedInputStream in = new PipedInputStream(64 * 1024);
        PipedOutputStream out = new PipedOutputStream(in);
        CompletableFuture<R> result = CompletableFuture.supplyAsync(() -> {
            try (InputStream is = in) {
                return reader.apply(is);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, executor);
        try (OutputStream os = out) {
            writer.accept(os);
        } catch (RuntimeException | IOException e) {
            // a reader that stopped early closes the pipe: its own failure is the one to report
            if (!result.isCompletedExceptionally()) {
                throw e;
            }
        }
        try {
            return result.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
