package com.calvatro.project.support.db;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Maps;

import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * Caps result size by starting a PageHelper page (page 1, limit from the map, no count query) for
 * methods whose names match an Ant pattern key.
 */
public class QueryMemoryProtectedInterceptor implements MethodInterceptor {

	private static ThreadLocal<Object> disableMark = new ThreadLocal<>();

	private PathMatcher pathMatcher = new AntPathMatcher();

	/**
	 * 方法名对应大小限制
	 */

	private Map<String, Integer> methodLimitedMap = Maps.newHashMap();

	public Map<String, Integer> getMethodLimitedMap() {
		return methodLimitedMap;
	}

	public void setMethodLimitedMap(Map<String, Integer> methodLimitedMap) {
		this.methodLimitedMap = methodLimitedMap;
	}

	/**
	 * The mark is cleared by the next invoke on this thread, so it covers exactly one call.
	 */
	public static void disable() {
		disableMark.set(new Object());
	}

	@Override
	public Object invoke(MethodInvocation mi) throws Throwable {
		Page<?> limitPage = null;
		// a disable mark skips the limit for one invocation only
		if (disableMark.get() == null) {
			String methodName = mi.getMethod().getName();
			Page<?> page = PageHelper.getLocalPage();
			// An existing page takes precedence over any configured limit.
			if (page == null) {
				for (Map.Entry<String, Integer> entry : methodLimitedMap.entrySet()) {
					if (pathMatcher.match(entry.getKey(), methodName)) {
						limitPage = PageHelper.startPage(1, entry.getValue(), false);
						// The first matching pattern wins. HashMap order is unspecified, so when
						// patterns overlap, which limit applies is undefined.
						break;
					}
				}
			}
		} else {
			disableMark.remove();
		}
		try {
			return mi.proceed();
		} finally {
			// A query uses up the page; one the call left unused (no query, or a throw before it)
			// would limit the next query on this thread.
			if (limitPage != null && PageHelper.getLocalPage() == limitPage) {
				PageHelper.clearPage();
			}
		}
	}
}
