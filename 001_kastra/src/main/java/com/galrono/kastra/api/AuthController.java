/*
 * Serves the authentication endpoints under /api/v1/auth: several login methods, logout, profile
 * lookup, and management of passkeys, password, recovery codes and TOTP. Each login first obtains
 * an AppUser from AuthService or WebAuthnService and only then calls establish, which issues a
 * session token, sets the kastra_session cookie and returns a summary. Password and recovery-code
 * logins go through withBanCounter, so every failure reaches PanelBan before it propagates.
 * Endpoints that change sign-in options call StepUp.verlange before touching anything. TOTP is
 * enabled in two calls: setup stores an unconfirmed secret, and confirm verifies a code against
 * it.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.domain.Passkey;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.AppUserRepository;
import com.galrono.kastra.repo.PasskeyRepository;
import com.galrono.kastra.security.AuthService;
import com.galrono.kastra.security.ClientAdresse;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.security.PanelBan;
import com.galrono.kastra.security.SessionService;
import com.galrono.kastra.security.StepUp;
import com.galrono.kastra.security.TotpService;
import com.galrono.kastra.security.WebAuthnService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.http.ResponseCookie;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Authentication: password + TOTP, recovery codes, emergency token, WebAuthn passkeys.
 * A session cookie is only issued after the credential has been verified.
 */
@RestController
@RequestMapping("/api/v1/auth")
public class AuthController {

    private final AuthService auth;
    private final WebAuthnService webauthn;
    private final SessionService sessions;
    private final CurrentUser currentUser;
    /**
     * Performs the step-up check with a TOTP code or the current password, and every
     * account-changing endpoint calls it before its first change.
     */
    private final StepUp stepUp;
    private final PasskeyRepository passkeys;
    private final TotpService totp;
    private final KastraProperties props;
    /**
     * Receives a failed-attempt report from withBanCounter, keyed by the request and the submitted
     * username.
     */
    private final PanelBan panelBan;
    private final AppUserRepository users;
    private final PasswordEncoder encoder;
    private final AuditService audit;

    public AuthController(AuthService auth, WebAuthnService webauthn, SessionService sessions,
                          PanelBan panelBan, CurrentUser currentUser, PasskeyRepository passkeys, TotpService totp,
                          KastraProperties props, AppUserRepository users, PasswordEncoder encoder,
                          AuditService audit, StepUp stepUp) {
        this.auth = auth;
        this.webauthn = webauthn;
        this.sessions = sessions;
        this.currentUser = currentUser;
        this.passkeys = passkeys;
        this.totp = totp;
        this.props = props;
        this.panelBan = panelBan;
        this.users = users;
        this.encoder = encoder;
        this.audit = audit;
        this.stepUp = stepUp;
    }

    public record PasswordLogin(@NotBlank String username, @NotBlank String password, String totp) {}

    @PostMapping("/login")
    public Map<String, Object> login(@Valid @RequestBody PasswordLogin body, HttpServletRequest request,
                                     HttpServletResponse response) {
        // The username is passed separately so that a failed attempt is counted against the
        // submitted name, whatever the cause of the failure.
        AppUser user = withBanCounter(request, body.username(),
                () -> auth.loginWithPassword(body.username(), body.password(), body.totp()));
        return establish(user, "password", response);
    }

    /**
     * Führt die Anmeldung aus und meldet jeden Fehlschlag an den Ban-Zähler,
     * bevor die Ausnahme weitergereicht wird.
     */
    private AppUser withBanCounter(HttpServletRequest request, String username,
                                   Supplier<AppUser> anmeldung) {
        try {
            return anmeldung.get();
        } catch (RuntimeException e) {
            // Any RuntimeException counts as a failed attempt, whether it is a wrong credential or
            // some other error thrown inside the supplier; Errors pass through uncounted.
            panelBan.fehlversuch(request, username);
            // Rethrowing the same instance means the caller sees exactly the error it would see
            // without the counter.
            throw e;
        }
    }

    /**
     * Both fields are required, and code is a single recovery code handed unchanged to
     * AuthService.
     */
    public record RecoveryLogin(@NotBlank String username, @NotBlank String code) {}

    @PostMapping("/login/recovery-code")
    public Map<String, Object> loginRecovery(@Valid @RequestBody RecoveryLogin body, HttpServletRequest request,
                                             HttpServletResponse response) {
        AppUser user = withBanCounter(request, body.username(),
                () -> auth.loginWithRecoveryCode(body.username(), body.code()));
        return establish(user, "recovery-code", response);
    }

    /**
     * Notzugang mit einem Bootstrap-Token.
     */
    public record EmergencyLogin(@NotBlank String token) {}

    @PostMapping("/login/emergency")
    public Map<String, Object> loginEmergency(@Valid @RequestBody EmergencyLogin body,
                                              HttpServletResponse response) {
        // The token alone identifies the user: no username is submitted, and this path does not go
        // through withBanCounter.
        AppUser user = auth.loginWithEmergencyToken(body.token());
        return establish(user, "emergency-token", response);
    }

    @PostMapping("/passkey/authenticate/options")
    public Map<String, Object> passkeyAuthOptions(HttpServletRequest request) {
        // The client address from the request is passed along, and no logged-in user is needed to
        // fetch these options.
        return webauthn.authenticationOptions(ClientAdresse.von(request));
    }

    /**
     * userHandle is optional and the other fields are required; all of them are passed to
     * finishAuthentication unchanged.
     */
    public record PasskeyAuth(@NotBlank String challengeHandle, @NotBlank String credentialId,
                              @NotBlank String clientDataJSON, @NotBlank String authenticatorData,
                              @NotBlank String signature, String userHandle) {}

    @PostMapping("/passkey/authenticate")
    public Map<String, Object> passkeyAuthenticate(@Valid @RequestBody PasskeyAuth body,
                                                   HttpServletResponse response) {
        AppUser user = webauthn.finishAuthentication(body.challengeHandle(), body.credentialId(),
                body.clientDataJSON(), body.authenticatorData(), body.signature(), body.userHandle());
        // Runs after the assertion has yielded a user and before the session is issued, so the
        // cookie is set only if both calls return normally.
        auth.afterPasskey(user);
        return establish(user, "passkey", response);
    }

    /**
     * Also works for anonymous callers: without a current user nothing is stored or audited, but
     * the cookie is still cleared.
     */
    @Transactional
    @PostMapping("/logout")
    public Map<String, Object> logout(HttpServletResponse response) {
        // Serverseitig wirksam: sessionsValidAfter auf jetzt setzen, damit
        // früher ausgegebene Tokens des Benutzers nicht mehr gelten.
        currentUser.find().ifPresent(user -> {
            user.setSessionsValidAfter(java.time.Instant.now());
            users.save(user);
            audit.record(user.getId(), user.getUsername(), "AUTH_LOGOUT", "user",
                    String.valueOf(user.getId()), "OK", null);
        });
        // An empty value with max age 0 makes the browser discard the cookie, and since the
        // attributes come from the same builder as at login, the same cookie is replaced.
        response.addHeader("Set-Cookie", cookie("", 0).toString());
        return Map.of("status", "ok");
    }

    @GetMapping("/me")
    public Map<String, Object> me() {
        // Unlike logout, this uses require rather than find, so there is no branch here for a
        // missing user.
        com.galrono.kastra.domain.AppUser user = currentUser.require();
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("id", user.getId());
        m.put("username", user.getUsername());
        m.put("displayName", user.getDisplayName());
        m.put("email", user.getEmail());
        m.put("roles", user.getRoles());
        m.put("passwordLoginEnabled", user.isPasswordLoginEnabled());
        m.put("totpConfirmed", user.isTotpConfirmed());
        // Counts only passkeys whose revokedAt is null, so revoked ones, which listPasskeys still
        // returns, are left out.
        m.put("passkeyCount", passkeys.countByUserIdAndRevokedAtIsNull(user.getId()));
        // Users without an organization get an explicit null entry; a LinkedHashMap allows null
        // values, whereas Map.of would not.
        m.put("organizationId", user.getOrganization() == null ? null
                : user.getOrganization().getId());
        return m;
    }

    /* ---------- Passkey registration ---------- */

    @PostMapping("/passkey/register/options")
    public Map<String, Object> passkeyRegisterOptions() {
        // Requires a logged-in user, but unlike passkeyRegister, fetching the options asks for no
        // step-up proof.
        return webauthn.registrationOptions(currentUser.require());
    }

    /**
     * name and transports are optional; totpCode and aktuellesPasswort carry the step-up proof and
     * are not validated by this record.
     */
    public record PasskeyRegister(@NotBlank String challengeHandle, String name,
                                  @NotBlank String clientDataJSON, @NotBlank String attestationObject,
                                  List<String> transports, String totpCode, String aktuellesPasswort) {}

    @PostMapping("/passkey/register")
    public Map<String, Object> passkeyRegister(@Valid @RequestBody PasskeyRegister body) {
        com.galrono.kastra.domain.AppUser user = currentUser.require();
        // Ein neuer Passkey verlangt zuvor den Step-up-Nachweis.
        stepUp.verlange(user, body.totpCode(), body.aktuellesPasswort());
        // Reached only once the step-up call has returned, and the response describes the stored
        // passkey in the same shape as listPasskeys.
        Passkey p = webauthn.finishRegistration(user, body.challengeHandle(), body.name(),
                body.clientDataJSON(), body.attestationObject(), body.transports());
        return describe(p);
    }

    @GetMapping("/passkeys")
    public java.util.List<Map<String, Object>> listPasskeys() {
        // Returns all of the user's passkeys, revoked ones included, each with its revokedAt
        // value.
        return passkeys.findByUserId(currentUser.require().getId())
                .stream()
                .map(AuthController::describe)
                .toList();
    }

    /**
     * Nachweis für den Step-up: TOTP-Code oder aktuelles Passwort.
     */
    public record CodeNachweis(String totpCode, String aktuellesPasswort) {}

    @DeleteMapping("/passkeys/{id}")
    public Map<String, Object> revokePasskey(@PathVariable Long id,
                                             @RequestBody(required = false) CodeNachweis nachweis) {
        com.galrono.kastra.domain.AppUser user = currentUser.require();
        // The body is optional, and a missing body passes null for both proofs to the step-up
        // check.
        stepUp.verlange(user, nachweis == null ? null : nachweis.totpCode(),
                nachweis == null ? null : nachweis.aktuellesPasswort());
        // A passkey owned by another user is filtered out and yields the same NOT_FOUND as an
        // unknown id.
        Passkey p = passkeys.findById(id)
                .filter(x -> x.getUser().getId().equals(user.getId()))
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Dieser Passkey gehört nicht zu deinem Konto."));
        // Der letzte Zugangsweg darf nicht entzogen werden.
        long active = passkeys.countByUserIdAndRevokedAtIsNull(user.getId());
        // Worked example: with one active passkey and password login off, 1 <= 1 holds and the
        // flag is false, so the request fails; with two active passkeys, or with password login
        // on, revocation goes ahead.
        if (active <= 1 && !user.isPasswordLoginEnabled()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der letzte Passkey kann nicht widerrufen werden, solange "
                                    + "die Passwortanmeldung deaktiviert ist. Es wurde "
                                    + "nichts geändert.")
                    .hint("Registriere zuerst einen zweiten Passkey.");
        }
        // Revocation only sets revokedAt, so the row stays and still appears in listPasskeys.
        p.setRevokedAt(Instant.now());
        passkeys.save(p);
        return Map.of("status", "revoked", "id", id);
    }

    /* ---------- password ---------- */

    /**
     * Setzen, ändern oder abschalten der Passwortanmeldung. Ein leeres
     * Passwort schaltet sie ab; sonst sind zwölf bis 200 Zeichen erlaubt,
     * ohne erzwungene Zeichenklassen-Mischung.
     */
    public record PasswordChange(String password, String totpCode, String aktuellesPasswort) {}

    @PostMapping("/password")
    @Transactional
    public Map<String, Object> setPassword(@RequestBody PasswordChange body) {
        com.galrono.kastra.domain.AppUser user = currentUser.require();
        stepUp.verlange(user, body.totpCode(), body.aktuellesPasswort());
        // A null password is treated like an empty one, so omitting the field also turns password
        // login off.
        String neu = body.password() == null ? "" : body.password();
        // Leeres Passwort: Passwortanmeldung abschalten.
        if (neu.isBlank()) {
            // Der letzte Zugangsweg darf nicht entzogen werden.
            if (passkeys.countByUserIdAndRevokedAtIsNull(user.getId()) < 1) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Die Passwortanmeldung kann nicht abgeschaltet werden, solange "
                                        + "kein Passkey aktiv ist. Es wurde nichts geändert.")
                        .hint("Registriere zuerst einen Passkey.");
            }
            // Clearing the hash together with the flag leaves no stored password behind.
            user.setPasswordHash(null);
            user.setPasswordLoginEnabled(false);
            users.save(user);
            audit.record(user.getId(), user.getUsername(), "AUTH_PASSWORD_CLEAR",
                    "user", String.valueOf(user.getId()), "OK",
                    "Passwortanmeldung abgeschaltet");
            return Map.of("passwordLoginEnabled", false,
                    "note", "Die Anmeldung mit Passwort ist abgeschaltet. "
                            + "Es bleibt der Passkey und der Notzugang.");
        }
        // Both limits use String.length, which counts UTF-16 code units: 11 units are rejected, 12
        // to 200 are accepted, and 201 is rejected. Blank input never reaches this check.
        if (neu.length() < 12) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das Passwort ist zu kurz. Es wurde nichts geändert.")
                    .hint("Mindestens zwölf Zeichen. Eine Folge aus vier Wörtern "
                            + "ist leichter zu merken und schwerer zu raten als "
                            + "acht Sonderzeichen.")
                    .field("password", "Mindestens zwölf Zeichen");
        }
        if (neu.length() > 200) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das Passwort ist zu lang. Es wurde nichts geändert.")
                    .hint("Höchstens 200 Zeichen.")
                    .field("password", "Höchstens 200 Zeichen");
        }
        user.setPasswordHash(encoder.encode(neu));
        user.setPasswordLoginEnabled(true);
        // Setting a new password also resets the failed-login counter and the lock, so earlier
        // failures do not carry over to the new password.
        user.setFailedLogins(0);
        user.setLockedUntil(null);
        users.save(user);
        audit.record(user.getId(), user.getUsername(), "AUTH_PASSWORD_SET",
                "user", String.valueOf(user.getId()), "OK", "Passwort gesetzt");
        // Administrative Rollen ohne zweiten Faktor erhalten einen Hinweis,
        // dass das Passwort allein nicht reicht.
        boolean zweiterFaktor = user.isTotpConfirmed();
        String note;
        // The password is saved in every case; for an ADMIN or RESELLER without a confirmed TOTP,
        // only the note differs.
        if (!zweiterFaktor && istAdministrativ(user)) {
            note = "Das Passwort gilt, reicht für dieses Konto aber nicht: "
                    + "administrative Rollen brauchen einen zweiten Faktor.";
        } else {
            note = "Das Passwort gilt ab sofort.";
        }
        return Map.of("passwordLoginEnabled", true, "note", note);
    }

    /** ADMIN und RESELLER gelten als administrative Rollen. */
    private static boolean istAdministrativ(com.galrono.kastra.domain.AppUser user) {
        // A plain membership test on the role names, so any other role, or none, counts as
        // non-administrative.
        return user.getRoles().contains("ADMIN") || user.getRoles().contains("RESELLER");
    }

    /** Erzeugt neue Recovery-Codes. */
    @PostMapping("/recovery-codes")
    public Map<String, Object> regenerateRecoveryCodes(
            @RequestBody(required = false) CodeNachweis body) {
        com.galrono.kastra.domain.AppUser nutzer = currentUser.require();
        // Neue Recovery-Codes sind ein Zugangsweg und verlangen daher den Step-up-Nachweis.
        stepUp.verlange(nutzer,
                body == null ? null : body.totpCode(),
                body == null ? null : body.aktuellesPasswort());
        // The codes are returned in plain form in this one response, and how they are stored is up
        // to AuthService.
        List<String> codes = auth.regenerateRecoveryCodes(nutzer);
        return Map.of("codes", codes,
                "note", "Diese Codes werden genau einmal angezeigt. Jeder Code "
                        + "ist einmal verwendbar.");
    }

    /* ---------- TOTP setup ---------- */

    @Transactional
    @PostMapping("/totp/setup")
    public Map<String, Object> totpSetup(@RequestBody(required = false) CodeNachweis nachweis) {
        com.galrono.kastra.domain.AppUser user = currentUser.require();
        // The check runs before the current secret is replaced below.
        stepUp.verlange(user, nachweis == null ? null : nachweis.totpCode(),
                nachweis == null ? null : nachweis.aktuellesPasswort());
        String secret = totp.generateSecret();
        user.setTotpSecret(secret);
        // A new secret always starts unconfirmed, even if a confirmed one was in place, and stays
        // so until totpConfirm succeeds.
        user.setTotpConfirmed(false);
        // The uri for the authenticator app is built from the relying-party name in the WebAuthn
        // settings, the username and the new secret.
        return Map.of("secret", secret,
                "uri", totp.provisioningUri(props.getWebauthn().getRpName(), user.getUsername(), secret));
    }

    public record TotpConfirm(@NotBlank String code) {}

    @Transactional
    @PostMapping("/totp/confirm")
    public Map<String, Object> totpConfirm(@Valid @RequestBody TotpConfirm body) {
        com.galrono.kastra.domain.AppUser user = currentUser.require();
        // totpConfirm needs a prior totpSetup, because without a stored secret there is nothing to
        // verify the code against.
        if (user.getTotpSecret() == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Es wurde noch kein TOTP-Geheimnis erzeugt. Es wurde nichts geändert.");
        }
        if (!totp.verify(user.getTotpSecret(), body.code())) {
            throw KastraException.of(ErrorCode.TOTP_INVALID)
                    .hint("Prüfe die Uhrzeit auf dem Gerät mit der Authenticator-App.");
        }
        // Neither this method nor totpSetup calls save; the change is made on the user returned by
        // currentUser inside a @Transactional method.
        user.setTotpConfirmed(true);
        return Map.of("status", "confirmed");
    }

    /* ---------- helpers ---------- */

    private Map<String, Object> establish(com.galrono.kastra.domain.AppUser user, String method,
                                          HttpServletResponse response) {
        // method is the label of the login path, such as "password" or "passkey"; it is given to
        // the session service and also echoed in the response.
        String token = sessions.issue(user, method);
        // The cookie lifetime follows the session TTL, so a TTL of 30 minutes yields a max age of
        // 1800 seconds.
        response.addHeader("Set-Cookie", cookie(token, props.getSession().getTtlMinutes() * 60).toString());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("username", user.getUsername());
        m.put("displayName", user.getDisplayName());
        m.put("roles", user.getRoles());
        m.put("method", method);
        m.put("passkeyCount", passkeys.countByUserIdAndRevokedAtIsNull(user.getId()));
        // Set while fewer than two active passkeys exist: 0 or 1 gives true, and 2 or more gives
        // false.
        m.put("passkeySetupRequired", passkeys.countByUserIdAndRevokedAtIsNull(user.getId()) < 2);
        return m;
    }

    /**
     * Login and logout share this builder, so the cookie attributes are identical and only the
     * value and max age vary.
     */
    private ResponseCookie cookie(String value, long maxAgeSeconds) {
        return ResponseCookie.from("kastra_session", value)
                .httpOnly(true)
                .secure(true) // TLS-only
                .sameSite("Strict")
                .path("/")
                .maxAge(maxAgeSeconds)
                .build();
    }

    /**
     * Static so that listPasskeys can use it as a method reference; revokedAt is null for active
     * passkeys.
     */
    private static Map<String, Object> describe(Passkey p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.getId());
        m.put("name", p.getName());
        m.put("aaguid", p.getAaguid());
        m.put("attestationFormat", p.getAttestationFormat());
        m.put("transports", p.getTransports());
        m.put("backupEligible", p.isBackupEligible());
        m.put("createdAt", p.getCreatedAt());
        m.put("lastUsed", p.getLastUsed());
        m.put("revokedAt", p.getRevokedAt());
        return m;
    }
}
