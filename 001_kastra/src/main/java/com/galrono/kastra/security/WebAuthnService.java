/*
 * Implements the server side of passkey registration and sign-in. It hands out option maps
 * carrying a random 32-byte challenge, then uses webauthn4j to verify the browser's answer against
 * that same stored challenge. Each ceremony takes two calls in order, registrationOptions then
 * finishRegistration, or authenticationOptions then finishAuthentication, and the two are linked
 * only by the returned challengeHandle. Challenges are stored with a purpose, an optional owner
 * and an expiry, and consumeChallenge deletes them on first lookup. Passkeys keep their credential
 * data, counter and flags, from which sign-in rebuilds a credential record; a counter that fails
 * to rise revokes the passkey in a separate transaction.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.domain.Passkey;
import com.galrono.kastra.domain.WebauthnChallenge;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.AppUserRepository;
import com.galrono.kastra.repo.PasskeyRepository;
import com.galrono.kastra.repo.WebauthnChallengeRepository;
import com.galrono.kastra.util.Hashing;
import com.webauthn4j.WebAuthnManager;
import com.webauthn4j.converter.AttestedCredentialDataConverter;
import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.credential.CredentialRecordImpl;
import com.webauthn4j.data.AuthenticationData;
import com.webauthn4j.data.AuthenticationParameters;
import com.webauthn4j.data.AuthenticationRequest;
import com.webauthn4j.data.AuthenticatorTransport;
import com.webauthn4j.data.PublicKeyCredentialParameters;
import com.webauthn4j.data.PublicKeyCredentialType;
import com.webauthn4j.data.RegistrationData;
import com.webauthn4j.data.RegistrationParameters;
import com.webauthn4j.data.RegistrationRequest;
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData;
import com.webauthn4j.data.attestation.authenticator.AuthenticatorData;
import com.webauthn4j.data.attestation.statement.COSEAlgorithmIdentifier;
import com.webauthn4j.data.client.Origin;
import com.webauthn4j.data.client.challenge.Challenge;
import com.webauthn4j.data.client.challenge.DefaultChallenge;
import com.webauthn4j.server.ServerProperty;

import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Passkeys (WebAuthn / FIDO2). Verifiziert Registrierung und Anmeldung mit webauthn4j und
 * speichert je Passkey den COSE-Public-Key, den Signaturzaehler, Uebertragungswege und die
 * Geraeteeigenschaften.
 *
 * <p>Challenges werden serverseitig gespeichert und beim Einloesen sofort geloescht
 * (Einmalgebrauch).</p>
 */
@Service
public class WebAuthnService {

    private static final Logger log = LoggerFactory.getLogger(WebAuthnService.class);

    /**
     * URL-safe alphabet without padding for every binary value sent to the browser; the decoder on
     * the next line also accepts such unpadded input.
     */
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder B64D = Base64.getUrlDecoder();

    private final KastraProperties props;
    private final AppUserRepository users;
    private final PasskeyRepository passkeys;
    private final WebauthnChallengeRepository challenges;
    /**
     * Zaehlt angeforderte Anmelde-Challenges je anfragendem Netz und Minute, damit die
     * ohne Anmeldung erreichbaren Anmeldeoptionen die Challenge-Tabelle nicht fluten.
     */
    private final Minutenzaehler anmeldeChallenges = new Minutenzaehler(10_000);
    /**
     * New sign-in challenges allowed per network and minute; the limit is passed to the counter in
     * authenticationOptions.
     */
    static final int ANMELDECHALLENGES_JE_MINUTE = 60;
    /**
     * Obergrenze gespeicherter Challenges. Darueber werden keine neuen Anmelde-Challenges
     * angelegt; vorher werden abgelaufene einmal aufgeraeumt.
     */
    static final long MAX_OFFENE_CHALLENGES = 20_000L;
    /**
     * Eigener Proxy, damit {@link #sperren(long)} und consumeChallenge ueber Spring in einer eigenen
     * Transaktion laufen und Sperre wie Einloesen trotz eines anschliessenden Fehlers bestehen bleiben.
     */
    private final ObjectProvider<WebAuthnService> self;

    /**
     * A single converter instance is handed to both the manager and the credential converter
     * below.
     */
    private final ObjectConverter objectConverter = new ObjectConverter();
    /**
     * The non-strict manager still checks signature, challenge, origin and RP ID but does not
     * require attestation statements to chain to trusted roots.
     */
    private final WebAuthnManager manager =
            WebAuthnManager.createNonStrictWebAuthnManager(objectConverter);
    /**
     * Converts attested credential data to the bytes stored as publicKeyCose in finishRegistration
     * and back again in finishAuthentication.
     */
    private final AttestedCredentialDataConverter credentialConverter =
            new AttestedCredentialDataConverter(objectConverter);

    /**
     * self is an ObjectProvider, so the proxied bean is looked up only when sperren is needed, not
     * while this bean is still being constructed.
     */
    public WebAuthnService(KastraProperties props, AppUserRepository users,
                           PasskeyRepository passkeys, WebauthnChallengeRepository challenges,
                           ObjectProvider<WebAuthnService> self) {
        this.props = props;
        this.users = users;
        this.passkeys = passkeys;
        this.challenges = challenges;
        this.self = self;
        // The counter rule in finishAuthentication decides (lock the passkey, then
        // PASSKEY_COUNTER_REGRESSION); webauthn4j's own check would refuse first with a plain
        // PASSKEY_INVALID and leave the cloned passkey usable.
        manager.getAuthenticationDataVerifier().setMaliciousCounterValueHandler(o -> { });
    }

    /**
     * Erzeugt die Registrierungsoptionen: die Challenge wird serverseitig gebunden, bereits
     * vorhandene, nicht widerrufene Passkeys des Benutzers werden ausgeschlossen.
     */
    @Transactional
    public Map<String, Object> registrationOptions(AppUser user) {
        // The same random bytes are both stored server-side and returned base64url-encoded as
        // "challenge".
        byte[] challengeBytes = Hashing.randomBytes(32);
        // Binding the challenge to this user and to REGISTER lets consumeChallenge reject it for
        // any other account or for sign-in.
        String handle = storeChallenge(user, challengeBytes, "REGISTER");

        List<Map<String, Object>> exclude = new ArrayList<>();
        // Only passkeys without a revocation time are listed, so an authenticator holding one of
        // them refuses to create a second credential.
        for (Passkey p : passkeys.findByUserIdAndRevokedAtIsNull(user.getId())) {
            exclude.add(Map.of(
                    "type", "public-key",
                    "id", B64.encodeToString(p.getCredentialId())));
        }

        Map<String, Object> options = new LinkedHashMap<>();
        options.put("challengeHandle", handle);
        options.put("challenge", B64.encodeToString(challengeBytes));
        options.put("rp", Map.of("id", props.getWebauthn().getRpId(),
                "name", props.getWebauthn().getRpName()));
        options.put("user", Map.of(
                "id", B64.encodeToString(user.getUserHandle()),
                "name", user.getUsername(),
                "displayName", user.getDisplayName() == null ? user.getUsername() : user.getDisplayName()));
        // COSE identifiers -7, -8 and -257 are ES256, EdDSA and RS256, the same three accepted in
        // finishRegistration; the order is the client's preference.
        options.put("pubKeyCredParams", List.of(
                Map.of("type", "public-key", "alg", -7),
                Map.of("type", "public-key", "alg", -8),
                Map.of("type", "public-key", "alg", -257)));
        // TTL in seconds becomes milliseconds for the browser; for example 300 seconds yields
        // 300000.
        options.put("timeout", props.getWebauthn().getChallengeTtlSeconds() * 1000L);
        options.put("attestation", "direct");
        options.put("excludeCredentials", exclude);
        // Discoverable credentials are required because authenticationOptions sends an empty
        // allowCredentials list; requireResidentKey repeats this for clients that only read the
        // older boolean.
        options.put("authenticatorSelection", Map.of(
                "residentKey", "required",
                "requireResidentKey", true,
                "userVerification", "required"));
        return options;
    }

    /**
     * Prueft die Registrierungsantwort gegen die gebundene Challenge und legt den Passkey ab.
     */
    @Transactional
    public Passkey finishRegistration(AppUser user, String challengeHandle, String name,
                                      String clientDataJsonB64, String attestationObjectB64,
                                      List<String> transports) {
        // The challenge is consumed before verification, so the handle cannot be reused even if
        // the response below fails.
        byte[] challengeBytes = self.getObject().consumeChallenge(challengeHandle, "REGISTER", user.getId());

        RegistrationRequest request = new RegistrationRequest(
                B64D.decode(attestationObjectB64), B64D.decode(clientDataJsonB64));
        // The two true flags make verification demand both user verification and user presence.
        RegistrationParameters params = new RegistrationParameters(
                serverProperty(new DefaultChallenge(challengeBytes)),
                List.of(
                        new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, COSEAlgorithmIdentifier.ES256),
                        new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, COSEAlgorithmIdentifier.EdDSA),
                        new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, COSEAlgorithmIdentifier.RS256)),
                true, true);

        RegistrationData data;
        try {
            data = manager.verify(request, params); // wirft bei jeder Pruefungsverletzung
        } catch (RuntimeException e) {
            // Any runtime failure from the library becomes PASSKEY_INVALID, keeping the library
            // message as detail and the exception as cause.
            throw KastraException.of(ErrorCode.PASSKEY_INVALID,
                            "Der Passkey konnte nicht registriert werden. Es wurde nichts gespeichert.")
                    .hint("Versuche es erneut oder verwende ein anderes Gerät.").detail(e.getMessage()).cause(e);
        }

        AuthenticatorData<?> authData = data.getAttestationObject().getAuthenticatorData();
        AttestedCredentialData acd = authData.getAttestedCredentialData();
        // Without attested credential data there is no credential ID or public key to store, so
        // registration is rejected.
        if (acd == null) {
            throw KastraException.of(ErrorCode.PASSKEY_INVALID,
                    "Der Authenticator hat keine Zugangsdaten geliefert. Es wurde nichts gespeichert.");
        }

        Passkey passkey = new Passkey();
        passkey.setUser(user);
        passkey.setCredentialId(acd.getCredentialId());
        passkey.setPublicKeyCose(credentialConverter.convert(acd));
        // The counter reported at registration becomes the baseline for the regression check in
        // finishAuthentication.
        passkey.setSignCount(authData.getSignCount());
        passkey.setAaguid(acd.getAaguid().toString());
        // Blank or null names fall back to "Passkey"; otherwise surrounding spaces are trimmed, so
        // "  Laptop " is stored as "Laptop".
        passkey.setName(name == null || name.isBlank() ? "Passkey" : name.trim());
        // The backup-eligible, backup-state and UV flags are stored so the credential record at
        // sign-in can be rebuilt with the same values.
        passkey.setBackupEligible(AuthenticatorData.checkFlagBE(authData.getFlags()));
        passkey.setBackupState(AuthenticatorData.checkFlagBS(authData.getFlags()));
        passkey.setUvInitialized(AuthenticatorData.checkFlagUV(authData.getFlags()));
        passkey.setAttestationFormat(data.getAttestationObject().getFormat());
        // Transports are set only when the client sent some; an empty list leaves the entity's own
        // default untouched.
        if (transports != null && !transports.isEmpty()) {
            passkey.setTransports(transports.toArray(String[]::new));
        }
        log.info("Passkey \"{}\" fuer Benutzer {} registriert (Format {})",
                passkey.getName(), user.getUsername(), passkey.getAttestationFormat());
        return passkeys.save(passkey);
    }

    /**
     * Erzeugt die Anmeldeoptionen. Die Anzahl neuer Challenges ist je anfragendem Netz und
     * Minute sowie durch eine Obergrenze der gespeicherten Challenges begrenzt.
     */
    @Transactional
    public Map<String, Object> authenticationOptions(String adresse) {
        // The per-network limit is checked first, and because of short-circuiting a refused caller
        // never triggers the count query in platzFuerChallenge.
        if (!anmeldeChallenges.erlaubt(Minutenzaehler.netz(adresse),
                ANMELDECHALLENGES_JE_MINUTE, false) || !platzFuerChallenge()) {
            throw KastraException.of(ErrorCode.ZU_VIELE_GLEICHZEITIGE_AUFRUFE,
                    "Zu viele Passkey-Anmeldungen in kurzer Zeit. Es wurde keine Anmeldung begonnen.")
                    .hint("Versuche es in einer Minute erneut oder melde dich mit Passwort an.");
        }
        byte[] challengeBytes = Hashing.randomBytes(32);
        // Sign-in challenges have no owner, because the user is only known from the passkey
        // presented later.
        String handle = storeChallenge(null, challengeBytes, "AUTHENTICATE");

        Map<String, Object> options = new LinkedHashMap<>();
        options.put("challengeHandle", handle);
        options.put("challenge", B64.encodeToString(challengeBytes));
        options.put("rpId", props.getWebauthn().getRpId());
        options.put("timeout", props.getWebauthn().getChallengeTtlSeconds() * 1000L);
        options.put("userVerification", "required");
        options.put("allowCredentials", List.of()); // Discoverable Passkey
        return options;
    }

    /**
     * Prueft eine Anmeldung. Springt der Signaturzaehler zurueck, wird der Passkey gesperrt.
     * Ein mitgeschickter User-Handle muss zum Besitzer des Passkeys passen.
     */
    @Transactional
    public AppUser finishAuthentication(String challengeHandle, String credentialIdB64,
                                        String clientDataJsonB64, String authenticatorDataB64,
                                        String signatureB64, String userHandleB64) {
        // Passing null as the expected user skips the owner check, matching the ownerless
        // challenge from authenticationOptions.
        byte[] challengeBytes = self.getObject().consumeChallenge(challengeHandle, "AUTHENTICATE", null);

        byte[] credentialId = B64D.decode(credentialIdB64);
        // Lookup uses the raw credential ID bytes decoded from the client's base64url value.
        Passkey passkey = passkeys.findByCredentialId(credentialId)
                .orElseThrow(() -> KastraException.of(ErrorCode.PASSKEY_INVALID,
                                "Dieser Passkey ist hier nicht hinterlegt. Die Anmeldung wurde abgebrochen.")
                        .hint("Registriere den Passkey zuerst oder melde dich mit einem anderen Gerät an."));
        if (passkey.getRevokedAt() != null) {
            throw KastraException.of(ErrorCode.PASSKEY_INVALID,
                    "Dieser Passkey wurde widerrufen. Die Anmeldung wurde abgebrochen.");
        }

        // Rebuilds the stored credential data so the library can check the signature against the
        // registered public key.
        AttestedCredentialData acd = credentialConverter.convert(passkey.getPublicKeyCose());
        // Only UV, backup flags, counter, credential data and transports are restored; attestation
        // statement, extensions and client data are not kept and are passed as null.
        CredentialRecordImpl credentialRecord = new CredentialRecordImpl(
                null, passkey.isUvInitialized(), passkey.isBackupEligible(), passkey.isBackupState(),
                passkey.getSignCount(), acd, null, null, null, transportsOf(passkey));

        // The user handle is optional in the request; a missing or blank value is passed as null
        // instead of being decoded.
        AuthenticationRequest request = new AuthenticationRequest(
                credentialId,
                userHandleB64 != null && !userHandleB64.isBlank() ? B64D.decode(userHandleB64) : null,
                B64D.decode(authenticatorDataB64),
                B64D.decode(clientDataJsonB64),
                B64D.decode(signatureB64));
        // Null allowCredentials means any credential is acceptable, and the two true flags again
        // require user verification and user presence.
        AuthenticationParameters params = new AuthenticationParameters(
                serverProperty(new DefaultChallenge(challengeBytes)),
                credentialRecord, null, true, true);

        AuthenticationData data;
        try {
            data = manager.verify(request, params);
        } catch (RuntimeException e) {
            throw KastraException.of(ErrorCode.PASSKEY_INVALID,
                            "Der Passkey konnte nicht überprüft werden. Die Anmeldung wurde abgebrochen.")
                    .detail(e.getMessage()).cause(e);
        }

        // Signaturzaehler muss steigen; ein Rueckwaertssprung deutet auf einen geklonten Authenticator.
        long newCount = data.getAuthenticatorData().getSignCount();
        // Only a zero on both sides skips the check; otherwise the counter must strictly rise. With a
        // stored 5, a new 5 or 3 locks the passkey, while 6 is saved.
        if ((newCount != 0 || passkey.getSignCount() != 0) && newCount <= passkey.getSignCount()) {
            // The call goes through the proxy so REQUIRES_NEW applies; called directly, the
            // revocation would share this transaction and be undone by the exception thrown below.
            self.getObject().sperren(passkey.getId());
            log.error("Signaturzaehler-Rueckwaertssprung fuer Passkey {} (alt={}, neu={}) - gesperrt",
                    passkey.getId(), passkey.getSignCount(), newCount);
            throw KastraException.of(ErrorCode.PASSKEY_COUNTER_REGRESSION)
                    .hint("Melde dich mit einem anderen Passkey oder einem Wiederherstellungscode an und prüfe die Geräteliste.");
        }
        // The new counter is saved and becomes the baseline for the next sign-in.
        passkey.setSignCount(newCount);
        passkey.setLastUsed(Instant.now());
        passkeys.save(passkey);

        AppUser user = passkey.getUser();
        if (userHandleB64 != null && !userHandleB64.isBlank()) {
            byte[] handle = B64D.decode(userHandleB64);
            // MessageDigest.isEqual compares the handles in constant time, so timing does not
            // reveal how many leading bytes matched.
            if (!MessageDigest.isEqual(handle, user.getUserHandle())) {
                throw KastraException.of(ErrorCode.PASSKEY_INVALID,
                        "Der Passkey gehört zu einem anderen Konto. Die Anmeldung wurde abgebrochen.");
            }
        }
        // The user is loaded again through the repository instead of returning the object reached
        // through the passkey.
        return users.findById(user.getId()).orElseThrow();
    }

    /** Sperrt einen verdaechtigen Passkey in eigener Transaktion. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void sperren(long passkeyId) {
        // An unknown ID does nothing; otherwise the revocation time is set, which later sign-ins
        // and registration exclusion both check.
        passkeys.findById(passkeyId).ifPresent(p -> {
            p.setRevokedAt(Instant.now());
            passkeys.save(p);
        });
    }

    private ServerProperty serverProperty(Challenge challenge) {
        Set<Origin> origins = new LinkedHashSet<>();
        // Configured origins are trimmed and collected in a set, so duplicates collapse and any
        // listed origin is accepted.
        for (String o : props.getWebauthn().getOrigins()) {
            origins.add(new Origin(o.trim()));
        }
        return new ServerProperty(origins, props.getWebauthn().getRpId(), challenge);
    }

    /** Prueft, ob die Obergrenze gespeicherter Challenges noch Platz laesst. */
    private boolean platzFuerChallenge() {
        // Below the cap no cleanup runs, and the common path costs a single count query.
        if (challenges.count() < MAX_OFFENE_CHALLENGES) {
            return true;
        }
        // Abgelaufene Challenges vor dem Abweisen einmal aufraeumen.
        challenges.deleteExpired(Instant.now());
        // After expired entries are removed the count is taken again; for example, 20000 stored
        // with 300 expired leaves 19700, so a new challenge is allowed.
        return challenges.count() < MAX_OFFENE_CHALLENGES;
    }

    private String storeChallenge(AppUser user, byte[] challengeBytes, String purpose) {
        WebauthnChallenge c = new WebauthnChallenge();
        // The lookup handle is a separate random token, so the challenge bytes themselves are
        // never used to find the record.
        c.setHandle(Hashing.randomToken(24));
        c.setUser(user);
        c.setChallenge(challengeBytes);
        c.setPurpose(purpose);
        // The expiry is fixed when the challenge is stored and is checked again in
        // consumeChallenge.
        c.setExpiresAt(Instant.now().plus(props.getWebauthn().getChallengeTtlSeconds(), ChronoUnit.SECONDS));
        challenges.save(c);
        return c.getHandle();
    }

    /**
     * Loest eine Challenge ein (Einmalgebrauch). Fehlt sie oder ist sie falsch gebunden oder abgelaufen, wird abgewiesen.
     * Eigene Transaktion, die auch bei Abweisung festgeschrieben wird: ein spaeterer Fehler des Aufrufers
     * nimmt das Loeschen nicht zurueck.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = KastraException.class)
    public byte[] consumeChallenge(String handle, String purpose, Long expectedUserId) {
        // A null handle is swapped for a blank key instead of being passed to the repository; an
        // unknown handle gives PASSKEY_CHALLENGE_EXPIRED.
        WebauthnChallenge c = challenges.findByHandle(handle == null ? "" : handle)
                .orElseThrow(() -> KastraException.of(ErrorCode.PASSKEY_CHALLENGE_EXPIRED));
        // Sofort loeschen (Einmalgebrauch), egal ob anschliessend gueltig.
        challenges.delete(c);
        // Expired and wrong-purpose challenges get the same error code as unknown ones, so the
        // caller cannot tell these cases apart.
        if (c.getExpiresAt().isBefore(Instant.now()) || !c.getPurpose().equals(purpose)) {
            throw KastraException.of(ErrorCode.PASSKEY_CHALLENGE_EXPIRED);
        }
        // With an expected user, an ownerless challenge or one issued to a different user is
        // rejected.
        if (expectedUserId != null && (c.getUser() == null || !c.getUser().getId().equals(expectedUserId))) {
            throw KastraException.of(ErrorCode.PASSKEY_CHALLENGE_EXPIRED);
        }
        return c.getChallenge();
    }

    private Set<AuthenticatorTransport> transportsOf(Passkey p) {
        Set<AuthenticatorTransport> set = new LinkedHashSet<>();
        if (p.getTransports() != null) {
            for (String t : p.getTransports()) {
                try {
                    // Transport names the library does not recognize are dropped, so one odd
                    // stored value does not block sign-in; a null array yields an empty set.
                    set.add(AuthenticatorTransport.create(t));
                } catch (RuntimeException ignored) {
                    // Unbekannter Uebertragungsweg wird uebersprungen.
                }
            }
        }
        return set;
    }
}
