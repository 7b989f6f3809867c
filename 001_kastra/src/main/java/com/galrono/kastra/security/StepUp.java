/*
 * Demands a fresh confirmation before sensitive changes, using exactly one method per user. A user
 * with confirmed TOTP needs a TOTP code. Otherwise, if password login is on and a hash exists, the
 * password is needed. Otherwise the session must have been issued within FRISCH. Each path either
 * returns or throws a KastraException. The last check reads the issue time that SessionAuthFilter
 * stored on the current request.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.AppUserRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Duration;
import java.time.Instant;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Verlangt vor sensiblen Aenderungen eine erneute Bestaetigung des Benutzers.
 *
 * Reihenfolge: Ist TOTP eingerichtet, zaehlt nur ein gueltiger, noch nicht verwendeter Code. Sonst, wenn die
 * Passwort-Anmeldung aktiv ist, das aktuelle Passwort. Sonst muss die Sitzung frisch sein.
 */
@Service
public class StepUp {

    /** Wie lange eine Sitzung nach der Anmeldung als frisch gilt. */
    public static final Duration FRISCH = Duration.ofMinutes(10);

    private final TotpService totp;
    private final PasswordEncoder encoder;
    private final AppUserRepository users;
    private final Argon2Drossel drossel;

    public StepUp(TotpService totp, PasswordEncoder encoder, AppUserRepository users, Argon2Drossel drossel) {
        this.totp = totp;
        this.encoder = encoder;
        this.users = users;
        this.drossel = drossel;
    }

    /**
     * Prueft die Bestaetigung und wirft eine {@link KastraException}, wenn sie fehlt oder falsch ist.
     * Ein angenommener TOTP-Code wird als verbraucht gespeichert.
     */
    public void verlange(AppUser user, String totpCode, String passwort) {
        if (user.isTotpConfirmed()) {
            // A user with confirmed TOTP must pass TOTP even when a password is set; the password
            // is never consulted on this path.
            Long schritt = totp.schritt(user.getTotpSecret(), totpCode, user.getTotpLastStep());
            if (schritt == null) {
                throw KastraException.of(ErrorCode.TOTP_INVALID,
                        "Für diese Änderung ist der Code aus der Authenticator-App nötig. Es wurde nichts geändert.")
                        .hint("Gib den aktuellen sechsstelligen Code ein. Ein bereits verwendeter Code wird nicht noch einmal angenommen.")
                        .field("totpCode", "Aktueller Code aus der App");
            }
            // The step is accepted only when the repository reports exactly one updated row. Any
            // other count is refused with the message for a code that was already used.
            if (users.totpSchrittVerbrauchen(user.getId(), schritt) != 1) {
                throw KastraException.of(ErrorCode.TOTP_INVALID,
                        "Dieser Code wurde gerade schon verwendet. Es wurde nichts geändert.")
                        .hint("Warte auf den nächsten Code aus der App.")
                        .field("totpCode", "Aktueller Code aus der App");
            }
            // Brings the in-memory user in line with the step just stored.
            user.setTotpLastStep(schritt);
            return;
        }
        if (user.isPasswordLoginEnabled() && user.getPasswordHash() != null) {
            // A null password is refused without calling the encoder.
            if (passwort != null && drossel.matches(encoder, passwort, user.getPasswordHash())) return;
            throw KastraException.of(ErrorCode.LOGIN_FAILED,
                    "Für diese Änderung ist das aktuelle Passwort nötig. Es wurde nichts geändert.")
                    .field("aktuellesPasswort", "Aktuelles Panel-Passwort");
        }
        // Only reached when neither TOTP nor a usable password exists.
        if (sitzungIstFrisch()) return;
        throw KastraException.of(ErrorCode.FORBIDDEN,
                "Diese Änderung verlangt eine frische Anmeldung. Es wurde nichts geändert.")
                .hint("Melde dich ab und mit deinem Passkey neu an; danach steht die Änderung "
                        + FRISCH.toMinutes() + " Minuten lang offen.");
    }

    /** Wurde die Sitzung der laufenden Anfrage innerhalb von {@link #FRISCH} ausgestellt? */
    private static boolean sitzungIstFrisch() {
        // Outside a servlet request there are no such attributes, so the session never counts as
        // fresh there.
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        if (!(attrs instanceof ServletRequestAttributes sra)) return false;
        HttpServletRequest request = sra.getRequest();
        Object seit = request.getAttribute(SessionAuthFilter.SITZUNG_SEIT);
        // SessionAuthFilter sets no issue time for API-token requests, so they never count as
        // fresh. E.g. with FRISCH at 10 minutes, a session issued at 10:00 is fresh at 10:09 but
        // not at 10:11.
        return seit instanceof Instant i && i.isAfter(Instant.now().minus(FRISCH));
    }
}
