/*
 * Carries only the editable parts of a switch. The id, company and audit columns are not present
 * and are filled on the BasePO side instead.
 */
package com.calvatro.project.support.config.switcher;

/**
 * A feature switch as the add and update endpoints take it.
 */
public class SwitchConfigDTO {

    private Integer type;
    private String key;
    private Integer on;
    private String note;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getOn() {
        return on;
    }

    public void setOn(Integer on) {
        this.on = on;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
