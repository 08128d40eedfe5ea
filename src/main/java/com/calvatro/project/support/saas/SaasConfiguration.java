package com.calvatro.project.support.saas;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;

/**
 * Active unless com.calvatro.project.saas.enable is set to false; an absent property enables it.
 */
@ConditionalOnProperty(value = {"com.calvatro.project.saas.enable"}, matchIfMissing = true)
@Configuration
public class SaasConfiguration {

}
