/*
 * Stand-in for the maker's file service (ODFS) upload client: keeps the files in a local folder,
 * one sub-folder per pool, and answers their paths as URLs (file:...).
 */
package com.calvatro.architecture.odfs.upload.client;

import com.calvatro.architecture.odfs.upload.client.domain.ItemResult;
import com.calvatro.architecture.odfs.upload.client.domain.UploadResult;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;

public class OdfsUploadClient {

    private final Path root;

    public OdfsUploadClient(String folder) {
        this.root = Paths.get(folder).toAbsolutePath();
    }

    public UploadResult upload(String name, String pool, InputStream in) {
        try {
            Path file = root.resolve(pool).resolve(UUID.randomUUID() + "/" + Paths.get(name).getFileName());
            Files.createDirectories(file.getParent());
            Files.copy(in, file);
            return new UploadResult(1, null, Collections.singletonList(new ItemResult(file.toUri().toString())));
        } catch (Exception e) {
            return new UploadResult(0, e.toString(), Collections.emptyList());
        }
    }

    public InputStream download(String url) throws Exception {
        return Files.newInputStream(file(url));
    }

    public UploadResult delete(String url, String pool) {
        try {
            Path file = file(url);
            return new UploadResult(file.startsWith(root.resolve(pool)) && Files.deleteIfExists(file) ? 1 : 0, null, Collections.emptyList());
        } catch (Exception e) {
            return new UploadResult(0, e.toString(), Collections.emptyList());
        }
    }

    private Path file(String url) {
        Path file = Paths.get(java.net.URI.create(url)).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("Not a stored file: " + url);
        }
        return file;
    }
}
