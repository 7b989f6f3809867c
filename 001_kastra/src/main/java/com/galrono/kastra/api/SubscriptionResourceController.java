/*
 * Serves the REST endpoints below one subscription for its SFTP users, its cronjobs and the
 * runtimes of its server. Every endpoint first resolves the subscription through require, which
 * delegates to SubscriptionService.requireVisible. SFTP users and cronjobs addressed by id are
 * then rejected with NOT_FOUND when they belong to another subscription. The write endpoints save
 * or delete through the repositories, record an audit entry, and then call applyFor to start an
 * asynchronous apply on the subscription's server. Responses are plain maps built by describeSftp
 * and describeCron, or small status maps for deletions.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Cronjob;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.SftpKey;
import com.galrono.kastra.domain.SftpUser;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.job.CronMatcher;
import com.galrono.kastra.provisioning.NodeRuntimes;
import com.galrono.kastra.provisioning.SubscriptionService;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.repo.CronjobRepository;
import com.galrono.kastra.repo.SftpUserRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.FtpPassword;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/subscriptions/{subscriptionId}")
public class SubscriptionResourceController {

    /**
     * A lower-case letter followed by 2 to 30 lower-case letters, digits, underscores or hyphens,
     * so 3 to 31 characters in all; normalizeUsername trims and lower-cases the input before
     * matching.
     */
    private static final Pattern USERNAME =
        Pattern.compile("^[a-z][a-z0-9_-]{2,30}$");
    /** Prüft nur die Form einer einzelnen Adresse. */
    private static final Pattern MAIL_ADDRESS =
        Pattern.compile("^[^@\\s,\"'\\\\]+@[^@\\s,\"'\\\\]+\\.[^@\\s,\"'\\\\]+$");
    /** Zulässige Mail-Einstellungen eines Cronjobs. */
    private static final List<String> MAIL_MODES = List.of("aus", "fehler", "ausgabe", "immer");

    private final SubscriptionRepository subscriptions;
    private final SftpUserRepository sftpUsers;
    private final CronjobRepository cronjobs;
    private final VhostRepository vhosts;
    private final SubscriptionService subService;
    private final VhostService vhostService;
    /**
     * Only applyFor calls apply, and applyFor is the last step of each write endpoint before its
     * response.
     */
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public SubscriptionResourceController(SubscriptionRepository subscriptions,
                                          SftpUserRepository sftpUsers,
                                          CronjobRepository cronjobs,
                                          VhostRepository vhosts,
                                          SubscriptionService subService,
                                          VhostService vhostService,
                                          ApplyService apply,
                                          AuditService audit,
                                          CurrentUser currentUser) {
        this.subscriptions = subscriptions;
        this.sftpUsers = sftpUsers;
        this.cronjobs = cronjobs;
        this.vhosts = vhosts;
        this.subService = subService;
        this.vhostService = vhostService;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    // --- SFTP-Benutzer --------------------------------------------------

    @Transactional(readOnly = true)
    @GetMapping("/sftp-users")
    public List<Map<String, Object>> listSftp(@PathVariable long subscriptionId) {
        // The subscription returned by require is not used here; the call makes the subscription
        // check run before the list is read.
        require(subscriptionId);
        return sftpUsers.findBySubscriptionId(subscriptionId).stream()
            .map(SubscriptionResourceController::describeSftp).toList();
    }

    /**
     * Every field may be null: a null or blank password stores no hash, a null key list adds no
     * keys, and a null homeSubpath means the subscription root.
     */
    public record SftpRequest(String username, String password, String homeSubpath,
                              List<String> sshPublicKeys) {}

    @Transactional
    @PostMapping("/sftp-users")
    public Map<String, Object> createSftp(@PathVariable long subscriptionId,
                                          @RequestBody SftpRequest body) {
        Subscription sub = require(subscriptionId);
        // The name lookup does not take the subscription into account, so a username already taken
        // in any subscription yields CONFLICT.
        String username = normalizeUsername(body.username());
        if (sftpUsers.findByUsername(username).isPresent()) {
            throw KastraException.of(ErrorCode.CONFLICT,
                "Der SFTP-Benutzer \"" + username + "\" existiert bereits. Es wurde nichts angelegt.")
                .hint("Wähle einen anderen Namen.");
        }

        SftpUser user = new SftpUser();
        user.setSubscription(sub);
        user.setUsername(username);
        user.setHomeSubpath(normalizeHomeSubpath(body.homeSubpath()));
        if (body.password() != null && !body.password().isBlank()) {
            user.setPasswordHash(FtpPassword.hash(body.password()));
        }
        // The user is saved before keys are attached, so each SftpKey points at the entity
        // returned by save; the second save then stores the user together with the keys added to
        // its collection.
        user = sftpUsers.save(user);

        for (String key : body.sshPublicKeys() == null ? List.<String>of() : body.sshPublicKeys()) {
            // Blank entries are skipped and the rest trimmed, so the list [" k1 ", "  "] yields
            // one key with the text k1.
            if (key.isBlank()) continue;
            SftpKey k = new SftpKey();
            k.setSftpUser(user);
            k.setPublicKey(key.trim());
            user.getKeys().add(k);
        }
        user = sftpUsers.save(user);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "SFTP_USER_CREATE", "subscription", String.valueOf(subscriptionId), "OK", username);
        // The apply is requested after the save and the audit entry, and applyFor skips it when
        // the subscription has no server.
        applyFor(sub, "SFTP-Benutzer " + username + " angelegt");
        return describeSftp(user);
    }

    @Transactional
    @DeleteMapping("/sftp-users/{userId}")
    public Map<String, Object> deleteSftp(@PathVariable long subscriptionId,
                                          @PathVariable long userId) {
        require(subscriptionId);
        // The filter gives a user of another subscription the same NOT_FOUND as a missing id, so a
        // user is only deleted through its own subscription's path.
        SftpUser user = sftpUsers.findById(userId)
            .filter(u -> u.getSubscription().getId() == subscriptionId)
            .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                "Dieser SFTP-Benutzer gehört nicht zu der Subscription."));
        // The entity is still read after delete, for the username in the audit detail and in the
        // apply reason.
        Subscription sub = user.getSubscription();
        sftpUsers.delete(user);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "SFTP_USER_DELETE", "subscription", String.valueOf(subscriptionId), "OK",
            user.getUsername());
        applyFor(sub, "SFTP-Benutzer " + user.getUsername() + " entfernt");
        return Map.of("status", "deleted", "id", userId);
    }

    // --- Cronjobs -------------------------------------------------------

    @Transactional(readOnly = true)
    @GetMapping("/cronjobs")
    public List<Map<String, Object>> listCronjobs(@PathVariable long subscriptionId) {
        require(subscriptionId);
        return cronjobs.findBySubscriptionId(subscriptionId).stream()
            .map(SubscriptionResourceController::describeCron).toList();
    }

    /**
     * All fields are nullable. Create needs schedule and command and treats a null enabled as
     * true, while update leaves each null field unchanged. vhostId is only read on create.
     */
    public record CronRequest(String schedule, String command, String description,
                              Long vhostId, Boolean enabled, String mailTo, String mailMode) {}

    @Transactional
    @PostMapping("/cronjobs")
    public Map<String, Object> createCronjob(@PathVariable long subscriptionId,
                                             @RequestBody CronRequest body) {
        Subscription sub = require(subscriptionId);
        requireSchedule(body.schedule());
        if (body.command() == null || body.command().isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Es wurde kein Befehl angegeben. Es wurde nichts angelegt.")
                .field("command", "Pflichtfeld");
        }

        Cronjob job = new Cronjob();
        job.setSubscription(sub);
        job.setSchedule(body.schedule().trim());
        job.setCommand(body.command().trim());
        job.setDescription(body.description());
        // Only an explicit false disables the job; a missing flag means enabled.
        job.setEnabled(body.enabled() == null || body.enabled());
        if (body.vhostId() != null) {
            // The vhost is resolved through VhostService and must belong to this subscription,
            // otherwise VALIDATION_FAILED names the vhostId field.
            var vhost = vhostService.requireVisible(body.vhostId());
            if (vhost.getSubscription().getId() != subscriptionId) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Dieser Vhost gehört nicht zu der Subscription. Es wurde nichts angelegt.")
                    .field("vhostId", "Vhost einer anderen Subscription");
            }
            job.setVhost(vhost);
        }
        // The mail settings are checked before save, so a rejected mail setting throws before the
        // job is saved.
        applyMail(job, body, "Es wurde nichts angelegt.");
        job = cronjobs.save(job);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "CRONJOB_CREATE", "subscription", String.valueOf(subscriptionId), "OK",
            job.getSchedule() + " " + job.getCommand());
        applyFor(sub, "Cronjob angelegt");
        return describeCron(job);
    }

    @Transactional
    @PatchMapping("/cronjobs/{jobId}")
    public Map<String, Object> updateCronjob(@PathVariable long subscriptionId,
                                             @PathVariable long jobId,
                                             @RequestBody CronRequest body) {
        require(subscriptionId);
        // As in deleteSftp, a job of another subscription gets the same NOT_FOUND as a missing id.
        Cronjob job = cronjobs.findById(jobId)
            .filter(j -> j.getSubscription().getId() == subscriptionId)
            .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                "Dieser Cronjob gehört nicht zu der Subscription."));

        // Only fields present in the body change, and a new schedule is validated before it
        // replaces the old one.
        if (body.schedule() != null) {
            requireSchedule(body.schedule());
            job.setSchedule(body.schedule().trim());
        }
        if (body.command() != null) job.setCommand(body.command().trim());
        if (body.description() != null) job.setDescription(body.description());
        if (body.enabled() != null) job.setEnabled(body.enabled());
        // applyMail checks the merged job. For example, setting mailMode to fehler on a job with
        // no recipient fails even when the body omits mailTo, and an empty mailTo clears the
        // recipient and fails unless the mode ends up as aus.
        applyMail(job, body, "Es wurde nichts geändert.");
        job = cronjobs.save(job);

        // The audit detail records the resulting mail mode and, when set, the recipients, so a
        // later reader can see the mail setting that was in force.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "CRONJOB_UPDATE", "subscription", String.valueOf(subscriptionId), "OK",
            job.getSchedule() + " " + job.getCommand()
                + " (Mail: " + job.getMailMode()
                + (job.getMailTo() == null ? "" : " an " + job.getMailTo()) + ")");
        applyFor(job.getSubscription(), "Cronjob geändert");
        return describeCron(job);
    }

    @Transactional
    @DeleteMapping("/cronjobs/{jobId}")
    public Map<String, Object> deleteCronjob(@PathVariable long subscriptionId,
                                             @PathVariable long jobId) {
        require(subscriptionId);
        Cronjob job = cronjobs.findById(jobId)
            .filter(j -> j.getSubscription().getId() == subscriptionId)
            .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                "Dieser Cronjob gehört nicht zu der Subscription."));
        // The subscription and command are read from the job before delete; the command is used
        // again afterwards for the audit detail.
        Subscription sub = job.getSubscription();
        cronjobs.delete(job);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
            "CRONJOB_DELETE", "subscription", String.valueOf(subscriptionId), "OK",
            job.getCommand());
        applyFor(sub, "Cronjob entfernt");
        return Map.of("status", "deleted", "id", jobId);
    }

    /** Vorschau: die nächsten Ausführungen eines Zeitplans, ohne etwas zu speichern. */
    @GetMapping("/cronjobs/preview")
    public Map<String, Object> preview(@PathVariable long subscriptionId,
                                       @RequestParam String schedule) {
        require(subscriptionId);
        requireSchedule(schedule);
        // The next five runs are counted from the current time, and no cronjob is read or written.
        // Each run is shown as the ISO local date-time text with its T replaced by a space.
        List<String> next = CronMatcher.nextRuns(schedule, ZonedDateTime.now(), 5).stream()
            .map(t -> t.toLocalDateTime().toString().replace('T', ' ')).toList();
        return Map.of("schedule", schedule, "next", next);
    }

    /**
     * Delegates the syntax check to CronMatcher.isValid. Create, update and preview all call it
     * before any save, so the message that nothing was saved holds for each of them.
     */
    private void requireSchedule(String schedule) {
        if (!CronMatcher.isValid(schedule)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Der Zeitplan \"" + schedule + "\" ist nicht lesbar. Es wurde nichts gespeichert.")
                .hint("Erwartet werden fünf Felder: Minute Stunde Tag Monat Wochentag, "
                    + "zum Beispiel \"0 3 * * *\" für täglich um 3 Uhr.")
                .field("schedule", "Ungültiger Crontab-Ausdruck");
        }
    }

    /**
     * Trägt eine Mail-Einstellung am Cronjob ein. Ist eine Mail eingeschaltet,
     * muss ein Empfänger gesetzt sein.
     */
    private static void applyMail(Cronjob job, CronRequest body, String folge) {
        // The mode is trimmed before the allow-list check, so " immer " is stored as immer, while
        // the error message echoes the untrimmed value.
        if (body.mailMode() != null) {
            String mode = body.mailMode().trim();
            if (!MAIL_MODES.contains(mode)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Mail-Einstellung \"" + body.mailMode() + "\" ist unbekannt. " + folge)
                    .hint("Zulässig sind aus, fehler, ausgabe und immer.")
                    .field("mailMode", "Unbekannter Wert");
            }
            job.setMailMode(mode);
        }
        // A present mailTo replaces the stored recipients. normalizeMailTo returns null for a list
        // with no addresses, which clears them.
        if (body.mailTo() != null) {
            job.setMailTo(normalizeMailTo(body.mailTo(), folge));
        }
        // The check runs on the job after both updates, so it also covers values kept from before.
        // folge is appended to every message to say whether a create or an update was aborted.
        if (!"aus".equals(job.getMailMode()) && job.getMailTo() == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Für die Mail nach einem Lauf fehlt der Empfänger. " + folge)
                .hint("Eine Adresse eintragen oder die Mail auf „aus“ stellen.")
                .field("mailTo", "Pflichtfeld, solange eine Mail geht");
        }
    }

    /**
     * Mehrere Empfänger, getrennt durch Komma. Leeres Feld ergibt keinen Empfänger.
     *
     * Geprüft wird nur die Form, nicht ob die Adresse existiert.
     */
    private static String normalizeMailTo(String raw, String folge) {
        List<String> addresses = Arrays.stream(raw.split(","))
            .map(String::trim).filter(a -> !a.isEmpty()).toList();
        if (addresses.isEmpty()) return null;
        for (String address : addresses) {
            if (!MAIL_ADDRESS.matcher(address).matches()) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "\"" + address + "\" ist keine Mailadresse. " + folge)
                    .hint("Mehrere Empfänger werden durch Komma getrennt, "
                        + "zum Beispiel admin@example.com, technik@example.com.")
                    .field("mailTo", "Ungültige Adresse");
            }
        }
        // The 1000-character limit applies to the joined text, including the comma and space added
        // between addresses.
        String joined = String.join(", ", addresses);
        if (joined.length() > 1000) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Die Liste der Empfänger ist zu lang. " + folge)
                .hint("Höchstens 1000 Zeichen; für viele Empfänger einen Verteiler eintragen.")
                .field("mailTo", "Zu lang");
        }
        return joined;
    }

    // --- Hilfsfunktionen ------------------------------------------------

    /** Unterverzeichnis relativ zum Verzeichnis der Subscription; leer heißt dessen Wurzel. */
    private static String normalizeHomeSubpath(String raw) {
        // A null path becomes the empty string, which stands for the subscription root.
        String value = raw == null ? "" : raw.trim();
        // The path is rejected for a leading slash or backslash, a NUL character, or any segment
        // exactly equal to .. after splitting on either slash. So www/logs passes, www/../etc
        // fails, and a..b passes.
        boolean outside = value.startsWith("/") || value.startsWith("\\")
            || value.indexOf('\0') >= 0
            || Arrays.stream(value.split("[/\\\\]")).anyMatch(".."::equals);
        if (outside) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Das Unterverzeichnis \"" + raw + "\" ist nicht zulässig. Es wurde nichts angelegt.")
                .hint("Anzugeben ist ein relativer Pfad innerhalb der Subscription, "
                    + "ohne führenden Schrägstrich und ohne \"..\".")
                .field("homeSubpath", "Ungültiger Pfad");
        }
        return value;
    }

    private static String normalizeUsername(String raw) {
        // Trimming and lower-casing with Locale.ROOT happen before the match, so " WebAdmin "
        // becomes webadmin; the error message shows the raw input.
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (!USERNAME.matcher(value).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Der Benutzername \"" + raw + "\" ist nicht zulässig. Es wurde nichts angelegt.")
                .hint("Erlaubt sind 3 bis 31 Zeichen: Kleinbuchstaben, Ziffern, Bindestrich und "
                    + "Unterstrich, beginnend mit einem Buchstaben.");
        }
        return value;
    }

    @Transactional(readOnly = true)
    @GetMapping("/laufzeiten")
    public Map<String, Object> laufzeiten(@PathVariable long subscriptionId) {
        Subscription sub = require(subscriptionId);
        // The server may be null. In that case the default versions and hostname are returned as
        // null.
        Server node = sub.getServer();

        // Verfügbare Versionen samt Standardversion des zugewiesenen Servers.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("php", NodeRuntimes.versionen(node, "RUNTIME_PHP"));
        m.put("node", NodeRuntimes.versionen(node, "RUNTIME_NODE"));
        m.put("standardPhp", node == null ? null : node.getDefaultPhpVersion());
        m.put("standardNode", node == null ? null : node.getDefaultNodeVersion());
        m.put("hostname", node == null ? null : node.getHostname());
        return m;
    }

    private Subscription require(long id) {
        return subService.requireVisible(id);
    }

    /** Ohne zugewiesenen Server wird kein Apply-Job gestartet. */
    private void applyFor(Subscription sub, String reason) {
        // The call passes the server id, the subscription id, null and the reason. A subscription
        // without a server still has its change saved and audited, but gets no apply job.
        if (sub.getServer() != null) {
            apply.applyAsync(sub.getServer().getId(), sub.getId(), null, reason);
        }
    }

    /**
     * A LinkedHashMap keeps key order and allows null values. keyCount is only the size of the key
     * collection, so the keys themselves are never returned.
     */
    private static Map<String, Object> describeSftp(SftpUser u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.getId());
        m.put("username", u.getUsername());
        m.put("homeSubpath", u.getHomeSubpath());
        m.put("enabled", u.isEnabled());
        m.put("keyCount", u.getKeys().size());
        m.put("createdAt", u.getCreatedAt());
        return m;
    }

    private static Map<String, Object> describeCron(Cronjob c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.getId());
        m.put("schedule", c.getSchedule());
        m.put("command", c.getCommand());
        m.put("description", c.getDescription());
        m.put("enabled", c.isEnabled());
        m.put("mailTo", c.getMailTo());
        m.put("mailMode", c.getMailMode());
        m.put("vhostId", c.getVhost() == null ? null : c.getVhost().getId());
        m.put("lastRun", c.getLastRun());
        m.put("lastExitCode", c.getLastExitCode());
        // The next three runs are computed from the current time on each call, so the same stored
        // job returns different values over time.
        m.put("next", CronMatcher.nextRuns(c.getSchedule(), ZonedDateTime.now(), 3)
            .stream().map(t -> t.toLocalDateTime().toString().replace('T', ' ')).toList());
        return m;
    }
}
