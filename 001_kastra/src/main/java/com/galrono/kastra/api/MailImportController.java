/*
 * Stores, checks and starts the IMAP transfer of an external mailbox into a local mailbox, with
 * one stored source access per mailbox. Every endpoint first resolves the mailbox through
 * requireMailbox, which also enforces the caller's access scope. Delete, probe and start then also
 * require that an access record exists. save validates and persists the access. probe builds the
 * node arguments in a short read transaction and then asks the node, outside any transaction, to
 * log in and list folders. start creates a job and hands the record id and job id to the executor.
 * The status RUNNING blocks saving, deleting and a second start, and every response goes through
 * describe, which leaves the password out.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Mailbox;
import com.galrono.kastra.domain.MailboxImport;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.job.JobService;
import com.galrono.kastra.provisioning.MailImportExecutor;
import com.galrono.kastra.repo.MailboxImportRepository;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.IpAdressen;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * IMAP-Übernahme: holt die Nachrichten eines bestehenden Postfachs beim
 * bisherigen Anbieter in ein Postfach hier.
 *
 * <p>Der Quellzugang wird gespeichert, über den Node geprüft und der Lauf als
 * Job gestartet. Das Passwort des Quellpostfachs geht nur an den Node und
 * erscheint in keiner Antwort.
 */
@RestController
@RequestMapping("/api/v1/mail")
public class MailImportController {

    // Name oder Adresse des alten Servers — nur Buchstaben, Ziffern, Punkt,
    // Doppelpunkt und Bindestrich
    private static final Pattern HOST =
            Pattern.compile("^[A-Za-z0-9]([A-Za-z0-9.:-]{0,253}[A-Za-z0-9])?$");
    /**
     * Allowed transport modes; save trims and lowercases the request value before checking
     * membership, so "STARTTLS" is accepted as "starttls".
     */
    private static final Set<String> SECURITY = Set.of("imaps", "starttls", "plain");

    private final MailboxRepository mailboxes;
    private final MailboxImportRepository imports;
    private final ApplyService apply;
    private final AuditService audit;
    private final JobService jobs;
    private final MailImportExecutor executor;
    private final CurrentUser currentUser;
    private final AccessScope scope;
    // Selbstzugriff über den Proxy, damit die Transaktion von
    // probeVorbereiten greift
    private final ObjectProvider<MailImportController> self;
    /**
     * Own mapper instance, used only to read the node's JSON answer in probe.
     */
    private final ObjectMapper json = new ObjectMapper();

    /**
     * All collaborators come in through the constructor; self is an ObjectProvider, so the
     * controller reaches its own proxied bean only when probe runs, not while it is being
     * constructed.
     */
    public MailImportController(MailboxRepository mailboxes,
                                MailboxImportRepository imports, ApplyService apply,
                                AuditService audit, JobService jobs,
                                MailImportExecutor executor,
                                CurrentUser currentUser, AccessScope scope,
                                ObjectProvider<MailImportController> self) {
        this.self = self;
        this.mailboxes = mailboxes;
        this.imports = imports;
        this.apply = apply;
        this.audit = audit;
        this.jobs = jobs;
        this.executor = executor;
        this.currentUser = currentUser;
        this.scope = scope;
    }

    // ========================================================================
    // Quellzugang
    // ========================================================================

    @Transactional(readOnly = true)
    @GetMapping("/mailboxes/{mailboxId}/uebernahme")
    public Map<String, Object> get(@PathVariable long mailboxId) {
        // Runs before the import lookup, so an unknown mailbox or one outside the caller's scope
        // fails first; a mailbox without a record yields only configured=false.
        requireMailbox(mailboxId);
        return imports.findByMailboxId(mailboxId)
                .map(MailImportController::describe)
                .orElseGet(() -> Map.of("configured", false));
    }

    /**
     * All fields are boxed or nullable, and save supplies the defaults: port 993, security imaps,
     * verifyCert true, and a missing password keeps the stored one on an existing record.
     */
    public record ZugangRequest(String host, Integer port, String security,
                                String remoteUser, String remotePassword,
                                Boolean verifyCert, String remotePrefix) {}

    @Transactional
    @PutMapping("/mailboxes/{mailboxId}/uebernahme")
    public Map<String, Object> save(@PathVariable long mailboxId,
                                    @RequestBody ZugangRequest body) {
        Mailbox box = requireMailbox(mailboxId);
        // Reuses the one record per mailbox, or starts an unsaved one whose null id marks it as
        // new for the password and status rules below.
        MailboxImport imp = imports.findByMailboxId(mailboxId)
                .orElseGet(() -> {
                    MailboxImport neu = new MailboxImport();
                    neu.setMailbox(box);
                    return neu;
                });
        // Während eine Übernahme läuft, wird der Zugang nicht umgestellt
        if (laeuft(imp)) {
            throw KastraException
                    .of(ErrorCode.MAIL_IMPORT_RUNNING,
                            "Für dieses Postfach läuft gerade eine Übernahme. "
                                    + "Der Zugang wurde nicht geändert.")
                    .hint("Warte, bis der Lauf beendet ist.");
        }

        // trim turns null into "", which the pattern rejects because it requires at least one
        // character.
        String host = trim(body.host());
        // The pattern requires an alphanumeric first and last character with at most 253 allowed
        // characters between them, so lengths run from 1 to 255; imap.altanbieter.tld matches,
        // while -host or host. do not.
        if (!HOST.matcher(host).matches()) {
            throw KastraException
                    .of(ErrorCode.VALIDATION_FAILED,
                            "Der Server der Quelle ist kein gültiger Name und keine "
                                    + "gültige Adresse. Es wurde nichts gespeichert.")
                    .hint("Zum Beispiel imap.altanbieter.tld");
        }
        // Ohne Port gilt 993. Wer nicht alles sieht, darf weder interne Ziele
        // noch andere als die beiden IMAP-Standard-Ports eintragen.
        int port = body.port() == null ? 993 : body.port();
        // Restricted callers get the stricter host and port rules below; callers who see
        // everything may use any port from 1 to 65535 and any host the pattern accepts.
        if (!scope.seesEverything()) {
            // localhost is refused by name; for any value IpAdressen.gueltig accepts as an
            // address, IpAdressen.oeffentlich decides whether it may be stored.
            if (host.equalsIgnoreCase("localhost")
                    || (IpAdressen.gueltig(host) && !IpAdressen.oeffentlich(host))) {
                throw KastraException
                        .of(ErrorCode.VALIDATION_FAILED,
                                "Der Server der Quelle liegt im internen Netz. Es wurde "
                                        + "nichts gespeichert.")
                        .hint("Trage den öffentlichen IMAP-Server des bisherigen Anbieters ein.");
            }
            // A missing port has already become 993 and passes; 995 or 8143, for example, are
            // refused.
            if (port != 143 && port != 993) {
                throw KastraException
                        .of(ErrorCode.VALIDATION_FAILED,
                                "Für die Übernahme sind nur die IMAP-Ports 143 und 993 "
                                        + "erlaubt. Es wurde nichts gespeichert.")
                        .hint("993 für IMAPS, 143 für STARTTLS.");
            }
        } else if (port < 1 || port > 65535) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Port liegt außerhalb von 1 bis 65535. Es wurde "
                            + "nichts gespeichert.");
        }
        // Null or blank means imaps; any other value is trimmed and lowercased, so " StartTLS "
        // becomes starttls.
        String security = body.security() == null || body.security().isBlank()
                ? "imaps" : body.security().trim().toLowerCase();
        if (!SECURITY.contains(security)) {
            throw KastraException
                    .of(ErrorCode.VALIDATION_FAILED,
                            "Diese Verschlüsselung gibt es nicht. Es wurde nichts gespeichert.")
                    .hint("imaps, starttls oder plain.");
        }
        String user = trim(body.remoteUser());
        if (user.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Benutzername beim bisherigen Anbieter fehlt. Es "
                            + "wurde nichts gespeichert.");
        }
        // Ein neuer Zugang braucht ein Passwort; ein bestehender behält sein
        // bisheriges, wenn keins mitkommt
        String password = body.remotePassword() == null ? "" : body.remotePassword();
        // imp.getId() is null only for a record never saved, so an empty password is refused on
        // the first save but allowed on later ones.
        if (password.isEmpty() && imp.getId() == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Das Passwort des Quellpostfachs fehlt. Es wurde nichts "
                            + "gespeichert.");
        }
        // Keine Angabe darf einen Zeilenumbruch enthalten
        for (String wert : List.of(host, user, password, str(body.remotePrefix()))) {
            if (wert.indexOf('\n') >= 0 || wert.indexOf('\r') >= 0) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Eine Angabe enthält einen Zeilenumbruch. Es wurde "
                                + "nichts gespeichert.");
            }
        }

        imp.setHost(host);
        imp.setPort(port);
        imp.setSecurity(security);
        imp.setRemoteUser(user);
        // An empty password leaves the stored one untouched; because describe never returns the
        // password, a client can resend the form without it.
        if (!password.isEmpty()) {
            imp.setRemotePassword(password);
        }
        // Null counts as true, so only an explicit false turns certificate checking off.
        imp.setVerifyCert(body.verifyCert() == null || body.verifyCert());
        // A blank prefix is stored as null, and argsOf later sends it to the node as an empty
        // string.
        imp.setRemotePrefix(trim(body.remotePrefix()).isEmpty() ? null
                : trim(body.remotePrefix()));
        // Existing records keep their status, so the outcome of an earlier run stays visible after
        // the access is edited.
        if (imp.getId() == null) {
            imp.setStatus("NEU");
        }
        // Uses the entity returned by save, so describe reports the generated id of a new record.
        imp = imports.save(imp);

        // The audit detail names only the local address and the source host, never the remote user
        // or password.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAILBOX_IMPORT_SAVE", "mailbox", String.valueOf(mailboxId), "OK",
                adresse(box) + " von " + host);
        return describe(imp);
    }

    @Transactional
    @DeleteMapping("/mailboxes/{mailboxId}/uebernahme")
    public Map<String, Object> delete(@PathVariable long mailboxId) {
        Mailbox box = requireMailbox(mailboxId);
        // Deleting needs a stored access; a mailbox without one gets MAIL_IMPORT_NOT_CONFIGURED
        // instead of a silent success.
        MailboxImport imp = require(box);
        if (laeuft(imp)) {
            throw KastraException.of(ErrorCode.MAIL_IMPORT_RUNNING,
                    "Für dieses Postfach läuft gerade eine Übernahme. Der "
                            + "Zugang wurde nicht entfernt.");
        }
        // Only the access record is removed and no command goes to the node, which is why messages
        // already fetched stay, as the response note says.
        imports.delete(imp);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAILBOX_IMPORT_DELETE", "mailbox", String.valueOf(mailboxId), "OK",
                adresse(box));
        return Map.of("status", "deleted", "mailboxId", mailboxId,
                "note", "Die bereits geholten Nachrichten bleiben im Postfach.");
    }

    // ========================================================================
    // Prüfen ohne Holen
    // ========================================================================

    // Was der Test beim Node braucht
    public record ProbeAuftrag(long serverId, String adresse,
                               String host, Map<String, String> args) {}

    /** Baut den Testauftrag in einer lesenden Transaktion. */
    @Transactional(readOnly = true)
    public ProbeAuftrag probeVorbereiten(long mailboxId) {
        // Reached through the proxy from probe, so mailbox, domain, server and access are read
        // inside this read-only transaction, and only plain values leave it in the ProbeAuftrag.
        Mailbox box = requireMailbox(mailboxId);
        MailboxImport imp = require(box);
        return new ProbeAuftrag(serverOf(box), adresse(box), imp.getHost(),
                argsOf(imp, box));
    }

    /**
     * Prüft den Zugang über den Node und liefert die Ordnerliste der Quelle.
     *
     * <p>Der Aufruf an den Node läuft außerhalb einer Transaktion; nur die
     * Vorbereitung hat eine.
     */
    @PostMapping("/mailboxes/{mailboxId}/uebernahme/probe")
    public Map<String, Object> probe(@PathVariable long mailboxId) {
        // A direct call to probeVorbereiten would bypass the Spring proxy and with it
        // @Transactional; going through self keeps the transaction limited to the preparation
        // while the node call runs without one.
        var auftrag = self.getObject().probeVorbereiten(mailboxId);

        // Der Node prüft den Zugang; hier wird nur seine Antwort gelesen
        CommandResult result = apply.run(auftrag.serverId(),
                CommandType.COMMAND_MAIL_IMPORT_TEST, auftrag.args(), 90);

        // Filled from the node's JSON; a missing folders field leaves the list empty, because
        // Jackson's path returns a missing node that iterates nothing.
        List<String> ordner = new java.util.ArrayList<>();
        // Any failure here, including a payload that is not JSON, becomes MAIL_IMPORT_LOGIN_FAILED
        // with the exception message as detail, and the audit entry below is then not written.
        try {
            JsonNode antwort = json.readTree(
                    result.getPayload().toString(StandardCharsets.UTF_8));
            antwort.path("folders").forEach(n -> ordner.add(n.asText()));
        } catch (Exception e) {
            throw KastraException
                    .of(ErrorCode.MAIL_IMPORT_LOGIN_FAILED,
                            "Die Antwort des Nodes war nicht lesbar. Es wurde "
                                    + "nichts geholt.")
                    .detail(String.valueOf(e.getMessage()));
        }
        // Ins Audit kommt kein Passwort
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAILBOX_IMPORT_TEST", "mailbox", String.valueOf(mailboxId), "OK",
                auftrag.adresse() + " bei " + auftrag.host() + ": "
                        + ordner.size() + " Ordner");
        // Only the folder names go back; host, user and password stay out of the response.
        return Map.of("folders", ordner);
    }

    // ========================================================================
    // Starten
    // ========================================================================

    @Transactional
    @PostMapping("/mailboxes/{mailboxId}/uebernahme/start")
    public Map<String, Object> start(@PathVariable long mailboxId) {
        // Scope and mailbox checks come first, so a caller outside the scope learns nothing about
        // the access record.
        Mailbox box = requireMailbox(mailboxId);
        MailboxImport imp = require(box);
        // Refused only while the stored status is RUNNING; a record with status NEU or any other
        // value may be started again.
        if (laeuft(imp)) {
            throw KastraException
                    .of(ErrorCode.MAIL_IMPORT_RUNNING,
                            "Für dieses Postfach läuft bereits eine Übernahme. "
                                    + "Es wurde keine zweite gestartet.")
                    .hint("Der laufende Abgleich holt auch das, was seitdem "
                            + "dazugekommen ist.");
        }
        long serverId = serverOf(box);
        // Checked before the job is created, so an unreachable node leaves neither a job nor an
        // audit entry behind.
        if (!apply.verbunden(serverId)) {
            throw KastraException.of(ErrorCode.AGENT_OFFLINE,
                    "Der Node der Maildomain ist nicht erreichbar. Es wurde "
                            + "nichts geholt.");
        }

        // The job records the server, the subscription id when the domain has one, and the local
        // address and source host as parameters; no credentials go into it.
        Long jobId = jobs.create("MAILBOX_IMPORT", serverId,
                box.getMailDomain().getSubscription() == null
                        ? null : box.getMailDomain().getSubscription().getId(),
                null, Map.of("mailbox", adresse(box),
                        "host", imp.getHost())).getId();
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAILBOX_IMPORT_START", "mailbox", String.valueOf(mailboxId), "OK",
                adresse(box) + " von " + imp.getHost());

        // The executor receives only the record id and the job id, and the response returns
        // RUNNING with the job id so the client can follow the run through the job.
        executor.run(imp.getId(), jobId);
        return Map.of("jobId", jobId, "status", "RUNNING", "mailboxId", mailboxId);
    }

    // ========================================================================
    // Bausteine
    // ========================================================================

    private Mailbox requireMailbox(long id) {
        // Unknown ids fail with NOT_FOUND before any scope check takes place.
        Mailbox box = mailboxes.findById(id).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Dieses Postfach gibt es nicht."));
        // A mailbox without a mail domain passes null to the scope check; every endpoint goes
        // through this check before reading or changing an access record.
        scope.require(box.getMailDomain() == null
                ? null : box.getMailDomain().getSubscription());
        return box;
    }

    private MailboxImport require(Mailbox box) {
        // Shared by delete, probe preparation and start, which all need a stored access.
        return imports.findByMailboxId(box.getId()).orElseThrow(() ->
                KastraException
                        .of(ErrorCode.MAIL_IMPORT_NOT_CONFIGURED,
                                "Für dieses Postfach ist kein Quellzugang "
                                        + "hinterlegt.")
                        .hint("Trage Server und Zugangsdaten des bisherigen "
                                + "Postfachs ein."));
    }

    private static long serverOf(Mailbox box) {
        MailDomain domain = box.getMailDomain();
        // Fails with NO_SERVER_ASSIGNED before any command is built; probe and start both send to
        // the id returned here.
        if (domain.getServer() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                    "Die Maildomain liegt auf keinem Node. Es wurde nichts "
                            + "geholt.");
        }
        return domain.getServer().getId();
    }

    // Argumente für den Node, einschließlich des Passworts der Quelle
    private static Map<String, String> argsOf(MailboxImport imp, Mailbox box) {
        // Map.of rejects null values, which is why the optional prefix is sent as an empty string;
        // this is the only method in this class that reads the stored password, and its map goes
        // only to the node.
        return Map.of(
                "mailbox", adresse(box),
                "host", imp.getHost(),
                "port", String.valueOf(imp.getPort()),
                "security", imp.getSecurity(),
                "remoteUser", imp.getRemoteUser(),
                "remotePassword", imp.getRemotePassword(),
                "verifyCert", String.valueOf(imp.isVerifyCert()),
                "remotePrefix", imp.getRemotePrefix() == null ? "" : imp.getRemotePrefix());
    }

    private static boolean laeuft(MailboxImport imp) {
        // Compared constant-first, so a record with a null status counts as not running.
        return "RUNNING".equals(imp.getStatus());
    }

    private static String adresse(Mailbox box) {
        return box.getLocalPart() + "@" + box.getMailDomain().getName();
    }

    // Antwort OHNE Passwort
    private static Map<String, Object> describe(MailboxImport imp) {
        // LinkedHashMap keeps the keys in this order and, unlike Map.of, accepts null values,
        // which fields such as message, jobId or lastRunAt may hold.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("configured", true);
        m.put("id", imp.getId());
        m.put("host", imp.getHost());
        m.put("port", imp.getPort());
        m.put("security", imp.getSecurity());
        m.put("remoteUser", imp.getRemoteUser());
        m.put("verifyCert", imp.isVerifyCert());
        m.put("remotePrefix", imp.getRemotePrefix());
        m.put("status", imp.getStatus());
        m.put("message", imp.getMessage());
        m.put("messagesAfter", imp.getMessagesAfter());
        m.put("jobId", imp.getJobId());
        m.put("lastRunAt", imp.getLastRunAt());
        return m;
    }

    /** Getrimmter Wert; null wird zu leerem Text. */
    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static String str(String value) {
        // Unlike trim, this keeps surrounding whitespace, so the line-break check also sees a line
        // break at either end of the prefix.
        return value == null ? "" : value;
    }
}
