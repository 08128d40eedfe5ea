/*
 * Stand-in for the maker's MyBatis query library, written from its callers in this project: the
 * SQL provider of mapper methods taking a query object, e.g.
 * @SelectProvider(type = QuerySqlProvider.class, method = "select") List<OrderPO> list(EntityQueryParam q).
 * Values go in as parameters (#{...}).
 */
package com.calvatro.db.mybatis;

import com.calvatro.db.dao.mapper.CamelCaseColumnMapper;
import com.calvatro.db.dao.mapper.ColumnMapper;
import com.calvatro.util.reflect.ReflectUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

public class QuerySqlProvider {

    private static final ColumnMapper COLUMN_MAPPER = new CamelCaseColumnMapper();

    public static String select(AbstractQueryFilterParam<?> param) {
        Class<?> entityClass = param.getEntityClass();
        List<String> fields = new ArrayList<>(Arrays.asList(param.getSelectFields()));
        if (fields.isEmpty()) {
            for (Field field : ReflectUtils.getDeclaredFields(entityClass, null, true, false)) {
                if (!param.getIgnoreSelectFields().contains(field.getName())) {
                    fields.add(field.getName());
                }
            }
        }
        StringJoiner select = new StringJoiner(", ", "SELECT ", " FROM " + MybatisHelper.getTable(param.getPrefix(), entityClass));
        for (String field : fields) {
            select.add(column(entityClass, field) + (param.isSelectAsAlias() ? " AS " + field : ""));
        }
        String where = where(param);
        return where.isEmpty() ? select.toString() : select + " WHERE " + where;
    }

    private static String where(AbstractFilterParam<?> param) {
        StringBuilder sql = new StringBuilder();
        boolean and = false;
        List<Object> conditions = param.getConditions();
        for (int i = 0; i < conditions.size(); i++) {
            Object condition = conditions.get(i);
            if (AbstractFilterParam.OR.equals(condition)) {
                sql.append(" OR ");
                and = false;
            } else if (AbstractFilterParam.RIGHT_BRACKET.equals(condition)) {
                sql.append(')');
                and = true;
            } else {
                sql.append(and ? " AND " : "");
                and = !AbstractFilterParam.LEFT_BRACKET.equals(condition);
                if (and) {
                    sql.append(filter(param.getEntityClass(), (Filter) condition, "#{conditions[" + i + "].right"));
                } else {
                    sql.append('(');
                }
            }
        }
        return sql.toString();
    }

    private static String filter(Class<?> entityClass, Filter filter, String value) {
        String sql = column(entityClass, filter.getLeft()) + " " + filter.getOp();
        if (filter.getRight() instanceof Collection) {
            StringJoiner values = new StringJoiner(", ", " (", ")");
            for (int j = 0; j < ((Collection<?>) filter.getRight()).size(); j++) {
                values.add(value + "[" + j + "]}");
            }
            return sql + values;
        }
        return "IS NULL".equals(filter.getOp()) ? sql : sql + " " + value + "}";
    }

    // prefix.field to prefix.column
    private static String column(Class<?> entityClass, String left) {
        int dot = left.lastIndexOf('.');
        return left.substring(0, dot + 1) + COLUMN_MAPPER.field2Column(entityClass, left.substring(dot + 1));
    }
}
