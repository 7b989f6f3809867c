/*
 * Keeps the database side of a domain move, as MoveState does for subscription moves. lage reads,
 * in one read-only transaction, everything the group computation, the plan and the preflight need:
 * both nodes, every subscription on them, and the domains, databases, cron jobs, FTP/SSH users and
 * mail domains of the subscriptions on the source node, plus WildFly and the subscriptions already
 * in a running move. anlegen stores the move with its plan as JSON in DomainMove.gruppe and marks
 * the moving domains; plan reads that JSON back. The writing steps of DomainMoveExecutor each run
 * in their own REQUIRES_NEW transaction: umhaengen points every row of the group at its target
 * subscription (and on a node change at the target node, with new internal ports and the copies
 * of those ports following them), zurueckhaengen undoes exactly that from
 * the old values the plan keeps, dnsUmschreiben swaps the web addresses of the moving names, and
 * the small setters record phase, job, snapshot and outcome.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.Cronjob;
import com.galrono.kastra.domain.CustomConfig;
import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.DbUser;
import com.galrono.kastra.domain.DnsRecord;
import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.DomainMove;
import com.galrono.kastra.domain.FtpUser;
import com.galrono.kastra.domain.MailArchiv;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.PortAllocation;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.SftpUser;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.SubscriptionMove;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostRoute;
import com.galrono.kastra.domain.WildflyInstance;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.CronjobRepository;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.DnsRecordRepository;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.DockerSettingsRepository;
import com.galrono.kastra.repo.DomainMoveRepository;
import com.galrono.kastra.repo.FtpUserRepository;
import com.galrono.kastra.repo.GitRepositoryRepository;
import com.galrono.kastra.repo.MailArchivRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.PortAllocationRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SftpUserRepository;
import com.galrono.kastra.repo.SubscriptionMoveRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.repo.VhostRouteRepository;
import com.galrono.kastra.repo.WildflyInstanceRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Der Datenbank-Stand eines Domain-Umzugs: der Bestand vorher, der gespeicherte Plan und jeder
 * Schritt in einer eigenen, kurzen Transaktion. Die Schritte selbst stehen beim
 * {@link DomainMoveExecutor}.
 */
@Component
public class DomainMoveState {

    /** Status eines laufenden Umzugs. */
    static final String RUNNING = "RUNNING";

    /**
     * Holds the DomainMove rows; their gruppe column carries the plan as JSON, which anlegen,
     * erledigt and umhaengen write and plan reads back.
     */
    private final DomainMoveRepository moves;
    /**
     * Read only in lage: the subscriptions of running subscription moves are blocked as well.
     */
    private final SubscriptionMoveRepository subscriptionMoves;
    private final VhostRepository vhosts;
    private final SubscriptionRepository subscriptions;
    private final ServerRepository servers;
    private final DbInstanceRepository databases;
    private final CronjobRepository cronjobs;
    private final FtpUserRepository ftpUsers;
    private final SftpUserRepository sftpUsers;
    private final MailDomainRepository mailDomains;
    /**
     * Used only in lage to tell whether a mail domain's archive is captured; a mail domain without
     * an archive row counts as not captured.
     */
    private final MailArchivRepository mailArchive;
    private final WildflyInstanceRepository wildflies;
    private final DnsZoneRepository dnsZones;
    private final DnsRecordRepository dnsRecords;
    private final CertificateRepository certificates;
    /**
     * Used only in lage: repositories are counted per domain so each DomainInfo carries its number
     * of git repositories.
     */
    private final GitRepositoryRepository gitRepos;
    /**
     * Keyed by the vhost id: lage reads the compose YAML of container domains from it, and
     * portKopien rewrites the published port there.
     */
    private final DockerSettingsRepository dockerSettings;
    /**
     * Routes serve twice: lage collects their upstreams, and portKopien rewrites route ports that
     * copy a moved allocation.
     */
    private final VhostRouteRepository routes;
    /**
     * On a node change umhaengen moves each allocation of a moving domain through ports.umziehen,
     * and zurueckhaengen restores it through ports.zuruecksetzen using the old value recorded in
     * the plan.
     */
    private final PortAllocationRepository portAllocations;
    private final PortService ports;
    /** The further names (www., aliases) a certificate issued again on the target must cover. */
    private final WwwName www;
    private final AuditService audit;
    /** Writes and reads the plan in DomainMove.gruppe, and reads the facts blob of a node. */
    private final ObjectMapper json = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public DomainMoveState(DomainMoveRepository moves, SubscriptionMoveRepository subscriptionMoves,
            VhostRepository vhosts, SubscriptionRepository subscriptions, ServerRepository servers,
            DbInstanceRepository databases, CronjobRepository cronjobs, FtpUserRepository ftpUsers,
            SftpUserRepository sftpUsers, MailDomainRepository mailDomains, MailArchivRepository mailArchive,
            WildflyInstanceRepository wildflies, DnsZoneRepository dnsZones, DnsRecordRepository dnsRecords,
            CertificateRepository certificates, GitRepositoryRepository gitRepos,
            DockerSettingsRepository dockerSettings, VhostRouteRepository routes,
            PortAllocationRepository portAllocations, PortService ports, WwwName www, AuditService audit) {
        this.moves = moves;
        this.subscriptionMoves = subscriptionMoves;
        this.vhosts = vhosts;
        this.subscriptions = subscriptions;
        this.servers = servers;
        this.databases = databases;
        this.cronjobs = cronjobs;
        this.ftpUsers = ftpUsers;
        this.sftpUsers = sftpUsers;
        this.mailDomains = mailDomains;
        this.mailArchive = mailArchive;
        this.wildflies = wildflies;
        this.dnsZones = dnsZones;
        this.dnsRecords = dnsRecords;
        this.certificates = certificates;
        this.gitRepos = gitRepos;
        this.dockerSettings = dockerSettings;
        this.routes = routes;
        this.portAllocations = portAllocations;
        this.ports = ports;
        this.www = www;
        this.audit = audit;
    }

    // ---------- Bestand ---------------------------------------------------------------

    /**
     * Liest den Bestand für den Umzug der Domain in die Ziel-Subscription: beide Nodes, alle
     * Subscriptions darauf und alles, was auf dem Quell-Node zur Gruppe gehören kann.
     */
    @Transactional(readOnly = true)
    public DomainMoveLage lage(long vhostId, long zielSubId) {
        // The source subscription is not passed in; it is always the subscription that owns the
        // chosen start domain.
        Vhost start = vhosts.findById(vhostId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Domain gibt es nicht."));
        Subscription quellSub = start.getSubscription();
        Subscription zielSub = subscriptions.findById(zielSubId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Ziel-Subscription gibt es nicht."));
        // Moving into the subscription that already holds the domain is rejected with a field
        // error on targetSubscriptionId.
        if (quellSub.getId().equals(zielSub.getId())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Die Domain liegt schon in dieser Subscription.")
                    .field("targetSubscriptionId", "Bitte eine andere Subscription wählen.");
        }
        // Both subscriptions need a node before anything else is read, because every later query
        // is scoped by node id.
        if (quellSub.getServer() == null || zielSub.getServer() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED)
                    .hint("Quell- und Ziel-Subscription brauchen einen Node.");
        }
        // Source and target may be the same node; that case is a move between subscriptions on one
        // machine.
        Server quelle = quellSub.getServer();
        Server ziel = zielSub.getServer();

        // Every subscription of both nodes: the source ones can join the group, the target ones
        // are the possible destinations.
        Map<Long, Subscription> alle = new LinkedHashMap<>();
        // The source node's subscriptions come first; putIfAbsent keeps the entries already read
        // when both nodes are the same and the second query returns the same rows.
        subscriptions.findByServerId(quelle.getId()).forEach(s -> alle.put(s.getId(), s));
        subscriptions.findByServerId(ziel.getId()).forEach(s -> alle.putIfAbsent(s.getId(), s));

        // All zones are loaded once and passed to domain(), which searches them for each hostname.
        List<DnsZone> zonen = dnsZones.findAll();
        Map<Long, DomainMoveLage.Sub> subs = new LinkedHashMap<>();
        List<DomainMoveLage.DomainInfo> domains = new ArrayList<>();
        List<DomainMoveLage.DbInfo> dbs = new ArrayList<>();
        List<DomainMoveLage.CronInfo> crons = new ArrayList<>();
        List<DomainMoveLage.ZugangInfo> zugaenge = new ArrayList<>();
        List<DomainMoveLage.MailInfo> mail = new ArrayList<>();
        // Every subscription of both nodes gets a Sub summary with counts and limits, but only the
        // source node's subscriptions contribute domains, databases, cron jobs, users and mail
        // domains.
        for (Subscription s : alle.values()) {
            List<Vhost> vs = vhosts.findBySubscriptionId(s.getId());
            List<DbInstance> ds = databases.findBySubscriptionId(s.getId());
            List<MailDomain> ms = mailDomains.findBySubscriptionId(s.getId());
            subs.put(s.getId(), sub(s, vs, ds, ms));
            // Target-only subscriptions stop here; they are possible destinations, never part of
            // the moving group.
            if (!s.getServer().getId().equals(quelle.getId())) {
                continue;
            }
            // Repository counts per domain id, e.g. two repositories on domain 7 and one on domain
            // 9 give {7: 2, 9: 1}.
            Map<Long, Long> git = gitRepos.findBySubscription(s.getId()).stream()
                    .collect(Collectors.groupingBy(r -> r.getVhost().getId(), Collectors.counting()));
            for (Vhost v : vs) {
                // A domain without repositories gets 0 from getOrDefault.
                domains.add(domain(v, zonen, git.getOrDefault(v.getId(), 0L).intValue()));
            }
            for (DbInstance d : ds) {
                // The set records which domains a database is attached to, so the group
                // computation can keep a database with its domains.
                Set<Long> vhostIds = new LinkedHashSet<>();
                d.getVhosts().forEach(v -> vhostIds.add(v.getId()));
                dbs.add(new DomainMoveLage.DbInfo(d.getId(), d.getName(), s.getId(), vhostIds, d.getSizeBytes()));
            }
            for (Cronjob c : cronjobs.findBySubscriptionId(s.getId())) {
                // A cron job without a domain carries a null domain id.
                crons.add(new DomainMoveLage.CronInfo(c.getId(), s.getId(),
                        c.getVhost() == null ? null : c.getVhost().getId(), c.getCommand()));
            }
            for (FtpUser u : ftpUsers.findBySubscriptionIdOrderByUsername(s.getId())) {
                zugaenge.add(new DomainMoveLage.ZugangInfo("ftp", u.getId(), s.getId(),
                        u.getVhost() == null ? null : u.getVhost().getId(), u.getUsername(), u.getHomeSubpath()));
            }
            for (SftpUser u : sftpUsers.findBySubscriptionId(s.getId())) {
                // SSH users are never tied to a domain here, so their domain id is always null.
                zugaenge.add(new DomainMoveLage.ZugangInfo("ssh", u.getId(), s.getId(), null,
                        u.getUsername(), u.getHomeSubpath()));
            }
            for (MailDomain m : ms) {
                // Besides ids and name, the mail entry carries its node, its mailbox count and
                // whether its archive is captured.
                mail.add(new DomainMoveLage.MailInfo(m.getId(), s.getId(),
                        m.getVhost() == null ? null : m.getVhost().getId(), m.getName(),
                        m.getServer() == null ? null : m.getServer().getId(), m.getMailboxes().size(),
                        mailArchive.findByMailDomainId(m.getId()).map(MailArchiv::isErfasst).orElse(false)));
            }
        }

        // The source node's WildFly, or null when the node has none.
        DomainMoveLage.WildflyInfo wildfly = wildflies.findByServerId(quelle.getId())
                .map(w -> new DomainMoveLage.WildflyInfo(w.getId(), w.getVersion(), w.getHttpPort(),
                        w.getHttpsPort(), w.getManagementPort(), w.getHeap()))
                .orElse(null);

        // Domain moves and subscription moves both block.
        Set<Long> laufend = new LinkedHashSet<>(laufend());
        // Subscription moves block only their own subscription, added to the ids collected from
        // running domain moves.
        for (SubscriptionMove m : subscriptionMoves.findByStatusOrderByIdDesc(RUNNING)) {
            laufend.add(m.getSubscription().getId());
        }

        // The target's own Sub is looked up from the map built above; the final flag says whether
        // the target node already has a WildFly.
        return new DomainMoveLage(vhostId, knoten(quelle), knoten(ziel), subs.get(zielSub.getId()), subs,
                domains, dbs, crons, zugaenge, mail, wildfly,
                wildflies.findByServerId(ziel.getId()).isPresent(), laufend);
    }

    /** Counts and limits of one subscription; the limits come from its plan and are null without one. */
    private static DomainMoveLage.Sub sub(Subscription s, List<Vhost> vs, List<DbInstance> ds, List<MailDomain> ms) {
        // Distinct Redis database indexes used by the subscription's domains, in first-seen order.
        Set<Integer> redis = new LinkedHashSet<>();
        vs.stream().filter(v -> v.getRedisDb() != null).forEach(v -> redis.add(v.getRedisDb()));
        // Without a subscription plan the domain, database and mailbox limits are all null.
        var plan = s.getPlan();
        // The domain count covers only domains without a parent, the mailbox count sums over every
        // mail domain of the subscription.
        return new DomainMoveLage.Sub(s.getId(), s.getName(),
                s.getCustomer() == null ? null : s.getCustomer().getId(),
                s.getCustomer() == null ? null : s.getCustomer().getName(),
                s.getUnixUser(), s.getHomeDir(), s.getServer() == null ? null : s.getServer().getId(),
                s.isSuspended(),
                plan == null ? null : plan.getMaxDomains(),
                plan == null ? null : plan.getMaxDatabases(),
                plan == null ? null : plan.getMaxMailboxes(),
                s.getDiskQuotaBytes(),
                vs.stream().filter(v -> v.getParent() == null).count(),
                ds.size(),
                ms.stream().mapToLong(m -> m.getMailboxes().size()).sum(),
                redis);
    }

    /**
     * Builds one DomainInfo from the vhost and the rows around it: proxy and route upstreams,
     * certificate, compose file and DNS zone.
     */
    private DomainMoveLage.DomainInfo domain(Vhost v, List<DnsZone> zonen, int gitRepos) {
        String runtime = v.getRuntime();
        List<String> upstreams = new ArrayList<>();
        // Upstreams come from the proxy setting plus every route whose target kind is
        // ZIEL_UPSTREAM and that has an upstream.
        if (v.getProxy() != null && v.getProxy().getUpstream() != null) {
            upstreams.add(v.getProxy().getUpstream());
        }
        for (VhostRoute r : routes.findByVhostIdOrderByContextAsc(v.getId())) {
            if (VhostRoute.ZIEL_UPSTREAM.equals(r.getTargetKind()) && r.getUpstream() != null) {
                upstreams.add(r.getUpstream());
            }
        }
        // Only the certificate with scope "vhost" is considered; its source decides the Let's
        // Encrypt flag and its wildcard flag is passed on.
        Certificate cert = certificates.findByVhostIdAndScope(v.getId(), "vhost").orElse(null);
        // Compose YAML is read only for the docker runtime; other runtimes get null.
        boolean container = "docker".equals(runtime);
        String compose = container
                ? dockerSettings.findById(v.getId()).map(d -> d.getComposeYaml()).orElse(null) : null;

        // Own zone: the zone bound to this domain. Otherwise the longest zone name the hostname
        // ends in, which is where its records live.
        String host = kanonisch(v.getHostname());
        boolean eigeneZone = false;
        String zone = null;
        // A zone bound to this vhost wins and ends the search; otherwise the longest matching zone
        // name is kept, so shop.example.com with zones example.com and shop.example.com picks
        // shop.example.com.
        for (DnsZone z : zonen) {
            String name = kanonisch(z.getName());
            if (z.getVhost() != null && z.getVhost().getId().equals(v.getId())) {
                eigeneZone = true;
                zone = z.getName();
                break;
            }
            // The "." prefix keeps a hostname like badexample.com from matching the zone
            // example.com.
            if ((host.equals(name) || host.endsWith("." + name))
                    && (zone == null || name.length() > kanonisch(zone).length())) {
                zone = z.getName();
            }
        }

        // The PHP version is filled only for the php runtime and the Node.js version only for
        // node; every other runtime gets null for both.
        return new DomainMoveLage.DomainInfo(v.getId(), v.getParent() == null ? null : v.getParent().getId(),
                v.getHostname(), v.getSubscription().getId(), v.getDirectory(), runtime, v.getVhostMode(),
                "php".equals(runtime) && v.getPhp() != null ? v.getPhp().getVersion() : null,
                "node".equals(runtime) && v.getNodeSettings() != null ? v.getNodeSettings().getVersion() : null,
                v.getWafMode(), v.getRedisDb(), v.getComposerDir(), container, v.isWildflyAccess(), upstreams,
                eigeneKonfig(v.getCustomConfig()), eigeneZone, cert != null && "letsencrypt".equals(cert.getSource()),
                gitRepos, compose, zone, cert != null, cert != null && cert.isWildcard(),
                v.getPhp() == null ? null : v.getPhp().getExtraIni(), v.isWwwAlias());
    }

    /** All custom configuration parts in one text; null when there is none. */
    private static String eigeneKonfig(CustomConfig c) {
        // No custom configuration row means no text.
        if (c == null) {
            return null;
        }
        // The five parts are joined with newlines in this fixed order, skipping null and blank
        // ones; if all are blank the result is empty and becomes null.
        String text = java.util.stream.Stream.of(c.getNginxHttp(), c.getNginxServer(), c.getNginxLocation(),
                        c.getApacheVhost(), c.getApacheDirectory())
                .filter(t -> t != null && !t.isBlank())
                .collect(Collectors.joining("\n"));
        return text.isEmpty() ? null : text;
    }

    /**
     * Builds the node summary; runtimes and Apache modules come from the facts JSON stored on the
     * server.
     */
    private DomainMoveLage.Knoten knoten(Server s) {
        Set<String> laufzeiten = new LinkedHashSet<>();
        Set<String> module = new LinkedHashSet<>();
        try {
            // A node without facts is read as empty text.
            JsonNode f = json.readTree(s.getFacts() == null ? "" : s.getFacts());
            // Same TYPE:version form as MoveService, e.g. RUNTIME_NODE 20 gives NODE:20.
            for (JsonNode r : f.path("runtimes")) {
                // A missing version yields a trailing colon, e.g. NODE: when the runtime entry has
                // only a type.
                laufzeiten.add(r.path("type").asText("").replace("RUNTIME_", "").toUpperCase(Locale.ROOT)
                        + ":" + r.path("version").asText(""));
            }
            f.path("apacheModules").forEach(m -> module.add(m.asText()));
        } catch (Exception e) {
            // Ohne lesbare Fakten bleiben beide Mengen leer.
        }
        // The roles are copied into an immutable set; Set.copyOf drops duplicates and rejects null
        // elements.
        return new DomainMoveLage.Knoten(s.getId(), s.getHostname(), s.isOnline(), Set.copyOf(s.getRoles()),
                laufzeiten, s.getDiskFreeBytes(), module, s.isFtpEnabled(), s.isMailEnabled(),
                adressen(s.getIpv4()), adressen(s.getIpv6()));
    }

    /**
     * A null address array becomes an empty list; the list is immutable and rejects null entries.
     */
    private static List<String> adressen(String[] ips) {
        return ips == null ? List.of() : List.of(ips);
    }

    /** Name, Zeichensatz, Sortierung und Benutzer der Datenbanken, nach Id. */
    @Transactional(readOnly = true)
    public Map<Long, DomainMovePlan.DbPlan> datenbankDetails(Set<Long> ids) {
        // Ids that match no database are simply absent from the result map.
        Map<Long, DomainMovePlan.DbPlan> out = new LinkedHashMap<>();
        for (DbInstance d : databases.findAllById(ids)) {
            List<DomainMovePlan.Benutzer> benutzer = new ArrayList<>();
            for (DbUser u : d.getUsers()) {
                benutzer.add(new DomainMovePlan.Benutzer(u.getUsername(),
                        u.getAllowedHosts() == null ? List.of() : List.of(u.getAllowedHosts())));
            }
            long sub = d.getSubscription().getId();
            // Old and new subscription both start as the database's current subscription.
            out.put(d.getId(), new DomainMovePlan.DbPlan(d.getId(), d.getName(), sub, sub,
                    d.getCharset(), d.getCollation(), benutzer, null));
        }
        return out;
    }

    /** Subscriptions, an denen gerade ein Domain-Umzug läuft: als Quelle, als Ziel oder im Plan. */
    @Transactional(readOnly = true)
    public Collection<Long> laufend() {
        // Collects the source and target subscription of every running domain move plus every
        // subscription pair in its plan; an unreadable plan of any running move makes this throw
        // INTERNAL_ERROR.
        Set<Long> out = new LinkedHashSet<>();
        for (DomainMove m : moves.findByStatusOrderByIdDesc(RUNNING)) {
            out.add(m.getSourceSubscriptionId());
            out.add(m.getTargetSubscriptionId());
            plan(m).subs().forEach(p -> {
                out.add(p.quelle());
                out.add(p.ziel());
            });
        }
        // Drops a null id should a move or a plan pair lack one.
        out.remove(null);
        return out;
    }

    // ---------- der Umzug ------------------------------------------------------------

    /** Legt den Umzug samt Plan an und vermerkt ihn an den umziehenden Domains. */
    @Transactional
    public DomainMove anlegen(DomainMovePlan plan, long quellSub, long zielSub, String repository,
            String passwort, Long userId) {
        DomainMove m = new DomainMove();
        m.setVhostId(plan.startId());
        m.setHostname(plan.hostname());
        m.setSourceSubscriptionId(quellSub);
        m.setTargetSubscriptionId(zielSub);
        m.setSourceServerId(plan.quelleId());
        m.setTargetServerId(plan.zielId());
        m.setRepository(repository);
        m.setRepositoryPassword(passwort);
        // The plan is stored as JSON so the executor can read it back and record finished steps in
        // it.
        m.setGruppe(text(plan));
        m.setWildfly(plan.wildfly() != null);
        m.setHerausloesen(plan.herausloesen());
        m.setCreatedBy(userId);
        // The move is saved first so its id exists before the domains are marked with it.
        m = moves.save(m);
        // If a planned domain no longer exists, vhost() throws and the whole transaction,
        // including the saved move, is rolled back.
        for (DomainMovePlan.DomainPlan d : plan.domains()) {
            Vhost v = vhost(d.id());
            v.setDomainMoveId(m.getId());
        }
        return m;
    }

    /** Schreibt einen Eintrag ins Audit-Log, bezogen auf die gewählte Domain. */
    public void protokollieren(DomainMovePlan plan, Long userId, String username, String action,
            String result, String detail) {
        // The audit entry always points at the start domain as a vhost, and the detail is prefixed
        // with its hostname.
        audit.record(userId, username, action, "vhost", String.valueOf(plan.startId()), result,
                plan.hostname() + " " + detail);
    }

    @Transactional(readOnly = true)
    public DomainMove umzug(long moveId) {
        // A missing move ends in NOT_FOUND, which run turns into a failed move and the rollback
        // and release calls let escape.
        return moves.findById(moveId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Umzug gibt es nicht."));
    }

    /** Der gespeicherte Plan des Umzugs, samt dem, was schon erledigt ist. */
    public DomainMovePlan plan(DomainMove m) {
        try {
            // Unknown properties are ignored by this mapper, so extra fields in the stored JSON do
            // not break reading; any other parse failure becomes INTERNAL_ERROR with the parser's
            // message as detail.
            return json.readValue(m.getGruppe(), DomainMovePlan.class);
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Der Plan des Umzugs " + m.getId()
                    + " ist nicht lesbar.").detail(e.getMessage());
        }
    }

    private String text(DomainMovePlan plan) {
        try {
            // Serialisation failures become INTERNAL_ERROR, which aborts the surrounding
            // transaction of anlegen, erledigt or umhaengen.
            return json.writeValueAsString(plan);
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Der Plan ließ sich nicht speichern.")
                    .detail(e.getMessage());
        }
    }

    /**
     * REQUIRES_NEW commits the phase at once, so it is visible while the move runs and survives a
     * later failure; an unknown move id is ignored.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void phase(long moveId, String phase) {
        moves.findById(moveId).ifPresent(m -> m.setPhase(phase));
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void job(long moveId, Long jobId) {
        moves.findById(moveId).ifPresent(m -> m.setJobId(jobId));
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void snapshot(long moveId, String snapshot) {
        moves.findById(moveId).ifPresent(m -> m.setSnapshotId(snapshot));
    }

    /** Vermerkt einen erledigten Schritt im gespeicherten Plan und liefert den neuen Plan. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public DomainMovePlan erledigt(long moveId, DomainMovePlan plan, String schritt) {
        // The new plan replaces the stored JSON as a whole, so the caller must keep using the
        // returned plan; passing an older plan would overwrite steps recorded since.
        DomainMovePlan neu = plan.mitErledigt(schritt);
        moves.findById(moveId).ifPresent(m -> m.setGruppe(text(neu)));
        return neu;
    }

    /**
     * Schliesst den Umzug ab (SUCCEEDED oder ROLLED_BACK). Die Domains tragen danach keinen
     * Umzug mehr.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void abschliessen(long moveId, String status, String phase) {
        // An unknown move id is ignored instead of failing.
        DomainMove m = moves.findById(moveId).orElse(null);
        if (m == null) {
            return;
        }
        m.setStatus(status);
        m.setPhase(phase);
        // The error is cleared so a move that succeeds or is rolled back after an earlier failure
        // shows no stale error.
        m.setError(null);
        m.setFinishedAt(Instant.now());
        // Only domains still marked with this move's id are unmarked; a domain marked by another
        // move keeps its mark.
        for (DomainMovePlan.DomainPlan d : plan(m).domains()) {
            vhosts.findById(d.id()).filter(v -> m.getId().equals(v.getDomainMoveId()))
                    .ifPresent(v -> v.setDomainMoveId(null));
        }
    }

    /** FAILED mit Fehlertext; die Phase bleibt die zuletzt begonnene, die Domains bleiben markiert. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void gescheitert(long moveId, String fehler) {
        // Phase and domain marks are left untouched, so the domains stay blocked until a rollback
        // or success clears them.
        moves.findById(moveId).ifPresent(m -> {
            m.setStatus("FAILED");
            m.setError(fehler);
            m.setFinishedAt(Instant.now());
        });
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void quelleFreigegeben(long moveId) {
        // Only the flag is set; the removal on the node has already happened in freigeben.
        moves.findById(moveId).ifPresent(m -> m.setSourceCleaned(true));
    }

    /** Die Zurücknahme beginnt: der Umzug läuft wieder und blockiert seine Subscriptions. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void zuruecknahmeBeginnt(long moveId, Long jobId) {
        // Status RUNNING makes laufend() block the move's subscriptions again; error and end time
        // are reset so a failed earlier attempt leaves no trace.
        moves.findById(moveId).ifPresent(m -> {
            m.setStatus(RUNNING);
            m.setPhase("ZURUECKNAHME");
            m.setJobId(jobId);
            m.setError(null);
            m.setFinishedAt(null);
        });
    }

    /** Weitere Namen der Domain für ein neues Zertifikat: www.-Name und Aliase. */
    @Transactional(readOnly = true)
    public List<String> weitereNamen(long vhostId) {
        // The names are computed from the current vhost row; a domain that no longer exists ends
        // in NOT_FOUND.
        return www.weitereNamen(vhost(vhostId));
    }

    /** Hält einen Ausstellungsversuch am Zertifikat der Domain fest; die Antwort nur bei Erfolg. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void zertifikatVermerken(long vhostId, String antwort, String fehler) {
        // Without a vhost-scoped certificate nothing is recorded. On success fehler is null, so
        // the last error is cleared.
        certificates.findByVhostIdAndScope(vhostId, "vhost").ifPresent(c -> {
            c.setLastAttempt(Instant.now());
            c.setLastError(fehler);
            if (antwort != null) {
                // The node's response is applied to the certificate only when one was given, that
                // is after a successful issue.
                Zertifikatsantwort.uebernehmen(c, antwort);
            }
        });
    }

    // ---------- Umhängen ---------------------------------------------------------------

    /**
     * Hängt alles, was der Plan nennt, auf die Ziel-Subscriptionen um, beim Node-Wechsel auch
     * auf den Ziel-Node, samt neuer interner Ports. Liefert den Plan mit diesen Ports und dem
     * Schritt {@code schritt} als erledigt; beides ist gespeichert.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public DomainMovePlan umhaengen(long moveId, DomainMovePlan plan, String schritt) {
        // The target node is loaded only on a node change; on the same node the server fields stay
        // as they are.
        boolean wechsel = plan.nodeWechsel();
        Server ziel = wechsel ? server(plan.zielId()) : null;
        // Caches each subscription so it is loaded once per transaction, however many rows point
        // at it.
        Map<Long, Subscription> subs = new HashMap<>();
        List<DomainMovePlan.PortPlan> neuePorts = new ArrayList<>();

        // Domains go first: the cron loop below reads the subscription from each cron job's domain
        // and relies on these changes.
        for (DomainMovePlan.DomainPlan d : plan.domains()) {
            Vhost v = vhost(d.id());
            Subscription s = sub(subs, d.neueSub());
            v.setSubscription(s);
            v.setDirectory(d.neuerOrdner());
            // A detached subdomain becomes a main domain of its new subscription.
            if (d.herausgeloest()) {
                v.setParent(null);
            }
            // The Redis index comes from the plan, which may assign a new one in the target
            // subscription.
            v.setRedisDb(d.redisNeu());
            v.setUpdatedAt(Instant.now());
            // A DNS zone bound to the domain follows it into the new subscription.
            dnsZones.findByVhostId(d.id()).ifPresent(z -> z.setSubscription(s));
            if (wechsel) {
                // Each allocation of the domain gets a port on the target node; old and new values
                // are kept as PortPlan so zurueckhaengen can restore them, and the copies in
                // settings and routes follow.
                for (PortAllocation a : portAllocations.findByVhostId(d.id())) {
                    int alt = a.getPort();
                    int neu = ports.umziehen(a, ziel);
                    neuePorts.add(new DomainMovePlan.PortPlan(a.getId(), d.id(), a.getPurpose(), alt, neu));
                    portKopien(v, alt, neu);
                }
            }
        }
        for (DomainMovePlan.DbPlan d : plan.datenbanken()) {
            // A missing database aborts with NOT_FOUND and rolls back every change this method
            // made, so the step is not marked done.
            DbInstance db = databases.findById(d.id()).orElseThrow(() -> fehlt("Datenbank " + d.name()));
            db.setSubscription(sub(subs, d.neueSub()));
            if (wechsel) {
                db.setServer(ziel);
            }
        }
        // A cron job follows its domain; its command is rewritten onto the new paths.
        for (Long id : plan.cronjobs()) {
            // A cron job that no longer exists is skipped; one that exists takes its domain's
            // already updated subscription.
            cronjobs.findById(id).ifPresent(c -> {
                c.setSubscription(c.getVhost().getSubscription());
                // Paths in the command are rewritten with the plan's path mapping from old to new
                // folders.
                c.setCommand(UmzugPfade.umschreiben(c.getCommand(), plan.pfade()));
            });
        }
        for (DomainMovePlan.ZugangPlan z : plan.zugaenge()) {
            // A user without a new path keeps its old home subpath.
            String pfad = z.neuerPfad() != null ? z.neuerPfad() : z.alterPfad();
            zugang(z, sub(subs, z.neueSub()), pfad);
        }
        for (DomainMovePlan.MailPlan mp : plan.mail()) {
            MailDomain md = mailDomains.findById(mp.id()).orElseThrow(() -> fehlt("Maildomain " + mp.name()));
            md.setSubscription(sub(subs, mp.neueSub()));
            if (wechsel) {
                md.setServer(ziel);
            }
        }
        if (plan.wildfly() != null) {
            // The WildFly follows the move to the target node.
            wildfly(plan.wildfly().id()).setServer(ziel);
        }

        // The new ports and the finished step are saved in the same transaction as the row
        // changes, so either both commit or neither does and the executor never sees UMGEHAENGT
        // without the changes.
        DomainMovePlan neu = plan.mitPorts(neuePorts).mitErledigt(schritt);
        moves.findById(moveId).ifPresent(m -> m.setGruppe(text(neu)));
        return neu;
    }

    /**
     * Nimmt {@link #umhaengen} zurück: alte Subscription, alter Ordner, alte Elterndomain, alter
     * Redis-Index, alte Ports und alter Node, wie der Plan sie festhält.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void zurueckhaengen(DomainMovePlan plan) {
        boolean wechsel = plan.nodeWechsel();
        // The source node is loaded only on a node change; on the same node it stays null.
        Server quelle = wechsel ? server(plan.quelleId()) : null;
        Map<Long, Subscription> subs = new HashMap<>();

        for (DomainMovePlan.DomainPlan d : plan.domains()) {
            Vhost v = vhost(d.id());
            // The old subscription, folder, Redis index and zone owner come from the plan, not
            // from the current rows.
            Subscription s = sub(subs, d.alteSub());
            v.setSubscription(s);
            v.setDirectory(d.alterOrdner());
            // A detached subdomain gets its former parent back; if that parent is gone it stays a
            // main domain.
            if (d.herausgeloest() && d.parentId() != null) {
                v.setParent(vhosts.findById(d.parentId()).orElse(null));
            }
            // The www alias is set only when the plan kept a value for it.
            if (d.wwwAlias() != null) {
                v.setWwwAlias(d.wwwAlias());
            }
            v.setRedisDb(d.redisAlt());
            v.setUpdatedAt(Instant.now());
            dnsZones.findByVhostId(d.id()).ifPresent(z -> z.setSubscription(s));
        }
        // Ports are only recorded by umhaengen on a node change; each allocation still present
        // gets its old port on the source back.
        for (DomainMovePlan.PortPlan p : plan.ports()) {
            portAllocations.findById(p.id()).ifPresent(a -> ports.zuruecksetzen(a, quelle, p.alt()));
            // The copies run in reverse, from the new value back to the old one.
            portKopien(vhost(p.vhostId()), p.neu(), p.alt());
        }
        for (DomainMovePlan.DbPlan d : plan.datenbanken()) {
            // Unlike umhaengen, missing rows are skipped here, so a rollback can finish after rows
            // were deleted.
            databases.findById(d.id()).ifPresent(db -> {
                db.setSubscription(sub(subs, d.alteSub()));
                if (wechsel) {
                    db.setServer(quelle);
                }
            });
        }
        for (Long id : plan.cronjobs()) {
            cronjobs.findById(id).ifPresent(c -> {
                // The domain loop above has already restored the cron job's domain, so its
                // subscription is the old one again; paths use the reverse mapping.
                c.setSubscription(c.getVhost().getSubscription());
                c.setCommand(UmzugPfade.umschreiben(c.getCommand(), plan.pfadeZurueck()));
            });
        }
        for (DomainMovePlan.ZugangPlan z : plan.zugaenge()) {
            // Users always return to their old home subpath.
            zugang(z, sub(subs, z.alteSub()), z.alterPfad());
        }
        for (DomainMovePlan.MailPlan mp : plan.mail()) {
            mailDomains.findById(mp.id()).ifPresent(md -> {
                md.setSubscription(sub(subs, mp.alteSub()));
                if (wechsel) {
                    // Each mail domain gets the node it had before, as recorded in the plan, which
                    // may be null rather than the source node.
                    md.setServer(mp.alterServer() == null ? null : server(mp.alterServer()));
                }
            });
        }
        if (plan.wildfly() != null) {
            // A WildFly that no longer exists is skipped.
            wildflies.findById(plan.wildfly().id()).ifPresent(w -> w.setServer(quelle));
        }
    }

    /**
     * The Node.js port, the published container port and the route ports hold copies of an
     * allocated port; those equal to the old value follow it.
     */
    private void portKopien(Vhost v, int alt, int neu) {
        // Nothing to copy when the port did not change.
        if (alt == neu) {
            return;
        }
        // Integer.valueOf(alt).equals compares without unboxing, so a null port in the settings is
        // left alone.
        if (v.getNodeSettings() != null && Integer.valueOf(alt).equals(v.getNodeSettings().getPort())) {
            v.getNodeSettings().setPort(neu);
        }
        // Only a published port equal to the old value follows; any other value is kept.
        dockerSettings.findById(v.getId())
                .filter(d -> Integer.valueOf(alt).equals(d.getPublishedPort()))
                .ifPresent(d -> d.setPublishedPort(neu));
        // Each route whose port equals the old value gets the new one; other routes keep theirs.
        for (VhostRoute r : routes.findByVhostIdOrderByContextAsc(v.getId())) {
            if (Integer.valueOf(alt).equals(r.getPort())) {
                r.setPort(neu);
            }
        }
    }

    private void zugang(DomainMovePlan.ZugangPlan z, Subscription s, String pfad) {
        // Any kind other than "ftp" is handled as an SFTP user.
        if ("ftp".equals(z.art())) {
            ftpUsers.findById(z.id()).ifPresent(u -> {
                u.setSubscription(s);
                u.setHomeSubpath(pfad);
            });
        } else {
            sftpUsers.findById(z.id()).ifPresent(u -> {
                u.setSubscription(s);
                u.setHomeSubpath(pfad);
            });
        }
    }

    /**
     * Schreibt die A- und AAAA-Einträge der umziehenden Namen (Hostname und www.-Name) von den
     * Adressen des einen Nodes auf die erste Adresse des anderen um; {@code zurueck} tauscht die
     * Richtung. Liefert die Nodes der geänderten Zonen.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Set<Long> dnsUmschreiben(DomainMovePlan plan, boolean zurueck) {
        Server quelle = server(plan.quelleId());
        Server ziel = server(plan.zielId());
        // Swapping the two nodes lets the rollback reuse the same loop in the other direction.
        Server von = zurueck ? ziel : quelle;
        Server nach = zurueck ? quelle : ziel;
        Set<String> namen = new LinkedHashSet<>();
        for (DomainMovePlan.DomainPlan d : plan.domains()) {
            namen.add(kanonisch(d.hostname()));
            namen.add("www." + kanonisch(d.hostname()));
        }
        Set<Long> nodes = new LinkedHashSet<>();
        // Every zone is scanned, not only zones bound to the moving domains, because the records
        // of a name may live in a parent zone.
        for (DnsZone zone : dnsZones.findAll()) {
            for (DnsRecord r : dnsRecords.findByZoneIdOrderByNameAscTypeAsc(zone.getId())) {
                if (!namen.contains(voll(r.getName(), zone.getName()))) {
                    continue;
                }
                List<String> alt;
                List<String> neu;
                // Only A and AAAA records change; every other record type is skipped.
                if ("A".equals(r.getType())) {
                    alt = adressen(von.getIpv4());
                    neu = adressen(nach.getIpv4());
                } else if ("AAAA".equals(r.getType())) {
                    alt = adressen(von.getIpv6());
                    neu = adressen(nach.getIpv6());
                } else {
                    continue;
                }
                if (!alt.contains(r.getContent()) || neu.isEmpty() || neu.get(0).equals(r.getContent())) {
                    continue;
                }
                r.setContent(neu.get(0));
                // Nodes of zones with a changed record are returned so they can roll out their
                // zone; zones without a node add none.
                if (zone.getServer() != null) {
                    nodes.add(zone.getServer().getId());
                }
            }
        }
        return nodes;
    }

    /** Full name of a record: "@" or empty is the zone itself, a name outside the zone is relative. */
    private static String voll(String name, String zone) {
        String z = kanonisch(zone);
        String n = kanonisch(name);
        if (n.isEmpty() || n.equals("@")) {
            return z;
        }
        return n.equals(z) || n.endsWith("." + z) ? n : n + "." + z;
    }

    private static String kanonisch(String name) {
        // Null becomes empty text; the name is trimmed, lower-cased and loses one trailing dot.
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        return n.endsWith(".") ? n.substring(0, n.length() - 1) : n;
    }

    // ---------- Hilfen -----------------------------------------------------------------

    private Vhost vhost(long id) {
        // The helpers here throw NOT_FOUND, which rolls back the step that called them.
        return vhosts.findById(id).orElseThrow(() -> fehlt("Domain " + id));
    }

    private Server server(long id) {
        return servers.findById(id).orElseThrow(() -> fehlt("Node " + id));
    }

    private WildflyInstance wildfly(long id) {
        return wildflies.findById(id).orElseThrow(() -> fehlt("WildFly " + id));
    }

    /**
     * When the subscription is missing, computeIfAbsent stores nothing and the NOT_FOUND
     * propagates.
     */
    private Subscription sub(Map<Long, Subscription> cache, long id) {
        return cache.computeIfAbsent(id, k -> subscriptions.findById(k)
                .orElseThrow(() -> fehlt("Subscription " + k)));
    }

    /**
     * The message reports a row that vanished after the plan was made.
     */
    private static KastraException fehlt(String was) {
        return KastraException.of(ErrorCode.NOT_FOUND, was + " gibt es nicht mehr.");
    }
}
