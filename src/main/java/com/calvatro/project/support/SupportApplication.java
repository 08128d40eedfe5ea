package com.calvatro.project.support;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * Starts the support library as a web service, the way an application that uses it does: through
 * its auto-configurations only, with the Swagger documentation of its API groups.
 */
@EnableAutoConfiguration
@EnableSwagger2
public class SupportApplication {

    public static void main(String[] args) {
        SpringApplication.run(SupportApplication.class, args);
    }
}
