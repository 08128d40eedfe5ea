/*
 * Registers one Swagger 2 Docket bean per API group stored in the api_group_config table. After
 * injection, afterPropertiesSet calls build. build derives a pool name from the application name,
 * loads that pool's non-deleted rows through miscJdbcDao and groups their URL patterns by group.
 * Each Docket then selects only the request paths that match one of its group's Ant-style
 * patterns.
 */
package com.calvatro.project.support.autoconfig;

import com.calvatro.db.annotation.Column;
import com.calvatro.db.annotation.Table;
import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.project.support.config.domain.DomainManager;
import com.calvatro.project.support.datasource.MiscDataSourceConfiguration;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

/**
 * Enabled unless com.calvatro.project.swagger.enable is false. It is ordered after
 * MiscDataSourceConfiguration, which the miscJdbcDao injection relies on.
 */
@Configuration
@ConditionalOnProperty(value = "com.calvatro.project.swagger.enable", matchIfMissing = true)
@AutoConfigureAfter(MiscDataSourceConfiguration.class)
public class SwaggerGroupAutoConfiguration implements InitializingBean {

    @Resource
    private JdbcDao miscJdbcDao;

    @Resource
    private BeanFactory beanFactory;

    @Resource
    private ApplicationContext applicationContext;

    @Resource
    private DomainManager domainManager;

    private PathMatcher pathMatcher = new AntPathMatcher();

    @Override
    public void afterPropertiesSet() throws Exception {
        build();
    }

    // Registers one Swagger Docket bean per configured API group of this pool
    public void build() {
        // Slashes are stripped; for example, an application name of "/billing" becomes pool
        // "billing".
        String pool = applicationContext.getApplicationName().replace("/", "");
        Map<String, List<String>> groupUrls = listGroupUrls(miscJdbcDao, pool);
        // Bean names run controller100, controller101 and so on. groupingBy yields a HashMap, so
        // which group gets which number follows map iteration order, not table order.
        int i = 100;
		for (Map.Entry<String, List<String>> entry : groupUrls.entrySet()) {
            // The supplier runs when the bean is first created, and its path predicate keeps a
            // reference to this entry's URL list. The cast below requires the injected BeanFactory
            // to be a DefaultListableBeanFactory.
            BeanDefinitionBuilder docketBeanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(Docket.class,
                    () -> new Docket(DocumentationType.SWAGGER_2).
                            groupName(entry.getKey()).
                            apiInfo(new ApiInfoBuilder().title(entry.getKey()).build()).
                            select().
                            paths(path -> matchesAnyUrl(entry, path)).build());
			((DefaultListableBeanFactory) beanFactory)
					.registerBeanDefinition("controller"+ i , docketBeanDefinitionBuilder.getBeanDefinition());
			i++;
		}
    }

	public Map<String, List<String>> listGroupUrls(JdbcDao jdbcDao, String pool) {
		List<ApiGroupConfigPO> list = jdbcDao.list(ApiGroupConfigPO.class,
				new Query().eq("pool", pool).eq("isDeleted", 0));
		if (list.isEmpty()) {
			return Collections.emptyMap();
		}
		return list.stream()
				.collect(Collectors.groupingBy(ApiGroupConfigPO::getGroup,
						Collectors.mapping(ApiGroupConfigPO::getUrl, Collectors.toList())));
	}

    private boolean matchesAnyUrl(Map.Entry entry, String path) {
        for (String url : (List<String>) entry.getValue()) {
            if (pathMatcher.match(url, path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Row type for api_group_config, filtered by pool and isDeleted in listGroupUrls.
     */
    @Table("api_group_config")
    public static class ApiGroupConfigPO {
        private Long id;
        private String pool;
        /**
         * Backticks quote the column name because group is a reserved SQL word.
         */
        @Column("`group`")
        private String group;
        private String url;
        private Integer isDeleted;
        private Long companyId;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getPool() {
            return pool;
        }

        public void setPool(String pool) {
            this.pool = pool;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Integer getIsDeleted() {
            return isDeleted;
        }

        public void setIsDeleted(Integer isDeleted) {
            this.isDeleted = isDeleted;
        }

        public Long getCompanyId() {
            return companyId;
        }

        public void setCompanyId(Long companyId) {
            this.companyId = companyId;
        }
    }
}
