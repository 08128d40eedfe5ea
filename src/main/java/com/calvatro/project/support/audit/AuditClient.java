/*
 * Submits typed payloads to a remote approval service and supplies the per-type converter and
 * handler that AuditCallback uses when the verdict returns. Each audit type has a config, loaded
 * once and then served from the memory cache, that names its IAuditData, its IAuditHandler and an
 * optional extra-data script. audit converts the payload, adds metadata and script output, and
 * posts it. It stores a log row with status 0 only when the service accepts the submission, and
 * the callback later moves that row to 1 or 2. Collaborators come in through setters and must be
 * set before the methods that use them run.
 */
package com.calvatro.project.support.audit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.exception.ServiceException;
import com.calvatro.project.exception.VisibleException;
import com.calvatro.project.support.audit.dao.IAuditClientConfigLoader;
import com.calvatro.project.support.audit.dao.IAuditClientLogDao;
import com.calvatro.project.support.audit.model.AuditClientConfig;
import com.calvatro.project.support.audit.model.AuditClientLog;
import com.calvatro.project.support.audit.model.AuditServiceProperties;
import com.calvatro.project.support.base.OdyHelper;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.project.support.config.domain.DomainInfo;
import com.calvatro.project.support.config.domain.DomainManager;
import com.calvatro.project.support.session.SessionHelper;
import com.calvatro.util.exception.ExceptionUtils;
import com.calvatro.util.value.ValueUtils;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class AuditClient {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Prefix for per-type cache keys, so type 7 is cached under this prefix followed by 7.
     */
    private static final String CACHE_KEY_PREFIX = "_project_config_audit_client";

    private BeanFactory beanFactory;
    private AuditServiceProperties auditServiceProperties;
    private IAuditClientConfigLoader auditClientConfigLoader;
    private IAuditClientLogDao auditClientLogDao;
    private IAuditScriptExecutor auditScriptExecutor;
    private RestTemplate restTemplate = new RestTemplate();
    private ProjectCacheManager cacheManager;
    private DomainManager domainManager;
    /**
     * Resolved on first use by getAuditServiceUrl and kept for the life of this instance; later
     * changes to the properties are not picked up.
     */
    private String auditServiceUrl;

    /**
     * Stores the new status together with the full callback body as JSON, keyed by type and code.
     */
    public void upateAuditStatus(int auditType, String auditCode, Integer auditStatus, Map<String, Object> param) {
        this.auditClientLogDao.updateStatus(auditType, auditCode, auditStatus, JSON.toJSONString(param));
    }

    /**
     * Resolves the converter named in the type's config. When auditDataIsBean is true the name is
     * a bean name; otherwise it is a class name instantiated through its no-arg constructor on
     * each call, with reflection failures rethrown unchecked.
     */
    public <I> IAuditData<I> getData(int auditType) {
        AuditClientConfig config = loadAndCache(auditType);
        String auditData = config.getAuditData();
        IAuditData<?> data = null;
        if (OdyHelper.isTrue(config.getAuditDataIsBean())) {
            data = this.beanFactory.getBean(auditData, IAuditData.class);
        } else {
            try {
                Class<?> auditDataClass = Class.forName(auditData);
                data = (IAuditData) auditDataClass.newInstance();
            } catch (Exception e) {
                throw ExceptionUtils.wrap2Runtime(e);
            }
        }

        return (IAuditData<I>) data;
    }

    /**
     * Same lookup rules as getData, applied to the handler fields of the config.
     */
    public <I> IAuditHandler<I> getHandler(int auditType) {
        AuditClientConfig config = loadAndCache(auditType);
        String auditHandler = config.getAuditHandler();
        IAuditHandler<?> handler = null;
        if (OdyHelper.isTrue(config.getAuditHandlerIsBean())) {
            handler = this.beanFactory.getBean(auditHandler, IAuditHandler.class);
        } else {
            try {
                Class<?> auditHandlerClass = Class.forName(auditHandler);
                handler = (IAuditHandler) auditHandlerClass.newInstance();
            } catch (Exception e) {
                throw ExceptionUtils.wrap2Runtime(e);
            }
        }

        return (IAuditHandler<I>) handler;
    }

    public <I> void audit(int auditType, String auditCode, I in) throws ServiceException {
        // Type 3 and code A1 give the key 3&A1. Interning makes equal keys the same object, so
        // submissions for the same pair in this JVM run one at a time.
        String lockKey = auditType + "&" + auditCode;
        synchronized (lockKey.intern()) {
            // A row still at status 0 means an earlier submission awaits its verdict, so a repeat
            // is refused.
            if (this.auditClientLogDao.exists(auditType, auditCode, 0)) {
                throw new VisibleException("当前操作还在审核中， 请勿重复操作");
            }
            IAuditData<I> data = getData(auditType);
            Map<String, Object> param = data.write(auditType, in);
            // Copied so the metadata and script output do not modify the map the converter
            // returned.
            Map<String, Object> outData = Maps.newHashMap(param);
            outData.put(IAuditData.AUDIT_CODE, auditCode);
            outData.put(IAuditData.AUDIT_TYPE, auditType);
            outData.put("createUserId", SessionHelper.getUserId());
            outData.put("createUsername", SessionHelper.getUsername());

            // The posted body is {type, variable}. variable is the same outData object, so entries
            // merged into it below still reach the request.
            Map<String, Object> out = Maps.newHashMap();
            out.put("type", auditType);
            out.put("variable", outData);

            // The script sees the whole envelope as param. Its entries are merged into variable
            // and overwrite same-named keys, including auditCode and auditType.
            Map<String, Object> extraData = getExtraDataScript(auditType, out);
            if (extraData != null) {
                for (Map.Entry<String, Object> entry : extraData.entrySet()) {
                    outData.put(entry.getKey(), entry.getValue());
                }
            }

            this.logger.info("audit data to [{}]: {}", getAuditServiceUrl(), JSON.toJSONString(out));

            // Built before the call but saved only after a successful response, so a failed
            // submission leaves no pending row and can be resubmitted.
            AuditClientLog log = new AuditClientLog();
            log.setAuditCode(auditCode);
            log.setAuditStatus(0);
            log.setAuditType(auditType);
            log.setAuditData(JSON.toJSONString(out));
            log.setRecordDate(new Date());
            try {
                Map<String, Object> result = this.restTemplate.postForObject(getAuditServiceUrl(), out, Map.class);
                this.logger.debug("audit data response: {}", JSON.toJSONString(result));

                int code = ValueUtils.convert(result.get("code"), int.class);
                String msg = ValueUtils.convert(result.get("msg"), String.class);
                Object objData = result.get("data");

                // A non-zero code is a refusal by the service; the ServiceException skips the log
                // insert.
                if (code != 0) {
                    throw new ServiceException(msg);
                }
                log.setResultData(JSON.toJSONString(objData));
                // When data is a map, its procInstId is kept as the reference to the remote
                // process.
                if (objData != null && Map.class.isAssignableFrom(objData.getClass())) {
                    Map<String, Object> resData = (Map) objData;
                    log.setAuditRefId(ValueUtils.convert(resData.get("procInstId"), String.class));
                }

                this.auditClientLogDao.add(log);
            } catch (HttpStatusCodeException ex) {
                String body = ex.getResponseBodyAsString();
                String message = ex.getStatusText();
                if (StringUtils.hasText(body)) {
                    JSONObject resData = JSON.parseObject(body);
                    message = resData.getString("message");
                }
                this.logger.error("audit data Failed: {}", message);

                throw new RuntimeException("审批服务调用失败： " + message);
            }
        }
    }


    /**
     * Runs the type's optional script with the envelope bound as param and returns null when no
     * script is configured. A non-map result fails the assertion with IllegalArgumentException.
     */
    private Map<String, Object> getExtraDataScript(int auditType, Map<String, Object> param) {
        AuditClientConfig cfg = loadAndCache(auditType);
        String script = cfg.getExtraDataScript();
        if (StringUtils.hasText(script)) {
            Map<String, Object> context = ImmutableMap.of("param", param);
            Object extraData = this.auditScriptExecutor.execute(script, context);
            Assert.isTrue(extraData instanceof Map, "extra_data_script return value must be type of java.util.Map");
            return (Map) extraData;
        }
        return null;
    }

    /**
     * Loads the config for a type on a cache miss and caches it. A type with no config fails the
     * assertion with IllegalArgumentException, so it is never cached and every call retries the
     * loader.
     */
    private AuditClientConfig loadAndCache(int auditType) {
        String cacheKey = getCacheKey(auditType);

        AuditClientConfig config = this.cacheManager.get(OdyCache.MEMORY, cacheKey);
        if (config == null) {
            config = this.auditClientConfigLoader.getClientConfig(auditType);
            Assert.notNull(config, "Audit client config had not configured yet : " + auditType);
            this.cacheManager.put(OdyCache.MEMORY, cacheKey, config);
        }
        return config;
    }

    private String getCacheKey(int auditType) {
        return CACHE_KEY_PREFIX + auditType;
    }

    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    public void setAuditClientConfigLoader(IAuditClientConfigLoader auditClientConfigLoader) {
        this.auditClientConfigLoader = auditClientConfigLoader;
    }

    public void setCacheManager(ProjectCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setAuditServiceProperties(AuditServiceProperties auditServiceProperties) {
        this.auditServiceProperties = auditServiceProperties;
    }

    public void setDomainManager(DomainManager domainManager) {
        this.domainManager = domainManager;
    }

    public void setAuditClientLogDao(IAuditClientLogDao auditClientLogDao) {
        this.auditClientLogDao = auditClientLogDao;
    }

    public void setAuditScriptExecutor(IAuditScriptExecutor auditScriptExecutor) {
        this.auditScriptExecutor = auditScriptExecutor;
    }

    /**
     * Builds the endpoint from the properties once. When no service domain is configured it falls
     * back to the PLATFORM_OSS backend domain, and if that domain is missing too, the properties'
     * own URL is used as is.
     */
    private String getAuditServiceUrl() {
        if (this.auditServiceUrl == null) {
            if (this.auditServiceProperties.getServiceDomain() == null) {
                DomainInfo domain = this.domainManager.getDomain(SessionHelper.PLATFORM_OSS, "backend");
                if (domain != null) {
                    this.auditServiceProperties.setServiceDomain(domain.getAccessDomain());
                }
            }
            this.auditServiceUrl = this.auditServiceProperties.getUrl();
        }
        // The ticket is the caller's own, so it is added on each call and not kept in the field.
        String url = this.auditServiceUrl;
        String ut = SessionHelper.getUt();
        if (ut != null) {

            // A base of /audit becomes /audit?ut=x, and /audit?a=1 becomes /audit?a=1&ut=x.
            return (url + (url.contains("?") ? "&" : "?") + "ut=" + ut);
        }
        return url;
    }
}
