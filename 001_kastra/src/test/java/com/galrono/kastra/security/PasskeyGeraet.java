/*
 * Ein Authenticator für die Tests: ein EC-Schlüsselpaar (P-256) aus dem JDK, das wie ein Browser
 * mit Passkey auf die Registrierungs- und Anmeldeoptionen des Panels antwortet. Die Bescheinigung
 * hat das Format "none", die CBOR-Daten baut webauthn4j; der Signaturzähler steigt je Anmeldung.
 */
package com.galrono.kastra.security;

import com.webauthn4j.converter.AttestationObjectConverter;
import com.webauthn4j.converter.AuthenticatorDataConverter;
import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.data.attestation.AttestationObject;
import com.webauthn4j.data.attestation.authenticator.AAGUID;
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData;
import com.webauthn4j.data.attestation.authenticator.AuthenticatorData;
import com.webauthn4j.data.attestation.authenticator.EC2COSEKey;
import com.webauthn4j.data.attestation.statement.COSEAlgorithmIdentifier;
import com.webauthn4j.data.attestation.statement.NoneAttestationStatement;
import com.webauthn4j.data.extension.authenticator.AuthenticationExtensionAuthenticatorOutput;
import com.webauthn4j.data.extension.authenticator.RegistrationExtensionAuthenticatorOutput;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Instances keep state between calls: anmelden sends the userHandle that registrieren stored and
 * the counter that earlier calls advanced, so registrieren must run first on each device.
 */
public final class PasskeyGeraet {

    /**
     * URL-safe Base64 without padding is the text form WebAuthn uses for clientDataJSON,
     * credential ids and user handles; for example, the 32-byte credential id becomes 43
     * characters.
     */
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    /**
     * One webauthn4j ObjectConverter is shared by the attestation-object and authenticator-data
     * converters.
     */
    private static final ObjectConverter CBOR = new ObjectConverter();

    private final KeyPair schluessel;
    /**
     * Filled with 32 random bytes in the constructor and then never changed, so every response of
     * this device names the same credential.
     */
    private final byte[] credentialId = new byte[32];
    private final String rpId;
    private final String origin;
    /**
     * Raw bytes of the user id from the registration options, stored so that each later assertion
     * can return the same handle.
     */
    private byte[] userHandle;
    /** Signaturzähler; ein Test darf ihn zurückdrehen. */
    public long zaehler;

    /**
     * rpId is hashed into every authenticator data and origin goes unchanged into clientDataJSON,
     * so both must match the panel's WebAuthn settings or the server rejects the responses.
     */
    public PasskeyGeraet(String rpId, String origin) {
        this.rpId = rpId;
        this.origin = origin;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            // secp256r1 is P-256, the curve that the ES256 key in the attested credential
            // requires.
            g.initialize(new ECGenParameterSpec("secp256r1"));
            schluessel = g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        new SecureRandom().nextBytes(credentialId);
    }

    public String credentialId() {
        return B64.encodeToString(credentialId);
    }

    /** Antwort auf {@code /passkey/register/options}: die Felder für {@code /passkey/register}. */
    public Map<String, Object> registrieren(String challengeHandle, String challenge, String userId) {
        // The options carry the user id as Base64url; decoding it keeps the exact bytes that
        // anmelden encodes again later.
        userHandle = Base64.getUrlDecoder().decode(userId);
        // AAGUID.ZERO reports no authenticator model, which fits the "none" attestation below.
        AttestedCredentialData acd = new AttestedCredentialData(AAGUID.ZERO, credentialId,
                EC2COSEKey.create((ECPublicKey) schluessel.getPublic(), COSEAlgorithmIdentifier.ES256));
        // UP and UV claim user presence and verification, and AT marks attested credential data
        // after the counter; the counter sent is the current zaehler, 0 on a new device.
        AuthenticatorData<RegistrationExtensionAuthenticatorOutput> ad = new AuthenticatorData<>(rpIdHash(),
                (byte) (AuthenticatorData.BIT_UP | AuthenticatorData.BIT_UV | AuthenticatorData.BIT_AT), zaehler, acd);
        // With a NoneAttestationStatement the CBOR attestation object carries no signature at all.
        byte[] attestation = new AttestationObjectConverter(CBOR)
                .convertToBytes(new AttestationObject(ad, new NoneAttestationStatement()));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("challengeHandle", challengeHandle);
        m.put("clientDataJSON", B64.encodeToString(clientData("webauthn.create", challenge)));
        m.put("attestationObject", B64.encodeToString(attestation));
        return m;
    }

    /** Antwort auf {@code /passkey/authenticate/options}: die Felder für {@code /passkey/authenticate}. */
    public Map<String, Object> anmelden(String challengeHandle, String challenge) {
        // The counter rises before signing, so the first login after registration sends 1 and the
        // second sends 2; setting zaehler to n makes the next login send n + 1.
        zaehler++;
        // Assertions set no AT flag and carry no credential data, only the rp hash, flags and
        // counter.
        AuthenticatorData<AuthenticationExtensionAuthenticatorOutput> ad = new AuthenticatorData<>(rpIdHash(),
                (byte) (AuthenticatorData.BIT_UP | AuthenticatorData.BIT_UV), zaehler);
        byte[] authData = new AuthenticatorDataConverter(CBOR).convert(ad);
        byte[] clientData = clientData("webauthn.get", challenge);
        try {
            // WebAuthn signs authenticatorData followed by the SHA-256 of clientDataJSON, and
            // SHA256withECDSA hashes that again and returns a DER-encoded signature.
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(schluessel.getPrivate());
            s.update(authData);
            s.update(MessageDigest.getInstance("SHA-256").digest(clientData));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("challengeHandle", challengeHandle);
            m.put("credentialId", credentialId());
            m.put("clientDataJSON", B64.encodeToString(clientData));
            m.put("authenticatorData", B64.encodeToString(authData));
            m.put("signature", B64.encodeToString(s.sign()));
            m.put("userHandle", B64.encodeToString(userHandle));
            return m;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] clientData(String typ, String challenge) {
        // The challenge is inserted unchanged, so it must already be the Base64url string from the
        // options for the server's comparison to match.
        return ("{\"type\":\"" + typ + "\",\"challenge\":\"" + challenge + "\",\"origin\":\"" + origin
                + "\",\"crossOrigin\":false}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The SHA-256 of the UTF-8 rp id forms the first 32 bytes of every authenticator data.
     */
    private byte[] rpIdHash() {
        try {
            return MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
