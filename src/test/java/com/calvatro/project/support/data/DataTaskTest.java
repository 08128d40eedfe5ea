/*
 * Imports generated two-sheet workbooks synchronously (all-or-nothing and skip-bad-rows),
 * asynchronously with a task record and error workbook, and exports the task list, then checks the
 * task and query endpoints. `config` sets company 7 and empties `IMPORTED` before each test, and
 * writes the import/export config rows only when the config table is empty. Handlers append
 * imported rows to the shared static `IMPORTED`, which the tests inspect. `Handlers` registers the
 * beans that config rows name in their `handler` column, plus the `dataTasks` query. Async work is
 * awaited by polling the task's status through `await`.
 */
package com.calvatro.project.support.data;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSONObject;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.db.mybatis.ext.IEntityExt;
import com.calvatro.db.query.PageVO;
import com.calvatro.exception.model.OdyBusinessException;
import com.calvatro.project.query.PageQueryArgs;
import com.calvatro.project.query.QueryArgs;
import com.calvatro.project.support.SupportApplication;
import com.calvatro.project.support.config.code.ConfigManager;
import com.calvatro.project.support.data.expt.DataExporter;
import com.calvatro.project.support.data.expt.ExportContext;
import com.calvatro.project.support.data.expt.IAsyncDataExportAware;
import com.calvatro.project.support.data.impl.DataTaskExportAware;
import com.calvatro.project.support.data.impl.DataTaskExportHandler;
import com.calvatro.project.support.data.impl.DataTaskImportAware;
import com.calvatro.project.support.data.impt.DataImportHelper;
import com.calvatro.project.support.data.impt.DataImportResult;
import com.calvatro.project.support.data.impt.DataImporter;
import com.calvatro.project.support.data.impt.ExcelImportException;
import com.calvatro.project.support.data.impt.IAsyncDataImportAware;
import com.calvatro.project.support.data.impt.IAsyncDataImportHandler;
import com.calvatro.project.support.data.impt.IDataImportHandler;
import com.calvatro.project.support.data.impt.ImportContext;
import com.calvatro.project.support.data.model.DataExportParam;
import com.calvatro.project.support.data.model.DataImportItem;
import com.calvatro.project.support.data.model.DataImportParam;
import com.calvatro.project.support.data.model.ExcelMsg;
import com.calvatro.project.support.data.model.ISheetRow;
import com.calvatro.project.support.data.query.DataQuery;
import com.calvatro.project.support.data.query.IDataQuery;
import com.calvatro.project.support.data.task.DataTask;
import com.calvatro.project.support.data.task.DataTaskManager;
import com.calvatro.project.support.data.task.IDataTaskRead;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Imports of a two-sheet workbook in the three modes, an export of the task list, the task and
 * query endpoints, with the service's own beans on MariaDB.
 */
@SpringBootTest(classes = {SupportApplication.class, DataTaskTest.Handlers.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "odfs.upload.dir=target/odfs")
class DataTaskTest {

    // Row 0 holds titles, with `*` marking a required column. In `SHEET0`, row 2 lacks a name and
    // row 3 has a non-numeric quantity, so rows 1 and 4 are valid. In `SHEET1`, row 1 lacks a
    // name. That makes 6 data rows in total: 3 good and 3 bad.
    static final Object[][] SHEET0 = {{"*名称", "数量"}, {"苹果", 3}, {null, 5}, {"梨", "abc"}, {"桃", 7}};
    static final Object[][] SHEET1 = {{"*名称", "数量"}, {null, 1}, {"香蕉", 2}};
    // Synchronized because the async import handler adds to it from the importer's thread while
    // the test thread reads it.
    static final List<Object> IMPORTED = Collections.synchronizedList(new ArrayList<>());

    @Autowired
    TestRestTemplate rest;
    @Autowired
    DataSource miscDataSource;
    @Autowired
    DataImporter importer;
    @Autowired
    DataExporter exporter;
    @Autowired
    DataTaskManager tasks;
    @Autowired
    IDataStorage storage;
    @Autowired
    IDataTaskRead taskRead;
    @Autowired
    ConfigManager configManager;

    JdbcTemplate jdbc;

    @BeforeEach
    void config() {
        SystemContext.setCompanyId(7L);
        IMPORTED.clear();
        jdbc = new JdbcTemplate(miscDataSource);
        // Seeding only when the table is empty keeps the fixed ids 1–3 from clashing across test
        // methods and reruns.
        if (jdbc.queryForObject("SELECT COUNT(*) FROM data_import_config", Integer.class) == 0) {
            // goods for all companies; company 8 has its own config with a one-row limit
            jdbc.update("INSERT INTO data_import_config(id, pool, type, company_id, title_row, data_start_row, sheet_indexes, handler) VALUES"
                    + " (1, 'demo', 'goods', -1, 0, 1, '0,1', 'goodsImportHandler'), (2, 'demo', 'goods', 8, 0, 1, '0,1', null), (3, 'demo', 'goodsExt', -1, 0, 1, '0,1', null)");
            // Company 8's own config allows one data row, which `columnsRowLimitAndCompanyConfig`
            // exceeds.
            jdbc.update("UPDATE data_import_config SET max_rows = 1 WHERE id = 2");
            // Maps each title to a bean field and type. `is_required` 1 on `名称` produces the
            // `*名称不能为空` errors.
            jdbc.update("INSERT INTO data_import_config_item(config_id, company_id, title, field, data_type, is_required) VALUES"
                    + " (1, -1, '名称', 'name', 'string', 1), (1, -1, '数量', 'qty', 'int', 0), (2, 8, '名称', 'name', 'string', 1), (2, 8, '数量', 'qty', 'int', 0),"
                    + " (3, -1, '名称', 'name', 'string', 1), (3, -1, '数量', 'qty', 'int', 0)");
            // SQL ext rows only: rows are read as maps into ext beans, with no ext fields
            jdbc.update("INSERT INTO data_import_config_ext(config_id, company_id, ext_type, name, value) VALUES (3, -1, 'SQL_ADD', 'goods', 'INSERT INTO goods(name) VALUES (#{name})')");
            // Names the `taskExportHandler` bean from `Handlers` and writes a header row.
            jdbc.update("INSERT INTO data_export_config(id, pool, type, company_id, file_name, sheet_name, is_write_header, handler) VALUES"
                    + " (1, 'demo', 'tasks', -1, 'tasks.xlsx', 'tasks', 1, 'taskExportHandler')");
            // `sort` puts `id` first, which gives the header order 编号, 文件名, 任务类型.
            jdbc.update("INSERT INTO data_export_config_item(config_id, company_id, sort, field, title, data_type) VALUES"
                    + " (1, -1, 2, 'fileName', '文件名', null), (1, -1, 3, 'taskType', '任务类型', null), (1, -1, 1, 'id', '编号', 'long')");
        }
    }

    @Test
    void syncImportAllOrNothingAndSkippingBadRows() throws Exception {
        GoodsHandler handler = new GoodsHandler("goods");
        assertThatThrownBy(() -> importer.importDataSync(handler, param(SHEET0, SHEET1)))
                .isInstanceOfSatisfying(ExcelImportException.class, e -> assertThat(e.getErrors()).extracting(ExcelMsg::getSheetIndex, ExcelMsg::getLine, ExcelMsg::getMsg)
                        .containsExactly(tuple(0, 2, "*名称不能为空"), tuple(0, 3, "数量格式不正确"), tuple(1, 1, "*名称不能为空")));
        assertThat(IMPORTED).isEmpty();

        DataImportResult<Goods> result = importer.importDataSkipErrorSync(handler, param(SHEET0, SHEET1));
        assertThat(IMPORTED).extracting("name", "qty", "sheetIndex", "row")
                .containsExactly(tuple("苹果", 3, 0, 1), tuple("桃", 7, 0, 4), tuple("香蕉", 2, 1, 2));
        assertThat(result.getImportErrors()).hasSize(3);
        assertThat(result.getSuccessCount()).isEqualTo(3);

        result = importer.importDataSkipErrorSync(new GoodsHandler("goodsExt"), param(SHEET0, SHEET1));
        assertThat(result.getData()).allMatch(IEntityExt.class::isInstance).extracting("name").containsExactly("苹果", "桃", "香蕉");

        // an error file of all rows, of a sheet with a blank row between its data rows
        result = importer.importDataSkipErrorSync(handler, param(new Object[][] {{"*名称", "数量"}, {"苹果", 3}, null, {null, 5}}, SHEET1));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The error file keeps every row: row 1 carries the success text, and row 3 shows only `5`
        // plus the message, because the missing name cell is skipped by `cells`.
        DataImportHelper.writeErrorFile(result, file, false);
        try (Workbook errors = WorkbookFactory.create(new ByteArrayInputStream(file.toByteArray()))) {
            assertThat(cells(errors.getSheetAt(0).getRow(1))).containsExactly("苹果", "3", "处理成功");
            assertThat(cells(errors.getSheetAt(0).getRow(3))).containsExactly("5", "*名称不能为空");
        }
    }

    @Test
    void asyncImportRecordsTaskAndErrorWorkbook() throws Exception {
        ImportContext ctx = importer.importData("goods", param(SHEET0, SHEET1));
        DataTask task = await(((DataTask) ctx.get("task")).getId());
        assertThat(IMPORTED).extracting("name").containsExactly("苹果", "桃", "香蕉");
        assertThat(task).extracting("type", "status", "totalCount", "successCount", "failedCount", "fileName", "companyId")
                .containsExactly(DataConst.TYPE_IMPORT, DataConst.STATUS_ERROR, 6, 3, 3, "goods.xlsx", 7L);
        try (Workbook upload = WorkbookFactory.create(storage.read(task.getFilePath()));
             Workbook errors = WorkbookFactory.create(storage.read(task.getFailedFilePath()))) {
            assertThat(upload.getSheetAt(1).getRow(2).getCell(0).getStringCellValue()).isEqualTo("香蕉");
            Sheet sheet0 = errors.getSheetAt(0);
            assertThat(sheet0.getRow(2).getCell(2).getStringCellValue()).isEqualTo("*名称不能为空");
            assertThat(sheet0.getRow(3).getCell(2).getStringCellValue()).isEqualTo("数量格式不正确");
            assertThat(sheet0.getRow(1)).isNull();
            assertThat(errors.getSheetAt(1).getRow(1).getCell(2).getStringCellValue()).isEqualTo("*名称不能为空");
            assertThat(errors.getSheetAt(1).getRow(2)).isNull();
        }
        // A second delete of the same path is expected to report false.
        assertThat(storage.delete(task.getFailedFilePath())).isTrue();
        assertThat(storage.delete(task.getFailedFilePath())).isFalse();
    }

    @Test
    void columnsRowLimitAndCompanyConfig() {
        assertThatThrownBy(() -> importer.importDataSync(new GoodsHandler("goods"), param(new Object[][] {{"*名称"}, {"苹果"}}, SHEET1)))
                .isInstanceOfSatisfying(OdyBusinessException.class, e -> assertThat(e.getCode()).isEqualTo("001408"));
        // no data rows, read as maps
        Object[][] titles = {{"*名称", "数量"}};
        assertThatThrownBy(() -> importer.importDataSync(new GoodsHandler("goodsExt"), param(titles, titles)))
                .isInstanceOfSatisfying(OdyBusinessException.class, e -> assertThat(e.getCode()).isEqualTo("070238"));
        assertThatThrownBy(() -> importer.importDataSkipErrorSync(new GoodsHandler("goodsExt"), param(titles, titles)))
                .isInstanceOfSatisfying(OdyBusinessException.class, e -> assertThat(e.getCode()).isEqualTo("070238"));
        SystemContext.setCompanyId(8L);
        assertThatThrownBy(() -> importer.importDataSync(new GoodsHandler("goods"), param(SHEET0, SHEET1)))
                .isInstanceOfSatisfying(OdyBusinessException.class, e -> assertThat(e.getCode()).isEqualTo("100143"));
    }

    @Test
    void exportTasksAndEndpoints() throws Exception {
        ExportContext ctx = exporter.exportData("tasks", new DataExportParam());
        DataTask task = await(((DataTask) ctx.get("task")).getId());
        PageQueryArgs args = new PageQueryArgs();
        args.setLimit(1000);
        List<DataTask> all = tasks.listPage(args, false).getList();
        assertThat(new DataTaskManager(taskRead, null, configManager).listPage(args, false).getList()).hasSize(all.size());
        assertThat(task).extracting("type", "status", "fileName", "totalCount").containsExactly(DataConst.TYPE_EXPORT, DataConst.STATUS_DONE, "tasks.xlsx", all.size());
        try (Workbook file = WorkbookFactory.create(storage.read(task.getFilePath()))) {
            Sheet sheet = file.getSheet("tasks");
            assertThat(cells(sheet.getRow(0))).containsExactly("编号", "文件名", "任务类型");
            assertThat(cells(sheet.getRow(all.size()))).containsExactly(String.valueOf(task.getId()), "", "tasks");
        }

        HttpHeaders headers = new HttpHeaders();
        // The endpoints read the company from this header, matching the company 7 set in `config`.
        headers.set("companyId", "7");
        headers.setContentType(MediaType.APPLICATION_JSON);
        JSONObject page = JSONObject.parseObject(rest.postForObject("/public/data/task/listPage", new HttpEntity<>("{\"page\":1,\"limit\":100}", headers), String.class));
        assertThat(page.getLong("total")).isEqualTo(all.size());
        assertThat(page.getJSONArray("data").getJSONObject(0).getString("pool")).isEqualTo("demo");
        JSONObject status = JSONObject.parseObject(rest.getForObject("/public/data/task/threadStatus", String.class));
        assertThat(status.getString("importThreadStatus")).contains("Running");
        assertThat(status.getString("exportThreadStatus")).contains("completed tasks");
        // Routed to `TaskQuery` by its `@DataQuery` name. `limit=1` returns one row while `total`
        // still counts every task.
        JSONObject query = JSONObject.parseObject(rest.exchange("/public/data/query/dataTasks/listPage?page=1&limit=1", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
        assertThat(query.getLong("total")).isEqualTo(all.size());
        assertThat(query.getJSONArray("data")).hasSize(1);
    }

    // Polls every 100 ms for at most 300 tries (about 30 s) while the task is `STATUS_DOING`. It
    // returns the last read even if still running, so the caller's status assertion reports a
    // timeout.
    DataTask await(Long id) throws InterruptedException {
        DataTask task = tasks.getById(id);
        for (int i = 0; i < 300 && task.getStatus() == DataConst.STATUS_DOING; i++) {
            Thread.sleep(100);
            task = tasks.getById(id);
        }
        return task;
    }

    // Numeric cells are rendered as whole numbers (3.0 → "3") to compare with strings.
    // `Row.forEach` visits only cells that exist, so empty cells are left out.
    static List<String> cells(Row row) {
        List<String> cells = new ArrayList<>();
        row.forEach(c -> cells.add(c.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC ? String.valueOf((long) c.getNumericCellValue()) : c.getStringCellValue()));
        return cells;
    }

    // Builds one sheet per array, in order. A null row is skipped, leaving a gap. Integers become
    // numeric cells, strings become string cells, and nulls leave the cell absent. The file is
    // named `goods.xlsx`, which the async task reports as its file name.
    static DataImportParam param(Object[][]... sheets) throws Exception {
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (Object[][] rows : sheets) {
                Sheet sheet = wb.createSheet();
                for (int r = 0; r < rows.length; r++) {
                    if (rows[r] == null) {
                        continue;
                    }
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < rows[r].length; c++) {
                        if (rows[r][c] instanceof Integer) {
                            row.createCell(c).setCellValue((Integer) rows[r][c]);
                        } else if (rows[r][c] != null) {
                            row.createCell(c).setCellValue((String) rows[r][c]);
                        }
                    }
                }
            }
            wb.write(out);
            return DataImportHelper.createDataImportParam(new MockMultipartFile("file", "goods.xlsx", null, out.toByteArray()), null);
        }
    }

    static org.assertj.core.groups.Tuple tuple(Object... values) {
        return org.assertj.core.groups.Tuple.tuple(values);
    }

    // `sheetIndex` and `row` are filled in by the importer through `ISheetRow`, as the skip-errors
    // assertions show.
    public static class Goods implements ISheetRow {
        private String name;
        private Integer qty;
        private int sheetIndex;
        private int row;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getQty() {
            return qty;
        }

        public void setQty(Integer qty) {
            this.qty = qty;
        }

        public int getSheetIndex() {
            return sheetIndex;
        }

        public void setSheetIndex(int sheetIndex) {
            this.sheetIndex = sheetIndex;
        }

        public int getRow() {
            return row;
        }

        public void setRow(int row) {
            this.row = row;
        }
    }

    // The task type chosen at construction selects the config row (`goods` or `goodsExt`). Rows
    // are recorded in `IMPORTED`, and an empty error list reports all of them as successful.
    static class GoodsHandler implements IDataImportHandler<Goods> {
        final String type;

        GoodsHandler(String type) {
            this.type = type;
        }

        @Override
        public String getTaskType(DataImportParam param) {
            return type;
        }

        @Override
        public List<ExcelMsg> importData(List<Goods> data, DataImportParam param) {
            IMPORTED.addAll(data);
            return Collections.emptyList();
        }
    }

    @DataQuery("dataTasks")
    public static class TaskQuery implements IDataQuery<DataTask> {
        @Autowired
        DataTaskManager tasks;

        @Override
        public PageVO<DataTask> listPage(PageQueryArgs args) {
            return tasks.listPage(args, false);
        }

        @Override
        public List<DataTask> list(QueryArgs args) {
            return tasks.listPage(new PageQueryArgs(), false).getList();
        }
    }

    @Configuration
    static class Handlers {

        @Bean
        TaskQuery taskQuery() {
            return new TaskQuery();
        }

        @Bean
        IAsyncDataImportHandler<DataImportItem> goodsImportHandler(DataTaskManager tasks, IDataStorage storage) {
            DataTaskImportAware<DataImportItem> aware = new DataTaskImportAware<>(tasks);
            aware.setDataStorage(storage);
            aware.setSaveUploadFile(true);
            return new IAsyncDataImportHandler<DataImportItem>() {
                @Override
                public String getImportType() {
                    return "goods";
                }

                @Override
                public String getTaskType(DataImportParam param) {
                    return "goods";
                }

                @Override
                public List<ExcelMsg> importData(List<DataImportItem> data, DataImportParam param) {
                    data.forEach(item -> IMPORTED.add(Collections.singletonMap("name", item.get("name"))));
                    return null;
                }

                @Override
                public IAsyncDataImportAware<DataImportItem> getAsyncDataImportAware() {
                    return aware;
                }
            };
        }

        @Bean
        DataTaskExportHandler<DataTask> taskExportHandler(DataTaskManager tasks, IDataStorage storage) {
            IAsyncDataExportAware aware = new DataTaskExportAware(tasks);
            return new DataTaskExportHandler<DataTask>() {
                @Override
                public String getTaskType(DataExportParam param) {
                    return "tasks";
                }

                @Override
                public List<DataTask> listExportData(int start, int limit, DataExportParam param) {
                    PageQueryArgs args = new PageQueryArgs();
                    args.setPage(start / limit + 1);
                    args.setLimit(limit);
                    return tasks.listPage(args, false).getList().stream().sorted((a, b) -> a.getId().compareTo(b.getId())).collect(Collectors.toList());
                }

                @Override
                public IAsyncDataExportAware getAsyncDataExportAware() {
                    return aware;
                }

                @Override
                protected IDataStorage getDataStorage() {
                    return storage;
                }
            };
        }
    }
}
