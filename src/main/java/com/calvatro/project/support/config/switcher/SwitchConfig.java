/*
 * Extends BasePO, so its audit and company columns are filled by the hooks. type, key and on are
 * backtick-quoted because they collide with SQL keywords.
 */
package com.calvatro.project.support.config.switcher;

import com.calvatro.db.annotation.Column;
import com.calvatro.project.support.base.model.BasePO;

/**
 * A feature switch of table switch_config.
 */
public class SwitchConfig extends BasePO {

    @Column("`type`")
    private Integer type;
    @Column("`key`")
    private String key;
    @Column("`on`")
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
