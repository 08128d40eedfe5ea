/*
 * Abstract file storage; both write forms return a String that DataTaskExportHandler hands back as
 * its export result, and read and delete take a path string.
 */
package com.calvatro.project.support.data;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

public interface IDataStorage {

    String write(String filename, Consumer<OutputStream> consumer) throws Exception;

    String write(String filename, InputStream inputStream) throws Exception;

    InputStream read(String path) throws Exception;

    boolean delete(String path)throws Exception ;

}
