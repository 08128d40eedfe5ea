/*
 * Default methods let implementers ignore sheet indexes: setting does nothing and getting returns
 * 0.
 */
package com.calvatro.project.support.data.model;

public interface ISheetIndex {

    default void setSheetIndex(int sheetIndex) {
    }

    default int getSheetIndex() {
        return 0;
    }
}
