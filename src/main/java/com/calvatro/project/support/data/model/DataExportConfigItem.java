/*
 * One column of an export configuration, exposing getters only, so an item cannot be changed in
 * place after loading. configId holds the id of the owning export config; the other fields give
 * the field and title plus cell type, format, colors, alignment, visibility, locking and font
 * settings. All numeric fields are boxed and may be null, so flags such as isHidden or fontBold
 * need a null check before unboxing.
 */
package com.calvatro.project.support.data.model;

import java.io.Serializable;

/**
 * 导出配置的列，按 sort 排序，表 data_export_config_item（由DAO按列赋值）
 */
public class DataExportConfigItem implements Serializable {

    private Long id;
    private Long configId;
    private Long companyId;
    /**
     * Integer, so sorting by natural order throws NullPointerException on a null sort; a
     * comparator must place nulls explicitly.
     */
    private Integer sort;
    private String field;
    private String title;
    private String dataType;
    private String dataFormat;
    private String bgColor;
    private String fgColor;
    private String align;
    private String verticalAlign;
    private Integer isHidden;
    private Integer isLocked;
    private String fontName;
    private String fontColor;
    private Integer fontBold;
    private Integer fontItalic;
    private Integer fontStrikeout;
    private Integer isDeleted;

    public Long getId() {
        return id;
    }

    public Long getConfigId() {
        return configId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public Integer getSort() {
        return sort;
    }

    public String getField() {
        return field;
    }

    public String getTitle() {
        return title;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getFgColor() {
        return fgColor;
    }

    public String getAlign() {
        return align;
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public Integer getIsHidden() {
        return isHidden;
    }

    public Integer getIsLocked() {
        return isLocked;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontColor() {
        return fontColor;
    }

    public Integer getFontBold() {
        return fontBold;
    }

    public Integer getFontItalic() {
        return fontItalic;
    }

    public Integer getFontStrikeout() {
        return fontStrikeout;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }
}
