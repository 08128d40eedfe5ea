/*
 * Stand-in for the maker's MyBatis query library, written from its callers in this project: one
 * condition of a query object, rendered into SQL by QuerySqlProvider.
 */
package com.calvatro.db.mybatis;

import java.util.List;

public class Filter {

    private final String left;
    private final String op;
    private final Object right;

    private Filter(String left, String op, Object right) {
        this.left = left;
        this.op = op;
        this.right = right;
    }

    public static Filter eq(String left, Object value) {
        return new Filter(left, "=", value);
    }

    public static Filter in(String left, List<?> values) {
        return new Filter(left, "IN", values);
    }

    public static Filter nvl(String left) {
        return new Filter(left, "IS NULL", null);
    }

    /**
     * The field, e.g. merchantId, or prefix and field, e.g. t2.merchantId.
     */
    public String getLeft() {
        return left;
    }

    public String getOp() {
        return op;
    }

    public Object getRight() {
        return right;
    }
}
