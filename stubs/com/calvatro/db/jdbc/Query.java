// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.jdbc;

import com.calvatro.db.query.QueryHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fluent select/where builder run by {@link JdbcDao}. Names are entity field names (mapped by the
 * DAO's column mapper when the SQL is built), column names, or back-quoted names used verbatim; a
 * name may carry a table alias ("p.code"). Conditions go to the ON clause of the last join until
 * {@link #where()} is called, else to the WHERE clause; they are joined by AND, or by OR right
 * after {@link #or()}. Values are always bound as parameters.
 */
public class Query {

	static final int EQ = 0, IN = 1, NULL = 2, COLUMNS = 3, LEFT = 4, RIGHT = 5;

	static class Item {
		String name;
		String alias;
		Class<?> entityClass;
	}

	static class Cond {
		int type;
		boolean or;
		String name;
		Object value;
	}

	public class Join {
		Class<?> entityClass;
		String alias;
		List<Cond> on = new ArrayList<>();

		public Query on(String left, String right) {
			return add(COLUMNS, left, right);
		}
	}

	final List<Item> selects = new ArrayList<>();
	final List<Join> joins = new ArrayList<>();
	final List<Cond> where = new ArrayList<>();
	final List<String> ascs = new ArrayList<>();
	boolean distinct;
	Class<?> fromClass;
	String fromAlias;
	String defaultPrefix;
	Class<?> resultType;
	private List<Cond> conds = where;
	private boolean nextOr;

	public Query select(String name) {
		return select(name, null);
	}

	public Query select(String name, String alias) {
		return select(name, alias, null);
	}

	private Query select(String name, String alias, Class<?> entityClass) {
		Item item = new Item();
		item.name = name;
		item.alias = alias;
		item.entityClass = entityClass;
		selects.add(item);
		return this;
	}

	/**
	 * Selects every persisted field of the entity except the excluded ones.
	 */
	public Query selectEntity(Class<?> entityClass, String tableAlias, String... excludeFields) {
		for (String name : QueryHelper.getDBFieldNames(entityClass, tableAlias, excludeFields)) {
			select(name, null, entityClass);
		}
		return this;
	}

	public Query distinct() {
		distinct = true;
		return this;
	}

	public Query from(Class<?> entityClass) {
		return from(entityClass, null);
	}

	public Query from(Class<?> entityClass, String alias) {
		fromClass = entityClass;
		fromAlias = alias;
		return this;
	}

	/**
	 * Inner join; conditions added from now on go to its ON clause until {@link #where()}.
	 */
	public Join join(Class<?> entityClass, String alias) {
		Join join = new Join();
		join.entityClass = entityClass;
		join.alias = alias;
		joins.add(join);
		conds = join.on;
		return join;
	}

	public Query where() {
		conds = where;
		return this;
	}

	/**
	 * Table alias put in front of names that carry none.
	 */
	public Query setDefaultPrefix(String alias) {
		defaultPrefix = alias;
		return this;
	}

	/**
	 * name = value; a null value is bound as is and so matches no row (use {@link #nvl} for IS NULL).
	 */
	public Query eq(String name, Object value) {
		return add(EQ, name, value);
	}

	public Query in(String name, Object[] values) {
		return add(IN, name, values);
	}

	public Query in(String name, Collection<?> values) {
		return add(IN, name, values.toArray());
	}

	/**
	 * name IS NULL.
	 */
	public Query nvl(String name) {
		return add(NULL, name, null);
	}

	public Query or() {
		nextOr = true;
		return this;
	}

	public Query leftBracket() {
		return add(LEFT, null, null);
	}

	public Query rightBracket() {
		return add(RIGHT, null, null);
	}

	public Query asc(String name) {
		ascs.add(name);
		return this;
	}

	public Query setResultType(Class<?> resultType) {
		this.resultType = resultType;
		return this;
	}

	private Query add(int type, String name, Object value) {
		Cond cond = new Cond();
		cond.type = type;
		cond.name = name;
		cond.value = value;
		cond.or = nextOr;
		nextOr = false;
		conds.add(cond);
		return this;
	}

	Class<?> classOf(String alias) {
		for (Join join : joins) {
			if (join.alias != null && join.alias.equals(alias)) {
				return join.entityClass;
			}
		}
		return fromClass;
	}
}
