/*
 * Writes imported rows to the database using per-table settings carried in the import parameters.
 * doAddExt and doUpdateExt first look for an SQL_ADD or SQL_UPDATE entry matching the entity
 * class's table, then fall back to the insert or update SQL on the parameters. With SQL text the
 * rows are sent as maps to that statement; otherwise the caller's runnable runs while the table's
 * EXT field settings are registered through an Ext scope.
 */
package com.calvatro.project.support.data.impt;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.calvatro.db.mybatis.BaseInsertMapper;
import com.calvatro.db.mybatis.BaseUpdateMapper;
import com.calvatro.db.mybatis.MybatisHelper;
import com.calvatro.db.mybatis.ext.IEntityExt;
import com.calvatro.db.mybatis.ext.ParamExt;
import com.calvatro.db.mybatis.interceptor.MybatisExtHelper;
import com.calvatro.project.support.data.model.DataImportConfigExt;
import com.calvatro.project.support.data.model.DataImportParam;
import com.calvatro.project.util.function.CheckedRunnable;
import com.calvatro.util.BeanUtils;

import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public abstract class DataImportExt {

	/**
	 * Empty data returns before any lookup, which also guarantees convert2Maps a first element to
	 * inspect.
	 */
	public static <Mapper extends BaseInsertMapper> void doAddExt(Class<?> poClass, DataImportParam param, Mapper mapper, List<?> data, CheckedRunnable run) {
		if(data.isEmpty()) {
			return;
		}
	
		String sql = doAddSqlExt(poClass, param);
		if (StringUtils.isEmpty(sql)) {
			sql = param.getInsertSql();
		}
		if (StringUtils.hasText(sql)) {
			mapper.batchAddBySQL(sql, convert2Maps(data));
		} else {
			// Try-with-resources removes the registered field settings when run finishes or
			// throws, so they do not outlive this call.
			try(Ext ext = getEntityExt(poClass, param)) {
				ext.doExt();
				run.run();
			}
		}
	}

	public static <Mapper extends BaseUpdateMapper> void doUpdateExt(Class<?> poClass, DataImportParam param, Mapper mapper, List<?> data, CheckedRunnable run) {
		if(data.isEmpty()) {
			return;
		}
		String sql = doUpdateSqlExt(poClass, param);
		if (StringUtils.isEmpty(sql)) {
			sql = param.getUpdateSql();
		}
		if (StringUtils.hasText(sql)) {
			// Unlike insert, each row is sent in its own updateBySQL call.
			for (Map<String, Object> obj : convert2Maps(data)) {
				mapper.updateBySQL(sql, obj);
			}
		} else {
			try(Ext ext = getEntityExt(poClass, param)) {
				ext.doExt();
				run.run();
			}
		}
	}

	public static Ext getEntityExt(Class<?> poClass, DataImportParam param) {
		List<String> extFields = getExtFields(param.getExts(), MybatisHelper.getTable(null, poClass));
		List<ParamExt> exts = Lists.newArrayList();
		if(extFields != null && extFields.size() > 0) {
			exts.add(ParamExt.create(poClass, extFields, null));
		}
		return new Ext(exts);
	}

	public static String doAddSqlExt(Class<?> poClass, DataImportParam param) {
		DataImportConfigExt ext = getExt(DataImportExtType.SQL_ADD, param.getExts(), MybatisHelper.getTable(null, poClass));
		if (ext != null) {
			return ext.getValue();
		} else {
			return null;
		}
	}

	public static String doUpdateSqlExt(Class<?> poClass, DataImportParam param) {
		DataImportConfigExt ext = getExt(DataImportExtType.SQL_UPDATE, param.getExts(), MybatisHelper.getTable(null, poClass));
		if (ext != null) {
			return ext.getValue();
		} else {
			return null;
		}
	}

	/**
	 * A value such as "a, b ,c" becomes [a, b, c], and an empty piece as in "a,,b" is kept as an
	 * empty string. Null comes back when there is no list, no matching EXT entry or a blank value.
	 */
	public static List<String> getExtFields(List<DataImportConfigExt> exts, String name) {
		if (exts == null) return null;
		DataImportConfigExt ext = getExt(DataImportExtType.EXT, exts, name);

		if(ext != null && StringUtils.hasText(ext.getValue())) {
			return Splitter.on(",").trimResults().splitToList(ext.getValue());
		}
		return null;
	}

	/**
	 * The type name is matched case-insensitively against extType, and a given name against the
	 * entry's name. The first match wins, so a later duplicate is ignored; a null name accepts an
	 * entry of the type for any table.
	 */
	private static DataImportConfigExt getExt(DataImportExtType type, List<DataImportConfigExt> exts, String name) {
		if (exts == null) return null;
		return exts.stream().filter(ext -> {
			boolean isExt = type.name().equalsIgnoreCase(ext.getExtType());
			if (name != null) {
				return isExt && ext.getName().equalsIgnoreCase(name);
			} else {
				return isExt;
			}
		}).findFirst().orElse(null);
	}

	private static List<Map<String, Object>> convert2Maps(List<?> data) {
		// Only the first element picks the path, so a list that mixes maps and beans is handled as
		// its first item is.
		if (data.get(0) instanceof Map) {
			return (List)data;
		} else {
			List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(data.size());
			for (Object obj : data) {
				Map<String, Object> map = BeanUtils.bean2Map(obj);
				if (obj instanceof IEntityExt) {
					// Extended values go in after the bean properties, so a key present in both
					// takes the extended value.
					map.putAll(((IEntityExt) obj).getExt());
				}
				list.add(map);
			}
			return list;
		}
	}

	/**
	 * doExt registers each setting with MybatisExtHelper and close removes the same ones, so the
	 * work must run between the two.
	 */
	public static class Ext implements AutoCloseable {

		private List<ParamExt> exts;

		Ext(List<ParamExt> exts) {
			this.exts = exts;
		}

		public void doExt() {
			if (exts != null) {
				for (ParamExt ext : exts) {
					MybatisExtHelper.putExt(ext);
				}
			}
		}

		@Override
		public void close() {
			if (exts != null) {
				for (ParamExt ext : exts) {
					MybatisExtHelper.removeExt(ext);
				}
			}
		}
	}
}
