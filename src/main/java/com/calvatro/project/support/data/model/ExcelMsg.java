/*
 * Pairs a sheet position with a message text. Constructors taking a bare line number wrap it in
 * new ExcelRow(0, line), and ICodeMessage arguments are resolved to text through Messages.getMsg
 * before being stored.
 */
package com.calvatro.project.support.data.model;

import com.calvatro.project.message.ICodeMessage;
import com.calvatro.project.message.Messages;

public class ExcelMsg {

    private ISheetRow row;
    private String msg;

    public ExcelMsg(Integer line, ICodeMessage msg) {
        this(new ExcelRow(0, line), Messages.getMsg(msg.getMessage()));
    }

    public ExcelMsg(Integer line, String message) {
        this(new ExcelRow(0, line), message);
    }

    public ExcelMsg(ISheetRow row, ICodeMessage msg) {
        this(row, Messages.getMsg(msg.getMessage()));
    }

    public ExcelMsg(ISheetRow row, String message) {
        this.row = row;
        this.msg = message;
    }

    /**
     * Both position getters delegate to the row, so a null row given to the (ISheetRow, String)
     * constructor makes them throw NullPointerException.
     */
    public Integer getSheetIndex() {
        return row.getSheetIndex();
    }

    public Integer getLine() {
        return row.getRow();
    }

    public ISheetRow getRow() {
        return row;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
