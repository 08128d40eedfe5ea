/*
 * Spring Boot auto-configuration that, when enabled, imports the project's support configurations
 * and supplies default message sources and bean validation. Both message sources are UTF-8
 * resource-bundle sources built by one shared helper: one holds locale texts and the other
 * validation messages. The validator uses the validation source to interpolate messages, and the
 * method-validation post-processor uses that validator. Every bean backs off when the application
 * defines its own, by name for the message sources and by type for the validator and
 * post-processor.
 */
package com.calvatro.project.support.autoconfig;

import com.calvatro.project.support.cache.ProjectCacheConfiguration;
import com.calvatro.project.support.config.area.ConfigAreaConfiguration;
import com.calvatro.project.support.config.code.ConfigCodeConfiguration;
import com.calvatro.project.support.config.currency.CurrencyConfiguration;
import com.calvatro.project.support.config.domain.ConfigDomainConfiguration;
import com.calvatro.project.support.config.http.ConfigHttpConfiguration;
import com.calvatro.project.support.config.page.PageInfoConfiguration;
import com.calvatro.project.support.config.server.ServerConfiguration;
import com.calvatro.project.support.config.switcher.ConfigSwitcherConfiguration;
import com.calvatro.project.support.config.tax.TaxConfiguration;
import com.calvatro.project.support.data.query.DataQueryConfiguration;
import com.calvatro.project.support.datasource.MiscDataSourceConfiguration;
import com.calvatro.project.support.db.PageLimitConfiguration;
import com.calvatro.project.support.saas.SaasConfiguration;
import com.calvatro.project.support.session.SessionConfiguration;

import javax.validation.Validator;

import org.hibernate.validator.HibernateValidator;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

/**
 * The whole auto-configuration stays active unless com.calvatro.project.config.enable is set to
 * false. A missing property counts as enabled.
 */
@Configuration
@ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enable", matchIfMissing = true)
@AutoConfigureAfter(ProjectCacheConfiguration.class)
@AutoConfigureBefore(WebMvcAutoConfiguration.class)
public class ProjectConfigAutoConfiguration {

	@Import({ProjectCacheConfiguration.class, MiscDataSourceConfiguration.class, SessionConfiguration.class, ConfigDomainConfiguration.class,
			ConfigCodeConfiguration.class, ConfigAreaConfiguration.class, PageInfoConfiguration.class,
			ConfigSwitcherConfiguration.class, ConfigHttpConfiguration.class, SaasConfiguration.class, ServerConfiguration.class,
			CurrencyConfiguration.class, TaxConfiguration.class, PageLimitConfiguration.class, DataQueryConfiguration.class})
	public static class ImportConfiguration {}

	@ConditionalOnMissingBean(name = "localeMessageSource")
	@Bean
	public MessageSource localeMessageSource() {
		// Keys are resolved from class-path bundles named message/locale plus their
		// locale-suffixed variants.
		ResourceBundleMessageSource messageSource = buildMessageSource();
		messageSource.setBasenames("message/locale");
		return messageSource;
	}
	
	@ConditionalOnMissingBean(name = "validatorMessageSource")
	@Bean
	public MessageSource validatorMessageSource() {
		ResourceBundleMessageSource messageSource = buildMessageSource();
		// Kept in a separate bean from the locale texts so that only the validator reads these
		// bundles.
		messageSource.setBasenames("message/ValidationMessages");
		return messageSource;
	}
	
	/**
	 * Two MessageSource beans exist here, so Spring picks validatorMessageSource by matching the
	 * parameter name; renaming the parameter can make the injection ambiguous.
	 */
	@ConditionalOnMissingBean(Validator.class)
	@Bean
	public Validator validator(MessageSource validatorMessageSource) {
		LocalValidatorFactoryBean factoryBean = new LocalValidatorFactoryBean();
		// Fixes Hibernate Validator as the provider instead of letting Bean Validation discover
		// one.
		factoryBean.setProviderClass(HibernateValidator.class);
		// Constraint messages written as {key} are resolved through this source, so texts in
		// message/ValidationMessages take part in interpolation.
		factoryBean.setValidationMessageSource(validatorMessageSource);
        return factoryBean;
	}
	
	@ConditionalOnMissingBean(MethodValidationPostProcessor.class)
	@Bean
	public MethodValidationPostProcessor methodValidationPostProcessor(Validator validator) {
		MethodValidationPostProcessor processor = new MethodValidationPostProcessor();
		// Methods of beans marked @Validated get their parameters and return values checked with
		// the validator above.
		processor.setValidator(validator);
        return processor;
	}
	
	private static ResourceBundleMessageSource buildMessageSource() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		// With false, looking up a missing code without a default raises NoSuchMessageException
		// instead of echoing the code back.
		messageSource.setUseCodeAsDefaultMessage(false);
		// Bundle files are read as UTF-8 so non-ASCII texts load intact.
		messageSource.setDefaultEncoding("UTF-8");
		return messageSource;
	}
}
