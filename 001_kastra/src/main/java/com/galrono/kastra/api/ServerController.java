/*
 * Admin endpoints for the nodes themselves: the list the dashboard also shows, one node with its
 * facts and heartbeat figures, taking a node out of service and back, and a rollout by hand.
 * A node's settings (label, roles, service switches, mail hostname, webmail PHP version, retention
 * days, WireGuard configuration) and its backup storage targets are changed here, each change
 * audited and followed by a rollout; stored secrets of a target are never returned.
 * Nodes are never created here; an agent enrols itself with a bootstrap token. Disabling stores
 * DISABLED in its own transaction through the self proxy and only then cuts a stream held by this
 * instance, so an agent that reconnects at once already meets the stored status; a stream held by
 * another instance is cut there on its next heartbeat. Enabling sets the node OFFLINE until its
 * agent connects again. nodeFehler is the shared shape in which controllers report a node that
 * could not be asked.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.cluster.ClusterRouting;
import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.StorageTarget;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.StorageTargetRepository;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Names;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.domain.Sort;
import org.springframework.security.access.prepost.PreAuthorize;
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
 * Die Nodes: Liste, Einzelansicht, Einstellungen, Sicherungsspeicher, Stilllegen und
 * Wiederaufnehmen, Rollout von Hand.
 */
@RestController
@RequestMapping("/api/v1/nodes")
@PreAuthorize("hasRole('ADMIN')")
public class ServerController {

    private static final Logger log = LoggerFactory.getLogger(ServerController.class);

    /** Der Grund, mit dem der Strom eines stillgelegten Nodes getrennt wird. */
    private static final String STILLGELEGT = "Dieser Node ist stillgelegt.";

    /** Die Rollen, nach denen der Code fragt. */
    private static final Set<String> ROLLEN = Set.of("web", "mail", "dns", "db");

    /** Die Speicherarten, die MoveService und BackupService unterscheiden, dazu die Netzfreigaben. */
    private static final Set<String> SPEICHERARTEN = Set.of("local", "s3", "nfs", "cifs");

    private final ServerRepository servers;
    private final StorageTargetRepository storageTargets;
    private final AgentRegistry registry;
    private final ClusterRouting routing;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final ObjectProvider<ServerController> self;
    /** Liest die als JSON gespeicherten Fakten für die Einzelansicht. */
    private final ObjectMapper json = new ObjectMapper();

    public ServerController(ServerRepository servers, StorageTargetRepository storageTargets,
                            AgentRegistry registry, ClusterRouting routing,
                            ApplyService apply, AuditService audit, CurrentUser currentUser,
                            ObjectProvider<ServerController> self) {
        this.servers = servers;
        this.storageTargets = storageTargets;
        this.registry = registry;
        this.routing = routing;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.self = self;
    }

    /** Alle Nodes nach Hostname, mit Zustand und den Werten des letzten Herzschlags. */
    @Transactional(readOnly = true)
    @GetMapping
    public List<Map<String, Object>> list() {
        return servers.findAll(Sort.by("hostname")).stream().map(this::zeile).toList();
    }

    /** Ein Node mit allem, was er beim Verbinden und im Herzschlag meldet. */
    @Transactional(readOnly = true)
    @GetMapping("/{serverId}")
    public Map<String, Object> detail(@PathVariable long serverId) {
        Server s = server(serverId);
        Map<String, Object> m = zeile(s);
        m.put("enrolledAt", s.getEnrolledAt());
        m.put("osId", s.getOsId());
        m.put("osVersion", s.getOsVersion());
        m.put("kernel", s.getKernel());
        m.put("architecture", s.getArchitecture());
        m.put("wwwFilesystem", s.getWwwFilesystem());
        m.put("containerSubnets", s.getContainerSubnets());
        m.put("mariadbSocket", s.getMariadbSocket());
        m.put("swapTotalBytes", s.getSwapTotalBytes());
        m.put("oomKills", s.getOomKills());
        m.put("firewallEnabled", s.isFirewallEnabled());
        m.put("crowdsecEnabled", s.isCrowdsecEnabled());
        m.put("avEnabled", s.isAvEnabled());
        m.put("ftpEnabled", s.isFtpEnabled());
        m.put("mailEnabled", s.isMailEnabled());
        m.put("updatesEnabled", s.isUpdatesEnabled());
        m.put("mailHostname", s.getMailHostname());
        m.put("webmailPhpVersion", s.getWebmailPhpVersion());
        m.put("jobKeepDays", s.getJobKeepDays());
        m.put("logKeepDays", s.getLogKeepDays());
        m.put("wireguardConfigSet", gesetzt(s.getWireguardConfig()));
        m.put("defaultPhpVersion", s.getDefaultPhpVersion());
        m.put("defaultNodeVersion", s.getDefaultNodeVersion());
        m.put("facts", fakten(s));
        return m;
    }

    /** Was sich an einem Node einstellen lässt; ein fehlendes Feld bleibt, wie es ist. */
    public record NodeRequest(String label, List<String> roles, Boolean ftpEnabled, Boolean crowdsecEnabled,
                              Boolean mailEnabled, Boolean updatesEnabled, String mailHostname,
                              String webmailPhpVersion, Integer jobKeepDays, Integer logKeepDays,
                              String wireguardConfig) {}

    /**
     * Ändert die Einstellungen des Nodes und rollt seinen Soll-Zustand aus. Alles wird geprüft,
     * bevor etwas gesetzt wird; ein leerer Text löscht den Wert.
     */
    @Transactional
    @PutMapping("/{serverId}")
    public Map<String, Object> aendern(@PathVariable long serverId, @RequestBody NodeRequest body) {
        Server s = server(serverId);
        Set<String> rollen = body.roles() == null ? null : rollen(body.roles());
        String mailHostname = body.mailHostname() == null || body.mailHostname().isBlank()
                ? null : Names.requireHostname(body.mailHostname());
        String webmailPhp = body.webmailPhpVersion() == null || body.webmailPhpVersion().isBlank()
                ? null : VhostService.phpFassung(s, body.webmailPhpVersion());
        tage(body.jobKeepDays(), "jobKeepDays");
        tage(body.logKeepDays(), "logKeepDays");

        List<String> geaendert = new ArrayList<>();
        if (body.label() != null) {
            s.setLabel(leer(body.label()));
            geaendert.add("label");
        }
        if (rollen != null) {
            s.getRoles().clear();
            s.getRoles().addAll(rollen);
            geaendert.add("roles " + new TreeSet<>(rollen));
        }
        if (body.ftpEnabled() != null) {
            s.setFtpEnabled(body.ftpEnabled());
            geaendert.add("ftpEnabled " + body.ftpEnabled());
        }
        if (body.crowdsecEnabled() != null) {
            s.setCrowdsecEnabled(body.crowdsecEnabled());
            geaendert.add("crowdsecEnabled " + body.crowdsecEnabled());
        }
        if (body.mailEnabled() != null) {
            s.setMailEnabled(body.mailEnabled());
            geaendert.add("mailEnabled " + body.mailEnabled());
        }
        if (body.updatesEnabled() != null) {
            s.setUpdatesEnabled(body.updatesEnabled());
            geaendert.add("updatesEnabled " + body.updatesEnabled());
        }
        if (body.mailHostname() != null) {
            s.setMailHostname(mailHostname);
            geaendert.add("mailHostname");
        }
        if (body.webmailPhpVersion() != null) {
            s.setWebmailPhpVersion(webmailPhp);
            geaendert.add("webmailPhpVersion");
        }
        if (body.jobKeepDays() != null) {
            s.setJobKeepDays(body.jobKeepDays());
            geaendert.add("jobKeepDays " + body.jobKeepDays());
        }
        if (body.logKeepDays() != null) {
            s.setLogKeepDays(body.logKeepDays());
            geaendert.add("logKeepDays " + body.logKeepDays());
        }
        if (body.wireguardConfig() != null) {
            s.setWireguardConfig(geheim(body.wireguardConfig()));
            geaendert.add("wireguardConfig");
        }
        servers.save(s);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "NODE_UPDATE", "server",
                String.valueOf(serverId), "OK", s.getHostname() + ": " + String.join(", ", geaendert));
        apply.applyAsync(serverId, null, null, "Node-Einstellungen geändert");
        return detail(serverId);
    }

    /** Die Sicherungsspeicher des Nodes, ohne ihre Geheimnisse. */
    @Transactional(readOnly = true)
    @GetMapping("/{serverId}/storage-targets")
    public List<Map<String, Object>> speicherListe(@PathVariable long serverId) {
        server(serverId);
        return storageTargets.findByServerId(serverId).stream()
                .sorted(Comparator.comparing(StorageTarget::getId)).map(ServerController::speicher).toList();
    }

    /** Ein Sicherungsspeicher mit den Feldern, die der Soll-Zustand dem Node schickt. */
    public record SpeicherRequest(String type, String host, String sharePath, String s3Endpoint, String s3Bucket,
                                  String repository, String username, String extraOptions, Boolean ueberTunnel,
                                  String wireguardConfig, String sshKnownHost, String password,
                                  String s3AccessKey, String s3SecretKey, String sshPrivateKey) {}

    /** Legt einen Sicherungsspeicher an und rollt den Soll-Zustand aus. */
    @Transactional
    @PostMapping("/{serverId}/storage-targets")
    public Map<String, Object> speicherAnlegen(@PathVariable long serverId, @RequestBody SpeicherRequest body) {
        Server s = server(serverId);
        String typ = body.type() == null ? "" : body.type().trim().toLowerCase(Locale.ROOT);
        if (!SPEICHERARTEN.contains(typ)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Speicherart \"" + body.type() + "\" gibt es nicht. Es wurde nichts angelegt.")
                    .hint("Möglich sind local, s3, nfs und cifs.").field("type", "Unbekannte Art");
        }
        // The fields MoveService compares for the type: s3 by endpoint and bucket, local by path,
        // a network share by host and path.
        if ("s3".equals(typ)) {
            pflicht(body.s3Endpoint(), "s3Endpoint");
            pflicht(body.s3Bucket(), "s3Bucket");
        } else {
            if (!"local".equals(typ)) {
                pflicht(body.host(), "host");
            }
            pflicht(body.sharePath(), "sharePath");
        }
        StorageTarget t = new StorageTarget();
        t.setServer(s);
        t.setType(typ);
        t.setHost(leer(body.host()));
        t.setSharePath(leer(body.sharePath()));
        t.setS3Endpoint(leer(body.s3Endpoint()));
        t.setS3Bucket(leer(body.s3Bucket()));
        t.setRepository(leer(body.repository()));
        t.setUsername(leer(body.username()));
        t.setExtraOptions(leer(body.extraOptions()));
        t.setUeberTunnel(Boolean.TRUE.equals(body.ueberTunnel()));
        t.setWireguardConfig(geheim(body.wireguardConfig()));
        t.setSshKnownHost(leer(body.sshKnownHost()));
        t.setPassword(geheim(body.password()));
        t.setS3AccessKey(geheim(body.s3AccessKey()));
        t.setS3SecretKey(geheim(body.s3SecretKey()));
        t.setSshPrivateKey(geheim(body.sshPrivateKey()));
        t = storageTargets.save(t);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "STORAGE_TARGET_CREATE", "server",
                String.valueOf(serverId), "OK", beschreibung(t));
        Job job = apply.applyAsync(serverId, null, null, "Sicherungsspeicher " + beschreibung(t) + " angelegt");
        Map<String, Object> m = speicher(t);
        m.put("jobId", job.getId());
        return m;
    }

    /** Entfernt einen Sicherungsspeicher des Nodes und rollt den Soll-Zustand aus. */
    @Transactional
    @DeleteMapping("/{serverId}/storage-targets/{id}")
    public Map<String, Object> speicherEntfernen(@PathVariable long serverId, @PathVariable long id) {
        StorageTarget t = storageTargets.findById(id)
                .filter(x -> x.getServer().getId() == serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Diesen Sicherungsspeicher gibt es auf dem Node nicht."));
        storageTargets.delete(t);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "STORAGE_TARGET_DELETE", "server",
                String.valueOf(serverId), "OK", beschreibung(t));
        Job job = apply.applyAsync(serverId, null, null, "Sicherungsspeicher " + beschreibung(t) + " entfernt");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("jobId", job.getId());
        return m;
    }

    /**
     * Legt den Node still: er bekommt keine Rollouts mehr, und sein Agent wird abgewiesen. Ein
     * hier offener Strom wird sofort getrennt.
     */
    @PostMapping("/{serverId}/disable")
    public Map<String, Object> disable(@PathVariable long serverId) {
        // Stored and committed first, so a reconnect after the cut is already refused by the
        // identity check on Hello.
        self.getObject().statusSetzen(serverId, "DISABLED");
        if (registry.trennen(serverId, STILLGELEGT)) {
            routing.freigeben(serverId);
            log.warn("Node {} stillgelegt - Strom getrennt", serverId);
        }
        return self.getObject().detail(serverId);
    }

    /**
     * Nimmt einen stillgelegten Node wieder auf. Er gilt als nicht verbunden, bis sein Agent
     * sich meldet; beim Verbinden bekommt er seinen Soll-Zustand.
     */
    @PostMapping("/{serverId}/enable")
    public Map<String, Object> enable(@PathVariable long serverId) {
        self.getObject().statusSetzen(serverId, "OFFLINE");
        return self.getObject().detail(serverId);
    }

    /** Setzt den Status und trägt das ins Audit ein; nur DISABLED und die Aufhebung. */
    @Transactional
    public void statusSetzen(long serverId, String status) {
        Server s = server(serverId);
        boolean stilllegen = "DISABLED".equals(status);
        // Enabling only lifts DISABLED; a node that is not disabled keeps its status.
        if (!stilllegen && !"DISABLED".equals(s.getStatus())) {
            return;
        }
        s.setStatus(status);
        servers.save(s);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                stilllegen ? "NODE_DISABLE" : "NODE_ENABLE", "server", String.valueOf(serverId), "OK",
                s.getHostname());
    }

    /** "Jetzt ausrollen": der vollständige Soll-Zustand als Auftrag. */
    @PostMapping("/{serverId}/apply")
    public Map<String, Object> ausrollen(@PathVariable long serverId) {
        Job job = apply.applyAsync(serverId, null, null, "Rollout von Hand angestoßen");
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "NODE_APPLY",
                "server", String.valueOf(serverId), "OK", "Aufgabe " + job.getId());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("jobId", job.getId());
        m.put("status", job.getStatus());
        return m;
    }

    /**
     * Was ein Controller zurückgibt, wenn der Node nicht zu befragen war: die Meldung, bei einer
     * KastraException auch Code und Hinweis.
     */
    public static Map<String, Object> nodeFehler(Exception e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fehler", e.getMessage() == null ? e.toString() : e.getMessage());
        if (e instanceof KastraException k) {
            if (k.code() != null) {
                m.put("code", k.code().name());
            }
            if (k.hint() != null && !k.hint().isBlank()) {
                m.put("hinweis", k.hint());
            }
        }
        return m;
    }

    private Map<String, Object> zeile(Server s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.getId());
        m.put("hostname", s.getHostname());
        m.put("label", s.getLabel());
        m.put("status", s.getStatus());
        // Local stream or a session row of another instance.
        m.put("connected", apply.verbunden(s.getId()));
        m.put("roles", s.getRoles() == null ? List.of() : List.copyOf(new TreeSet<>(s.getRoles())));
        m.put("agentVersion", s.getAgentVersion());
        m.put("lastSeen", s.getLastSeen());
        m.put("ipv4", s.getIpv4() == null ? List.of() : List.of(s.getIpv4()));
        m.put("ipv6", s.getIpv6() == null ? List.of() : List.of(s.getIpv6()));
        m.put("cpuCores", s.getCpuCores());
        m.put("memoryTotalBytes", s.getMemoryTotalBytes());
        m.put("memoryAvailableBytes", s.getMemoryAvailableBytes());
        m.put("diskTotalBytes", s.getDiskTotalBytes());
        m.put("diskFreeBytes", s.getDiskFreeBytes());
        m.put("load1", s.getLoad1());
        m.put("desiredGeneration", s.getDesiredGeneration());
        m.put("appliedGeneration", s.getAppliedGeneration());
        return m;
    }

    /** Die gespeicherten Fakten als Objekt; unlesbar oder fehlend ergibt {@code null}. */
    private Object fakten(Server s) {
        if (s.getFacts() == null || s.getFacts().isBlank()) {
            return null;
        }
        try {
            return json.readValue(s.getFacts(), Map.class);
        } catch (Exception e) {
            log.warn("Fakten von Node {} nicht lesbar", s.getId(), e);
            return null;
        }
    }

    /** Bekannte Rollen, klein geschrieben und ohne Doppelte. */
    private static Set<String> rollen(List<String> gewuenscht) {
        Set<String> rollen = new LinkedHashSet<>();
        for (String r : gewuenscht) {
            String rolle = r == null ? "" : r.trim().toLowerCase(Locale.ROOT);
            if (!ROLLEN.contains(rolle)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Die Rolle \"" + r + "\" gibt es nicht. Es wurde nichts geändert.")
                        .hint("Möglich sind web, mail, dns und db.").field("roles", "Unbekannte Rolle");
            }
            rollen.add(rolle);
        }
        return rollen;
    }

    private static void tage(Integer tage, String feld) {
        if (tage != null && tage < 1) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Aufbewahrung muss mindestens einen Tag betragen. Es wurde nichts geändert.")
                    .field(feld, "mindestens 1");
        }
    }

    private static void pflicht(String wert, String feld) {
        if (wert == null || wert.isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Für diese Speicherart fehlt " + feld + ". Es wurde nichts angelegt.").field(feld, "Pflichtfeld");
        }
    }

    /** Ein leerer Text gilt als nicht gesetzt. */
    private static String leer(String wert) {
        return wert == null || wert.isBlank() ? null : wert.trim();
    }

    /** Geheimnisse und Konfigurationen bleiben, wie sie kommen; leer gilt als nicht gesetzt. */
    private static String geheim(String wert) {
        return gesetzt(wert) ? wert : null;
    }

    private static boolean gesetzt(String wert) {
        return wert != null && !wert.isBlank();
    }

    /** Wie MoveService ihn nennt: s3 mit Endpunkt/Bucket, sonst Host:Pfad. */
    private static String beschreibung(StorageTarget t) {
        return "s3".equals(t.getType()) ? "s3 " + t.getS3Endpoint() + "/" + t.getS3Bucket()
                : t.getType() + " " + (t.getHost() == null ? "" : t.getHost()) + ":" + t.getSharePath();
    }

    /** Ein Speicher ohne Passwort, Schlüssel und WireGuard-Konfiguration; nur ob sie gesetzt sind. */
    private static Map<String, Object> speicher(StorageTarget t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.getId());
        m.put("type", t.getType());
        m.put("host", t.getHost());
        m.put("sharePath", t.getSharePath());
        m.put("s3Endpoint", t.getS3Endpoint());
        m.put("s3Bucket", t.getS3Bucket());
        m.put("repository", t.getRepository());
        m.put("username", t.getUsername());
        m.put("extraOptions", t.getExtraOptions());
        m.put("ueberTunnel", t.isUeberTunnel());
        m.put("sshKnownHost", t.getSshKnownHost());
        m.put("passwordSet", gesetzt(t.getPassword()));
        m.put("s3AccessKeySet", gesetzt(t.getS3AccessKey()));
        m.put("s3SecretKeySet", gesetzt(t.getS3SecretKey()));
        m.put("sshPrivateKeySet", gesetzt(t.getSshPrivateKey()));
        m.put("wireguardConfigSet", gesetzt(t.getWireguardConfig()));
        return m;
    }

    private Server server(long serverId) {
        return servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
    }
}
