package com.calvatro.project.support;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/**
 * Starts the support library as a web service, the way an application that uses it does: through
 * its auto-configurations only.
 */
@EnableAutoConfiguration
public class SupportApplication {

    public static void main(String[] args) {
        SpringApplication.run(SupportApplication.class, args);
    }
}
