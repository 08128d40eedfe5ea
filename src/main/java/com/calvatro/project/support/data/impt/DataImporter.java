/*
 * Parses an uploaded Excel stream into typed rows and hands them to an import handler in three
 * modes. A strict synchronous mode throws on any row error. A skip-error synchronous mode drops
 * failing rows and records the errors on the result. An asynchronous mode parses on the calling
 * thread and runs the handler on the executor. Each mode resolves the row type by reflection,
 * installs header, mapping and validation callbacks on the parse config, and enforces a row limit
 * before parsing. The handler-based overloads call getConfig first, which loads the extensions and
 * session parameters that parsing and the handler read.
 */
package com.calvatro.project.support.data.impt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.calvatro.db.mybatis.ext.IEntityExt;
import com.calvatro.exception.model.OdyBusinessException;
import com.calvatro.project.exception.VisibleException;
import com.calvatro.project.message.CodeEnum;
import com.calvatro.project.support.base.OdyHelper;
import com.calvatro.project.support.data.model.DataImportConfigExt;
import com.calvatro.project.support.data.model.DataImportItem;
import com.calvatro.project.support.data.model.DataImportParam;
import com.calvatro.project.support.data.model.ExcelMsg;
import com.calvatro.project.support.data.model.ExcelRow;
import com.calvatro.project.support.data.model.ISheetRow;
import com.calvatro.project.support.session.SessionHelper;
import com.calvatro.util.ArrayUtils;
import com.calvatro.util.BeanUtils;
import com.calvatro.util.excel.ExcelFileType;
import com.calvatro.util.excel.Excels;
import com.calvatro.util.excel.parser.ExcelBeforeParseRowCallback;
import com.calvatro.util.excel.parser.ExcelColMappingCallback;
import com.calvatro.util.excel.parser.ExcelParseConfig;
import com.calvatro.util.excel.parser.ExcelParser;
import com.calvatro.util.excel.parser.validate.ExcelErrorCollector;
import com.calvatro.util.excel.parser.validate.ExcelRowError;
import com.calvatro.util.excel.parser.validate.ExcelValidator;
import com.calvatro.util.exception.validate.DataValidateException;
import com.calvatro.util.io.Closer;
import com.calvatro.util.reflect.ReflectUtils;
import com.calvatro.util.spring.SpringApplicationContext;
import com.calvatro.util.value.ValueUtils;

import java.lang.reflect.ParameterizedType;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.util.Asserts;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 实际通用导入逻辑实现类
 */
public class DataImporter {

    private static Logger logger = LoggerFactory.getLogger(DataImporter.class);

    /**
     * Private so that instances come only from Builder, which writes the fields below directly.
     */
    private DataImporter() {
    }

    /**
     * The text is the executor's own toString; for a ThreadPoolExecutor it includes pool size,
     * active threads, queued tasks and completed tasks.
     */
    public String getThreadStatus() {
        return executor.toString();
    }

    /**
     * 同步导入数据
     *
     * @param handler
     * @param param
     * @param <T>
     * @return
     */
    public <T> int importDataSync(IDataImportHandler<T> handler, DataImportParam param) throws Exception {
        // getConfig runs first and fills param with SQL, session values and extension settings
        // that parsing and the handler read later.
        return importDataSync(handler, getConfig(handler, param), param);
    }

    /**
     * 同步导入数据
     *
     * @param handler
     * @param cfg
     * @param param
     * @param <T>
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> int importDataSync(IDataImportHandler<T> handler, ExcelParseConfig cfg, DataImportParam param) throws Exception {
        // The row type is the handler's first generic argument on IDataImportHandler, so the
        // handler class has to bind it to a concrete class.
        Class<T> dataType = ReflectUtils.getInterfaceGenericType(handler.getClass(), IDataImportHandler.class, 0);
        // This call closes the stream and throws if any row fails parsing or validation, so the
        // handler below only ever receives fully valid rows.
        List<T> data = importDataSync(dataType, cfg, param);
        handler.beforeImportData(data, param);
        List<ExcelMsg> allErrors = handler.importData(data, param);
        // afterImportData runs even when the handler reported errors; those errors are thrown only
        // afterwards, as an ExcelImportException.
        handler.afterImportData(data, param, allErrors);
        if (!allErrors.isEmpty()) {
            throw new ExcelImportException(allErrors);
        }
        // Reached only when no error was reported, so the count equals every row handed to the
        // handler.
        return data.size();
    }


    /**
     * 直接导入数据,该方法返回解析出的数据
     *
     * @param dataType
     * @param cfg         excel配置
     * @param param
     * @param <T>
     * @return
     */
    public <T> List<T> importDataSync(Class<T> dataType, ExcelParseConfig cfg, DataImportParam param) throws Exception {
        try {
            // The header check, header mapping and validator must be on cfg before the parser is
            // built and run.
            doExcelParseConfig(cfg, dataType);
            ExcelParser parser = buildExcelParser(cfg, param);
            // Extension fields in param take effect only if the caller already filled them, as
            // getConfig does for the handler-based overloads.
            DataImportResult<T> result = doImportData(dataType, null, parser, cfg, param);
            // A null list comes from a map-based parse that found no rows; either way an empty
            // import is rejected before row errors are looked at.
            if (result.getData() == null || result.getData().isEmpty()) {
                throw new OdyBusinessException("070238");
            }

            ExcelErrorCollector errorCollector = result.getErrorCollector();
            List<ExcelMsg> allErrors = Lists.newLinkedList();
            if (errorCollector.hasAnyError()) {
                for (ExcelRowError error : errorCollector.getRowIterator()) {
                    Row row = error.getRow();
                    // Each row error becomes one message keyed by the sheet's index in its
                    // workbook and POI's zero-based row number, with that row's errors joined by
                    // commas.
                    allErrors.add(new ExcelMsg(new ExcelRow(row.getSheet().getWorkbook().getSheetIndex(row.getSheet()), row.getRowNum()), ArrayUtils.join(error.getErrors(), ",")));
                }
            }
            if (!allErrors.isEmpty()) {
                throw new ExcelImportException(allErrors);
            }
            return result.getData();
        } finally {
            // The upload stream is closed whether parsing succeeds or throws.
            Closer.close(param.getStream());
        }
    }

    /**
     * 同步导入数据
     *
     * @param handler
     * @param param
     * @param <T>
     * @return
     */
    public <T> DataImportResult<T> importDataSkipErrorSync(IDataImportHandler<T> handler, DataImportParam param) throws Exception {
        return importDataSkipErrorSync(handler, getConfig(handler, param), param);
    }

    /**
     * 同步导入数据，跳过错误行
     *
     * @param handler
     * @param cfg
     * @param param
     * @param <T>
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> DataImportResult<T> importDataSkipErrorSync(IDataImportHandler<T> handler, ExcelParseConfig cfg, DataImportParam param) throws Exception {
        try {
            // getDataType splits a generic row type, so a handler bound to Wrapper<Model> parses
            // rows into the raw Wrapper class and passes Model as the second type.
            Pair<Class<T>, Class<?>> typePair = getDataType(handler.getClass(), IDataImportHandler.class);
            Class<T> dataType = typePair.getLeft();
            doExcelParseConfig(cfg, dataType);
            ExcelParser parser = buildExcelParser(cfg, param);
            DataImportResult<T> result = doImportData(dataType, typePair.getRight(), parser, cfg, param);
            if (result.getData() == null || result.getData().isEmpty()) {
                throw new OdyBusinessException("070238");
            }
            // The callable runs right here on the caller's thread with no context or aware object,
            // so no async callbacks fire and errors end up in the result's import errors instead
            // of being thrown.
            execImportData(handler, param, cfg, result, null, null).call();
            return result;
        } finally {
            Closer.close(param.getStream());
        }
    }

    public <T extends ISheetRow, Type> ImportContext importData(IAsyncDataImportHandler<T> handler, DataImportParam param) throws Exception {
        return importData(handler, getConfig(handler, param), param);
    }

    public <T extends ISheetRow, Type> ImportContext importData(String type, DataImportParam param) throws Exception {
        // The handler is fetched as a Spring bean whose name the config gives for this import
        // type.
        IAsyncDataImportHandler<T> handler = getHandler(type);
        return importData(handler, getConfig(handler, param), param);
    }

    /**
     * Default cap on data rows summed over all configured sheets, applied when a parse config
     * leaves its own limit at 0.
     */
    public static final int MAX_ROWS = 20000;

    /**
     * When true, each parse checks the sheet's header row against the configured column names
     * before any data row is read.
     */
    private boolean checkColNameMapping = true;
    private int maxRows = MAX_ROWS;
    /**
     * Runs async imports; it must be set before the async importData is called, because that
     * method queues its task here.
     */
    private ExecutorService executor;
    /**
     * Source of parse configs, SQL, extensions and handler bean names; getConfig and getHandler
     * both require it.
     */
    private IDataImportConfig dataImportConfig;

    @SuppressWarnings("unchecked")
    public <T extends ISheetRow> ImportContext importData(IAsyncDataImportHandler<T> handler, ExcelParseConfig cfg, DataImportParam param) throws Exception {
        ImportContext ctx = new ImportContext();
        ctx.setDataImportParam(param);
        ctx.setAsyncExecutor(executor);
        ctx.setImportType(handler.getImportType());
        ctx.setTaskType(handler.getTaskType(param));
        IAsyncDataImportAware aware = handler.getAsyncDataImportAware();
        // The context carries the parameters, executor and types to the aware callbacks; setUp
        // runs before parsing, so it sees a context with no result yet.
        aware.setUp(ctx);

        Pair<Class<T>, Class<?>> typePair = getDataType(handler.getClass(), IAsyncDataImportHandler.class);
        Class<T> dataType = typePair.getLeft();
        doExcelParseConfig(cfg, dataType);
        ExcelParser parser = buildExcelParser(cfg, param);
        // Parsing happens on the caller's thread, so an unknown file type, too many rows or an
        // empty sheet throws to the caller and no task is queued.
        DataImportResult<T> result = doImportData(dataType, typePair.getRight(), parser, cfg, param);
        if (result.getData() == null || result.getData().isEmpty()) {
            throw new OdyBusinessException("070238");
        }
        ctx.setResult(result);
        // beforeImport sees the parsed result before the task is handed to the executor.
        aware.beforeImport(ctx);
        Runnable task = () -> {
            try {
                execImportData(handler, param, cfg, result, ctx, aware).call();
            } catch (Exception e) {
                logger.error("导入数据时发生异常", e);
                ctx.setException(e);
                // An exception thrown by onError itself is logged and dropped, so the finally
                // block still runs.
                try {
                    aware.onError(ctx, Optional.ofNullable(result != null ? result.getData() : null));
                } catch (Exception se) {
                    logger.error("处理导入错误时发生异常", se);
                }

            } finally {
                // afterImport runs only when ctx has no error: no exception and no error rows,
                // which onError has already reported. tearDown always runs, on success or failure.
                if (!ctx.hasError()) {
                    aware.afterImport(ctx, Optional.ofNullable(result != null ? result.getData() : null));
                }
                releaseResource(handler, ctx);
            }
        };
        // Returns at once; callers follow progress through the context and its callbacks, not
        // through this method.
        executor.execute(task);
        return ctx;
    }

    /**
     * Shared by the skip-error sync path, which passes null for ctx and aware, and by the async
     * task. It never throws for row or handler errors and records them on the result instead.
     */
    private <T> Callable<Object> execImportData(IDataImportHandler<T> handler, DataImportParam param, ExcelParseConfig cfg, DataImportResult<T> result, ImportContext ctx, IAsyncDataImportAware aware) {
        return () -> {
            ExcelErrorCollector errorCollector = result.getErrorCollector();
            List<ExcelMsg> allErrors = Lists.newLinkedList();
            if (errorCollector.hasAnyError()) {
                for (ExcelRowError error : errorCollector.getRowIterator()) {
                    Row row = error.getRow();
                    allErrors.add(new ExcelMsg(new ExcelRow(row.getSheet().getWorkbook().getSheetIndex(row.getSheet()), row.getRowNum()), ArrayUtils.join(error.getErrors(), ",")));
                }
            }
            // Must run before onImport and the handler, so that neither sees rows that failed
            // parsing or validation.
            removeValidatedFailureData(cfg, result.getData(), allErrors);
            if (ctx != null) {
                // Async mode only: the error collector's workbook goes into ctx, and onImport is
                // told which rows remain.
                ctx.setWorkbook(errorCollector.getWorkbook());
                aware.onImport(ctx, Optional.of(result.getData()));
            }
            // When every row failed, the handler is not called at all, but the row errors are
            // still recorded below.
            if (!result.getData().isEmpty()) {
                handler.beforeImportData(result.getData(), param);
                List<ExcelMsg> importErrors = handler.importData(result.getData(), param);
                handler.afterImportData(result.getData(), param, importErrors);
                if (CollectionUtils.isNotEmpty(importErrors)) {
                    // Handler errors are merged after row removal, so they never remove items from
                    // the data.
                    allErrors.addAll(importErrors);
                }
            }
            if (!allErrors.isEmpty()) {
                // Parse and handler messages alike pass through DataImportHelper.reduceLineMsg and
                // are stored on the result for the caller to read.
                result.setImportErrors(DataImportHelper.reduceLineMsg(allErrors));
                if (ctx != null) {
                    aware.onError(ctx, Optional.of(result.getData()));
                }
            }
            return null;
        };
    }

    /**
     * Fills param with everything later steps read, and returns the parse config for the pair of
     * import type and item type.
     */
    private ExcelParseConfig getConfig(IDataImportHandler<?> handler, DataImportParam param) {
        Asserts.notNull(dataImportConfig, "Property dataImportConfig cannot be null");
        String importType = handler.getImportType();
        // A handler with no import type falls back to its task type for this param; if both are
        // null the assert below fails.
        if (importType == null) {
            importType = handler.getTaskType(param);
        }
        Asserts.notNull(importType, "Property handler.importType cannot be null");

        String itemType = handler.getImportItemType(param);
        param.setInsertSql(dataImportConfig.getInsertSql(importType));
        param.setUpdateSql(dataImportConfig.getUpdateSql(importType));
        // put overwrites any caller entry with the same key, so the session values below always
        // win for these names.
        if (Objects.isNull(param.getParameters())) {
            param.setParameters(Maps.newHashMap());
        }
        param.getParameters().put("_merchantIdList", SessionHelper.getMerchantIds());
        param.getParameters().put("_storeIdList", SessionHelper.getStoreIds());
        param.getParameters().put("_warehouseIdList", SessionHelper.getWarehouseIds());
        param.getParameters().put("_customerIdList", SessionHelper.getCustomerIds());
        param.getParameters().put("_userId", SessionHelper.getUserId());
        param.getParameters().put("_username", SessionHelper.getUsername());
        param.getParameters().put("_companyId", SessionHelper.getCompanyId());
        param.getParameters().put("_serverIp", OdyHelper.getLocalIp());
        // The extensions stored here decide in doImportData whether rows are parsed into maps and
        // extended beans.
        List<DataImportConfigExt> exts = dataImportConfig.getExt(importType, itemType);
        param.setExts(exts);
        return dataImportConfig.getConfig(importType, itemType);
    }

    @SuppressWarnings("unchecked")
    private <T> IAsyncDataImportHandler<T> getHandler(String importType) {
        Asserts.notNull(importType, "Property handler.importType cannot be null");
        return (IAsyncDataImportHandler<T>) SpringApplicationContext.getBean(dataImportConfig.getHandler(importType));
    }

    /**
     * 释放资源
     *
     * @param handler
     * @param ctx
     */
    private <T> void releaseResource(IAsyncDataImportHandler<T> handler, ImportContext ctx) {
        IAsyncDataImportAware aware = handler.getAsyncDataImportAware();
        aware.tearDown(ctx);
    }

    /**
     * 移除校验时失败的数据
     *
     * @param cfg
     * @param data
     * @param errors
     * @param <T>
     */
    private <T> void removeValidatedFailureData(ExcelParseConfig cfg, List<T> data, List<ExcelMsg> errors) {
        // With no errors the list is left untouched.
        if (CollectionUtils.isNotEmpty(errors)) {
            // A hash set of the error rows gives a constant-time lookup for each item.
            Set<ISheetRow> rows = Sets.newHashSet();
            for (ExcelMsg msg : errors) {
                rows.add(msg.getRow());
            }

            Iterator<T> ite = data.iterator();
            int idx = 0;
            while (ite.hasNext()) {
                T t = ite.next();
                // An ISheetRow item is matched by its own sheet and row. Any other item is matched
                // by position: the n-th item is taken as row dataStartRow + n of sheet 0. For
                // example, with dataStartRow 2, the fourth item (idx 3) is compared as row 5, and
                // it is removed if any error names that row.
                ExcelRow row = new ExcelRow(0, cfg.getDataStartRow() + idx);
                if (t instanceof ISheetRow) {
                    ISheetRow r = (ISheetRow) t;
                    row = new ExcelRow(r.getSheetIndex(), r.getRow());
                }
                if (rows.contains(row)) {
                    // Removing through the iterator edits the very list held by the result, so the
                    // handler later sees only the rows that remain.
                    ite.remove();
                }
                idx++;
            }
        }
    }


    /**
     * 导入数据
     *
     * @param importDataType
     * @param modelType
     * @param parser
     * @param cfg
     * @param dataImportParam
     * @param <T>
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private <T> DataImportResult<T> doImportData(Class<T> importDataType, Class<?> modelType, ExcelParser parser, ExcelParseConfig cfg, DataImportParam dataImportParam) throws Exception {
        try {

            List<T> data = null;
            boolean hasExt = CollectionUtils.isNotEmpty(dataImportParam.getExts());
            boolean isDataImportItemType = DataImportItem.class.isAssignableFrom(importDataType);
            // DataImportItem types and configs with extensions are parsed to maps first, and
            // DataImportItem wins when both apply; any other type is mapped straight to beans by
            // the parser.
            if (hasExt || isDataImportItemType) {
                List<Map<String, Object>> list = parser.parse2Map(cfg);
                // An empty map list leaves data null, which every caller rejects as an empty
                // import.
                if (CollectionUtils.isNotEmpty(list)) {
                    if (isDataImportItemType) {
                        List<DataImportItem> excelData = Lists.newArrayList();
                        for (Map<String, Object> item : list) {
                            excelData.add(DataImportItem.of(item));
                        }
                        data = (List<T>) excelData;
                    } else if (hasExt) {
                        // Every extension field is also copied into the bean's ext map under its
                        // own name. A field missing from a row is stored as null. Ext rows of SQL
                        // types only give no extension fields.
                        List<String> extFields = ValueUtils.ifNull(DataImportExt.getExtFields(dataImportParam.getExts(), null), Lists.<String>newArrayList());
                        data = Lists.newArrayListWithExpectedSize(list.size());
                        // The bean class comes from IEntityExt.extend and is cast to IEntityExt
                        // below to attach the ext map, so it has to implement that interface.
                        Class<?> resultClass = IEntityExt.extend(importDataType);
                        for (Map<String, Object> item : list) {
                            Object bean = BeanUtils.map2Bean(item, resultClass, extFields.toArray(new String[0]));
                            Map<String, Object> ext = Maps.newHashMapWithExpectedSize(extFields.size());
                            for (String extField : extFields) {
                                ext.put(extField, item.get(extField));
                            }
                            ((IEntityExt) bean).setExt(ext);
                            data.add((T) bean);
                        }
                    }
                }
            } else {
                data = parser.parse2Bean(cfg, importDataType);
            }
            // The error collector is read after parsing, so it holds every row error raised by the
            // validator during the parse.
            return new DataImportResult<>(data, parser.getExcelErrorCollector(), dataImportParam.getFilename(), cfg);
        } catch (Exception e) {
            // Visible and business exceptions pass through unchanged; anything else is logged and
            // wrapped in a business exception.
            if (e instanceof VisibleException) {
                throw e;
            }
            if (e instanceof OdyBusinessException) {
                throw e;
            }
            logger.error(e.getMessage(), e);
            throw new OdyBusinessException(e, "010143");
        }
    }

    /**
     * 处理excel配置信息，定义了需要映射字段的类型，就不需要自己手动配置类型了，目前支持{@link ISheetRow}
     *
     * @param cfg
     * @param dataType
     */
    private void doExcelParseConfig(final ExcelParseConfig cfg, Class<?> dataType) {
        // Mapping row and sheet numbers into the row type's row and sheetIndex properties is what
        // lets removeValidatedFailureData match ISheetRow items by their own position.
        if (ISheetRow.class.isAssignableFrom(dataType)) {
            if (cfg.getRowNoName() == null) {
                cfg.mapRowNo("row");
            }
            if (cfg.getSheetNoName() == null) {
                cfg.mapSheetNo("sheetIndex");
            }
        }

        if (checkColNameMapping) {
            cfg.setBeforeParseRowCallback(new ExcelBeforeParseRowCallback() {
                @Override
                public void beforeParseRow(Sheet sheet, Map<Integer, String> colMap, Map<String, String> titleMap) throws Exception {
                    // The header must have exactly as many columns as configured names. For
                    // example, 3 configured names against a 4-column header throws before any data
                    // row is read.
                    int colNameMapSize = cfg.getColNameMap().size();
                    if (colNameMapSize > 0 && colNameMapSize != colMap.size()) {
                        throw new OdyBusinessException("001408");
                    }

                    // 判断excel标题是否与cfg中配置的属性(title)名称对应
                    if (colNameMapSize > 0) {
                        // CollectionUtils.removeAll returns the configured titles absent from the
                        // sheet. For example, configured {Name, Qty} against sheet titles {Name,
                        // Price} leaves {Qty}, size 1, so the import is rejected.
                        boolean colNotMatches = CollectionUtils.removeAll(cfg.getColNameMap().values(), titleMap.keySet()).size() > 0;
                        if (colNotMatches) {
                            throw new OdyBusinessException("001408");
                        }
                    }
                }
            });
        }

        // Read once here; the validator below checks every cell against this same set.
        final Set<String> requiredColNames = cfg.getRequiredColNames();
        cfg.setColMappingCallback(new ExcelColMappingCallback() {
            @Override
            public String doMapping(String header, String title) {
                // Strips one marker asterisk, a leading one first. For example, "*Name" and
                // "Name*" both map to "Name", while "*Name*" maps to "Name*".
                return header.startsWith("*") ? header.substring(1) : header.endsWith("*") ? header.substring(0, header.length() - 1) : header;
            }
        });

        cfg.setValidator(new ExcelValidator() {
            @Override
            public void validate(Cell cell, String header, String title, Class<?> cellType, Object cellValue) throws DataValidateException {
                // A null cell fails when its title is listed as required or is marked with a
                // leading or trailing asterisk. For example, an empty cell under "*Qty" is
                // rejected even if requiredColNames is empty.
                if (cellValue == null && title != null && (requiredColNames.contains(title) || title.startsWith("*") || title.endsWith("*"))) {
                    throw new DataValidateException(CodeEnum.NOT_NULL.withParams(title).getI18n(), title);
                }
                // header 只做忽略
                try {
                    // Only a ClassCastException from the conversion becomes a format error; the
                    // converted value itself is discarded.
                    ValueUtils.convert(cellValue, cellType);
                } catch (ClassCastException e) {
                    throw new DataValidateException(CodeEnum.IMPORT_INCORRECT_FORMAT.withParams(title).getI18n(), title);
                }
            }
        });
    }

    /**
     * 构建{@link ExcelParser}，该方法除了构建parser外，还做了些判断
     *
     * @param cfg
     * @param dataImportParam
     * @return
     * @throws Exception
     */
    private ExcelParser buildExcelParser(ExcelParseConfig cfg, DataImportParam dataImportParam) throws Exception {
        // The file type comes from the name, not the content; Spring returns null for a name
        // without an extension, and getExcelFileType rejects null.
        String extension = StringUtils.getFilenameExtension(dataImportParam.getFilename());
        ExcelParser parser = Excels.newExcelParser(dataImportParam.getStream(), getExcelFileType(extension));
        // Rows are counted on the workbook before any parsing, so an oversized file fails before
        // row mapping starts.
        int dataRows = getDataRows(parser, cfg);
        // The default is written into cfg itself, so the same config object keeps this limit for
        // later imports.
        if (cfg.getMaxDataRows() == 0 /*0表示使用系统默认值*/) {
            cfg.setMaxDataRows(getMaxImportRows());
        }
        if (dataRows > cfg.getMaxDataRows()) {
            throw new OdyBusinessException("100143", cfg.getMaxDataRows());
        }
        return parser;
    }

    /**
     * 获取Excel文件类型
     *
     * @param extension
     * @return
     */
    private ExcelFileType getExcelFileType(String extension) {
        // Matches the extension against the enum constant names ignoring case, so "XLSX" finds a
        // constant named "xlsx"; no match, or a null extension, throws a business exception.
        for (ExcelFileType type : ExcelFileType.values()) {
            if (type.name().equalsIgnoreCase(extension)) {
                return type;
            }
        }
        throw new OdyBusinessException("100237");
    }

    /**
     * 获取参数化类型的第一个泛型与第二个泛型
     *
     * @param handleClass
     * @param interfaceClass
     * @return
     */
    private <L> Pair<Class<L>, Class<?>> getDataType(Class<?> handleClass, Class<?> interfaceClass) {
        // If the handler's first type argument is itself parameterized, such as Wrapper<Model>,
        // the pair is (Wrapper, Model); a plain class argument gives (that class, null).
        java.lang.reflect.Type dataType = ReflectUtils.getParameterizedTypeByInterface(handleClass, interfaceClass, 0);
        if (dataType instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) dataType;
            return Pair.of(ReflectUtils.getClassFromType(pt.getRawType(), null), ReflectUtils.getClassFromType(pt.getActualTypeArguments()[0], null));
        }
        return Pair.of((Class<L>) dataType, null);
    }

    /**
     * 获取最大导入行数
     *
     * @return
     */
    private int getMaxImportRows() {
        return maxRows;
    }

    /**
     * 获取数据总行数，总行数 = 所有表的总行数 - 所有表的数据开始行
     *
     * @param parser
     * @param cfg
     * @return
     */
    @SuppressWarnings("all")
    private static int getDataRows(ExcelParser parser, ExcelParseConfig cfg) {
        // Sums each configured sheet's physical rows minus the data start row. For example, sheets
        // of 102 and 52 physical rows with dataStartRow 2 give 100 + 50 = 150.
        int dataRows = 0;
        for (Integer index : cfg.getSheetIndexes()) {
            dataRows += parser.getWorkbook().getSheetAt(index).getPhysicalNumberOfRows() - cfg.getDataStartRow();
        }
        return dataRows;
    }


    public static class Builder {

        /**
         * Starts from an importer with default settings: header check on and a row cap of
         * MAX_ROWS.
         */
        public static Builder create() {
            return new Builder();
        }

        /**
         * Copies all four settings into a new importer, so the executor and config object are
         * shared with the given instance while later builder calls change only the copy.
         */
        public static Builder create(DataImporter flyweight) {
            Builder builder = new Builder();
            builder.importer = new DataImporter();
            builder.importer.checkColNameMapping = flyweight.checkColNameMapping;
            builder.importer.maxRows = flyweight.maxRows;
            builder.importer.executor = flyweight.executor;
            builder.importer.dataImportConfig = flyweight.dataImportConfig;
            return builder;
        }

        private DataImporter importer;

        /**
         * Each builder owns one importer, and every setter below writes straight into it.
         */
        public Builder() {
            importer = new DataImporter();
        }


        public Builder checkColNameMapping(boolean checkColNameMapping) {
            importer.checkColNameMapping = checkColNameMapping;
            return this;
        }

        public Builder dataImportConfig(IDataImportConfig dataImportConfig) {
            importer.dataImportConfig = dataImportConfig;
            return this;
        }

        public Builder maxRows(int maxRows) {
            importer.maxRows = maxRows;
            return this;
        }

        public Builder asyncExecutor(ExecutorService executor) {
            importer.executor = executor;
            return this;
        }


        /**
         * Returns the builder's one importer, not a copy, so setters called after build still
         * change the built instance.
         */
        public DataImporter build() {
            return importer;
        }
    }


}
