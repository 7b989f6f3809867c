/*
 * Resolves the signed-in AppUser from the Spring Security context. It reads by id when the
 * authentication details hold a Long and by name otherwise. The result is cached on the current
 * request, so repeated calls hit the repository once per request. The cache is bypassed inside
 * transactions and is checked against the current authentication before it is reused. require,
 * usernameOrSystem, userIdOrNull and requireRole all build on find.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.AppUserRepository;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Liefert den angemeldeten Benutzer aus dem Sicherheitskontext.
 */
@Component
public class CurrentUser {

    /** Name des Request-Attributs, unter dem der Benutzer je Anfrage zwischengespeichert wird. */
    private static final String MERKMAL = CurrentUser.class.getName() + ".benutzer";

    private final AppUserRepository users;

    public CurrentUser(AppUserRepository users) {
        this.users = users;
    }

    /** Der angemeldete Benutzer; leer ohne Authentifizierung. */
    public Optional<AppUser> find() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // An authentication without details counts as no user, even when it is marked
        // authenticated.
        if (auth == null || !auth.isAuthenticated() || auth.getDetails() == null) {
            return Optional.empty();
        }
        // Zwischengespeichert wird nur außerhalb einer Transaktion.
        boolean inTransaktion = TransactionSynchronizationManager.isActualTransactionActive();
        // Inside a transaction both cache read and cache write are skipped, so the user is always
        // read from the repository there.
        RequestAttributes anfrage = inTransaktion ? null : RequestContextHolder.getRequestAttributes();
        // passt stops a cached user from being returned after the authentication changed within
        // the same request.
        if (anfrage != null && anfrage.getAttribute(MERKMAL, RequestAttributes.SCOPE_REQUEST) instanceof AppUser gemerkt
                && passt(gemerkt, auth)) {
            return Optional.of(gemerkt);
        }
        // A Long in the details is taken as the user id; any other details fall back to the
        // authentication name.
        Optional<AppUser> gelesen = auth.getDetails() instanceof Long id
                ? users.findById(id)
                : users.findByUsername(String.valueOf(auth.getName()));
        if (anfrage != null) {
            // Only found users are cached, so an empty result is queried again on the next call.
            gelesen.ifPresent(u -> anfrage.setAttribute(MERKMAL, u, RequestAttributes.SCOPE_REQUEST));
        }
        return gelesen;
    }

    /** Prüft, ob der zwischengespeicherte Benutzer zur aktuellen Authentifizierung gehört. */
    private static boolean passt(AppUser gemerkt, Authentication auth) {
        if (auth.getDetails() instanceof Long id) {
            return id.equals(gemerkt.getId());
        }
        return String.valueOf(auth.getName()).equals(gemerkt.getUsername());
    }

    public AppUser require() {
        return find().orElseThrow(() -> KastraException.of(ErrorCode.UNAUTHENTICATED));
    }

    public String usernameOrSystem() {
        // Anonymous calls are attributed to "system".
        return find().map(AppUser::getUsername).orElse("system");
    }

    public Long userIdOrNull() {
        return find().map(AppUser::getId).orElse(null);
    }

    /** Verlangt die Rolle; ein Administrator hat jede. */
    public void requireRole(String role) {
        AppUser u = require();
        // Holding ADMIN satisfies every role check.
        if (!u.getRoles().contains(role) && !u.getRoles().contains("ADMIN")) {
            throw KastraException.of(ErrorCode.FORBIDDEN);
        }
    }
}
