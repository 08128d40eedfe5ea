/*
 * Stores import data files in ODFS under a fixed pool and returns the upload URL as the file's
 * path. Stream writes go through a pipe: the caller's consumer fills an OutputStream while a task
 * on a two-thread pool uploads the matching InputStream via write(name, InputStream). read and
 * delete pass the path straight to the client.
 */
package com.calvatro.project.support.data.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.calvatro.architecture.odfs.upload.client.OdfsUploadClient;
import com.calvatro.architecture.odfs.upload.client.domain.UploadResult;
import com.calvatro.project.exception.ServiceException;
import com.calvatro.project.support.data.IDataStorage;
import com.calvatro.util.exception.ExceptionUtils;
import com.calvatro.util.io.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;

/**
 * 基于ODFS作为数据临时文件存储实现类
 */
public class OdfsDataStorage implements IDataStorage {

    private OdfsUploadClient odfsUploadClient;
    // ODFS上传业务名
    private String pool;
    // 线程池
    private ExecutorService exec;

    public OdfsDataStorage(OdfsUploadClient odfsUploadClient, String pool) {
        this(odfsUploadClient, pool, 1000);
    }

    /**
     * The pool has exactly two threads and a bounded queue of queueCapacity, which is 1000 when
     * the shorter constructor is used; the shutdown hook calls shutdownNow when the JVM exits.
     */
    public OdfsDataStorage(OdfsUploadClient odfsUploadClient, String pool, int queueCapacity) {
        this.odfsUploadClient = odfsUploadClient;
        this.pool = pool;
        this.exec = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(queueCapacity),
            new ThreadFactoryBuilder().setNameFormat("odfs-pool-thread-%s").build());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> exec.shutdownNow()));
    }

    @Override
    public String write(String name, Consumer<OutputStream> osConsumer) throws Exception {
        // 通过管道流，在线程池中边写边上传
        return IOUtils.pipeStream(exec, is -> {
            try {
                // Checked upload failures are wrapped as runtime exceptions so they can leave the
                // lambda.
                return write(name, is);
            } catch (Exception e) {
                throw ExceptionUtils.wrap2Runtime(e);
            }
        }, osConsumer);
    }

    @Override
    public String write(String name, InputStream data) throws Exception {

        UploadResult result = odfsUploadClient.upload(name, pool, data);
        // Success means exactly one file succeeded; a client exception, when present, is put into
        // the error text, otherwise a generic failure is thrown.
        if (result.getSuccessCount() != 1) {
            if (result.getException()!=null) {
                throw new ServiceException("文件【" + name + "】上传错误：" + result.getException());
            }
            throw new ServiceException("文件【" + name +"】上传失败");
        }
        if (CollectionUtils.isEmpty(result.getResultDetail())) {
            throw new ServiceException("文件【" + name +"】上传无结果返回");
        }
        // The URL of the first result detail is the path later handed to read and delete.
        return result.getResultDetail().get(0).getUrl();
    }

    @Override
    public InputStream read(String path) throws Exception {
        return odfsUploadClient.download(path);
    }

    @Override
    public boolean delete(String path) throws Exception {
        UploadResult result = odfsUploadClient.delete(path, pool);
        // A failure that carries an exception throws; a failure without one returns false instead.
        if (result.getSuccessCount() != 1) {
            if (result.getException()!=null) {
                throw new ServiceException("文件【" + path + "】上传错误: " + result.getException());
            }
            return false;
        }
        return true;
    }
}
