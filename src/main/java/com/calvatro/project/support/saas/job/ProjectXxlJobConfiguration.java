/*
 * Builds the xxl-job executor bean that registers this application with the job admin servers. The
 * access token, admin addresses, log path, retention days and an optional IP come from the global
 * xxl-job properties that the OCC client annotation loads. The app name joins the slash-free
 * application name with the company id from DomainManager, so each company id yields its own
 * executor name.
 */
package com.calvatro.project.support.saas.job;

import com.calvatro.project.support.config.domain.DomainManager;
import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;
import com.calvatro.swift.occ.client.spring.boot.annotation.EnableOccClient;
import com.calvatro.util.net.IPUtils;
import com.xxl.job.core.executor.XxlJobExecutor;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;
import com.xxl.rpc.util.IpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.util.StringUtils;

@Import(ProjectJobConfiguration.class)
@EnableOccClient(globalPropFiles = {"common/common/xxl-job.properties"})
@Configuration
public class ProjectXxlJobConfiguration {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Bean
	public XxlJobExecutor xxlJobExecutor(ApplicationContext ctx, DomainManager domainManager) {
		XxlJobSpringExecutor xxlJobExecutor = new XxlJobSpringExecutor();
		xxlJobExecutor.setAccessToken(OccPropertiesLoaderUtils.getStringValue("xxl.job.accessToken"));
		String address = OccPropertiesLoaderUtils.getStringValue("xxl.job.adminAddresses");
		// Removing slashes turns a context path into a plain name; for example "/proj" with
		// company id 12 gives "proj12".
		String appName = ctx.getApplicationName().replace("/", "") + domainManager.getCompanyIdAuto();

		// This local logger, named after XxlJobExecutor, shadows the class field, so the
		// connection line is logged under the executor's category.
		Logger logger = LoggerFactory.getLogger(XxlJobExecutor.class);
		if (logger.isInfoEnabled()) {
			logger.info("Connecting xxl-job server using appName: {}, address: {}", appName, address);
		}

		xxlJobExecutor.setAppName(appName);
		xxlJobExecutor.setAdminAddresses(address);

		// The IP is set only when one is found; with null the executor keeps its own default.
		String ip = getIp();
		if (ip != null) {
			xxlJobExecutor.setIp(ip);
		}

		// The raw application name is appended, slashes included, so "/data/logs" plus "/proj"
		// gives "/data/logs/proj".
		xxlJobExecutor.setLogPath(
				OccPropertiesLoaderUtils.getStringValue("xxl.job.logPath") + ctx.getApplicationName());

		String logretentiondays = OccPropertiesLoaderUtils.getStringValue("xxl.job.logretentiondays");
		// Blank or missing retention leaves the executor default; a non-numeric value makes
		// parseInt throw and bean creation fail.
		if (StringUtils.hasText(logretentiondays)) {
			xxlJobExecutor.setLogRetentionDays(Integer.parseInt(logretentiondays.trim()));
		}

		return xxlJobExecutor;
	}

	private String getIp() {
		String ip = OccPropertiesLoaderUtils.getStringValue("xxl.job.ip");
		// no configured ip: use the detected one, falling back to any local ip when it is missing or 0.0.x
		if (ip == null) {
			ip = IpUtil.getIp();
			if ((ip == null) || ip.startsWith("0.0.")) {
				ip = IPUtils.getAnyLocalIP();
			}
		}
		return ip;
	}

}
