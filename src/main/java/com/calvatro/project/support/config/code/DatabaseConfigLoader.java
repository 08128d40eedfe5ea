/*
 * Reads code rows from the database as Code objects, mapping snake_case columns onto camelCase
 * properties through select aliases.
 */
package com.calvatro.project.support.config.code;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;

import java.util.List;

public class DatabaseConfigLoader implements IConfigLoader {

    private JdbcDao miscJdbcDao;

    public DatabaseConfigLoader(JdbcDao miscJdbcDao) {
        this.miscJdbcDao = miscJdbcDao;
    }

    @Override
    public List<Code> list(String pool, String category, String language, Long companyId) {
        // Always limits rows to the given pool and to rows not marked deleted, ordered by the sort
        // column.
        Query q = new Query().select("id").select("category").select("parent_code", "parentCode")
                .select("code").select("name").select("data_type", "dataType").select("language")
                .from(Code.class).eq("pool", pool).eq("is_deleted", 0).asc("sort")
                .setResultType(Code.class);
        // A null filter adds no condition, so it matches all values. Each non-null one narrows the
        // same query object.
        if (category != null) {
            q.eq("category", category);
        }
        if (language != null) {
            q.eq("language", language);
        }
        if (companyId != null) {
            q.eq("company_id", companyId);
        }
        return miscJdbcDao.find(q);
    }

}
