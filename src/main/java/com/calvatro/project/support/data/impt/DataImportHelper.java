/*
 * Builds import parameters from uploaded files, merges per-row import messages and writes an
 * annotated copy of the uploaded workbook back to the caller. writeErrorFile takes the workbook
 * held by the result's error collector and passes each configured sheet (or only the first) to
 * handleSheetError. handleSheetError looks up each row's message in the merged map from
 * getImportErrors, keyed by ExcelRow(sheet index, row index). It writes each message into a new
 * column past the title row's cells.
 */
package com.calvatro.project.support.data.impt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.project.support.data.model.DataImportParam;
import com.calvatro.project.support.data.model.ExcelMsg;
import com.calvatro.project.support.data.model.ExcelRow;
import com.calvatro.project.support.data.model.ISheetRow;
import com.calvatro.util.excel.parser.ExcelParseConfig;
import com.calvatro.util.value.ValueUtils;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Part;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class DataImportHelper {
    /**
     * 屏蔽构造函数
     */
    private DataImportHelper() {
    }

    /**
     * 转换为错误字符串。
     *
     * @param errors
     * @return
     */
    public static String getErrorMessage(List<ExcelMsg> errors) {
        // A null list gives null, while an empty list gives an empty string.
        if (errors != null) {
            StringBuilder buff = new StringBuilder();
            for (ExcelMsg msg : errors) {
                // Row indexes are zero-based, so index 4 with message "X" is written as "行5:X"
                // followed by a newline.
                buff.append("行").append(msg.getRow().getRow() + 1).append(":").append(msg.getMsg()).append("\n");
            }
            return buff.toString();
        }
        return null;
    }

    public static DataImportParam createDataImportParam(Part part, Map<String, Object> params) throws Exception {
        return new DataImportParam(part.getInputStream(), ValueUtils.ifNull(part.getSubmittedFileName(), part.getName()), params);
    }

    public static DataImportParam createDataImportParam(MultipartFile multipartFile, Map<String, Object> params) throws Exception {
        return new DataImportParam(multipartFile.getInputStream(), multipartFile.getOriginalFilename(), params);
    }

    /**
     * Merges every message for the same row into one ExcelMsg, so a row with messages "A", "A",
     * "B" becomes "A,B". Rows are matched through the row object's equals and hashCode. A null or
     * empty list returns null, not an empty map.
     */
    public static Map<ISheetRow, ExcelMsg> reduceLineMsg(List<ExcelMsg> errors) {
        if (CollectionUtils.isNotEmpty(errors)) {
            Map<ISheetRow, List<String>> lineMsgMap = Maps.newHashMap();
            for (ExcelMsg msg : errors) {
                List<String> msgs = lineMsgMap.get(msg.getRow());
                if (msgs == null) {
                    msgs = Lists.newArrayList();
                    lineMsgMap.put(msg.getRow(), msgs);
                }
                // Drops exact duplicate messages for a row but keeps first-seen order.
                if (!msgs.contains(msg.getMsg())) {
                    msgs.add(msg.getMsg());
                }
            }
            Map<ISheetRow, ExcelMsg> allErrors = Maps.newHashMap();
            for (Map.Entry<ISheetRow, List<String>> entry : lineMsgMap.entrySet()) {
                allErrors.put(entry.getKey(), new ExcelMsg(entry.getKey(), StringUtils.arrayToCommaDelimitedString(entry.getValue().toArray())));
            }
            return allErrors;
        }
        return null;
    }


    /**
     * Nothing is written to the stream unless the result reports an error. The collector's
     * workbook is annotated in place and then serialized.
     */
    public static <T> void writeErrorFile(DataImportResult<T> result, OutputStream os, boolean onlyErrorRows) throws Exception {
        if (result.hasError()) {
            Workbook workbook = result.getErrorCollector().getWorkbook();

            Set<Integer> sheetIndexes = result.getExcelParseConfig().getSheetIndexes();
            // Without configured sheet indexes, only sheet 0 is annotated.
            if (sheetIndexes != null) {
                for (int sheetIndex : sheetIndexes) {
                    handleSheetError(workbook, workbook.getSheetAt(sheetIndex), result, onlyErrorRows);
                }

            } else {
                handleSheetError(workbook, workbook.getSheetAt(0), result, onlyErrorRows);
            }
            workbook.write(os);
        }
    }

    /**
     * Creates a fresh red bold style for error cells and a green bold style for success cells on
     * every call. Title and header rows are never marked or removed.
     */
    private static <T> void handleSheetError(Workbook workbook, Sheet sheet, DataImportResult<T> result, boolean onlyErrorRows) {
        ExcelParseConfig cfg = result.getExcelParseConfig();
        Map<ISheetRow, ExcelMsg> importErrors = result.getImportErrors();
        List<Row> preDeleteRows = Lists.newArrayList();
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        font.setBold(true);
        style.setFont(font);
        CellStyle successStyle = workbook.createCellStyle();
        Font successFont = workbook.createFont();
        successFont.setColor(HSSFColor.HSSFColorPredefined.GREEN.getIndex());
        successFont.setBold(true);
        successStyle.setFont(successFont);


        Row firstRow = sheet.getRow(cfg.getTitleRow());
        // getLastCellNum is one past the last cell index, so a title row filling columns A to E
        // gives 5, and every mark goes into column F.
        int col = firstRow.getLastCellNum();
        for (int i = 0; i <= sheet.getLastRowNum(); i++) {
            int sheetIndex = workbook.getSheetIndex(sheet);
            // The lookup key is a new ExcelRow built from this sheet's index in the workbook and
            // the zero-based row index.
            ExcelMsg msg = importErrors.get(new ExcelRow(sheetIndex, i));
            if (msg != null) {
                Row row = sheet.getRow(i);
                Cell cell = row.createCell(col, CellType.STRING);
                cell.setCellStyle(style);
                cell.setCellValue(msg.getMsg());
            } else {
                if (cfg.getTitleRow() != i && cfg.getHeaderRow() != i) {
                    if (!onlyErrorRows) {
                        // A row that was never written (a blank row) gets no mark.
                        Row row = sheet.getRow(i);
                        if (row != null) {
                            Cell cell = row.createCell(col, CellType.STRING);
                            cell.setCellStyle(successStyle);
                            cell.setCellValue("处理成功");
                        }
                    } else {
                        // Removal is postponed until the scan ends, so the loop bound from
                        // getLastRowNum does not change mid-scan. Blank rows are added as null and
                        // skipped later.
                        preDeleteRows.add(sheet.getRow(i));
                    }
                }
            }
        }
        if (onlyErrorRows) {
            for (Row preDeleteRow : preDeleteRows) {
                if (preDeleteRow != null) {
                    // POI's removeRow clears the row without shifting later rows up, so the kept
                    // error rows stay at their original positions.
                    sheet.removeRow(preDeleteRow);
                }
            }
        }
    }


}
