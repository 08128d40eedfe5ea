/*
 * Posts requests to the CRM service with RestTemplate and unwraps the service's Result envelope
 * into a plain object, a list or a page. Every public post method goes through doPost, which calls
 * the service only while crm.switch in Switcher is true and otherwise returns the caller's
 * onSwitchOff fallback, or null when there is none. doCall builds the URL from the base URL plus
 * the session's ut and companyId, parses the JSON body with fastjson, and throws
 * RestClientException unless the HTTP status is 200 and the envelope code is "0".
 */
package com.calvatro.project.support.config.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.calvatro.architecture.trace.cloud.interceptor.CloudRestTemplateTraceInterceptor;
import com.calvatro.db.query.PageVO;
import com.calvatro.project.model.vo.ListResult;
import com.calvatro.project.model.vo.ObjectResult;
import com.calvatro.project.model.vo.PageResult;
import com.calvatro.project.model.vo.Result;
import com.calvatro.project.support.config.page.PageInfoManager;
import com.calvatro.project.support.config.switcher.Switcher;
import com.calvatro.project.support.session.SessionHelper;
import com.calvatro.project.util.function.CheckedSupplier;
import com.calvatro.util.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.reflect.TypeUtils;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CrmHttpClient {

	private Switcher switcher;
	private PageInfoManager pageInfoManager;
	/**
	 * Each constructor sets only one of serviceUrlKey and serviceUrl; getServiceUrl prefers
	 * serviceUrl.
	 */
	private String serviceUrlKey;
	private String serviceUrl;
	/**
	 * Each client owns its RestTemplate, so withTrace affects only this instance.
	 */
	private RestTemplate restTemplate = new RestTemplate();

	public CrmHttpClient(Switcher switcher, PageInfoManager pageInfoManager, String serviceUrlKey) {
		this.switcher = switcher;
		this.pageInfoManager = pageInfoManager;
		this.serviceUrlKey = serviceUrlKey;
	}

	public CrmHttpClient(Switcher switcher, String serviceUrl) {
		this.switcher = switcher;
		this.serviceUrl = serviceUrl;
	}

	/**
	 * Each call adds one more interceptor to the list.
	 */
	public CrmHttpClient withTrace() {
		restTemplate.getInterceptors().add(new CloudRestTemplateTraceInterceptor());
		return this;
	}

	public Object postForObject(String uri, Object data) {
		return postForObject(uri, data, null);
	}

	/**
	 * A null onSwitchOff makes this return null while the switch is off.
	 */
	public Object postForObject(String uri, Object data, CheckedSupplier<Object> onSwitchOff) {
		return doPost(() -> {
			ObjectResult<Object> result = doCall(uri, data, ObjectResult.class, Object.class);
			return result.getData();
		}, onSwitchOff);
	}

	public <T> T post(String uri, Object data, Class<?> resultType) {
		return post(uri, data, resultType, () -> {
			// Switch-off fallback: a new instance from resultType's no-arg constructor; any
			// failure is rethrown unchecked through sneakyThrow.
			try {
				return (T) resultType.newInstance();
			} catch (Throwable t) {
				throw sneakyThrow(t);
			}
		});
	}

	public <T> T post(String uri, Object data, Type resultType, CheckedSupplier<T> onSwitchOff) {
		return doPost(() -> {
			ObjectResult<T> result = doCall(uri, data, ObjectResult.class, resultType);
			return result.getData();
		}, onSwitchOff);
	}

	public <T> List<T> postForList(String uri, Object data, Type resultType) {
		return postForList(uri, data, resultType, () -> Collections.emptyList());
	}

	public <T> List<T> postForList(String uri, Object data, Type resultType, CheckedSupplier<List<T>> onSwitchOff) {
		return doPost(() -> {
			ListResult<T> result = doCall(uri, data, ListResult.class, resultType);
			return result.getData();
		}, onSwitchOff);
	}

	public <T> PageVO<T> postForPage(String uri, Object data, Type resultType) {
		// With the switch off, the result is a page with total 0 and no rows.
		return postForPage(uri, data, resultType, () -> new PageVO<>(0L, Collections.emptyList()));
	}

	public <T> PageVO<T> postForPage(String uri, Object data, Type resultType, CheckedSupplier<PageVO<T>> onSwitchOff) {
		return doPost(() -> {
			PageResult<T> result = doCall(uri, data, PageResult.class, resultType);
			// Total and page count come from the envelope, not from the size of the data list.
			return new PageVO<>(result.getTotal(), result.getTotalPages(), result.getData());
		}, onSwitchOff);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T> T doPost(Supplier<T> onSwitchOn, CheckedSupplier<T> onSwitchOff) {
		// The switch is read on every call, not cached in the client.
		if (isSwitchOn()) {
			return onSwitchOn.get();
		}
		if (onSwitchOff != null) {
			LoggerFactory.getLogger(getClass()).info("Crm switch is closed, call onSwitchOff()");
			return onSwitchOff.get();
		}
		LoggerFactory.getLogger(getClass()).info("Crm switch is closed, do nothing");
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T extends Result> T doCall(String uri, Object data, Class<T> resultType, Type parameterizedType) {
		String url = concat(uri);
		// the full url carries the user token, so only the uri is logged
		LoggerFactory.getLogger(getClass()).debug("http post " + uri);

		// httpEntityCallback(data) writes data as the request body.
		return restTemplate.execute(url, HttpMethod.POST, restTemplate.httpEntityCallback(data), res -> {
			if (res.getStatusCode() == HttpStatus.OK) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				FileUtils.pipeStream(res.getBody(), baos);
				String json = new String(baos.toByteArray(), "utf-8");
				baos.close();

				// TypeUtils.parameterize combines the envelope class with the element type, e.g.
				// ListResult.class and Foo.class into ListResult<Foo>, so fastjson builds typed
				// elements; IgnoreNotMatch skips JSON fields with no matching property.
				Result result = JSON.parseObject(json, TypeUtils.parameterize(resultType, parameterizedType), Feature.IgnoreNotMatch);
				if ("0".equals(result.getCode())) {
					return (T) result;
				} else {
					// The raw JSON is added to the message so the service's full reply is visible.
					throw new RestClientException(result.getMessage() + ", " + json);
				}
			} else {
				throw new RestClientException(res.getStatusText());
			}
		});
	}

	private String concat(String uri) {
		uri = FileUtils.appendSperatorPrefix(uri);
		// qi is taken from uri alone, before the base URL is prepended, so only a '?' in uri makes
		// the session values join with '&'.
		int qi = uri.indexOf("?");
		String url = FileUtils.delSeparatorSuffix(getServiceUrl()) + uri;

		StringBuilder uriVariables = new StringBuilder();
		String ut = SessionHelper.getUt();
		if (ut != null) {
			uriVariables.append("ut=").append(ut);
		}
		Long companyId = SessionHelper.getCompanyId();
		if (companyId != null) {
			if (uriVariables.length() > 0) {
				uriVariables.append("&");
			}
			uriVariables.append("companyId=").append(companyId);
		}

		if (uriVariables.length() > 0) {
			// E.g. uri "/orders?x=1", ut "abc" and companyId 7 end the URL with
			// "?x=1&ut=abc&companyId=7"; with neither session value the URL is returned unchanged.
			return url + (qi != -1 ? "&" : "?") + uriVariables;
		} else {
			return url;
		}
	}

	private String getServiceUrl() {
		if (serviceUrl != null) {
			return serviceUrl;
		}
		// Without a fixed URL, the base URL is looked up again on every request.
		return pageInfoManager.getStringByKey(serviceUrlKey);
	}

	private boolean isSwitchOn() {
		// false is passed as the default, so the client does nothing unless the flag is on.
		return switcher.getBoolean("crm.switch", false);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
