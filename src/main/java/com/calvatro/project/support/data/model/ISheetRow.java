/*
 * Adds a settable row number to the sheet index contract.
 */
package com.calvatro.project.support.data.model;

public interface ISheetRow extends ISheetIndex {

    void setRow(int row);

    int getRow();
}
