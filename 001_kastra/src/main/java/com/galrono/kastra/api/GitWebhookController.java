/*
 * Receives push notifications from a Git provider at a per-repository slug and turns a verified
 * push on the watched branch into a sync job. Each request passes a fixed chain of checks: lookup
 * by slug, signature against any of three headers, event name, enabled flag and webhook mode, then
 * the pushed branch. Failing any step ends the request quietly. Every path, including a failed
 * sync, answers through leer with 204, so the sender cannot tell which step stopped it. The static
 * helpers hold no state; only branchPasst uses the shared ObjectMapper.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.domain.GitRepository;
import com.galrono.kastra.provisioning.GitService;
import com.galrono.kastra.repo.GitRepositoryRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Git: der Empfaenger fuer den Push beim Anbieter.
 *
 * <p>Jede Anfrage wird per HMAC-SHA256 ueber den Rumpf gegen das im Repository gemerkte
 * Secret geprueft, verglichen in konstanter Zeit. Die Antwort ist immer 204.
 */
@RestController
@RequestMapping("/api/v1/git/webhook")
public class GitWebhookController {

    private static final Logger log = LoggerFactory.getLogger(GitWebhookController.class);

    private final GitRepositoryRepository repos;
    private final GitService git;
    /**
     * Created in this class and used only to read the ref field of the push body.
     */
    private final ObjectMapper json = new ObjectMapper();

    public GitWebhookController(GitRepositoryRepository repos, GitService git) {
        this.repos = repos;
        this.git = git;
    }

    /**
     * All headers and the body are optional, so a request missing any of them still reaches the
     * checks and gets 204 rather than a binding error.
     */
    @PostMapping("/{slug}")
    @Transactional
    public ResponseEntity<Void> push(@PathVariable String slug,
                                     @RequestHeader(value = "X-Hub-Signature-256", required = false) String signatur,
                                     @RequestHeader(value = "X-GitHub-Event", required = false) String event,
                                     @RequestHeader(value = "X-Forgejo-Signature", required = false) String forgejoSignatur,
                                     @RequestHeader(value = "X-Gitea-Signature", required = false) String giteaSignatur,
                                     @RequestHeader(value = "X-Forgejo-Event", required = false) String forgejoEvent,
                                     @RequestHeader(value = "X-Gitea-Event", required = false) String giteaEvent,
                                     @RequestBody(required = false) String rumpf) {
        // Eine unbekannte Adresse bekommt dieselbe Antwort wie eine bekannte.
        var gefunden = repos.findByWebhookSlug(slug);
        if (gefunden.isEmpty()) {
            log.debug("Webhook zu unbekannter Adresse verworfen");
            return leer();
        }
        GitRepository repo = gefunden.get();

        // GitHub unterschreibt mit sha256=-Vorzeichen, Gitea und Forgejo mit dem nackten
        // Hex-Digest; jede der drei Kopfzeilen darf passen.
        if (!signaturStimmt(repo.getWebhookSecret(), signatur, rumpf)
                && !hexSignaturStimmt(repo.getWebhookSecret(), forgejoSignatur, rumpf)
                && !hexSignaturStimmt(repo.getWebhookSecret(), giteaSignatur, rumpf)) {
            log.warn("Webhook fuer {} mit falscher Signatur verworfen", repo.getFullName());
            return leer();
        }

        // Nur der Push zaehlt.
        if (!"push".equals(ereignis(event, forgejoEvent, giteaEvent))) {
            return leer();
        }
        if (!repo.isEnabled() || !"webhook".equals(repo.getPullMode())) {
            // Gespeichert, aber nicht aktiv: nichts ausloesen.
            return leer();
        }
        // Der Branch steht im Push; ein Push auf einen anderen Branch hat den Checkout nicht
        // veraendert und darf ihn nicht neu holen.
        if (!branchPasst(repo, rumpf)) {
            return leer();
        }
        try {
            // The sync runs inside this method's transaction; a runtime failure from it is only
            // logged.
            git.sync(repo, "Repository " + repo.getFullName() + " holen (Push beim Anbieter)");
        } catch (RuntimeException e) {
            // Der Anbieter bekommt trotzdem 204.
            log.warn("Webhook fuer {} konnte nichts ausloesen: {}", repo.getFullName(), e.getMessage());
        }
        return leer();
    }

    private static ResponseEntity<Void> leer() {
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }

    /**
     * Vergleichen, ohne dass die Laufzeit die Stelle verrate. {@code String.equals} bricht beim
     * ersten abweichenden Byte ab.
     */
    static boolean signaturStimmt(String secret, String kopfzeile, String rumpf) {
        // Any missing input means no match. Otherwise the header must equal sha256= followed by
        // the lowercase hex HMAC of the body, byte for byte. MessageDigest.isEqual also returns
        // false when the lengths differ.
        if (secret == null || secret.isBlank() || kopfzeile == null || rumpf == null) return false;
        String erwartet = "sha256=" + hmac(secret, rumpf);
        return MessageDigest.isEqual(
                erwartet.getBytes(StandardCharsets.UTF_8), kopfzeile.getBytes(StandardCharsets.UTF_8));
    }

    /** Gitea und Forgejo unterschreiben ohne {@code sha256=}-Vorzeichen, nur mit dem nackten Hex-Digest. */
    static boolean hexSignaturStimmt(String secret, String kopfzeile, String rumpf) {
        // The header is trimmed and lowercased before the comparison, so an uppercase hex digest
        // still matches the lowercase one that HexFormat produces. An empty expected value from a
        // failed hmac never matches, not even an empty header.
        if (secret == null || secret.isBlank() || kopfzeile == null || rumpf == null) return false;
        String erwartet = hmac(secret, rumpf);
        return !erwartet.isEmpty() && MessageDigest.isEqual(
                erwartet.getBytes(StandardCharsets.UTF_8),
                kopfzeile.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
    }

    /** Der Ereignis-Name steckt je nach Anbieter in einer anderen Kopfzeile; die erste gewinnt. */
    static String ereignis(String github, String forgejo, String gitea) {
        // Example: github null, forgejo " push " and gitea "issues" give push.
        for (String e : new String[]{github, forgejo, gitea}) {
            if (e != null && !e.isBlank()) return e.trim();
        }
        return null;
    }

    /**
     * Returns the HMAC-SHA256 of the UTF-8 body, keyed with the UTF-8 secret, as 64 lowercase hex
     * digits. If the MAC cannot be created or initialised, it returns an empty string.
     */
    static String hmac(String secret, String rumpf) {
        try {
            var mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(rumpf.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** Steht ein {@code ref} im Push, muss er zum beobachteten Branch gehoeren. Fehlt er, gilt der Push. */
    private boolean branchPasst(GitRepository repo, String rumpf) {
        try {
            // path avoids a null node, and asText("") gives an empty string when ref is absent.
            // Only an exact match passes: with branch main, refs/heads/main passes, while
            // refs/heads/dev and refs/tags/main do not.
            var n = json.readTree(rumpf);
            String ref = n.path("ref").asText("");
            if (ref.isBlank()) return true;
            return ref.equals("refs/heads/" + repo.getBranch());
        } catch (Exception anderesFormat) {
            // Unlesbarer Rumpf: der Push gilt.
            return true;
        }
    }
}
