/*
 * Keeps the failed-login counter and time lock stored on AppUser. Each method runs in a new
 * transaction (REQUIRES_NEW), so its write commits even when the calling login transaction rolls
 * back after throwing. vermerken counts failures up and turns the count into a lock at the
 * configured threshold. zuruecksetzen clears both after a successful login. The threshold and lock
 * length come from props.getSecurity().
 */
package com.galrono.kastra.security;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.repo.AppUserRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Verbucht Fehlversuche und setzt Sperren, jeweils in eigener Transaktion.
 */
@Component
public class LoginFailures {

    private static final Logger log = LoggerFactory.getLogger(LoginFailures.class);

    private final AppUserRepository users;
    private final KastraProperties props;

    public LoginFailures(AppUserRepository users, KastraProperties props) {
        this.users = users;
        this.props = props;
    }

    /** Verbucht einen Fehlversuch; ab der konfigurierten Anzahl wird das Konto gesperrt. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void vermerken(long userId) {
        AppUser user = users.findById(userId).orElse(null);
        // An id with no stored user is ignored without error.
        if (user == null) {
            return;
        }
        user.setFailedLogins(user.getFailedLogins() + 1);
        // With a maximum of 5, the fifth failure sets lockedUntil to now plus lockoutMinutes and
        // restarts the counter at 0, so a full set of attempts is available again once the lock
        // ends. A maximum of 1 or less locks on every failure.
        if (user.getFailedLogins() >= props.getSecurity().getMaxFailedLogins()) {
            user.setLockedUntil(Instant.now().plus(props.getSecurity().getLockoutMinutes(), ChronoUnit.MINUTES));
            user.setFailedLogins(0);
            log.warn("Konto {} nach zu vielen Fehlversuchen gesperrt", user.getUsername());
        }
        users.save(user);
    }

    /** Setzt Fehlversuche und Sperre zurück; gespeichert wird nur, wenn sich etwas ändert. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void zuruecksetzen(long userId) {
        users.findById(userId).ifPresent(user -> {
            // Skips the write when nothing is set, so a login on an account with no failures costs
            // no update.
            if (user.getFailedLogins() == 0 && user.getLockedUntil() == null) {
                return;
            }
            user.setFailedLogins(0);
            user.setLockedUntil(null);
            users.save(user);
        });
    }
}
