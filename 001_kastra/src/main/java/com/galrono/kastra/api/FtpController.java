/*
 * Manages the FTP accesses of a subscription over REST: listing, creating, changing and deleting
 * them, and reading the FTP service journal from the node. Every entry point first resolves the
 * subscription or domain through the visibility checks of SubscriptionService or VhostService, and
 * only then reads or writes FtpUser rows. Writes always follow one order: validate, save, record
 * an audit entry, then queue an asynchronous apply on the subscription's server so the node picks
 * up the change. Names get a fixed suffix from the domain or subscription. Home paths are
 * normalized so that no segment is ".." and domain accesses sit under the domain directory.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.FtpUser;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.SubscriptionService;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.repo.FtpUserRepository;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.FtpPassword;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * FTP-Zugänge. Der Home-Pfad eines Zugangs darf nie aus der Subscription
 * heraus zeigen.
 */
@RestController
@RequestMapping("/api/v1")
public class FtpController {

    /** Lokaler Teil des Benutzernamens: Kleinbuchstabe, danach 2 bis 30 weitere Zeichen. */
    private static final Pattern USERNAME = Pattern.compile("^[a-z][a-z0-9_-]{2,30}$");

    private final FtpUserRepository ftpUsers;
    private final SubscriptionService subService;
    private final VhostService vhostService;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    /**
     * A dedicated mapper, used only to parse the JSON array the node returns for the FTP log.
     */
    private final ObjectMapper json = new ObjectMapper();

    public FtpController(FtpUserRepository ftpUsers, SubscriptionService subService,
                         VhostService vhostService, ApplyService apply, AuditService audit, CurrentUser currentUser) {
        this.ftpUsers = ftpUsers;
        this.subService = subService;
        this.vhostService = vhostService;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    // ---------------------------------------------------------------- listen

    @Transactional(readOnly = true)
    @GetMapping("/subscriptions/{subscriptionId}/ftp-users")
    public List<Map<String, Object>> listForSubscription(@PathVariable long subscriptionId) {
        // Called only for its check: a subscription the caller cannot see stops the request here,
        // before any accesses are read.
        subService.requireVisible(subscriptionId);
        // Results are sorted by the full username, so "a@sub-7" comes before "b@sub-7". Each
        // entity becomes the same map that create and update return.
        return ftpUsers.findBySubscriptionIdOrderByUsername(subscriptionId).stream()
                .map(FtpController::describe).toList();
    }

    // ---------------------------------------------- anlegen

    public record FtpRequest(String username, String password, String homeSubpath, Long vhostId, Boolean enabled) {}

    @Transactional
    @PostMapping("/subscriptions/{subscriptionId}/ftp-users")
    public Map<String, Object> createForSubscription(
            @PathVariable long subscriptionId, @RequestBody FtpRequest body) {
        // Visibility of the subscription and, if given, of the domain is checked before ownership,
        // so an unknown domain fails there first.
        Subscription sub = subService.requireVisible(subscriptionId);
        // vhostId is optional here. Without it the access belongs to the subscription alone and
        // gets the suffix @sub-<id>.
        Vhost vhost = body.vhostId() == null ? null : vhostService.requireVisible(body.vhostId());
        // A visible domain of another subscription is rejected. createForVhost needs no such check
        // because it takes the subscription from the domain.
        pruefeZugehoerigkeit(sub, vhost);
        return anlegen(sub, vhost, body);
    }

    @Transactional(readOnly = true)
    @GetMapping("/domains/{vhostId}/ftp-users")
    public List<Map<String, Object>> listForVhost(@PathVariable long vhostId) {
        // Only the check matters; the returned domain is not needed for the listing.
        vhostService.requireVisible(vhostId);
        return ftpUsers.findByVhostIdOrderByUsername(vhostId).stream()
                .map(FtpController::describe).toList();
    }

    /**
     * Legt einen FTP-Zugang direkt bei der Domain an. Der Benutzername erbt
     * {@code @domain} und der Pfad liegt unterhalb des Domain-Verzeichnisses.
     * Die Subscription kommt von der Domain.
     */
    @Transactional
    @PostMapping("/domains/{vhostId}/ftp-users")
    public Map<String, Object> createForVhost(@PathVariable long vhostId, @RequestBody FtpRequest body) {
        // The subscription comes from the domain, so a vhostId in the body plays no part on this
        // path.
        Vhost vhost = vhostService.requireVisible(vhostId);
        return anlegen(vhost.getSubscription(), vhost, body);
    }

    // --------------------------------------------------------- ändern/löschen

    public record FtpUpdate(String password, String homeSubpath, Boolean enabled) {}

    @Transactional
    @PutMapping("/ftp-users/{id}")
    public Map<String, Object> update(@PathVariable long id, @RequestBody FtpUpdate body) {
        // Fails with NOT_FOUND or through the subscription's visibility check before anything is
        // changed.
        FtpUser user = requireVisible(id);
        Subscription sub = user.getSubscription();

        // A null or blank password keeps the stored hash, so a client can change other fields
        // without resending it.
        if (body.password() != null && !body.password().isBlank()) {
            user.setPasswordHash(FtpPassword.hash(body.password()));
        }
        // null leaves the path alone, while an empty string resets it to the root. For a plain
        // access that is the subscription root; for a domain access it is the domain directory.
        if (body.homeSubpath() != null) {
            // Bei einem Domain-Zugang wird der Pfad unterhalb des Domain-Verzeichnisses interpretiert.
            user.setHomeSubpath(wurzel(user.getVhost(), body.homeSubpath()));
        }
        // null keeps the current state.
        if (body.enabled() != null) {
            user.setEnabled(body.enabled());
        }
        ftpUsers.save(user);
        // The audit entry is filed against the subscription, not the FTP user, with the full
        // username as detail.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "FTP_USER_UPDATE",
                "subscription", String.valueOf(sub.getId()), "OK", user.getUsername());
        // Queued after saving. Without an assigned server the change stays only in the database.
        applyFor(sub, "FTP-Zugang " + user.getUsername() + " geändert");
        return describe(user);
    }

    @Transactional
    @DeleteMapping("/ftp-users/{id}")
    public Map<String, Object> delete(@PathVariable long id) {
        FtpUser user = requireVisible(id);
        Subscription sub = user.getSubscription();
        // The name is read before the delete so it is still at hand for the audit entry and the
        // apply reason.
        String name = user.getUsername();
        ftpUsers.delete(user);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "FTP_USER_DELETE",
                "subscription", String.valueOf(sub.getId()), "OK", name);
        applyFor(sub, "FTP-Zugang " + name + " entfernt");
        // id is a primitive here and never null, so Map.of can hold it.
        return Map.of("status", "deleted", "id", id);
    }

    // ----------------------------------------------------- FTP-Protokoll

    /**
     * Journal des FTP-Dienstes, beschränkt auf die Anmeldungen dieser
     * Subscription. Das Auswählen übernimmt der Node.
     */
    @Transactional(readOnly = true)
    @GetMapping("/subscriptions/{subscriptionId}/ftp-log")
    public List<Map<String, Object>> logForSubscription(
            @PathVariable long subscriptionId,
            @RequestParam(defaultValue = "300") int lines,
            @RequestParam(required = false) String filter) {
        // Subscription-wide log: all accesses of the subscription, including the domain accesses,
        // are passed as user names.
        Subscription sub = subService.requireVisible(subscriptionId);
        return protokoll(sub, ftpUsers.findBySubscriptionIdOrderByUsername(subscriptionId), lines, filter);
    }

    @Transactional(readOnly = true)
    @GetMapping("/domains/{vhostId}/ftp-log")
    public List<Map<String, Object>> logForVhost(
            @PathVariable long vhostId,
            @RequestParam(defaultValue = "300") int lines,
            @RequestParam(required = false) String filter) {
        Vhost vhost = vhostService.requireVisible(vhostId);
        // Only the accesses bound to this domain are passed, but the server and the admin rule
        // come from the domain's subscription.
        return protokoll(vhost.getSubscription(), ftpUsers.findByVhostIdOrderByUsername(vhostId), lines, filter);
    }

    private List<Map<String, Object>> protokoll(Subscription sub, List<FtpUser> zugaenge, int lines, String filter) {
        Server server = sub.getServer();
        // Without a server there is no node to ask, so this case is an error rather than an empty
        // result.
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        // Dienst aus: kein Journal.
        if (!server.isFtpEnabled()) {
            // A disabled FTP service yields an empty list without contacting the node.
            return List.of();
        }

        // Admins sehen auch Anmeldungen ohne zugeordneten Zugang,
        // Kunden nur solche mit ihren eigenen Namen.
        boolean admin = currentUser.find().map(u -> u.isAdmin()).orElse(false);
        String namen = String.join(",", zugaenge.stream().map(FtpUser::getUsername).toList());
        // A customer without accesses has nothing to see, so the node is not asked. An admin still
        // asks, with an empty user list and ohneZuordnung set to true.
        if (namen.isEmpty() && !admin) {
            return List.of();
        }

        // lines is clamped to 10..5000 before sending: 3 becomes 10, 300 stays 300, and 9000
        // becomes 5000. filter is sent as an empty string when absent because Map.of rejects null
        // values. The answer's payload bytes are decoded as UTF-8.
        String payload = apply.run(server.getId(), CommandType.COMMAND_FTP_LOG, Map.of(
                "users", namen,
                "lines", String.valueOf(Math.min(Math.max(lines, 10), 5000)),
                "filter", filter == null ? "" : filter,
                "ohneZuordnung", String.valueOf(admin)
        ), 60).getPayload().toString(StandardCharsets.UTF_8);

        List<Map<String, Object>> out = new ArrayList<>();
        try {
            // An empty payload is read as an empty array, so it yields an empty list instead of a
            // parse error. Each element of the top-level array becomes one row.
            for (JsonNode node : json.readTree(payload.isEmpty() ? "[]" : payload)) {
                Map<String, Object> m = new LinkedHashMap<>();
                // Ohne Angabe gilt eine Zeile als Info.
                m.put("severity", node.path("severity").asText("SEVERITY_INFO"));
                // A missing text field becomes an empty string.
                m.put("text", node.path("text").asText());
                out.add(m);
            }
            return out;
        } catch (IOException malformed) {
            throw KastraException.of(ErrorCode.FTP_LOG_FAILED,
                    "Die Antwort des Nodes war nicht lesbar. Angezeigt wird nichts; "
                            + "am FTP-Dienst ändert das nichts.").detail(payload);
        }
    }

    // ---------------------------------------------------------------- intern

    private Map<String, Object> anlegen(Subscription sub, Vhost vhost, FtpRequest body) {
        String username = vollerName(sub, vhost, normalizeUsername(body.username()));
        // Benutzernamen sind global eindeutig.
        if (ftpUsers.existsByUsername(username)) {
            // The uniqueness check runs before the password check, so a taken name is reported
            // even when the password is missing. The hint names the suffix because only the local
            // part can be changed to avoid the clash.
            throw KastraException.of(ErrorCode.FTP_USER_EXISTS,
                            "Der FTP-Benutzer \"" + username + "\" existiert bereits. Es wurde nichts angelegt.")
                    .hint(vhost == null
                            ? "Wähle einen anderen Namen; der Suffix @sub-" + sub.getId()
                            + " hängt fest an dieser Subscription."
                            : "Wähle einen anderen Namen; der Suffix @" + vhost.getHostname()
                            + " hängt fest an dieser Domain.");
        }
        // Blank means whitespace only, so "   " is rejected just like null.
        if (body.password() == null || body.password().isBlank()) {
            // Anders als bei SFTP gibt es hier keinen Schlüssel: ein Passwort muss sein.
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Ein FTP-Zugang braucht ein Passwort. Es wurde nichts angelegt.")
                    .hint("Anders als bei SFTP gibt es hier keine Anmeldung mit Schlüssel.");
        }

        FtpUser user = new FtpUser();
        user.setSubscription(sub);
        user.setVhost(vhost);
        user.setUsername(username);
        // Only the hash is set on the entity; the plain password is not stored on it.
        user.setPasswordHash(FtpPassword.hash(body.password()));
        // Ohne Angabe beginnt ein Domain-Zugang beim Domain-Verzeichnis.
        user.setHomeSubpath(wurzel(vhost, body.homeSubpath()));
        // Accesses start enabled unless the request sends enabled=false.
        user.setEnabled(body.enabled() == null || body.enabled());
        // The saved instance is used from here on, so describe sees its generated id.
        user = ftpUsers.save(user);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "FTP_USER_CREATE",
                "subscription", String.valueOf(sub.getId()), "OK", username);
        // As in update and delete, the apply is queued only after the row is saved and audited.
        applyFor(sub, "FTP-Zugang " + username + " angelegt");
        return describe(user);
    }

    /**
     * Lokaler Name plus Suffix: {@code @hostname} der Domain oder
     * {@code @sub-<id>} der Subscription.
     */
    private static String vollerName(Subscription sub, Vhost vhost, String lokal) {
        return lokal + "@" + (vhost == null ? "sub-" + sub.getId() : vhost.getHostname());
    }

    /**
     * Der Home-Pfad eines Zugangs. Ist der Zugang an eine Domain gebunden,
     * liegt sein Home unter dem Domain-Verzeichnis, ergänzt um den eigenen Unterpfad.
     */
    private static String wurzel(Vhost vhost, String eingabe) {
        // Validation runs for both kinds of access, so ".." fails even when no domain is involved.
        String eigen = pruefePfad(eingabe);
        if (vhost == null) {
            return eigen;
        }
        String basis = domainVerzeichnis(vhost);
        // With base "example.org", input "/logs/" gives "example.org/logs", and an empty or null
        // input gives "example.org".
        return eigen.isEmpty() ? basis : basis + "/" + eigen;
    }

    /** Verzeichnis der Domain; ohne eigenes Verzeichnis gilt der Hostname. */
    private static String domainVerzeichnis(Vhost vhost) {
        String dir = VhostService.verzeichnisRelativ(vhost);
        // An empty relative directory falls back to the hostname, so the base is never empty.
        return dir.isEmpty() ? vhost.getHostname() : dir;
    }

    private static String pruefePfad(String roh) {
        // null counts as empty. Only the whole string is trimmed, not the single segments.
        String pfad = roh == null ? "" : roh.trim();
        while (pfad.startsWith("/")) pfad = pfad.substring(1);
        while (pfad.endsWith("/")) pfad = pfad.substring(0, pfad.length() - 1);
        // Empty after stripping the slashes means the root; "/" and "  " both end here.
        if (pfad.isEmpty()) return "";

        // Kein ".." und keine leeren Segmente.
        for (String teil : pfad.split("/")) {
            // "a/../b" fails on "..", and "a//b" fails on its empty middle segment. Both report
            // FTP_ROOT_OUTSIDE_HOME.
            if (teil.equals("..") || teil.isBlank()) {
                throw KastraException.of(ErrorCode.FTP_ROOT_OUTSIDE_HOME,
                                "Der Pfad \"" + roh + "\" führt aus der Subscription heraus. "
                                        + "Es wurde nichts gespeichert.")
                        .hint("Gib einen Pfad ohne \"..\" an, zum Beispiel httpdocs/downloads.");
            }
        }
        // Returned without leading or trailing slashes, so "/httpdocs/downloads/" becomes
        // "httpdocs/downloads".
        return pfad;
    }

    private static void pruefeZugehoerigkeit(Subscription sub, Vhost vhost) {
        // Ids are compared with equals because getId returns an object. A null vhost means a
        // subscription-wide access and always passes.
        if (vhost != null && !vhost.getSubscription().getId().equals(sub.getId())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Domain gehört nicht zu dieser Subscription. Es wurde nichts angelegt.");
        }
    }

    private FtpUser requireVisible(long id) {
        // A missing id fails with NOT_FOUND before the visibility check runs.
        FtpUser user = ftpUsers.findById(id).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Diesen FTP-Zugang gibt es nicht."));
        // Sichtbar ist der Zugang, wenn seine Subscription es ist.
        subService.requireVisible(user.getSubscription().getId());
        return user;
    }

    private static String normalizeUsername(String raw) {
        // Trimming and lowercasing run before matching, so "Web" passes as "web", while "1web" or
        // "ab" still fail. The pattern needs a leading letter and three to thirty-one characters
        // in total.
        String name = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (!USERNAME.matcher(name).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Benutzername \"" + raw + "\" ist nicht zulässig. Es wurde nichts angelegt.")
                    .hint("Drei bis einunddreißig Zeichen, Beginn mit einem Kleinbuchstaben, "
                            + "danach Kleinbuchstaben, Ziffern, Bindestrich oder Unterstrich.");
        }
        return name;
    }

    private void applyFor(Subscription sub, String reason) {
        // Without an assigned server nothing is queued. The stored change remains and is not
        // rolled back here.
        if (sub.getServer() != null) {
            apply.applyAsync(sub.getServer().getId(), sub.getId(), null, reason);
        }
    }

    private static Map<String, Object> describe(FtpUser u) {
        // LinkedHashMap keeps the key order stable in the output. Unlike Map.of, it also accepts
        // the null vhost fields of subscription-wide accesses.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.getId());
        m.put("username", u.getUsername());
        m.put("homeSubpath", u.getHomeSubpath());
        // Home-Pfad ohne das Domain-Verzeichnis.
        m.put("homeRelativ", homeRelativ(u));
        m.put("enabled", u.isEnabled());
        m.put("subscriptionId", u.getSubscription().getId());
        m.put("vhostId", u.getVhost() == null ? null : u.getVhost().getId());
        m.put("vhostHostname", u.getVhost() == null ? null : u.getVhost().getHostname());
        m.put("createdAt", u.getCreatedAt());
        return m;
    }

    /** Der Home-Pfad relativ zum Domain-Verzeichnis, bei Zugängen ohne Domain unverändert. */
    private static String homeRelativ(FtpUser u) {
        // A null home path is treated like the root.
        String pfad = u.getHomeSubpath() == null ? "" : u.getHomeSubpath();
        if (u.getVhost() == null) {
            return pfad;
        }
        String basis = domainVerzeichnis(u.getVhost());
        // Inverse of wurzel: with base "example.org", the path "example.org" gives "" and
        // "example.org/logs" gives "logs". A path outside the base is returned unchanged.
        if (pfad.equals(basis)) return "";
        return pfad.startsWith(basis + "/") ? pfad.substring(basis.length() + 1) : pfad;
    }
}
