/*
 * Admin endpoints for the firewall of one node, plus the automatic bans other parts of the panel
 * place. The panel stores the switch on the Server, port rules (FirewallRule) and addresses by
 * kind (FirewallSource: admin, allow, blocked); NodeStateBuilder turns them into the state's
 * Firewall message, so every change ends in an asynchronous rollout of that node. An automatic
 * ban is logged in FirewallBanLog and becomes a blocked source whose expiry grows with the number
 * of bans of the same address on that node in the last RUECKBLICK; addresses that an admin or
 * allow source covers are never banned. A scheduled sweep on the leading instance deletes expired
 * sources and rolls the affected nodes out again, so the ban is lifted on the node as well.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.FirewallBanLog;
import com.galrono.kastra.domain.FirewallRule;
import com.galrono.kastra.domain.FirewallSource;
import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.FirewallBanLogRepository;
import com.galrono.kastra.repo.FirewallRuleRepository;
import com.galrono.kastra.repo.FirewallSourceRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.IpAdressen;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.access.prepost.PreAuthorize;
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
 * Die Firewall eines Nodes: Schalter, Portregeln, Adresslisten und Sperren.
 *
 * <p>Die Rechteprüfung steht an den Endpunkten und nicht an der Klasse, weil
 * {@link #banAutomatically} auch ohne angemeldeten Benutzer gerufen wird.
 */
@RestController
@RequestMapping("/api/v1/nodes/{serverId}/firewall")
public class FirewallController {

    /**
     * Logs the two background paths: a ban that is skipped because an admin or allow source covers
     * the address, and each sweep run that removed entries.
     */
    private static final Logger log = LoggerFactory.getLogger(FirewallController.class);

    /** Die Arten einer Quelle, wie NodeStateBuilder sie in den Zustand einsortiert. */
    static final String ADMIN = "admin";
    static final String ERLAUBT = "allow";
    static final String GESPERRT = "blocked";
    /**
     * The kinds accepted by quelleAnlegen. The kind is trimmed but not lowercased before this
     * lookup, so "Admin" or "BLOCKED" is rejected with VALIDATION_FAILED.
     */
    private static final Set<String> ARTEN = Set.of(ADMIN, ERLAUBT, GESPERRT);

    /**
     * Compared only after regelUebernehmen trims and lowercases the input, so " TCP " is stored as
     * "tcp", while "icmp" or a missing protocol is rejected.
     */
    private static final Set<String> PROTOKOLLE = Set.of("tcp", "udp");

    /** Dauer einer automatischen Sperre: die erste kurz, jede weitere im Rückblick länger. */
    private static final List<Duration> SPERRDAUER =
            List.of(Duration.ofHours(1), Duration.ofDays(1), Duration.ofDays(7));
    /** Wie weit zurück frühere Sperren derselben Adresse zählen. */
    private static final Duration RUECKBLICK = Duration.ofDays(30);

    private final ServerRepository servers;
    private final FirewallRuleRepository rules;
    private final FirewallSourceRepository sources;
    private final FirewallBanLogRepository banLog;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final Leadership leadership;

    public FirewallController(ServerRepository servers, FirewallRuleRepository rules,
                              FirewallSourceRepository sources, FirewallBanLogRepository banLog,
                              ApplyService apply, AuditService audit, CurrentUser currentUser,
                              Leadership leadership) {
        this.servers = servers;
        this.rules = rules;
        this.sources = sources;
        this.banLog = banLog;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.leadership = leadership;
    }

    // ==== Lesen ===============================================================================

    @Transactional(readOnly = true)
    @GetMapping
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> uebersicht(@PathVariable long serverId) {
        // The node is resolved first, so an unknown node answers NOT_FOUND rather than an empty
        // overview.
        Server server = server(serverId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serverId", serverId);
        m.put("hostname", server.getHostname());
        m.put("enabled", server.isFirewallEnabled());
        // The repository results are copied into new lists before sorting. Rules and sources then
        // appear in ascending id order whatever order the repository returns, and the repository's
        // own lists are never sorted in place.
        List<FirewallRule> regeln = new ArrayList<>(rules.findByServerId(serverId));
        regeln.sort(Comparator.comparing(FirewallRule::getId));
        m.put("rules", regeln.stream().map(FirewallController::regelOf).toList());
        List<FirewallSource> quellen = new ArrayList<>(sources.findByServerId(serverId));
        quellen.sort(Comparator.comparing(FirewallSource::getId));
        m.put("sources", quellen.stream().map(FirewallController::quelleOf).toList());
        return m;
    }

    /** Die Sperrgeschichte einer Adresse auf diesem Node, neueste zuerst. */
    @Transactional(readOnly = true)
    @GetMapping("/bans")
    @PreAuthorize("hasRole('ADMIN')")
    public List<Map<String, Object>> sperren(@PathVariable long serverId, @RequestParam String address) {
        // Called only to turn an unknown node into NOT_FOUND; the ban log below is queried by node
        // id and address alone.
        server(serverId);
        // The address is trimmed but not validated, the same form adresse() stores. An address
        // that was never banned, or an invalid one, yields an empty list rather than an error.
        return banLog.findByServerIdAndAddressOrderByBannedAtDesc(serverId, address.trim()).stream()
                .map(b -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", b.getId());
                    m.put("address", b.getAddress());
                    m.put("source", b.getSource());
                    m.put("reason", b.getReason());
                    m.put("line", b.getLine());
                    m.put("bannedAt", b.getBannedAt());
                    return m;
                }).toList();
    }

    // ==== Schalter und Regeln =================================================================

    public record SchalterRequest(Boolean enabled) {}

    @Transactional
    @PutMapping
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> schalten(@PathVariable long serverId, @RequestBody SchalterRequest body) {
        // The node is resolved before the body is checked, so an unknown node gives NOT_FOUND even
        // with an empty body. A missing flag is rejected rather than read as false, since unboxing
        // it below would otherwise throw.
        Server server = server(serverId);
        if (body == null || body.enabled() == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Es fehlt, ob die Firewall an sein soll. "
                    + "Es wurde nichts geändert.").field("enabled", "Pflichtfeld");
        }
        server.setFirewallEnabled(body.enabled());
        servers.save(server);
        // Order of every write here: save, audit, then queue the rollout through auftrag, whose
        // job id is the answer to the caller.
        protokollieren(serverId, body.enabled() ? "FIREWALL_ENABLE" : "FIREWALL_DISABLE", server.getHostname());
        return auftrag(serverId, body.enabled() ? "Firewall eingeschaltet" : "Firewall ausgeschaltet");
    }

    public record RegelRequest(String protocol, Integer port, List<String> sources, String comment,
                               Boolean enabled) {}

    @Transactional
    @PostMapping("/rules")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> regelAnlegen(@PathVariable long serverId, @RequestBody RegelRequest body) {
        // Nothing is persisted until rules.save, so a validation error in regelUebernehmen leaves
        // no half-built rule. The node lookup runs first, so NOT_FOUND wins over bad input.
        FirewallRule regel = new FirewallRule();
        regel.setServer(server(serverId));
        regelUebernehmen(regel, body);
        // The instance returned by save is kept for the audit text and the message.
        regel = rules.save(regel);
        protokollieren(serverId, "FIREWALL_RULE_CREATE", beschreibung(regel));
        return auftrag(serverId, "Firewall-Regel " + beschreibung(regel) + " angelegt");
    }

    @Transactional
    @PutMapping("/rules/{ruleId}")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> regelAendern(@PathVariable long serverId, @PathVariable long ruleId,
                                            @RequestBody RegelRequest body) {
        // regel() also checks that the rule belongs to this node, so a rule id of another node
        // answers NOT_FOUND instead of being changed.
        FirewallRule regel = regel(serverId, ruleId);
        regelUebernehmen(regel, body);
        rules.save(regel);
        protokollieren(serverId, "FIREWALL_RULE_UPDATE", beschreibung(regel));
        return auftrag(serverId, "Firewall-Regel " + beschreibung(regel) + " geändert");
    }

    @Transactional
    @DeleteMapping("/rules/{ruleId}")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> regelEntfernen(@PathVariable long serverId, @PathVariable long ruleId) {
        // The description is built from the deleted entity still held in memory, so audit and
        // message can still name protocol, port and sources.
        FirewallRule regel = regel(serverId, ruleId);
        rules.delete(regel);
        protokollieren(serverId, "FIREWALL_RULE_DELETE", beschreibung(regel));
        return auftrag(serverId, "Firewall-Regel " + beschreibung(regel) + " entfernt");
    }

    /** Prüft alles, bevor etwas an der Regel gesetzt wird. */
    private static void regelUebernehmen(FirewallRule regel, RegelRequest body) {
        // A null body ends up with an empty protocol and fails on this check, so the later
        // body.port() and body.sources() calls never see a null body.
        String protokoll = body == null || body.protocol() == null
                ? "" : body.protocol().trim().toLowerCase(Locale.ROOT);
        if (!PROTOKOLLE.contains(protokoll)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Das Protokoll \"" + protokoll
                    + "\" gibt es hier nicht. Es wurde nichts gespeichert.")
                    .field("protocol", "tcp oder udp").hint("Möglich sind tcp und udp.");
        }
        // Null is rejected together with out-of-range values: 0 and 65536 fail, 1 and 65535 pass.
        if (body.port() == null || body.port() < 1 || body.port() > 65535) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Der Port muss zwischen 1 und 65535 liegen. "
                    + "Es wurde nichts gespeichert.").field("port", "1 bis 65535");
        }
        List<String> quellen = new ArrayList<>();
        if (body.sources() != null) {
            for (String roh : body.sources()) {
                quellen.add(adresse(roh, true, "sources"));
            }
        }
        regel.setProtocol(protokoll);
        regel.setPort(body.port());
        // Keine Quelle heißt: der Port ist für alle offen.
        regel.setSources(quellen.toArray(String[]::new));
        // A blank comment is stored as null, not as an empty string; any other comment is
        // stripped.
        regel.setComment(body.comment() == null || body.comment().isBlank() ? null : body.comment().strip());
        // A missing flag means the rule is on; only an explicit false disables it.
        regel.setEnabled(body.enabled() == null || body.enabled());
    }

    // ==== Adresslisten ========================================================================

    public record QuelleRequest(String kind, String address, Instant expiresAt) {}

    @Transactional
    @PostMapping("/sources")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> quelleAnlegen(@PathVariable long serverId, @RequestBody QuelleRequest body) {
        Server server = server(serverId);
        // A null body or kind becomes an empty kind and is rejected here, before body.address() is
        // read.
        String art = body == null || body.kind() == null ? "" : body.kind().trim();
        if (!ARTEN.contains(art)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Die Art \"" + art
                    + "\" gibt es nicht. Es wurde nichts gespeichert.")
                    .field("kind", "admin, allow oder blocked");
        }
        // Accepts one address or a network with prefix, returned trimmed.
        String adresse = adresse(body.address(), true, "address");
        // An expiry is optional, but a given one must lie strictly after now, so a time equal to
        // now is rejected as well.
        if (body.expiresAt() != null && !body.expiresAt().isAfter(Instant.now())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Das Ablaufdatum liegt in der Vergangenheit. "
                    + "Es wurde nichts gespeichert.").field("expiresAt", "in der Zukunft");
        }
        if (sources.findByServerIdAndKindAndAddress(serverId, art, adresse).isPresent()) {
            throw KastraException.of(ErrorCode.CONFLICT, adresse + " steht bereits als " + art
                    + " auf dem Node. Es wurde nichts gespeichert.");
        }
        FirewallSource quelle = new FirewallSource();
        quelle.setServer(server);
        quelle.setKind(art);
        quelle.setAddress(adresse);
        quelle.setExpiresAt(body.expiresAt());
        sources.save(quelle);
        protokollieren(serverId, "FIREWALL_SOURCE_CREATE", art + " " + adresse);
        return auftrag(serverId, "Firewall: " + adresse + " als " + art + " eingetragen");
    }

    @Transactional
    @DeleteMapping("/sources/{sourceId}")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> quelleEntfernen(@PathVariable long serverId, @PathVariable long sourceId) {
        // Lookup by id, then the node check; an entry of another node answers the same NOT_FOUND
        // as a missing one.
        FirewallSource quelle = sources.findById(sourceId)
                .filter(q -> q.getServer().getId() == serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Eintrag gibt es auf dem Node nicht."));
        sources.delete(quelle);
        protokollieren(serverId, "FIREWALL_SOURCE_DELETE", quelle.getKind() + " " + quelle.getAddress());
        return auftrag(serverId, "Firewall: " + quelle.getAddress() + " als " + quelle.getKind() + " entfernt");
    }

    // ==== Automatische Sperren ================================================================

    /**
     * Sperrt eine Adresse auf einem Node, etwa nach wiederholten Fehlanmeldungen am Panel. Jede
     * Sperre wird protokolliert; wer im Rückblick schon gesperrt war, bleibt länger gesperrt.
     * Eine Adresse, die eine Admin- oder Erlaubt-Quelle des Nodes abdeckt, wird nicht gesperrt.
     *
     * @param source Wer sperrt, etwa {@code panel}.
     * @param line   Die auslösende Zeile, für das Protokoll.
     */
    @Transactional
    public void banAutomatically(long serverId, String addr, String source, String reason, String line) {
        // Resolving the node first makes a ban for an unknown node fail with NOT_FOUND.
        Server server = server(serverId);
        // Only a single address is accepted here, no prefix; invalid input throws
        // VALIDATION_FAILED before anything is logged.
        String adresse = adresse(addr, false, "address");
        // Every source of the node is scanned, but only admin and allow kinds can stop the ban,
        // tested with IpAdressen.deckt against the entry's address. Returning skips the ban log,
        // the blocked source, the audit entry and the rollout alike.
        for (FirewallSource q : sources.findByServerId(serverId)) {
            if ((ADMIN.equals(q.getKind()) || ERLAUBT.equals(q.getKind()))
                    && IpAdressen.deckt(q.getAddress(), adresse)) {
                log.warn("{} wird auf Node {} nicht gesperrt: {} {} deckt sie ab ({})",
                        adresse, server.getHostname(), q.getKind(), q.getAddress(), reason);
                return;
            }
        }
        Instant jetzt = Instant.now();
        // Counted before this ban is logged, so a first ban gets the first step.
        long frueher = banLog.countRecent(serverId, adresse, jetzt.minus(RUECKBLICK));
        // Worked: with 0 earlier bans in the last 30 days the index is 0 and the ban lasts one
        // hour; with 1 it lasts one day; with 2 or more the index is min(count, 2) = 2 and it
        // lasts seven days. Taking the minimum before the int cast keeps the index in range for
        // any count.
        Instant bis = jetzt.plus(SPERRDAUER.get((int) Math.min(frueher, SPERRDAUER.size() - 1)));

        // The log entry is written for every ban that passes the cover check, even when the
        // blocked source keeps a longer expiry below, so repeated bans keep counting toward the
        // longer steps.
        FirewallBanLog eintrag = new FirewallBanLog();
        eintrag.setServerId(serverId);
        eintrag.setAddress(adresse);
        eintrag.setSource(source);
        eintrag.setReason(reason);
        eintrag.setLine(line);
        eintrag.setBannedAt(jetzt);
        banLog.save(eintrag);

        // One blocked source per address and node is reused; a new one is built only when none
        // exists.
        FirewallSource quelle = sources.findByServerIdAndKindAndAddress(serverId, GESPERRT, adresse)
                .orElseGet(() -> {
                    FirewallSource neu = new FirewallSource();
                    neu.setServer(server);
                    neu.setKind(GESPERRT);
                    neu.setAddress(adresse);
                    return neu;
                });
        // Eine längere oder dauerhafte Sperre wird nicht verkürzt.
        if (quelle.getId() == null || (quelle.getExpiresAt() != null && quelle.getExpiresAt().isBefore(bis))) {
            quelle.setExpiresAt(bis);
        }
        sources.save(quelle);

        // The audit detail reports the expiry actually stored, which can be an older, longer one
        // rather than bis.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "FIREWALL_BAN", "server",
                String.valueOf(serverId), "OK", adresse + " bis " + quelle.getExpiresAt() + " (" + source + ": "
                        + reason + ")");
        // A disabled node gets no rollout; applyAsync would refuse it and roll this back.
        if (!"DISABLED".equals(server.getStatus())) {
            // Unlike the endpoints, the returned job is not used.
            apply.applyAsync(serverId, null, null, "Adresse " + adresse + " gesperrt");
        }
    }

    /**
     * Räumt abgelaufene Einträge weg und rollt die betroffenen Nodes aus, damit die Sperre auch
     * dort fällt. Nur die führende Instanz räumt.
     */
    @Scheduled(fixedDelay = 60_000, initialDelay = 60_000)
    @Transactional
    public void abgelaufeneAufheben() {
        // Instances that do not lead return at once. Spring's fixedDelay starts each run one
        // minute after the previous one ends, and the first run one minute after start.
        if (!leadership.istFuehrung()) {
            return;
        }
        // One query collects expired entries of all nodes at once, compared with the current time.
        List<FirewallSource> abgelaufen = sources.findByExpiresAtBefore(Instant.now());
        if (abgelaufen.isEmpty()) {
            return;
        }
        // Node ids are collected before deletion and kept once each in sorted order, so a node
        // with several expired entries is rolled out once.
        Set<Long> nodes = new TreeSet<>();
        for (FirewallSource q : abgelaufen) {
            nodes.add(q.getServer().getId());
        }
        sources.deleteAll(abgelaufen);
        log.info("{} abgelaufene Firewall-Einträge entfernt, Nodes {}", abgelaufen.size(), nodes);
        for (Long id : nodes) {
            // A node that no longer exists or is DISABLED gets no rollout; its expired entries are
            // deleted all the same.
            servers.findById(id)
                    .filter(s -> !"DISABLED".equals(s.getStatus()))
                    .ifPresent(s -> apply.applyAsync(id, null, null, "Abgelaufene Firewall-Einträge aufgehoben"));
        }
    }

    // ==== Hilfen ==============================================================================

    /** Eine Adresse, wahlweise mit Präfix; getrimmt, sonst VALIDATION_FAILED. */
    private static String adresse(String roh, boolean netzErlaubt, String feld) {
        // Null becomes empty and fails like any other invalid text. The returned trimmed string is
        // the form in which addresses are stored and compared.
        String a = roh == null ? "" : roh.trim();
        if (netzErlaubt ? !IpAdressen.gueltigMitPraefix(a) : !IpAdressen.gueltig(a)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "\"" + a + "\" ist keine gültige "
                    + (netzErlaubt ? "Adresse oder kein gültiges Netz" : "Adresse") + ". Es wurde nichts gespeichert.")
                    .field(feld, netzErlaubt ? "IPv4/IPv6, wahlweise mit /Präfix" : "IPv4 oder IPv6")
                    .hint("Etwa 203.0.113.5 oder 203.0.113.0/24.");
        }
        return a;
    }

    /**
     * Queues the rollout of the node and returns only the new job's id, which every admin write
     * endpoint gives back as its answer.
     */
    private Map<String, Object> auftrag(long serverId, String grund) {
        Job job = apply.applyAsync(serverId, null, null, grund);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("jobId", job.getId());
        return m;
    }

    /**
     * Used only after a write succeeded, so the result is always OK and the target is the node id.
     */
    private void protokollieren(long serverId, String aktion, String detail) {
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), aktion, "server",
                String.valueOf(serverId), "OK", detail);
    }

    private Server server(long serverId) {
        return servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
    }

    /**
     * Filters by node, so a rule id from another node is NOT_FOUND.
     */
    private FirewallRule regel(long serverId, long ruleId) {
        return rules.findById(ruleId)
                .filter(r -> r.getServer().getId() == serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Regel gibt es auf dem Node nicht."));
    }

    private static String beschreibung(FirewallRule r) {
        return r.getProtocol() + "/" + r.getPort()
                + (r.getSources() == null || r.getSources().length == 0 ? "" : " von " + String.join(", ", r.getSources()));
    }

    private static Map<String, Object> regelOf(FirewallRule r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.getId());
        m.put("protocol", r.getProtocol());
        m.put("port", r.getPort());
        // Null sources appear as an empty list, which for a rule means the port is open to all.
        m.put("sources", r.getSources() == null ? List.of() : List.of(r.getSources()));
        m.put("comment", r.getComment());
        m.put("enabled", r.isEnabled());
        return m;
    }

    private static Map<String, Object> quelleOf(FirewallSource q) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", q.getId());
        m.put("kind", q.getKind());
        m.put("address", q.getAddress());
        m.put("expiresAt", q.getExpiresAt());
        return m;
    }
}
