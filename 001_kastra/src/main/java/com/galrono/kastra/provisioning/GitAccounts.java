/*
 * Manages the stored accounts that give kastra access to Git providers. It connects an account
 * with an OAuth or pasted access token, lists and checks accounts within the caller's visibility
 * scope, disconnects an account once no repository uses it, and hands out an access token that is
 * currently valid. Tokens are stored only as ciphers from Secrets and are decrypted on demand in
 * token. When the stored token is due, token calls erneuern through the Spring proxy held in self,
 * so the renewal runs in its own transaction under a row lock, and then copies the renewed state
 * back onto the caller's entity. The scheduled check runs only on the node that holds leadership.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.GitAccount;
import com.galrono.kastra.domain.GitAnbieter;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.GitAccountRepository;
import com.galrono.kastra.repo.GitRepositoryRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Secrets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Die Zugänge zu den Anbietern: anmelden, prüfen, trennen — und den Zugang erneuern, wenn
 * er ausläuft. Welcher Anbieter hinter einem Konto steht, weiß {@link GitAnbieterVerzeichnis}.
 * Mit dem Anbieter redet diese Klasse ausschließlich durch {@link GitAnbieterClient}.
 */
@Service
public class GitAccounts {

    private final GitAccountRepository konten;
    private final GitRepositoryRepository repos;
    private final SubscriptionService subService;
    private final GitAnbieterVerzeichnis verzeichnis;
    private final GitAnbieterService anbieterService;
    private final Secrets secrets;
    private final AccessScope scope;
    private final CurrentUser currentUser;
    /**
     * Consulted by pruefeAlle, so that only the leading node writes the results of the nightly
     * check.
     */
    private final Leadership leadership;
    /** Der eigene Proxy, damit {@link #erneuern} aus {@link #token} in eigener Transaktion läuft. */
    private final ObjectProvider<GitAccounts> self;

    private static final Logger log = LoggerFactory.getLogger(GitAccounts.class);

    public GitAccounts(GitAccountRepository konten, GitRepositoryRepository repos,
                       SubscriptionService subService, GitAnbieterVerzeichnis verzeichnis,
                       GitAnbieterService anbieterService, Secrets secrets,
                       AccessScope scope, CurrentUser currentUser,
                       Leadership leadership, ObjectProvider<GitAccounts> self) {
        this.konten = konten;
        this.repos = repos;
        this.subService = subService;
        this.verzeichnis = verzeichnis;
        this.anbieterService = anbieterService;
        this.secrets = secrets;
        this.scope = scope;
        this.currentUser = currentUser;
        this.leadership = leadership;
        this.self = self;
    }

    // --- Lesen -------------------------------------------------------------------------

    @Transactional(readOnly = true)
    public List<GitAccount> sichtbare() {
        // Ein Konto ohne Subscription ist installationsweit und nur für den sichtbar,
        // der alles sieht.
        List<GitAccount> out = scope.seesEverything()
                ? new ArrayList<>(konten.findBySubscriptionIsNullOrderByLogin()) : new ArrayList<>();
        // Accounts without a subscription are skipped here because the first query already covers
        // them, so none appears twice. The result lists installation-wide accounts first, then the
        // visible subscription accounts, and each group is ordered by login.
        for (GitAccount k : konten.findAllByOrderByLogin()) {
            if (k.getSubscription() != null && scope.maySee(k.getSubscription())) out.add(k);
        }
        return out;
    }

    @Transactional(readOnly = true)
    public GitAccount requireVisible(long id) {
        // An unknown id and an account outside the caller's scope raise the same NOT_FOUND
        // message, so the response does not show whether a hidden account exists.
        GitAccount k = konten.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Dieses Konto gibt es nicht."));
        boolean sichtbar = k.getSubscription() != null
                ? scope.maySee(k.getSubscription()) : scope.seesEverything();
        if (!sichtbar) {
            throw KastraException.of(ErrorCode.NOT_FOUND, "Dieses Konto gibt es nicht.");
        }
        return k;
    }

    // --- Verbinden ---------------------------------------------------------------------

    /**
     * Ein Konto mit einem per OAuth erhaltenen Token verbinden — für eine Subscription oder,
     * nur für Administratoren, installationsweit.
     */
    @Transactional
    public GitAccount verbinden(GitAnbieterClient.Token token, Long anbieterId, Long subscriptionId,
                                boolean installationsweit) {
        // Passes the kind "oauth", which makes tokenScopes the scope that the provider's client
        // requests.
        return verbinden(token, anbieterId, subscriptionId, installationsweit, "oauth");
    }

    /**
     * Ein Konto mit fertigem Zugriffstoken verbinden.
     */
    @Transactional
    public GitAccount verbindenMitToken(String zugriffstoken, Long anbieterId, Long subscriptionId,
                                        boolean installationsweit) {
        // A null token is treated like an empty one, so both fail the check below. Surrounding
        // whitespace is trimmed first, so a token pasted with a trailing line break still passes,
        // while whitespace inside the token does not.
        String t = zugriffstoken == null ? "" : zugriffstoken.trim();
        // Nur druckbare ASCII-Zeichen ohne Leerraum; Leerraum im Token kommt meist aus dem Kopieren.
        if (t.isEmpty() || !t.matches("[\\x21-\\x7e]+")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Es liegt kein lesbares Zugriffstoken vor. Es wurde kein Konto verbunden.")
                    .hint("Kopiere das Token so, wie der Anbieter es anzeigt — ohne Leerzeichen und Zeilenumbruch.")
                    .field("token", "Fehlt oder enthält Leerraum");
        }
        // Schon hier gegen den Anbieter gehen: prüft, ob das Token gilt, bevor es gespeichert wird.
        GitAnbieter a = anbieterService.requireNutzbar(anbieterId);
        // The repository list is discarded; the call with a null search only makes the client's
        // exception end the method before anything is stored.
        verzeichnis.client(a).repos(a, t, null);
        // A pasted token carries no expiry and no refresh token, so token never tries to renew
        // such an account.
        return verbinden(GitAnbieterClient.Token.unbefristet(t), a.getId(), subscriptionId, installationsweit, "token");
    }

    private GitAccount verbinden(GitAnbieterClient.Token token, Long anbieterId, Long subscriptionId,
                                 boolean installationsweit, String art) {
        GitAnbieter a = anbieterService.requireNutzbar(anbieterId);
        GitAnbieterClient client = verzeichnis.client(a);

        // The login returned here is the key used below to find an existing account. The name
        // becomes the display name and may be null.
        GitAnbieterClient.Konto info = client.konto(a, token.accessToken());
        if (info.login() == null || info.login().isBlank()) {
            // Ohne Anmeldenamen lässt sich das Konto nicht zuordnen.
            throw KastraException.of(ErrorCode.GIT_PROVIDER_AUTH_FAILED,
                    a.getName() + " hat keinen Anmeldenamen geliefert. Es wurde kein Konto verbunden.");
        }

        Subscription sub = null;
        if (installationsweit) {
            // An installation-wide account gets no subscription, so sub stays null and the lookup
            // below searches only among accounts without one.
            currentUser.requireRole("ADMIN");
        } else {
            if (subscriptionId == null) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Ohne Subscription kann kein Konto verbunden werden. Es wurde nichts gespeichert.")
                        .hint("Wähle die Subscription aus, zu der das Konto gehört.")
                        .field("subscriptionId", "Fehlt");
            }
            // Resolves the subscription through subService.requireVisible. If that call fails, the
            // connection ends before anything is saved.
            sub = subService.requireVisible(subscriptionId);
        }
        // Ein vorhandenes Konto mit gleicher Subscription, gleichem Anbieter und Login wird
        // aktualisiert statt doppelt angelegt.
        GitAccount k = (sub == null
                ? konten.findBySubscriptionIsNullAndAnbieterIdAndLogin(a.getId(), info.login())
                : konten.findBySubscriptionIdAndAnbieterIdAndLogin(sub.getId(), a.getId(), info.login()))
                .orElseGet(GitAccount::new);
        // Every field is overwritten. Reconnecting an existing account therefore replaces its
        // kind, display name and token, and it clears the stored refresh token when the new token
        // has none.
        k.setSubscription(sub);
        k.setAnbieter(a);
        k.setProvider(a.getTyp());
        k.setArt(art);
        k.setLogin(info.login());
        k.setDisplayName(info.name());
        uebernehmen(k, token);
        // Bei einem Zugriffstoken ist der Umfang nicht bekannt; bei OAuth der erbetene.
        k.setTokenScopes("token".equals(art) ? "Zugriffstoken" : client.umfang());
        // Stays null when currentUser.find is empty.
        k.setConnectedBy(currentUser.find().orElse(null));
        // A fresh connection counts as a successful check, so any earlier error is cleared.
        k.setLastCheck(Instant.now());
        k.setLastError(null);
        return konten.save(k);
    }

    /** Schreibt einen frischen Zugang in den Konteneintrag — beim Verbinden und beim Erneuern. */
    private void uebernehmen(GitAccount k, GitAnbieterClient.Token token) {
        // Token, expiry and refresh data are always replaced together. For a non-renewable token
        // both refresh fields become null, and erneuern later reads that as "no refresh token".
        k.setTokenCipher(secrets.encrypt(token.accessToken()));
        k.setTokenExpiresAt(token.expiresAt());
        k.setRefreshTokenCipher(token.erneuerbar() ? secrets.encrypt(token.refreshToken()) : null);
        k.setRefreshExpiresAt(token.erneuerbar() ? token.refreshExpiresAt() : null);
    }

    @Transactional
    public GitAccount trennen(long id) {
        // Visibility is checked first, so disconnecting a hidden account fails with NOT_FOUND
        // before its usage is counted.
        GitAccount k = requireVisible(id);
        long benutzt = repos.countByAccountId(k.getId());
        // Deletion is refused while any repository references the account. With 3 linked
        // repositories, for example, the message names 3 and nothing is deleted.
        if (benutzt > 0) {
            throw KastraException.of(ErrorCode.GITHUB_ACCOUNT_IN_USE,
                            "Auf das Konto " + k.getLogin() + " zeigen noch " + benutzt
                                    + " Repositories. Es wurde nicht getrennt.")
                    .hint("Entferne die Repositories oder weise ihnen ein anderes Konto zu.");
        }
        konten.delete(k);
        // The removed entity is returned as it was loaded.
        return k;
    }

    // --- Prüfen ------------------------------------------------------------------------

    /** Prüft nachts alle verbundenen Konten. */
    @Scheduled(cron = "0 17 4 * * *")
    @Transactional
    public void pruefeAlle() {
        if (!leadership.istFuehrung()) return;   // die Prüfung schreibt last_check/last_error.
        int geprueft = 0;
        int kaputt = 0;
        for (GitAccount k : konten.findAll()) {
            geprueft++;
            // pruefeStill catches every runtime exception for a single account, so one broken
            // account does not stop the loop. A non-null message counts the account as broken.
            if (pruefeStill(k) != null) kaputt++;
        }
        // The summary is logged only when at least one account exists.
        if (geprueft > 0) {
            log.info("Git-Konten geprueft: {} von {} ohne Zugang", kaputt, geprueft);
        }
    }

    /**
     * Ein Konto prüfen, ohne eine Ausnahme zu werfen — für den nächtlichen Lauf über alle Konten.
     *
     * @return die Fehlermeldung, oder {@code null}, wo alles stimmt
     */
    @Transactional
    public String pruefeStill(GitAccount k) {
        try {
            GitAnbieter a = GitAnbieterVerzeichnis.anbieter(k);
            // token(k) may renew an expiring token first. A failed renewal therefore ends up in
            // the catch blocks below, just like a failed login lookup.
            GitAnbieterClient.Konto info = verzeichnis.client(a).konto(a, token(k));
            if (info.login() == null || info.login().isBlank()) {
                return merke(k, a.getName() + " liefert keinen Anmeldenamen mehr.");
            }
            // A successful check stamps the time, clears any stored error and saves the account.
            k.setLastCheck(Instant.now());
            k.setLastError(null);
            konten.save(k);
            return null;
        } catch (KastraException e) {
            // The exception's message is stored unchanged as lastError and returned. If it was
            // raised by a failed renewal, erneuern has already passed the same message through
            // scheitern.
            return merke(k, e.getMessage());
        } catch (RuntimeException e) {
            // Ein einzelnes Konto soll die Prüfung der anderen nicht abbrechen.
            return merke(k, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * Records a failed check by saving the time and the message on the account. It returns the
     * message so that callers can write return merke(...).
     */
    private String merke(GitAccount k, String meldung) {
        k.setLastCheck(Instant.now());
        k.setLastError(meldung);
        konten.save(k);
        return meldung;
    }

    /** Die Ablehnung rollt nicht zurück: Zeitpunkt und Fehler der Prüfung bleiben am Konto. */
    @Transactional(noRollbackFor = KastraException.class)
    public GitAccount pruefe(long id) {
        GitAccount k = requireVisible(id);
        String fehler = pruefeStill(k);
        // Any non-null message from pruefeStill, whatever its cause, is reported as
        // GITHUB_TOKEN_EXPIRED, with the message as detail.
        if (fehler != null) {
            // pruefeStill hat die Meldung schon am Konto vermerkt.
            throw KastraException.of(ErrorCode.GITHUB_TOKEN_EXPIRED,
                            "Der Zugang zum Konto " + k.getLogin() + " gilt nicht mehr.")
                    .detail(fehler)
                    .hint("Verbinde das Konto unter Einstellungen neu.");
        }
        // On success the returned account carries the updated lastCheck.
        return k;
    }

    // --- Zugang ------------------------------------------------------------------------

    /**
     * Liefert ein Zugriffstoken, das jetzt noch gilt — frisch erneuert, wenn das hinterlegte
     * bald ausläuft. Die Erneuerung läuft über den Proxy von {@link #self} in eigener Transaktion.
     */
    public String token(GitAccount k) {
        // An account without expiry, or one that expires more than ten minutes from now, is
        // decrypted directly without touching the database.
        if (!brauchtErneuerung(k.getTokenExpiresAt(), Instant.now())) {
            return secrets.decrypt(k.getTokenCipher());
        }
        // Calling through self.getObject() instead of this lets the Spring proxy apply
        // REQUIRES_NEW. A direct call would bypass the proxy and its transaction settings.
        Erneuert neu = self.getObject().erneuern(k.getId());
        // Die übergebene Instanz auf den erneuerten Stand bringen.
        k.setTokenCipher(neu.tokenCipher());
        k.setTokenExpiresAt(neu.tokenExpiresAt());
        k.setRefreshTokenCipher(neu.refreshTokenCipher());
        k.setRefreshExpiresAt(neu.refreshExpiresAt());
        return secrets.decrypt(neu.tokenCipher());
    }

    /** Der Zugang nach einer Erneuerung, als Wert. */
    public record Erneuert(String tokenCipher, Instant tokenExpiresAt,
                           String refreshTokenCipher, Instant refreshExpiresAt) {}

    /** Um diese Marge vor dem Ablauf erneuern, nicht erst am Ablauf selbst. */
    private static final java.time.Duration VORLAUF = java.time.Duration.ofMinutes(10);

    /**
     * Ob der Zugang zu {@code jetzt} erneuert werden muss; ein Token ohne Ablauf ({@code null})
     * braucht es nie.
     */
    static boolean brauchtErneuerung(Instant ablauf, Instant jetzt) {
        // Example: if now is 12:00, the threshold is 12:10. An expiry at 12:05 or exactly at 12:10
        // is not after the threshold and needs renewal; an expiry at 12:15 does not; a null expiry
        // never does.
        return ablauf != null && !ablauf.isAfter(jetzt.plus(VORLAUF));
    }

    /**
     * Den Zugang zu einem Konto erneuern, wenn er ausläuft oder schon abgelaufen ist.
     *
     * <p>In eigener Transaktion und unter Zeilensperre, damit der neue Zugang gespeichert bleibt,
     * auch wenn der Aufrufer danach scheitert.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = KastraException.class)
    public Erneuert erneuern(long id) {
        // findWithLockById takes the row lock, so two nodes renewing the same account run one
        // after the other.
        GitAccount k = konten.findWithLockById(id).orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Dieses Konto gibt es nicht."));

        // Auf der Sperre geprüft: wartet dieser Knoten, hat der andere schon erneuert, und der
        // Refresh-Token in der gelesenen Zeile ist verbraucht.
        Instant jetzt = Instant.now();
        if (!brauchtErneuerung(k.getTokenExpiresAt(), jetzt)) {
            // The stored state is returned without contacting the provider.
            return stand(k);
        }

        // Without a refresh token nothing can be renewed. scheitern writes the message on the
        // account and hands the exception back to be thrown.
        if (k.getRefreshTokenCipher() == null || k.getRefreshTokenCipher().isBlank()) {
            throw scheitern(k, KastraException.of(ErrorCode.GITHUB_TOKEN_REFRESH_FAILED,
                            "Der Zugang zum Konto " + k.getLogin()
                                    + " ist abgelaufen und es liegt kein Erneuerungstoken vor. Es wurde nichts geändert.")
                    .hint("Verbinde das Konto unter Einstellungen › Git neu."));
        }

        // Ein abgelaufenes Erneuerungstoken lässt sich nicht mehr einlösen.
        if (k.getRefreshExpiresAt() != null && !k.getRefreshExpiresAt().isAfter(jetzt)) {
            // An expired refresh token fails the same way. A null refreshExpiresAt means the
            // refresh token has no known end, and it is tried.
            throw scheitern(k, KastraException.of(ErrorCode.GITHUB_TOKEN_REFRESH_FAILED,
                            "Das Erneuerungstoken des Kontos " + k.getLogin()
                                    + " ist abgelaufen. Es wurde nichts geändert.")
                    .hint("Verbinde das Konto unter Einstellungen › Git neu."));
        }

        GitAnbieterClient.Token neu;
        try {
            GitAnbieter a = GitAnbieterVerzeichnis.anbieter(k);
            // Only a KastraException from the client goes through scheitern. Any other runtime
            // exception leaves the method without being noted on the account.
            neu = verzeichnis.client(a).refresh(a, secrets.decrypt(k.getRefreshTokenCipher()));
        } catch (KastraException e) {
            throw scheitern(k, e);
        }

        // The new token, its expiry and the refresh data replace the old ones. A response without
        // a refresh token clears the stored one.
        uebernehmen(k, neu);
        // jetzt was taken before the provider call, and it is stored as the check time.
        k.setLastCheck(jetzt);
        k.setLastError(null);
        konten.save(k);
        log.info("Git-Konto {} erneuert, gueltig bis {}", k.getLogin(), k.getTokenExpiresAt());
        // The snapshot goes back to token, which copies it onto the caller's own instance.
        return stand(k);
    }

    /** Der aktuelle Zugang als Wert. */
    private static Erneuert stand(GitAccount k) {
        // Returns a plain value, so the result leaves this transaction without carrying the locked
        // entity.
        return new Erneuert(k.getTokenCipher(), k.getTokenExpiresAt(),
                k.getRefreshTokenCipher(), k.getRefreshExpiresAt());
    }

    /**
     * Den Fehler am Konto vermerken, damit die Einstellungen ihn zeigen, und ihn zum Werfen
     * zurückgeben.
     */
    private KastraException scheitern(GitAccount sperre, KastraException e) {
        // Returning instead of throwing lets callers write throw scheitern(...), so the compiler
        // sees that path end.
        merke(sperre, e.getMessage());
        return e;
    }

    /** Wie viele Repositories an diesem Konto hängen. */
    public long repositoryZahl(long accountId) {
        // The same count that trennen uses to refuse disconnection.
        return repos.countByAccountId(accountId);
    }

    /** Die Schnittstelle des Anbieters zu diesem Konto. */
    public GitAnbieterClient client(GitAccount konto) {
        // Resolves the account's provider, then asks the directory for its client. tokenUser also
        // goes through this method.
        return verzeichnis.client(GitAnbieterVerzeichnis.anbieter(konto));
    }

    /**
     * Wem das Token dieses Kontos gehört, wie der Anbieter es beantwortet.
     */
    public String tokenUser(GitAccount konto) {
        // Delegates entirely to the provider's client, which receives the whole account rather
        // than a decrypted token.
        return client(konto).tokenUser(konto);
    }

}
