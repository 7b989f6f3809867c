/*
 * Issues and checks HS512-signed JWTs for the session cookie, using a key fixed once at startup.
 * init must run before issue or verify, since both use the secret it sets. issue puts the user's
 * id, name, roles, login method, issue and expiry time and a random id into the claims. verify
 * checks signature, expiry and issue time, then turns the claims into a Principal; every failure
 * there surfaces as an UNAUTHENTICATED KastraException. The issue time is also carried in
 * milliseconds (iat_ms), which verify prefers.
 */
package com.galrono.kastra.security;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.util.Hashing;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Signierte Sitzungstoken (HS512) fuer das Sitzungs-Cookie.
 *
 * Das Geheimnis kommt aus KASTRA_SESSION_SECRET und muss mindestens 64 Zeichen haben. Ist es nicht gesetzt, wird
 * ein Zufallswert verwendet, und alle Sitzungen enden beim naechsten Neustart.
 *
 * Der Token traegt Benutzer-Id (sub), Benutzername, Rollen, Anmeldemethode, Ausstellungs- und Ablaufzeit.
 */
@Service
public class SessionService {

    public static final String COOKIE = "kastra_session";

    private static final Logger log = LoggerFactory.getLogger(SessionService.class);

    private final KastraProperties props;
    /**
     * Set only in init. Tokens signed under one value fail verification under another, which is
     * why a random value ends all sessions on restart.
     */
    private byte[] secret;

    public SessionService(KastraProperties props) {
        this.props = props;
    }

    @PostConstruct
    void init() {
        String configured = props.getSession().getSecret();
        if (configured != null && !configured.isBlank()) {
            // The length is counted in UTF-8 bytes, not characters. A value below 64 bytes makes
            // init throw, so the bean is never created.
            secret = configured.getBytes(StandardCharsets.UTF_8);
            // HS512 verlangt einen Schluessel von mindestens 512 Bit.
            if (secret.length < 64) {
                throw new IllegalStateException(
                        "KASTRA_SESSION_SECRET muss mindestens 64 Zeichen haben (HS512 verlangt 512 Bit), hat aber "
                                + secret.length + ". Einen passenden Wert erzeugt: head -c 48 /dev/urandom | base64 | tr -d '\\n'");
            }
        } else {
            // 64 random bytes meet the same minimum as a configured secret.
            secret = Hashing.randomBytes(64);
            log.warn("KASTRA_SESSION_SECRET ist nicht gesetzt. Es wird ein Zufallswert verwendet - alle Sitzungen enden beim naechsten Neustart.");
        }
    }

    public String issue(AppUser user, String method) {
        try {
            Instant now = Instant.now();
            // Expiry is issue time plus the configured TTL in minutes, e.g. 60 gives one hour. The
            // random jwtID makes two tokens issued in the same instant differ.
            JWTClaimsSet claims = new JWTClaimsSet.Builder()
                    .subject(String.valueOf(user.getId()))
                    .claim("usr", user.getUsername())
                    .claim("roles", java.util.List.copyOf(user.getRoles()))
                    .claim("amr", method)
                    .issuer("kastra")
                    .issueTime(java.util.Date.from(now))
                    // iat is whole seconds only; sessionsValidAfter is compared with the exact time.
                    .claim("iat_ms", now.toEpochMilli())
                    .expirationTime(java.util.Date.from(now.plus(props.getSession().getTtlMinutes(), ChronoUnit.MINUTES)))
                    .jwtID(Hashing.randomToken(12))
                    .build();
            SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS512), claims);
            jwt.sign(new MACSigner(secret));
            return jwt.serialize();
        } catch (Exception e) {
            // Any building or signing error becomes an unchecked IllegalStateException.
            throw new IllegalStateException("Sitzungstoken konnte nicht erzeugt werden", e);
        }
    }

    /** Prueft Signatur und Ablaufzeit und liefert den Principal. */
    public Principal verify(String token) {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            // The MAC must match under the current secret before any claim is read.
            if (!jwt.verify(new MACVerifier(secret))) throw KastraException.of(ErrorCode.UNAUTHENTICATED);
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            // A token without an expiry time counts as expired.
            if (claims.getExpirationTime() == null || claims.getExpirationTime().toInstant().isBefore(Instant.now())) {
                throw KastraException.of(ErrorCode.UNAUTHENTICATED);
            }
            @SuppressWarnings("unchecked")
            java.util.List<String> roles = (java.util.List<String>) claims.getClaim("roles");
            // Required because Principal carries it and SessionAuthFilter compares it with
            // sessionsValidAfter.
            if (claims.getIssueTime() == null) throw KastraException.of(ErrorCode.UNAUTHENTICATED);
            // Without the milliseconds, a session issued in the same second after a logout or
            // role change would count as older than sessionsValidAfter and be refused at once.
            Instant ausgestellt = claims.getClaim("iat_ms") instanceof Number ms
                    ? Instant.ofEpochMilli(ms.longValue()) : claims.getIssueTime().toInstant();
            return new Principal(Long.parseLong(claims.getSubject()),
                    claims.getStringClaim("usr"),
                    roles == null ? java.util.List.of() : roles,
                    claims.getStringClaim("amr"),
                    ausgestellt);
        } catch (KastraException e) {
            // Rethrown as is, so it is not wrapped a second time by the general catch below.
            throw e;
        } catch (Exception e) {
            // Parse errors, a non-numeric subject or claims of the wrong type all end here as
            // UNAUTHENTICATED, with the cause kept.
            throw KastraException.of(ErrorCode.UNAUTHENTICATED).cause(e);
        }
    }

    public record Principal(long userId, String username, java.util.List<String> roles, String method, Instant issuedAt) {
        public boolean hasRole(String role) { return roles.contains(role); }
    }
}
