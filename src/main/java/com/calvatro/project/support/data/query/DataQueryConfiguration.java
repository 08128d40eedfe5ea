/*
 * Registers the handler mapping that exposes the data-query endpoints. It applies only while the
 * property com.calvatro.project.data.enableDataQuery allows it, and it also applies when that
 * property is missing.
 */
package com.calvatro.project.support.data.query;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "com.calvatro.project.data", name = "enableDataQuery", matchIfMissing = true)
public class DataQueryConfiguration {

    @Bean
    public DataQueryControllerExposer dataQueryControllerExposer(){
        DataQueryControllerExposer exposer = new DataQueryControllerExposer();
        // Order -1 puts this mapping ahead of handler mappings with a higher order value when
        // requests are matched.
        exposer.setOrder(-1);
        return exposer;
    }

}
