// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.jdbc;

import com.calvatro.db.dao.mapper.ColumnMapper;
import com.calvatro.db.dao.mapper.TableMapper;
import com.calvatro.db.jdbc.dialect.MySQLDialect;
import com.calvatro.db.query.QueryHelper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.SqlProvider;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

/**
 * Runs {@link Query} objects and entity writes on a DataSource through Spring's JdbcTemplate, so it
 * joins Spring-managed transactions on that DataSource. Result rows are mapped by column label onto
 * the fields of the result type (label -> field through the column mapper, case-insensitive), or
 * onto a simple type for one-column results.
 */
public class JdbcDao {

	private DataSource dataSource;
	private MySQLDialect dbDialect;
	private ColumnMapper columnMapper;
	private TableMapper tableMapper;
	private JdbcTemplate jdbcTemplate;
	private final Map<Class<?>, Map<String, Field>> resultFields = new ConcurrentHashMap<>();

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setDbDialect(MySQLDialect dbDialect) {
		this.dbDialect = dbDialect;
	}

	public void setColumnMapper(ColumnMapper columnMapper) {
		this.columnMapper = columnMapper;
	}

	public void setTableMapper(TableMapper tableMapper) {
		this.tableMapper = tableMapper;
	}

	public void afterPropertiesSet() {
		Assert.notNull(dataSource, "dataSource is required");
		Assert.notNull(dbDialect, "dbDialect is required");
		Assert.notNull(columnMapper, "columnMapper is required");
		Assert.notNull(tableMapper, "tableMapper is required");
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	// ---------------------------------------------------------------- reads

	public <T> List<T> find(Query q) {
		return doFind(q, null, null);
	}

	public <T> T findOne(Query q) {
		List<T> list = find(q);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param start offset of the first row (see PageUtils.page2Start)
	 */
	public <T> List<T> findPage(int start, int limit, Query q) {
		return doFind(q, null, new int[] {start, limit});
	}

	public long findCount(Query q) {
		return count(null, q);
	}

	public long count(Class<?> entityClass, Query q) {
		List<Object> args = new ArrayList<>();
		String sql;
		if (q.distinct) {
			sql = "SELECT COUNT(*) FROM (" + selectSql(q, entityClass, args, false) + ") t";
		} else {
			sql = "SELECT COUNT(*)" + fromWhereSql(q, entityClass, args);
		}
		Long count = jdbcTemplate.queryForObject(sql, Long.class, args.toArray());
		return count == null ? 0 : count;
	}

	/**
	 * All entity fields unless the query selects some, from the entity table unless it names one.
	 */
	public <T> List<T> list(Class<T> entityClass, Query q) {
		return doFind(q, entityClass, null);
	}

	public <T> T get(Class<T> entityClass, Query q) {
		List<T> list = list(entityClass, q);
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> doFind(Query q, Class<?> entityClass, int[] page) {
		List<Object> args = new ArrayList<>();
		String sql = selectSql(q, entityClass, args, true);
		if (page != null) {
			sql = dbDialect.getLimitString(sql);
			args.add(page[0]);
			args.add(page[1]);
		}
		Class<?> type = q.resultType != null ? q.resultType : entityClass;
		Class<?> from = q.fromClass != null ? q.fromClass : entityClass;
		return jdbcTemplate.query(sql, (RowMapper<T>) rowMapper(type, from == null ? null : tableMapper.getTableName(from)), args.toArray());
	}

	// ---------------------------------------------------------------- writes

	/**
	 * Inserts all persisted fields except the excluded ones (null values included).
	 *
	 * @return the generated key, or null when the table generates none
	 */
	public Serializable add(Class<?> entityClass, Object entity, String... excludeFields) {
		String[] fields = QueryHelper.getDBFieldNames(entityClass, null, excludeFields);
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(tableMapper.getTableName(entityClass)).append(" (");
		for (int i = 0; i < fields.length; i++) {
			sql.append(i > 0 ? ", " : "").append(columnMapper.field2Column(entityClass, fields[i]));
		}
		sql.append(") VALUES (").append(String.join(", ", Collections.nCopies(fields.length, "?"))).append(")");
		Object[] args = values(entity, fields).toArray();
		KeyHolder keyHolder = new GeneratedKeyHolder();
		jdbcTemplate.update(new InsertCreator(sql.toString(), args), keyHolder);
		List<Map<String, Object>> keys = keyHolder.getKeyList();
		if (keys.isEmpty() || keys.get(0).isEmpty()) {
			return null;
		}
		Object key = keys.get(0).values().iterator().next();
		return key instanceof Number ? ((Number) key).longValue() : (Serializable) key;
	}

	private static class InsertCreator implements PreparedStatementCreator, SqlProvider {
		private final String sql;
		private final Object[] args;

		InsertCreator(String sql, Object[] args) {
			this.sql = sql;
			this.args = args;
		}

		@Override
		public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
			PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			new ArgumentPreparedStatementSetter(args).setValues(ps);
			return ps;
		}

		@Override
		public String getSql() {
			return sql;
		}
	}

	/**
	 * Inserts every row as {@link #add} does.
	 *
	 * @return the generated keys in row order, or null when the table generates none
	 */
	public Serializable[] batchAdd(Class<?> entityClass, Object[] rows, String... excludeFields) {
		Serializable[] keys = new Serializable[rows.length];
		for (int i = 0; i < rows.length; i++) {
			keys[i] = add(entityClass, rows[i], excludeFields);
		}
		return Arrays.asList(keys).contains(null) ? null : keys;
	}

	/**
	 * Writes all persisted fields except the key and the excluded ones, on the row with the key
	 * field's value.
	 */
	public int update(Class<?> entityClass, Object entity, String keyField, String... excludeFields) {
		List<String> fields = new ArrayList<>(Arrays.asList(QueryHelper.getDBFieldNames(entityClass, null, excludeFields)));
		fields.remove(keyField);
		return updateFields(entityClass, entity, keyField, fields.toArray(new String[0]));
	}

	public int updateFields(Class<?> entityClass, Object entity, String keyField, String... fields) {
		return updateFields(entityClass, entity, new Query().eq(keyField, values(entity, keyField).get(0)), fields);
	}

	/**
	 * Writes the given fields of the entity on every row the where conditions match.
	 */
	public int updateFields(Class<?> entityClass, Object entity, Query where, String... fields) {
		Assert.notEmpty(fields, "no fields to update");
		Assert.notEmpty(where.where, "update condition is required");
		StringBuilder sql = new StringBuilder("UPDATE ").append(tableMapper.getTableName(entityClass)).append(" SET ");
		for (int i = 0; i < fields.length; i++) {
			sql.append(i > 0 ? ", " : "").append(columnMapper.field2Column(entityClass, fields[i])).append(" = ?");
		}
		List<Object> args = values(entity, fields);
		sql.append(" WHERE ");
		conditions(sql, args, where, entityClass, where.where);
		return jdbcTemplate.update(sql.toString(), args.toArray());
	}

	/**
	 * Runs the statement as given, with the values of its ? placeholders, if any.
	 */
	public int executeUpdate(String sql, Object... args) {
		return args.length == 0 ? jdbcTemplate.update(sql) : jdbcTemplate.update(sql, args);
	}

	// ---------------------------------------------------------------- SQL building

	private String selectSql(Query q, Class<?> entityClass, List<Object> args, boolean orderBy) {
		Class<?> from = q.fromClass != null ? q.fromClass : entityClass;
		StringBuilder sql = new StringBuilder("SELECT ");
		if (q.distinct) {
			sql.append("DISTINCT ");
		}
		if (q.selects.isEmpty()) {
			q = copyWithEntity(q, from);
		}
		for (int i = 0; i < q.selects.size(); i++) {
			Query.Item item = q.selects.get(i);
			sql.append(i > 0 ? ", " : "").append(column(q, item.entityClass, item.name, from));
			if (item.alias != null) {
				sql.append(" AS ").append(item.alias);
			}
		}
		sql.append(fromWhereSql(q, entityClass, args));
		if (orderBy && !q.ascs.isEmpty()) {
			sql.append(" ORDER BY ");
			for (int i = 0; i < q.ascs.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(column(q, null, q.ascs.get(i), from)).append(" ASC");
			}
		}
		return sql.toString();
	}

	private Query copyWithEntity(Query q, Class<?> entityClass) {
		Query copy = new Query().selectEntity(entityClass, q.fromAlias);
		copy.joins.addAll(q.joins);
		copy.where.addAll(q.where);
		copy.ascs.addAll(q.ascs);
		copy.distinct = q.distinct;
		copy.fromClass = q.fromClass;
		copy.fromAlias = q.fromAlias;
		copy.defaultPrefix = q.defaultPrefix;
		return copy;
	}

	private String fromWhereSql(Query q, Class<?> entityClass, List<Object> args) {
		Class<?> from = q.fromClass != null ? q.fromClass : entityClass;
		Assert.notNull(from, "the query has no from class");
		StringBuilder sql = new StringBuilder(" FROM ").append(tableMapper.getTableName(from));
		if (q.fromAlias != null) {
			sql.append(' ').append(q.fromAlias);
		}
		for (Query.Join join : q.joins) {
			sql.append(" JOIN ").append(tableMapper.getTableName(join.entityClass)).append(' ').append(join.alias).append(" ON ");
			conditions(sql, args, q, from, join.on);
		}
		if (!q.where.isEmpty()) {
			sql.append(" WHERE ");
			conditions(sql, args, q, from, q.where);
		}
		return sql.toString();
	}

	private void conditions(StringBuilder sql, List<Object> args, Query q, Class<?> from, List<Query.Cond> conds) {
		boolean first = true;
		for (Query.Cond c : conds) {
			if (c.type == Query.RIGHT) {
				sql.append(')');
				continue;
			}
			if (!first) {
				sql.append(c.or ? " OR " : " AND ");
			}
			first = c.type == Query.LEFT;
			if (c.type == Query.LEFT) {
				sql.append('(');
				continue;
			}
			String column = column(q, null, c.name, from);
			if (c.type == Query.EQ) {
				sql.append(column).append(" = ?");
				args.add(c.value);
			} else if (c.type == Query.NULL) {
				sql.append(column).append(" IS NULL");
			} else if (c.type == Query.COLUMNS) {
				sql.append(column).append(" = ").append(column(q, null, (String) c.value, from));
			} else if (((Object[]) c.value).length == 0) {
				sql.append("1 = 0");
			} else {
				Object[] values = (Object[]) c.value;
				sql.append(column).append(" IN (").append(String.join(", ", Collections.nCopies(values.length, "?"))).append(')');
				args.addAll(Arrays.asList(values));
			}
		}
	}

	/**
	 * Maps a (possibly alias-prefixed) name to its column, with the alias, or the query's default
	 * prefix when the name has none, in front.
	 */
	private String column(Query q, Class<?> entityClass, String name, Class<?> from) {
		String prefix = q.defaultPrefix;
		int dot = name.indexOf('.');
		if (!name.startsWith("`") && dot > 0) {
			prefix = name.substring(0, dot);
			name = name.substring(dot + 1);
		}
		if (entityClass == null) {
			entityClass = q.fromClass != null ? q.classOf(prefix) : from;
		}
		String column = columnMapper.field2Column(entityClass, name);
		return prefix == null ? column : prefix + "." + column;
	}

	private List<Object> values(Object entity, String... fields) {
		List<Object> values = new ArrayList<>();
		for (String name : fields) {
			Field field = ReflectionUtils.findField(entity.getClass(), name);
			Assert.notNull(field, "no field " + name + " in " + entity.getClass().getName());
			ReflectionUtils.makeAccessible(field);
			values.add(ReflectionUtils.getField(field, entity));
		}
		return values;
	}

	// ---------------------------------------------------------------- result mapping

	private RowMapper<?> rowMapper(Class<?> type, String tableName) {
		if (type == null || Map.class.isAssignableFrom(type)) {
			return new ColumnMapRowMapper();
		}
		if (BeanUtils.isSimpleValueType(type)) {
			return new SingleColumnRowMapper<>(type);
		}
		Map<String, Field> fields = resultFields.computeIfAbsent(type, JdbcDao::fieldsByLowerName);
		return (rs, rowNum) -> {
			Object bean = BeanUtils.instantiateClass(type);
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String name = columnMapper.column2Field(tableName, JdbcUtils.lookupColumnName(md, i));
				Field field = fields.get(name.toLowerCase());
				if (field != null) {
					Object value = JdbcUtils.getResultSetValue(rs, i, field.getType());
					if (value != null || !field.getType().isPrimitive()) {
						ReflectionUtils.setField(field, bean, value);
					}
				}
			}
			return bean;
		};
	}

	private static Map<String, Field> fieldsByLowerName(Class<?> type) {
		Map<String, Field> fields = new HashMap<>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					ReflectionUtils.makeAccessible(field);
					fields.putIfAbsent(field.getName().toLowerCase(), field);
				}
			}
		}
		return fields;
	}
}
