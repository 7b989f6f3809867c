/*
 * Checks sign-ins by password with an optional one-time code, by recovery code, by console-issued
 * emergency token, and after an already verified passkey. It also issues recovery codes and
 * emergency tokens. Every successful path ends in succeed, which clears failure counters, stamps
 * the last login and writes an audit entry. Failed password and recovery attempts are counted
 * through LoginFailures in a separate transaction, so the count survives the rollback that the
 * thrown KastraException causes here. Every password rejection ends in the same LOGIN_FAILED error
 * and runs exactly one comparison, either against the real hash or against leerlaufHash.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.domain.EmergencyToken;
import com.galrono.kastra.domain.RecoveryCode;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.AppUserRepository;
import com.galrono.kastra.repo.EmergencyTokenRepository;
import com.galrono.kastra.repo.PasskeyRepository;
import com.galrono.kastra.repo.RecoveryCodeRepository;
import com.galrono.kastra.util.Hashing;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Anmeldung per Passwort (mit Einmalcode), Wiederherstellungscode, Notzugang-Token und Passkey.
 */
@Service
public class AuthService {

    private static final Logger log = LoggerFactory.getLogger(AuthService.class);
    /**
     * Number of codes created by each regeneration; the whole set is replaced every time.
     */
    private static final int RECOVERY_CODE_COUNT = 10;

    private final AppUserRepository users;
    private final PasskeyRepository passkeys;
    private final RecoveryCodeRepository recoveryCodes;
    private final EmergencyTokenRepository emergencyTokens;
    private final PasswordEncoder encoder;
    private final TotpService totp;
    private final KastraProperties props;
    private final AuditService audit;
    private final LoginFailures fehlversuche;
    /**
     * Every hash comparison in this class goes through drossel.matches with the encoder passed in,
     * never through encoder.matches directly.
     */
    private final Argon2Drossel drossel;

    /** Schein-Hash, gegen den bei abgelehnten Konten trotzdem geprüft wird, damit die Antwortzeit gleich bleibt. */
    private final String leerlaufHash;

    public AuthService(AppUserRepository users, PasskeyRepository passkeys, RecoveryCodeRepository recoveryCodes,
                       EmergencyTokenRepository emergencyTokens, PasswordEncoder encoder, TotpService totp,
                       KastraProperties props, AuditService audit, LoginFailures fehlversuche,
                       Argon2Drossel drossel) {
        this.users = users;
        this.passkeys = passkeys;
        this.recoveryCodes = recoveryCodes;
        this.emergencyTokens = emergencyTokens;
        this.encoder = encoder;
        this.totp = totp;
        this.props = props;
        this.audit = audit;
        this.fehlversuche = fehlversuche;
        this.drossel = drossel;
        // Built once per instance from a random token whose plain text is discarded, so the
        // comparison only spends time and never grants a login.
        this.leerlaufHash = encoder.encode(Hashing.randomToken(32));
    }

    /** Anmeldung mit Passwort; ist TOTP eingerichtet, gehört der Einmalcode dazu. Administrative Konten brauchen einen zweiten Faktor. */
    @Transactional
    public AppUser loginWithPassword(String username, String password, String totpCode) {
        // Surrounding whitespace is dropped and a null name does not throw. An unknown name is
        // audited with the raw input, spends one dummy comparison, then fails with the generic
        // error.
        AppUser user = users.findByUsername(username == null ? "" : username.trim()).orElseThrow(() -> {
            audit.record(null, username, "AUTH_LOGIN_PASSWORD", "user", username, "FAILED", "Unbekannter Benutzername");
            drossel.matches(encoder, password == null ? "" : password, leerlaufHash);
            return anmeldungFehlgeschlagen();
        });
        // Disabled or currently locked accounts are rejected before the real hash is checked. A
        // correct password during a lock therefore neither unlocks the account nor counts as a new
        // failure.
        if ("DISABLED".equals(user.getStatus()) || gesperrt(user)) {
            drossel.matches(encoder, password == null ? "" : password, leerlaufHash);
            audit.record(user.getId(), user.getUsername(), "AUTH_LOGIN_PASSWORD", "user", String.valueOf(user.getId()),
                    "FAILED", "DISABLED".equals(user.getStatus()) ? "Konto ist deaktiviert" : "Konto ist gesperrt");
            throw anmeldungFehlgeschlagen();
        }
        // Accounts with password login switched off or with no stored hash get the same generic
        // error as a wrong password.
        if (!user.isPasswordLoginEnabled() || user.getPasswordHash() == null) {
            drossel.matches(encoder, password == null ? "" : password, leerlaufHash);
            audit.record(user.getId(), user.getUsername(), "AUTH_LOGIN_PASSWORD", "user", String.valueOf(user.getId()),
                    "FAILED", "Passwortanmeldung ist abgeschaltet");
            throw anmeldungFehlgeschlagen();
        }
        // Only a wrong password and a rejected one-time code increase the failure count; the
        // earlier rejections do not.
        if (!drossel.matches(encoder, password == null ? "" : password, user.getPasswordHash())) {
            registerFailure(user);
            audit.record(user.getId(), user.getUsername(), "AUTH_LOGIN_PASSWORD", "user", String.valueOf(user.getId()),
                    "FAILED", "Falsches Passwort");
            throw anmeldungFehlgeschlagen();
        }
        if (user.isTotpConfirmed()) {
            // Der Zeitschritt wird atomar verbraucht, damit derselbe Code nicht zweimal gilt.
            Long schritt = totp.schritt(user.getTotpSecret(), totpCode, user.getTotpLastStep());
            // A null step means the code was missing or did not verify. Any result other than
            // exactly one updated row means the step could not be consumed, so the login fails and
            // counts as a failure even though the password was right.
            if (schritt == null || users.totpSchrittVerbrauchen(user.getId(), schritt) != 1) {
                registerFailure(user);
                audit.record(user.getId(), user.getUsername(), "AUTH_LOGIN_PASSWORD", "user", String.valueOf(user.getId()),
                        "FAILED", "Einmalcode fehlt oder ist falsch");
                throw anmeldungFehlgeschlagen();
            }
            // Keeps the entity held here in step with the row just updated, so the save in succeed
            // carries the consumed step.
            user.setTotpLastStep(schritt);
        } else if (isAdministrative(user)) {
            // Reached only after a correct password, on an ADMIN or RESELLER account without
            // confirmed TOTP. It is neither counted as a failed attempt nor audited.
            throw KastraException.of(ErrorCode.FORBIDDEN,
                            "Für administrative Konten ist ein zweiter Faktor Pflicht. Die Anmeldung wurde abgelehnt.")
                    .hint("Registriere einen Passkey oder richte TOTP über den Notzugang ein: "
                            + "kastractl auth emergency-token --user " + user.getUsername());
        }
        return succeed(user, "password");
    }

    /** Anmeldung mit einem noch nicht verbrauchten Wiederherstellungscode. */
    @Transactional
    public AppUser loginWithRecoveryCode(String username, String code) {
        // An unknown name gets the same RECOVERY_CODE_INVALID error as a wrong code, after one
        // dummy comparison.
        AppUser user = users.findByUsername(username == null ? "" : username.trim()).orElseThrow(() -> {
            drossel.matches(encoder, code == null ? "" : code, leerlaufHash);
            return KastraException.of(ErrorCode.RECOVERY_CODE_INVALID);
        });
        // Only DISABLED blocks this path. A time lock from failed passwords does not, and succeed
        // then clears it.
        requireAktiv(user);
        // Normalizing here and before hashing at creation makes dashes, spaces and case
        // irrelevant: "abcd efgh-ijkl mnop" is checked as "ABCDEFGHIJKLMNOP".
        String normalized = normalizeRecoveryCode(code);
        // Compares against each unused code hash in turn; the first match is consumed and the loop
        // ends.
        for (RecoveryCode rc : recoveryCodes.findByUserIdAndUsedAtIsNull(user.getId())) {
            if (drossel.matches(encoder, normalized, rc.getCodeHash())) {
                // Der Code gilt nur einmal.
                rc.setUsedAt(Instant.now());
                recoveryCodes.save(rc);
                // Read again after the save, so the count excludes the code just used; the count
                // is only logged.
                long remaining = recoveryCodes.findByUserIdAndUsedAtIsNull(user.getId()).size();
                log.warn("Wiederherstellungscode fuer {} verbraucht, {} verbleiben", user.getUsername(), remaining);
                return succeed(user, "recovery-code");
            }
        }
        // No unused code matched, including the case where none are left; this counts toward the
        // lock.
        registerFailure(user);
        throw KastraException.of(ErrorCode.RECOVERY_CODE_INVALID)
                .hint("Jeder Code ist nur einmal gültig. Verwende einen der noch nicht "
                        + "verbrauchten Codes oder den Notzugang auf der Konsole.");
    }

    /**
     * Anmeldung mit einem auf der Konsole erzeugten Einmal-Token. Gespeichert ist nur dessen Hash;
     * das Token gilt einmal und verfällt.
     */
    @Transactional
    public AppUser loginWithEmergencyToken(String token) {
        // Tokens are stored and looked up as SHA-256 hex, a hash that yields the same value every
        // time and so can serve as the search key. An unknown token ends in
        // EMERGENCY_TOKEN_INVALID.
        EmergencyToken et = emergencyTokens.findByTokenHash(Hashing.sha256Hex(token == null ? "" : token))
                .orElseThrow(() -> KastraException.of(ErrorCode.EMERGENCY_TOKEN_INVALID));
        // Used and expired tokens get the same error. A token whose expiry instant equals now
        // still passes, because isBefore is strict.
        if (et.getUsedAt() != null || et.getExpiresAt().isBefore(Instant.now())) {
            throw KastraException.of(ErrorCode.EMERGENCY_TOKEN_INVALID)
                    .hint("Erzeuge ein neues Token auf der Konsole: kastractl auth emergency-token --user <name>");
        }
        // The account comes from the token itself, so no username is entered on this path.
        AppUser user = et.getUser();
        // Only DISABLED stops the emergency path. A lock from failed attempts does not, and
        // succeed clears it.
        if ("DISABLED".equals(user.getStatus())) {
            audit.record(user.getId(), user.getUsername(), "AUTH_EMERGENCY_TOKEN_USED", "user",
                    String.valueOf(user.getId()), "FAILED", "Konto ist deaktiviert");
            throw KastraException.of(ErrorCode.LOGIN_FAILED,
                    "Dieses Konto ist deaktiviert. Auch der Notzugang öffnet es nicht.");
        }
        // Marked used before succeed runs, inside the same transaction, so a later exception also
        // rolls the marking back.
        et.setUsedAt(Instant.now());
        emergencyTokens.save(et);
        audit.record(user.getId(), user.getUsername(), "AUTH_EMERGENCY_TOKEN_USED", "user",
                String.valueOf(user.getId()), "OK", "Notzugang verwendet");
        log.warn("NOTZUGANG: Benutzer {} hat sich mit einem Einmal-Token angemeldet", user.getUsername());
        return succeed(user, "emergency-token");
    }

    /** Schließt eine Anmeldung ab, deren Passkey bereits geprüft wurde. */
    @Transactional
    public AppUser afterPasskey(AppUser user) {
        // The caller must already have verified the passkey; this only rejects disabled accounts
        // before completing.
        requireAktiv(user);
        return succeed(user, "passkey");
    }

    /** Ersetzt alle Wiederherstellungscodes des Benutzers und gibt die neuen im Klartext zurück. */
    @Transactional
    public List<String> regenerateRecoveryCodes(AppUser user) {
        // All existing codes, used or not, are deleted first, so any code handed out earlier stops
        // working.
        recoveryCodes.deleteByUserId(user.getId());
        List<String> plain = new ArrayList<>(RECOVERY_CODE_COUNT);
        for (int i = 0; i < RECOVERY_CODE_COUNT; i++) {
            // The display form has dashes, but the stored hash is of the normalized form, so a
            // login typed in any layout still matches.
            String code = formatRecoveryCode(Hashing.randomToken(10));
            plain.add(code);
            RecoveryCode rc = new RecoveryCode();
            rc.setUser(user);
            rc.setCodeHash(encoder.encode(normalizeRecoveryCode(code)));
            recoveryCodes.save(rc);
        }
        audit.record(user.getId(), user.getUsername(), "AUTH_RECOVERY_CODES_REGENERATED", "user",
                String.valueOf(user.getId()), "OK", RECOVERY_CODE_COUNT + " Codes erzeugt");
        // The plain codes exist only in this return value; only their hashes are stored.
        return plain;
    }

    /** Erzeugt ein 15 Minuten gültiges Einmal-Token für den Notzugang. */
    @Transactional
    public String createEmergencyToken(String username) {
        // Looked up exactly as given, without the trimming used at login.
        AppUser user = users.findByUsername(username).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Der Benutzer \"" + username + "\" existiert nicht."));
        String token = Hashing.randomToken(24);
        EmergencyToken et = new EmergencyToken();
        et.setUser(user);
        et.setTokenHash(Hashing.sha256Hex(token));
        // Valid for 15 minutes from creation; loginWithEmergencyToken rejects it afterwards.
        et.setExpiresAt(Instant.now().plus(15, ChronoUnit.MINUTES));
        emergencyTokens.save(et);
        // The actor is recorded as "console" with no user id, because the token is created outside
        // a signed-in session.
        audit.record(null, "console", "AUTH_EMERGENCY_TOKEN_CREATED", "user", String.valueOf(user.getId()),
                "OK", "Token für " + username + " erzeugt");
        // Returned once in plain text; only its SHA-256 hash is kept.
        return token;
    }

    /** Ob der Benutzer mindestens einen nicht widerrufenen Passkey hat. */
    public boolean hasPasskey(AppUser user) {
        return passkeys.countByUserIdAndRevokedAtIsNull(user.getId()) > 0;
    }

    /** Einheitlicher Fehler, der nicht verrät, welcher Teil der Anmeldung falsch war. */
    private static KastraException anmeldungFehlgeschlagen() {
        return KastraException.of(ErrorCode.LOGIN_FAILED, "Benutzername, Passwort oder Einmalcode ist falsch.")
                .hint("Ist für das Konto ein Einmalcode eingerichtet, gehört der aktuelle Code aus der App "
                        + "dazu (Uhrzeit des Geräts prüfen). Nach fünf Fehlversuchen bleibt die Passwortanmeldung "
                        + "eine Weile gesperrt; ein Administrator kann die Sperre aufheben. "
                        + "Passkeys sind das empfohlene Verfahren - \"Mit Passkey anmelden\" "
                        + "funktioniert ohne Benutzernamen.");
    }

    /** Setzt Fehlversuche und Sperre zurück, vermerkt die Anmeldung und protokolliert sie. */
    private AppUser succeed(AppUser user, String method) {
        // The counter and lock are cleared in LoginFailures' own transaction. The same fields are
        // also cleared on this entity, because the save below would otherwise write back the
        // values the user was loaded with.
        fehlversuche.zuruecksetzen(user.getId());
        user.setFailedLogins(0);
        user.setLockedUntil(null);
        user.setLastLogin(Instant.now());
        users.save(user);
        audit.record(user.getId(), user.getUsername(), "AUTH_LOGIN", "user", String.valueOf(user.getId()), "OK",
                "Verfahren: " + method);
        return user;
    }

    private void requireAktiv(AppUser user) {
        if ("DISABLED".equals(user.getStatus())) {
            throw KastraException.of(ErrorCode.LOGIN_FAILED,
                    "Dieses Konto ist deaktiviert. Eine Anmeldung ist nicht möglich.");
        }
    }

    /**
     * A lock ends by time alone: once lockedUntil has passed, this returns false without any
     * write.
     */
    private static boolean gesperrt(AppUser user) {
        return user.getLockedUntil() != null && user.getLockedUntil().isAfter(Instant.now());
    }

    /** Vermerkt den Fehlversuch über {@link LoginFailures} in eigener Transaktion. */
    private void registerFailure(AppUser user) {
        fehlversuche.vermerken(user.getId());
    }

    private static boolean isAdministrative(AppUser user) {
        // RESELLER counts as administrative here, alongside ADMIN.
        return user.getRoles().contains("ADMIN") || user.getRoles().contains("RESELLER");
    }

    /** Formt 16 Zeichen in vier Blöcke zu je vier Zeichen, getrennt durch Bindestriche. */
    private static String formatRecoveryCode(String raw) {
        // For example, a cleaned token "ab12" becomes "AB12", is padded to "AB12000000000000", and
        // is returned as "AB12-0000-0000-0000". Longer input is cut to its first 16 characters.
        String clean = raw.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        clean = (clean + "0000000000000000").substring(0, 16);
        return clean.substring(0, 4) + "-" + clean.substring(4, 8) + "-"
                + clean.substring(8, 12) + "-" + clean.substring(12, 16);
    }

    private static String normalizeRecoveryCode(String code) {
        // Keeps only ASCII letters and digits and uppercases with the root locale, so the result
        // does not depend on the system language.
        return code == null ? "" : code.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }
}
