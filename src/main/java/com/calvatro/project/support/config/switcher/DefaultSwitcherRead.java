/*
 * Reads non-deleted switch rows through the misc JdbcDao and maps each row onto SwitchConfig.
 */
package com.calvatro.project.support.config.switcher;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;

import java.util.List;

public class DefaultSwitcherRead implements ISwitcherRead {

    private JdbcDao miscJdbcDao;

    public DefaultSwitcherRead(JdbcDao miscJdbcDao) {
        this.miscJdbcDao = miscJdbcDao;
    }

    @Override
    public List<SwitchConfig> list(Long companyId) {
        // Only the listed columns are selected, so the company and deletion fields of the returned
        // objects are not filled from the row.
        Query q = new Query().select("id")
                .select("`type`").select("`key`").select("`on`").select("note")
                .select("createTime").select("createUserid").select("createUsername")
                .select("updateTime").select("updateUserid").select("updateUsername")
                .from(SwitchConfig.class).eq("is_deleted", 0)
                .setResultType(SwitchConfig.class);
        // A null companyId drops the company filter, so rows of every company are returned.
        if (companyId != null) {
            q.eq("company_id", companyId);
        }
        return miscJdbcDao.find(q);
    }

}
