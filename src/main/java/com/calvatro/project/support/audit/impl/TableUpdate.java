/*
 * Builds a single-table SQL update statement from chained calls made by audit handle scripts. A
 * value written as "${expr}" is evaluated by the script executor with the input exposed as
 * "param", then bound as a ? parameter, or inlined as a quoted literal when requireQuote is true;
 * any other value is inlined as given. set and where calls fill separate text buffers and
 * parameter lists; run assembles the text, and getParams returns the bound values in the same
 * order as their placeholders.
 */
package com.calvatro.project.support.audit.impl;

import com.google.common.collect.ImmutableMap;
import com.calvatro.project.support.audit.IAuditScriptExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.assertj.core.util.Arrays;

/**
 * @Description build-in things for easier make table update sql
 * <p>
 * update.table('TableName').where('id', '=', '${param.id}').set('statusFi', '${param.statusFi}', true).run()
 * // sql => "update TableName set statusFi = '7' where id = ?", getParams() => [123]
 * <p>
 * A ${...} value without quoting is bound as a parameter of the statement.
 */
public class TableUpdate {
    private Map<String, Object> context;
    private IAuditScriptExecutor scriptExecutor;
    private String table;
    private StringBuilder whereBuff = new StringBuilder();
    private StringBuilder setBuff = new StringBuilder();
    private List<Object> whereParams = new ArrayList<>();
    private List<Object> setParams = new ArrayList<>();

    public TableUpdate(IAuditScriptExecutor scriptExecutor, Map<String, Object> in) {
        this.scriptExecutor = scriptExecutor;
        if (in != null) {
            context = ImmutableMap.of("param", in);
        }
    }

    public TableUpdate table(String table) {
        this.table = table;
        return this;
    }

    public TableUpdate where(String column, String opt, Object value) {
        return where(column, opt, value, false);
    }

    public TableUpdate where(String column, String opt, Object value, boolean requireQuote) {
        // Only the first condition adds " where "; later conditions are appended directly, so the
        // script must call and() or or() between them.
        if (whereBuff.length() == 0) {
            whereBuff.append(" where ");
        }
        boolean isValueHandled = false;
        boolean isValueNull = false;
        if (value != null) {
            if (value instanceof String) {
                String valStr = (String) value;
                // Only a string wrapped exactly in ${ and } is evaluated: "${param.id}" runs
                // "param.id" against the input.
                if (valStr.startsWith("${") && valStr.endsWith("}")) {
                    valStr = valStr.substring(2, valStr.length() - 1);
                    Object val = scriptExecutor.execute(valStr, context);
                    if (val != null) {
                        whereBuff.append(column).append(" ").append(opt).append(" ");
                        // For "in", an array or collection result is expanded into a list: [1, 2]
                        // gives "id in  (?, ?) " with 1 and 2 bound in order.
                        if ("in".equalsIgnoreCase(opt)) {
                            whereBuff.append(" (");
                            if (Arrays.isArray(val)) {
                                whereBuff.append(joinValues(Arrays.asObjectArray(val), requireQuote));
                            } else if (Collection.class.isAssignableFrom(val.getClass())) {
                                whereBuff.append(joinValues(((Collection) val).toArray(), requireQuote));
                            }
                            whereBuff.append(") ");
                        } else {
                            whereBuff.append(requireQuote ? quoteLiteral(val) : bind(whereParams, val));
                        }
                        isValueHandled = true;
                    } else {
                        // An expression that evaluates to null is written the same way as a null
                        // value, as "column opt null".
                        isValueNull = true;
                    }
                }
            }
        } else {
            isValueNull = true;
        }
        if (!isValueHandled) {
            if (isValueNull) {
                // For example isNull("x") yields "x is null" and isNotNull("x") yields "x is not
                // null".
                whereBuff.append(column).append(" ").append(opt).append(" null");
            } else {
                // A value that is not an expression is inlined as text and never bound:
                // where("id", "=", 5) gives "id = 5".
                whereBuff.append(column).append(" ").append(opt).append(" ").append(requireQuote ? quoteLiteral(value) : value.toString());
            }
        }
        return this;
    }

    public TableUpdate isNull(String column) {
        return where(column, "is", null);
    }

    public TableUpdate isNotNull(String column) {
        return where(column, "is not", null);
    }

    public TableUpdate or() {
        whereBuff.append(" or ");
        return this;
    }

    public TableUpdate and() {
        whereBuff.append(" and ");
        return this;
    }

    public TableUpdate set(String column, Object value) {
        return set(column, value, false);
    }

    public TableUpdate set(String column, Object value, boolean requireQuote) {
        // The first assignment opens the clause with " set "; each later one is separated by ", ".
        if (setBuff.length() > 0) {
            setBuff.append(", ");
        } else {
            setBuff.append(" set ");
        }
        boolean isValueHandled = false;
        Object val = null;
        if (value != null && value instanceof String) {
            String valStr = (String) value;
            if (valStr.startsWith("${") && valStr.endsWith("}")) {
                valStr = valStr.substring(2, valStr.length() - 1);
                val = scriptExecutor.execute(valStr, context);
                isValueHandled = true;
            }
        }
        if (!isValueHandled) {
            val = value;
            // Plain values go straight into the text, unquoted unless requireQuote is set:
            // set("a", 1) gives "a = 1".
            setBuff.append(column).append(" = ").append(requireQuote ? quoteLiteral(val) : val);
        } else if (requireQuote) {
            setBuff.append(column).append(" = ").append(quoteLiteral(val));
        } else {
            // Evaluated values are bound, so set("s", "${param.s}") gives "s = ?" and adds the
            // evaluated value to the set parameters.
            setBuff.append(column).append(" = ").append(bind(setParams, val));
        }
        return this;
    }

    private String joinValues(Object[] values, boolean requireQuote) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(requireQuote ? quoteLiteral(values[i]) : bind(whereParams, values[i]));
        }
        return sb.toString();
    }

    private static String quoteLiteral(Object val) {
        // Backslashes and single quotes are doubled: O'Brien becomes 'O''Brien'.
        String s = String.valueOf(val).replace("\\", "\\\\").replace("'", "''");
        return "'" + s + "'";
    }

    /**
     * Each call adds one value and one placeholder, so the list order is the order in which the ?
     * marks appear in the text.
     */
    private static String bind(List<Object> params, Object val) {
        params.add(val);
        return "?";
    }

    /**
     * The values of the statement's ? placeholders, in order: those of set, then those of where.
     */
    public Object[] getParams() {
        // Set values come before where values because run places the set clause before the where
        // clause.
        List<Object> params = new ArrayList<>(setParams);
        params.addAll(whereParams);
        return params.toArray();
    }

    public String run() {
        // An update with no where clause is refused, so run throws until at least one where,
        // isNull or isNotNull call has been made.
        if (whereBuff.length() == 0) {
            throw new IllegalArgumentException("Update condition is required(where is null)");
        }
        // Both buffers begin with a space, so table T with one set and one where gives "update T
        // set a = ? where id = ?".
        return "update " + table + setBuff + whereBuff;
    }
}
