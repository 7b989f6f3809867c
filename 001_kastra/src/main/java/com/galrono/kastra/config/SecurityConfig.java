/*
 * Web security of the panel. The chain is stateless and has no form login, basic auth, logout
 * filter or CSRF token: writes are guarded by the SameSite session cookie and HerkunftGuard.
 * SessionAuthFilter runs inside the chain, before the anonymous filter, and its automatic
 * registration as a plain servlet filter is switched off. Only the sign-in and logout routes of
 * AuthController, the replica-to-replica routes, the Git webhook receiver and the acme-dns
 * protocol routes are open; everything else under /api, including the terminal socket, and the
 * WildFly console paths need a signed-in user. Missing sign-in (401) and refused access (403) go
 * through the MVC exception resolvers, so GlobalExceptionHandler writes them as ApiError with the
 * correlation id. @PreAuthorize is switched on here, and passwords are hashed with Argon2.
 */
package com.galrono.kastra.config;

import com.galrono.kastra.security.SessionAuthFilter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.argon2.Argon2PasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.web.servlet.HandlerExceptionResolver;

/**
 * Sicherheitskette: zustandslos, Anmeldung ueber Sitzungs-Cookie oder Api-Token, Fehler als ApiError.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class SecurityConfig {

    /** Anmeldung und Abmeldung, ohne bestehende Sitzung erreichbar. */
    private static final String[] ANMELDUNG = {
            "/api/v1/auth/login",
            "/api/v1/auth/login/recovery-code",
            "/api/v1/auth/login/emergency",
            "/api/v1/auth/passkey/authenticate/options",
            "/api/v1/auth/passkey/authenticate",
            "/api/v1/auth/logout"};

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, SessionAuthFilter sessionAuthFilter,
            @Qualifier("handlerExceptionResolver") HandlerExceptionResolver fehler) throws Exception {
        http
                .csrf(AbstractHttpConfigurer::disable)
                .formLogin(AbstractHttpConfigurer::disable)
                .httpBasic(AbstractHttpConfigurer::disable)
                .logout(AbstractHttpConfigurer::disable)
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .addFilterBefore(sessionAuthFilter, AnonymousAuthenticationFilter.class)
                .authorizeHttpRequests(a -> a
                        // Async and error dispatches continue a request that was already checked.
                        .dispatcherTypeMatchers(DispatcherType.ASYNC, DispatcherType.ERROR).permitAll()
                        .requestMatchers(HttpMethod.POST, ANMELDUNG).permitAll()
                        // Guarded by the X-Kastra-Cluster header in ClusterInternalController.
                        .requestMatchers("/internal/cluster/**").permitAll()
                        // Git hosts call in without a session; GitWebhookController checks the signature.
                        .requestMatchers(HttpMethod.POST, "/api/v1/git/webhook/*").permitAll()
                        // acme-dns protocol (AcmeDnsProtokollController), both forms of each path.
                        .requestMatchers(HttpMethod.POST, "/update", "/register",
                                "/api/v1/acme-dns/update", "/api/v1/acme-dns/register").permitAll()
                        .requestMatchers(HttpMethod.GET, "/health", "/api/v1/acme-dns/health").permitAll()
                        // The API (terminal socket at WebSocketConfig.TERMINAL_PFAD included) and
                        // the WildFly console paths of WildflyKonsoleController.
                        .requestMatchers("/api/**", "/console/**", "/management/**", "/management-upload",
                                "/mgmt/**").authenticated()
                        // The web UI itself, which must load before anyone has signed in.
                        .anyRequest().permitAll())
                .exceptionHandling(e -> e
                        .authenticationEntryPoint((req, res, ex) -> antworten(fehler, req, res, ex, 401))
                        .accessDeniedHandler((req, res, ex) -> antworten(fehler, req, res, ex, 403)));
        return http.build();
    }

    /** Der Filter laeuft nur in der Sicherheitskette, nicht noch einmal als Servlet-Filter. */
    @Bean
    public FilterRegistrationBean<SessionAuthFilter> sessionAuthFilterRegistrierung(SessionAuthFilter filter) {
        FilterRegistrationBean<SessionAuthFilter> registrierung = new FilterRegistrationBean<>(filter);
        registrierung.setEnabled(false);
        return registrierung;
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return Argon2PasswordEncoder.defaultsForSpringSecurity_v5_8();
    }

    /**
     * Hands the exception to GlobalExceptionHandler (handleAuth or handleDenied). Where that writes
     * nothing, e.g. for a client that accepts no JSON, the answer is the bare status.
     */
    private static void antworten(HandlerExceptionResolver fehler, HttpServletRequest req, HttpServletResponse res,
            Exception ex, int status) {
        try {
            if (fehler.resolveException(req, res, null, ex) != null) return;
        } catch (RuntimeException e) {
            // The resolver rethrows the original exception when the handler's answer cannot be written.
        }
        res.setStatus(status);
    }
}
