package com.calvatro.project.query;

import com.calvatro.db.jdbc.Query;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.util.ObjectUtils;

/**
 * Turns the filters of {@link QueryArgs} into the conditions of a {@link Query}; the caller adds
 * the selection, the entity and the paging.
 */
public class JdbcQueryBuilder {

    /** Filter names go into the SQL, so only plain field names are taken. */
    private static final Pattern FIELD_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final QueryArgs args;

    public JdbcQueryBuilder(QueryArgs args) {
        this.args = args;
    }

    public Query buildQuery() {
        Query query = new Query();
        for (Map.Entry<String, Object> filter : args.getFilters().entrySet()) {
            String field = filter.getKey();
            Object value = filter.getValue();
            if (!FIELD_NAME.matcher(field).matches()) {
                throw new IllegalArgumentException("Illegal filter field: " + field);
            }
            if (value instanceof Collection) {
                query.in(field, (Collection<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                query.in(field, ObjectUtils.toObjectArray(value));
            } else {
                query.eq(field, value);
            }
        }
        return query;
    }
}
