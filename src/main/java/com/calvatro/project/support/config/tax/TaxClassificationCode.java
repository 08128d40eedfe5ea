/*
 * Extends BasePO, so inserts and updates get the company and audit columns from the hooks. Fields
 * left null are kept out of the field lists that are written.
 */
package com.calvatro.project.support.config.tax;

import com.calvatro.project.support.base.model.BasePO;
import java.math.BigDecimal;

/**
 * A tax classification code of table tax_classification_code.
 */
public class TaxClassificationCode extends BasePO {

    private String code;
    private String name;
    /**
     * BigDecimal keeps the rate exact; note that equals on BigDecimal also compares scale, so 0.1
     * and 0.10 differ.
     */
    private BigDecimal taxRate;
    private String taxUnit;
    private String remark;
    /**
     * status is an Integer, so null means unset and it is then skipped on update.
     */
    private Integer status;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxUnit() {
        return taxUnit;
    }

    public void setTaxUnit(String taxUnit) {
        this.taxUnit = taxUnit;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
