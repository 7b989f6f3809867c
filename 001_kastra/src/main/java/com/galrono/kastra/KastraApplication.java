/*
 * Starts the Spring Boot application with configuration-properties scanning and scheduled and
 * asynchronous execution enabled, and with the default user-details auto-configuration excluded.
 */
package com.galrono.kastra;

import com.galrono.kastra.util.FesteAdressen;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(exclude = UserDetailsServiceAutoConfiguration.class)
@ConfigurationPropertiesScan
@EnableScheduling
@EnableAsync
public class KastraApplication {

    public static void main(String[] args) {
        // Runs before SpringApplication.run, so its effect is in place before any bean is created.
        FesteAdressen.fehlschlaegeNichtMerken();
        SpringApplication.run(KastraApplication.class, args);
    }
}
