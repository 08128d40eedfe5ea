/*
 * Extends BasePO, so the persistence hooks fill its company, soft-delete and audit columns.
 * getInsertFields and getUpdateFields include these currency fields whenever they are non-null.
 */
package com.calvatro.project.support.config.currency;

import com.calvatro.project.support.base.model.BasePO;

/**
 * A currency of table currency.
 */
public class Currency extends BasePO {

    private String currencyCode;
    private String currencyName;
    private String currencyNameEn;
    private String countryCode;
    private String countryName;
    private String symbol;
    /**
     * The status is an Integer: while it is null it is left out of the insert and update field
     * lists, so a partial update does not overwrite it.
     */
    private Integer currencyStatus;

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public String getCurrencyNameEn() {
        return currencyNameEn;
    }

    public void setCurrencyNameEn(String currencyNameEn) {
        this.currencyNameEn = currencyNameEn;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public Integer getCurrencyStatus() {
        return currencyStatus;
    }

    public void setCurrencyStatus(Integer currencyStatus) {
        this.currencyStatus = currencyStatus;
    }
}
