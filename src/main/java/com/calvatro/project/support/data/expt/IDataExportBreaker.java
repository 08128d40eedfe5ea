package com.calvatro.project.support.data.expt;

import com.calvatro.project.support.data.model.DataExportParam;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Decides whether a paged export should stop, given the page just read, the page size and its
 * start offset; param and context may be null.
 */
public interface IDataExportBreaker {

    <T> boolean isBreak(List<T> currentData, int pageSize, int start, @Nullable DataExportParam param, @Nullable ExportContext context);

}
