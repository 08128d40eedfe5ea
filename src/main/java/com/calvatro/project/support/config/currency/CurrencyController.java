/*
 * Exposes the currency data over HTTP under /public/currency. Every endpoint delegates to
 * CurrencyManager, so reads come from its cached, company-merged list (except listPage, which
 * queries the database), and writes go through the manager's checks and cache eviction. The select
 * endpoint builds a code-to-name map for drop-downs, filtered by request parameters and localized
 * by the session locale.
 */
package com.calvatro.project.support.config.currency;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.project.model.vo.ListResult;
import com.calvatro.project.model.vo.ObjectResult;
import com.calvatro.project.model.vo.PageResult;
import com.calvatro.project.query.PageQueryArgs;
import com.calvatro.project.support.session.SessionHelper;
import com.calvatro.project.util.WebUtils;
import com.calvatro.util.value.ValueUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "CurrencyController", tags = "币种类型相关接口")
@RestController
@RequestMapping("/public/currency")
public class CurrencyController {

	@Resource
	private CurrencyManager currencyManager;

	@ApiOperation(value = "根据条件分页查询货种类型列表")
	@PostMapping("/listPage")
	public PageResult<Currency> listPage(@RequestBody PageQueryArgs args) {
		// The manager adds companyId and isDeleted=0 filters when the client sends none.
		return PageResult.ok(currencyManager.listPage(args));
	}

	@ApiOperation(value = "根据多个编码查询货种类型列表")
	@PostMapping("/listByCodes")
	public ListResult<Currency> listByCodes(@RequestBody String[] codes) {
		// Only codes present in the merged list of the current company plus all-company entries
		// are returned, in the list's order rather than the request's.
		return ListResult.ok(currencyManager.listByCodes(codes));
	}

	@ApiOperation(value = "下拉查询货种类型列表")
	@GetMapping("/select")
	public ObjectResult<Map<String, String>> select(HttpServletRequest request) {
		// Filter keys come from the parameter map WebUtils builds with the "ut" argument; "code"
		// selects include mode and "!code" selects exclude mode.
		Map<String, Object> filters = WebUtils.getParameterMap(request, "ut");
		List<Currency> list = currencyManager.list();
		List<String> includes = Lists.newArrayList();
		List<String> excludes = Lists.newArrayList();
		// When both keys are sent, "code" wins and "!code" is ignored; with neither, both lists
		// stay empty and every currency passes.
		if (filters.containsKey("code") || filters.containsKey("!code")) {
			boolean includeMode = filters.containsKey("code");
			Object obj = filters.get(includeMode ? "code" : "!code");
			String c = ValueUtils.convert(obj, String.class);
			// A comma-separated value is split into several entries, so code=CN,US gives includes
			// [CN, US].
			if (c.contains(",")) {
				for (String item : c.split(",")) {
					if (includeMode){
						includes.add(item);
					}else{
						excludes.add(item);
					}
				}
			}else{
				if (includeMode){
					includes.add(c);
				}else{
					excludes.add(c);
				}
			}
		}
		// Only the language part is compared, so any zh locale shows currencyName and every other
		// locale shows currencyNameEn.
		boolean isZh = Locale.SIMPLIFIED_CHINESE.getLanguage().equals(SessionHelper.getLocale().getLanguage());
		// A linked map keeps the manager's order, with the current company's currencies ahead of
		// the all-company ones.
		Map<String, String> result = Maps.newLinkedHashMap();
		for (Currency cur : list) {
			boolean matches;
			// Include entries are prefix matches, so "CN" keeps CNY; exclude entries must equal
			// the whole code, so "!code=US" does not drop USD.
			if (includes.size() > 0){
				// 包含
				matches = includes.stream().anyMatch(p -> cur.getCurrencyCode().startsWith(p));
			}else{
				// 排除
				matches = !excludes.contains(cur.getCurrencyCode());
			}
			if (matches) {
				result.put(cur.getCurrencyCode(), isZh ? cur.getCurrencyName() : cur.getCurrencyNameEn());
			}
		}
		return ObjectResult.ok(result);
	}

	@ApiOperation(value = "根据编码查询货种类型")
	@GetMapping("/get")
	public ObjectResult<Currency> get(@RequestParam(value = "code") String code) {
		// Returns a null payload when no cached currency has this code.
		return ObjectResult.ok(currencyManager.get(code));
	}

	@ApiOperation(value = "增加货种类型")
	@PostMapping("/add")
	public ObjectResult<long[]> add(@RequestBody List<Currency> dtos) {
		// Rejects a null or empty body with IllegalArgumentException before the manager is
		// reached.
		Assert.notEmpty(dtos, "Parameter is required and type is Currency");
		return ObjectResult.ok(currencyManager.add(dtos));
	}

	@ApiOperation(value = "更新货种类型")
	@PostMapping("/update")
	public ObjectResult<Integer> update(@RequestBody List<Currency> dtos) {
		Assert.notEmpty(dtos, "Parameter is required and type is Currency");
		return ObjectResult.ok(currencyManager.update(dtos));
	}

	@ApiOperation(value = "根据多个编码删除货种类型")
	@PostMapping("/delete")
	public ObjectResult<Integer> delete(@RequestBody String[] codes) {
		// Codes are soft-deleted per code, first for the current company and otherwise for the
		// all-company rows.
		Assert.notEmpty(codes, "Parameter is required and type is String[]");
		return ObjectResult.ok(currencyManager.delete(codes));
	}
}
