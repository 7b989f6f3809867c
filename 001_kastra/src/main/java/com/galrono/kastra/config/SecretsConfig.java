/*
 * Provides the Secrets bean. Its constructor takes the key as a string, so it is built here from
 * the same environment variable GeheimnisConverter reads, and the instance is handed to the
 * converter so that entity columns and the injected callers share one key. A key that is set but
 * unusable makes the bean, and with it the start, fail.
 */
package com.galrono.kastra.config;

import com.galrono.kastra.util.GeheimnisConverter;
import com.galrono.kastra.util.Secrets;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Der Schlüssel-Container aus {@code KASTRA_SECRET_KEY} als Bean. */
@Configuration
public class SecretsConfig {

    @Bean
    public Secrets secrets() {
        Secrets s = new Secrets(System.getenv("KASTRA_SECRET_KEY"));
        // Warnt selbst, wenn kein Schlüssel gesetzt ist.
        GeheimnisConverter.verwende(s);
        return s;
    }
}
