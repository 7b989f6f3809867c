/*
 * Defines the contract that each provider type implements and that GitAccounts calls. Sign-in by
 * browser redirect, device code or refresh each produces a Token. konto resolves the login behind
 * an access token. The reading and webhook methods take the access token on every call instead of
 * holding one. Every method receives the GitAnbieter, so one implementation can serve several
 * instances of its type. The nested records carry results only; Token's expiry fields drive
 * renewal in GitAccounts.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.GitAccount;
import com.galrono.kastra.domain.GitAnbieter;

import java.time.Instant;
import java.util.List;

/**
 * Die Schnittstelle zwischen kastra und einem Git-Anbieter. Je Anbietertyp gibt es eine
 * Implementierung.
 */
public interface GitAnbieterClient {

    /** Der Anbietertyp, den diese Klasse bedient. */
    String typ();

    // --- Anmeldung --------------------------------------------------------------------

    /**
     * Ob für diesen Anbieter die Anmeldung über den Browser eingerichtet ist. Sonst bleibt
     * das Zugriffstoken der Weg.
     */
    boolean oauthEingerichtet(GitAnbieter anbieter);

    /**
     * Ob dieser Anbieter die Anmeldung per Gerätecode kann.
     */
    boolean geraetecode(GitAnbieter anbieter);

    /** Der Umfang, den OAuth sich an dieser Instanz erbittet. */
    String umfang();

    /** Beginnt die Anmeldung per Gerätecode. Liefert, was zu tippen ist und wie lange es lebt. */
    DeviceStart deviceStart(GitAnbieter anbieter);

    /**
     * Fragt nach, ob der Gerätecode freigegeben wurde.
     */
    Token devicePoll(GitAnbieter anbieter, String deviceCode);

    /** Die URL, auf die der Browser geschickt wird. */
    String authorizeUrl(GitAnbieter anbieter, String redirectUri, String state);

    /** Tauscht den Rückruf-Code gegen ein Token. */
    Token exchangeCode(GitAnbieter anbieter, String code, String redirectUri);

    /**
     * Erneuert einen Zugang mit dem Erneuerungstoken und liefert den neuen Zugang.
     */
    Token refresh(GitAnbieter anbieter, String refreshToken);

    /** Wer hinter dem Token steckt. */
    Konto konto(GitAnbieter anbieter, String accessToken);

    // --- Lesen -------------------------------------------------------------------------

    /**
     * Die Repositories, auf die dieses Token den Blick hat.
     *
     * @param suche Teil des Namens; {@code null} holt alles
     */
    List<Repo> repos(GitAnbieter anbieter, String accessToken, String suche);

    /** Die Branches eines Repositories. */
    List<String> branches(GitAnbieter anbieter, String accessToken, String fullName);

    /**
     * Der Kopf eines Branches, wie der Anbieter ihn meldet.
     */
    Kopf branchKopf(GitAnbieter anbieter, String accessToken, String fullName, String branch);

    // --- Schreiben ---------------------------------------------------------------------

    /** Hinterlegt den Rückruf beim Anbieter, signiert mit {@code secret}, und gibt dessen Nummer zurück. */
    long webhookAnlegen(GitAnbieter anbieter, String accessToken, String fullName, String callbackUrl, String secret);

    /** Nimmt den Rückruf wieder ab. */
    void webhookEntfernen(GitAnbieter anbieter, String accessToken, String fullName, long hookId);

    // --- Nutzung durch Dritte ----------------------------------------------------------

    /**
     * Wem das Zugriffstoken gehört, das ein Konto trägt.
     *
     * @return der Wert, oder {@code null}, wenn es keinen hat
     */
    String tokenUser(GitAccount konto);

    /**
     * Die URL, über die das Repository geholt wird.
     */
    String cloneUrl(GitAnbieter anbieter, String fullName);

    // --- Betrieb -----------------------------------------------------------------------

    /**
     * Ob unter der Adresse des Anbieters ein erreichbarer Anbieter steckt.
     */
    Erreichbarkeit erreichbarkeit(GitAnbieter anbieter);

    /**
     * Ein Zugang zum Anbieter, mit optionalem Erneuerungstoken.
     */
    record Token(String accessToken, Instant expiresAt, String refreshToken, Instant refreshExpiresAt) {
        /** Ob ein Erneuerungstoken vorliegt. */
        public boolean erneuerbar() {
            // A blank string counts as no refresh token, so uebernehmen stores no refresh cipher
            // for it and erneuern refuses to renew.
            return refreshToken != null && !refreshToken.isBlank();
        }

        /** Ein Token ohne Ablauf und ohne Erneuerungstoken. */
        public static Token unbefristet(String accessToken) {
            // All three optional fields are null. Because GitAccounts treats a null expiry as
            // never due, such a token is used as stored until a provider call fails.
            return new Token(accessToken, null, null, null);
        }
    }

    /** Für den Gerätecode: Code, den die Benutzerin abtippt, und die URL, auf der sie es tut. */
    record DeviceStart(String deviceCode, String userCode, String verificationUri,
                       int intervalSeconds, int expiresInSeconds) {}

    /** Das Konto hinter dem Token. {@code name} darf fehlen. */
    record Konto(String login, String name) {}

    /** Ein Repository, so weit das Anlegen es braucht. */
    record Repo(String fullName, String cloneUrl, String defaultBranch,
                boolean privateRepo, String description, Instant pushedAt) {}

    /** Der Kopf eines Branches. */
    record Kopf(String sha, String meldung, Instant zeitpunkt) {}

    /**
     * Das Ergebnis einer Erreichbarkeitsprüfung; {@code code} ist {@code null}, wenn der
     * Anbieter erreichbar ist.
     */
    record Erreichbarkeit(String code, String meldung, String hint, String detail, String fassung) {
        public boolean ok() {
            // Reachability depends only on code. A 401 or 403 answer produces a null code and
            // counts as ok, even though meldung says the API answers only after sign-in.
            return code == null;
        }
    }
}
