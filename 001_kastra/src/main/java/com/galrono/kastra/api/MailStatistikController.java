/*
 * Serves mail delivery statistics, lists of sent mail and the waiting mail queue for single mail
 * domains, and for whole nodes to admins only. Every domain endpoint first resolves the domain
 * through requireZiel, called on the Spring proxy. That runs the scope check and copies the needed
 * values out of the entities inside a read-only transaction. Statistics endpoints ask the node to
 * refresh before evaluating, and a failed refresh goes into the response under "aktualisierung"
 * instead of failing the request. Queue reads and actions go synchronously to the node's agent as
 * commands with JSON answers, and actions are then audited and reported to the service.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.MailStatistikService;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Versandstatistik, Sendungsliste und Warteschlange der Maildomains und Nodes.
 *
 * Die Auswertung selbst haelt {@link MailStatistikService} — dieser Controller ordnet Ziel,
 * Zeitzone und Berechtigung zu und waehlt, welcher Agent die Arbeit bekommt.
 */
@RestController
@RequestMapping("/api/v1/mail")
public class MailStatistikController {

    /**
     * Used only at debug level for failed refreshes, because the caller already gets the error in
     * the response.
     */
    private static final Logger log = LoggerFactory.getLogger(MailStatistikController.class);

    private final MailDomainRepository domains;
    private final ServerRepository servers;
    private final MailStatistikService statistik;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final AccessScope scope;

    // Selbstaufruf ueber den Proxy, damit die @Transactional-Grenze greift.
    private final ObjectProvider<MailStatistikController> self;
    /**
     * A plain mapper with default settings, used only by call to parse agent answers.
     */
    private final com.fasterxml.jackson.databind.ObjectMapper json =
            new com.fasterxml.jackson.databind.ObjectMapper();

    /**
     * self is looked up only when getObject() is called, so the controller can reach its own proxy
     * without needing itself at construction time.
     */
    public MailStatistikController(MailDomainRepository domains, ServerRepository servers,
                                   MailStatistikService statistik, ApplyService apply,
                                   AuditService audit, CurrentUser currentUser,
                                   AccessScope scope, ObjectProvider<MailStatistikController> self) {
        this.domains = domains;
        this.servers = servers;
        this.statistik = statistik;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
        this.self = self;
    }

    /** Was zu einer Maildomain aufgeloest wird. */
    public record Ziel(long domainId, String name, Long serverId, boolean mailEnabled) {}

    /**
     * Public and transactional because it is always called through self.getObject(); a direct
     * this-call would skip the transaction. The scope check runs before any domain data leaves the
     * method. Copying id, name, server id and mail flag into a record keeps callers from touching
     * entities after the transaction ends. A domain without a server yields serverId null and
     * mailEnabled false.
     */
    @Transactional(readOnly = true)
    public Ziel requireZiel(long id) {
        MailDomain domain = domains.findById(id).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
        scope.require(domain.getSubscription());
        Server server = domain.getServer();
        return new Ziel(domain.getId(), domain.getName(),
                server == null ? null : server.getId(),
                server != null && server.isMailEnabled());
    }

    // ---------- Domain ----------

    @GetMapping("/domains/{id}/statistik")
    public Map<String, Object> domainStatistik(@PathVariable long id,
                                               @RequestParam(required = false) String tz) {
        // Resolving and authorising the domain comes first, so an unknown or foreign domain never
        // starts a refresh.
        Ziel ziel = self.getObject().requireZiel(id);
        // The zone is parsed before the refresh, so an invalid tz fails with VALIDATION_FAILED
        // before the node is contacted.
        ZoneId zone = zone(tz);
        // Zuerst frisch holen, dann auswerten.
        Map<String, Object> aktualisierung =
                (ziel.serverId() == null || !ziel.mailEnabled()) ? null
                        : aktualisieren(ziel.serverId());
        // The service map is copied into a new map so the extra key can be added. "aktualisierung"
        // is always present; null means the refresh worked or was skipped because there is no
        // server or mail is off.
        Map<String, Object> out = new LinkedHashMap<>(statistik.fuerDomain(ziel.domainId(), zone));
        out.put("aktualisierung", aktualisierung);
        return out;
    }

    /**
     * Filter values go to SendungsFilter unchanged; by default that is period "tage30", page 0 and
     * size 50, with empty strings for status, direction and address. Unlike domainStatistik, no
     * refresh is started here.
     */
    @GetMapping("/domains/{id}/sendungen")
    public Map<String, Object> domainSendungen(@PathVariable long id,
                                               @RequestParam(defaultValue = "tage30") String zeitraum,
                                               @RequestParam(required = false) String tz,
                                               @RequestParam(defaultValue = "") String status,
                                               @RequestParam(defaultValue = "") String richtung,
                                               @RequestParam(defaultValue = "") String adresse,
                                               @RequestParam(defaultValue = "false") boolean wartend,
                                               @RequestParam(defaultValue = "0") int seite,
                                               @RequestParam(defaultValue = "50") int groesse) {
        Ziel ziel = self.getObject().requireZiel(id);
        return statistik.sendungenDerDomain(ziel.domainId(),
                new MailStatistikService.SendungsFilter(zeitraum, status, richtung, adresse, wartend, seite, groesse),
                zone(tz));
    }

    // ---------- Node ----------

    @PreAuthorize("hasRole('ADMIN')")
    @GetMapping("/nodes/{serverId}/sendungen")
    public Map<String, Object> nodeSendungen(@PathVariable long serverId,
                                             @RequestParam(defaultValue = "tage30") String zeitraum,
                                             @RequestParam(required = false) String tz,
                                             @RequestParam(defaultValue = "") String status,
                                             @RequestParam(defaultValue = "") String richtung,
                                             @RequestParam(defaultValue = "") String adresse,
                                             @RequestParam(defaultValue = "") String domainId,
                                             @RequestParam(defaultValue = "false") boolean wartend,
                                             @RequestParam(defaultValue = "0") int seite,
                                             @RequestParam(defaultValue = "50") int groesse) {
        // Der Node-Scope geht ueber alle Kunden des Nodes (Admin-only).
        return statistik.sendungenDesNodes(serverId, domainId,
                new MailStatistikService.SendungsFilter(zeitraum, status, richtung, adresse, wartend, seite, groesse),
                zone(tz));
    }

    /**
     * There is no scope check because no domain is involved, and the admin role is the only gate.
     * An unknown node counts as mail-off through mailAn, so no refresh is attempted and fuerNode
     * alone decides the result.
     */
    @PreAuthorize("hasRole('ADMIN')")
    @GetMapping("/nodes/{serverId}/statistik")
    public Map<String, Object> nodeStatistik(@PathVariable long serverId,
                                             @RequestParam(required = false) String tz) {
        // Parsed first so that a bad zone stops the request before any refresh.
        ZoneId zone = zone(tz);
        Map<String, Object> aktualisierung =
                self.getObject().mailAn(serverId) ? aktualisieren(serverId) : null;
        // Copied for the same reason as in domainStatistik, so that "aktualisierung" can be added.
        Map<String, Object> out = new LinkedHashMap<>(statistik.fuerNode(serverId, zone));
        out.put("aktualisierung", aktualisierung);
        return out;
    }

    /** Ob der Node einen Mailserver hat; ein unbekannter Node gilt als ohne. */
    @Transactional(readOnly = true)
    public boolean mailAn(long serverId) {
        // An unknown id maps to false, so callers never see an exception for a missing node.
        return servers.findById(serverId).map(Server::isMailEnabled).orElse(false);
    }

    /**
     * Stoesst die Aktualisierung an. Schlaegt sie fehl, beschreibt die Rueckgabe den Fehler,
     * sonst ist sie null.
     */
    private Map<String, Object> aktualisieren(long serverId) {
        // Only KastraException is turned into a result; any other exception still fails the whole
        // request.
        try {
            statistik.aktualisieren(serverId);
            return null;
        } catch (KastraException e) {
            // Logged at debug only, since the caller sees the same error in the returned map.
            log.debug("Mailstatistik von Node {} nicht aktualisiert: {}", serverId, e.getMessage());
            // Insertion order fixes the key order code, message, hint, detail; hint and detail are
            // stored even when null.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", e.code().name());
            m.put("message", e.getMessage());
            m.put("hint", e.hint());
            m.put("detail", e.detail());
            return m;
        }
    }

    /**
     * Null or blank input falls back to the JVM default zone, and other input is trimmed first.
     * For example " Europe/Berlin " becomes Europe/Berlin, while an unknown name throws
     * DateTimeException. That is reported as VALIDATION_FAILED quoting the untrimmed input.
     */
    private static ZoneId zone(String tz) {
        if (tz == null || tz.isBlank()) {
            return ZoneId.systemDefault();
        }
        try {
            return ZoneId.of(tz.trim());
        } catch (DateTimeException e) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Zeitzone \"" + tz + "\" ist nicht bekannt.")
                    .hint("Erwartet wird ein Name wie Europe/Berlin.");
        }
    }

    // ---------- Warteschlange ----------

    /** Wartende Mails der Domain, vom Agent auf die Domain gefiltert. */
    @GetMapping("/domains/{id}/warteschlange")
    public List<Map<String, Object>> warteschlange(@PathVariable long id) {
        // Goes through the proxy so scope and transaction apply before the agent is asked.
        Ziel ziel = self.getObject().requireZiel(id);
        // Only a server assignment is required; mailServer throws NO_SERVER_ASSIGNED otherwise.
        // The domain name is sent so the agent restricts the queue to this domain.
        JsonNode node = call(mailServer(ziel), CommandType.COMMAND_MAIL_QUEUE,
                Map.of("domain", ziel.name()));
        List<Map<String, Object>> out = new ArrayList<>();
        // Iterating a JsonNode yields array elements, or object values; an empty agent answer
        // becomes {} in call and so gives an empty list.
        for (JsonNode e : node) {
            Map<String, Object> m = new LinkedHashMap<>();
            // path returns a missing node for absent fields, so defaults apply: "" for text, 0 for
            // size and false for held and active.
            m.put("id", e.path("id").asText());
            m.put("size", e.path("size").asLong());
            m.put("arrivedAt", e.path("arrivedAt").asText());
            m.put("sender", e.path("sender").asText());
            List<String> recipients = new ArrayList<>();
            // A missing recipients field gives an empty list.
            e.path("recipients").forEach(r -> recipients.add(r.asText()));
            m.put("recipients", recipients);
            m.put("reason", e.path("reason").asText());
            m.put("held", e.path("held").asBoolean(false));
            m.put("active", e.path("active").asBoolean(false));
            out.add(m);
        }
        return out;
    }

    /**
     * Was der Bediener im Formular ausloest. {@code id} fuer den Knopf an einer Zeile,
     * {@code ids} fuer die Haekchenleiste, {@code alle} fuer "alle".
     */
    public record WarteschlangenAktion(String action, String id, List<String> ids, Boolean alle) {}

    /**
     * Loescht wartende Mails oder stellt sie zur erneuten Zustellung zurueck. Laeuft synchron,
     * damit der Bediener das Ergebnis beim Klick sieht, und wird protokolliert.
     */
    @PostMapping("/domains/{id}/warteschlange/aktion")
    public Map<String, Object> warteschlangenAktion(@PathVariable long id,
                                                    @RequestBody WarteschlangenAktion body) {
        // The domain is authorised before the action text is even checked.
        Ziel ziel = self.getObject().requireZiel(id);
        // A null action becomes "" and surrounding blanks are trimmed. For example " flush " is
        // accepted, but "Flush" is rejected because the check is case-sensitive.
        String action = body.action() == null ? "" : body.action().trim();
        if (!List.of("flush", "delete").contains(action)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Aktion \"" + action + "\" ist nicht bekannt. Es wurde nichts geändert.")
                    .hint("Möglich sind flush (erneut versuchen) und delete.");
        }
        // Die Auswahl prueft der Dienst, bevor der Agent gerufen wird.
        boolean alle = Boolean.TRUE.equals(body.alle());
        // Runs before mailServer and the agent call, so an invalid selection fails without
        // contacting the node.
        List<String> kennungen = MailStatistikService.auswahlPruefen(body.id(), body.ids(), alle);
        long serverId = mailServer(ziel);
        // All arguments are strings: ids joined with commas, for example ["a","b"] becomes "a,b",
        // alle as "true" or "false", and the domain name.
        JsonNode antwort = call(serverId, CommandType.COMMAND_MAIL_QUEUE_ACTION,
                Map.of("action", action, "ids", String.join(",", kennungen),
                        "alle", String.valueOf(alle), "domain", ziel.name()));
        // Auditing and nachAktion run only after call and aktionsErgebnis return normally, so a
        // failed agent call leaves no audit entry. The event name is built from the action, for
        // example "MAIL_QUEUE_DELETE".
        Map<String, Object> ergebnis = MailStatistikService.aktionsErgebnis(action, antwort);
        // Audit: wer welche Aktion an der Warteschlange ausgeloest hat.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAIL_QUEUE_" + action.toUpperCase(), "mail_domain", String.valueOf(ziel.domainId()),
                "OK", MailStatistikService.auditDetail(ziel.name(), alle, ergebnis));
        // Told the node id after the audit, once the action has succeeded.
        statistik.nachAktion(serverId);
        return ergebnis;
    }

    /**
     * Returns the node id, or throws NO_SERVER_ASSIGNED with a hint when the domain has none; the
     * mail flag is not consulted.
     */
    private static long mailServer(Ziel ziel) {
        if (ziel.serverId() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                            "Die Maildomain " + ziel.name() + " liegt auf keinem Node.")
                    .hint("Weise der Maildomain einen Node mit Mailserver zu.");
        }
        return ziel.serverId();
    }

    /** Ein Lesezugriff oder eine Auswahl-Aktion an den Agent: synchron, Antwort ist JSON. */
    private JsonNode call(long serverId, CommandType type, Map<String, String> args) {
        // The reply payload is decoded as UTF-8 text.
        String payload = apply.run(serverId, type, args, 120)
                .getPayload().toString(StandardCharsets.UTF_8);
        try {
            // An empty payload is read as an empty object rather than failing to parse.
            return json.readTree(payload.isEmpty() ? "{}" : payload);
        } catch (IOException e) {
            // The raw payload goes into the error detail, so the unreadable answer stays visible
            // to the caller.
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Antwort des Nodes war nicht lesbar.")
                    .detail(payload);
        }
    }
}
