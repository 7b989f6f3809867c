/*
 * Builds the complete desired state of one node (kastra.v1.NodeState) from what the panel stores
 * for it, and announces that a node wants a rollout. build first lets NodePorts hand out missing
 * Node.js ports in a transaction of their own, then reads the server, its subscriptions with
 * domains, cron jobs, SFTP and FTP users and databases, the DNS zones it serves, its mail domains,
 * firewall, service switches, storage target, WildFly, self-update settings and the global PHP
 * values, and turns them into one message in a read-only transaction. The per-node queries are
 * grouped by domain id once, so the domain loop does not query per domain. Values a domain inherits
 * (PHP from PhpAllgemein, maintenance and error pages from its subscription and parent domains) are
 * resolved here, so the agent receives the values that apply. scheduleApply only publishes
 * ApplyRequestedEvent; ApplyService.onApplyRequested turns it into a rollout job.
 */
package com.galrono.kastra.agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.DbUser;
import com.galrono.kastra.domain.KastraUpdate;
import com.galrono.kastra.domain.MailArchiv;
import com.galrono.kastra.domain.MailArchivVorgabe;
import com.galrono.kastra.domain.PortAllocation;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.SftpKey;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostAlias;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.Alias;
import com.galrono.kastra.grpc.v1.Antivirus;
import com.galrono.kastra.grpc.v1.Certificate;
import com.galrono.kastra.grpc.v1.CertificateSource;
import com.galrono.kastra.grpc.v1.ContainerDatabase;
import com.galrono.kastra.grpc.v1.Cronjob;
import com.galrono.kastra.grpc.v1.Crowdsec;
import com.galrono.kastra.grpc.v1.CustomConfig;
import com.galrono.kastra.grpc.v1.Database;
import com.galrono.kastra.grpc.v1.DatabaseUser;
import com.galrono.kastra.grpc.v1.DbAccessMode;
import com.galrono.kastra.grpc.v1.DnsRecord;
import com.galrono.kastra.grpc.v1.DnsZone;
import com.galrono.kastra.grpc.v1.DockerSettings;
import com.galrono.kastra.grpc.v1.ErrorPage;
import com.galrono.kastra.grpc.v1.Firewall;
import com.galrono.kastra.grpc.v1.FirewallRule;
import com.galrono.kastra.grpc.v1.Ftp;
import com.galrono.kastra.grpc.v1.FtpUser;
import com.galrono.kastra.grpc.v1.IniZeile;
import com.galrono.kastra.grpc.v1.Mail;
import com.galrono.kastra.grpc.v1.MailAlias;
import com.galrono.kastra.grpc.v1.MailDomain;
import com.galrono.kastra.grpc.v1.Mailbox;
import com.galrono.kastra.grpc.v1.NodeSettings;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.PhpAllgemein;
import com.galrono.kastra.grpc.v1.PhpSettings;
import com.galrono.kastra.grpc.v1.ProxySettings;
import com.galrono.kastra.grpc.v1.RedisSettings;
import com.galrono.kastra.grpc.v1.RouteTarget;
import com.galrono.kastra.grpc.v1.RuntimeType;
import com.galrono.kastra.grpc.v1.SelfUpdate;
import com.galrono.kastra.grpc.v1.SftpUser;
import com.galrono.kastra.grpc.v1.SmtpUser;
import com.galrono.kastra.grpc.v1.StorageTarget;
import com.galrono.kastra.grpc.v1.Subscription;
import com.galrono.kastra.grpc.v1.Updates;
import com.galrono.kastra.grpc.v1.VhostMode;
import com.galrono.kastra.grpc.v1.VhostRoute;
import com.galrono.kastra.grpc.v1.VirtualHost;
import com.galrono.kastra.grpc.v1.WafMode;
import com.galrono.kastra.grpc.v1.WebserverSettings;
import com.galrono.kastra.grpc.v1.Wildfly;
import com.galrono.kastra.grpc.v1.Wireguard;
import com.galrono.kastra.provisioning.AcmeDnsEintraege;
import com.galrono.kastra.provisioning.ContainerDbVorlage;
import com.galrono.kastra.provisioning.DnsService;
import com.galrono.kastra.provisioning.KastraFehlerseiten;
import com.galrono.kastra.provisioning.NodePorts;
import com.galrono.kastra.provisioning.PhpAufloesung;
import com.galrono.kastra.provisioning.PhpZeilen;
import com.galrono.kastra.provisioning.RemoteDbAccess;
import com.galrono.kastra.provisioning.RouteService;
import com.galrono.kastra.provisioning.WartungService;
import com.galrono.kastra.provisioning.WwwName;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.ContainerDatabaseRepository;
import com.galrono.kastra.repo.CronjobRepository;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.DbUserRepository;
import com.galrono.kastra.repo.DnsRecordRepository;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.DockerSettingsRepository;
import com.galrono.kastra.repo.ErrorPageRepository;
import com.galrono.kastra.repo.FirewallRuleRepository;
import com.galrono.kastra.repo.FirewallSourceRepository;
import com.galrono.kastra.repo.FtpUserRepository;
import com.galrono.kastra.repo.KastraUpdateRepository;
import com.galrono.kastra.repo.MailArchivRepository;
import com.galrono.kastra.repo.MailArchivVorgabeRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.PhpAllgemeinRepository;
import com.galrono.kastra.repo.PortAllocationRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SftpUserRepository;
import com.galrono.kastra.repo.StorageTargetRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostAliasRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.repo.VhostRouteRepository;
import com.galrono.kastra.repo.WildflyInstanceRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Baut den Soll-Zustand eines Nodes aus den Daten des Panels.
 *
 * <p>Jedes Feld des Zustands, für das das Panel etwas speichert, wird gefüllt; Felder ohne
 * gespeicherte Quelle bleiben ungesetzt. Geerbte Werte (PHP, Wartung, Fehlerseiten) kommen
 * bereits aufgelöst beim Agent an.
 */
@Service
public class NodeStateBuilder {

    /**
     * Static because the static helpers node and aufzaehlung log through it too. Every warning in
     * this class marks a value that is left out or set to an UNSPECIFIED default, so one bad row
     * never stops the whole build.
     */
    private static final Logger log = LoggerFactory.getLogger(NodeStateBuilder.class);

    /** Ein Node möchte seinen Soll-Zustand bekommen, etwa nach dem Verbinden. */
    public record ApplyRequestedEvent(long serverId) {}

    /** Die Freigabe-Art der Domain-Zertifikate; FTP, Mail und Panel haben eigene. */
    private static final String SCOPE_VHOST = "vhost";

    /** Welche Sorte Firewall-Quelle in welche Liste des Zustands geht. */
    static final String QUELLE_ADMIN = "admin";
    /**
     * firewall switches on the stored kind against these three constants. A source of any other
     * kind is logged and does not reach the state at all.
     */
    static final String QUELLE_ERLAUBT = "allow";
    static final String QUELLE_GESPERRT = "blocked";

    /** PHP-Fassung einer PHP-Domain ohne eigene Zeile, wie PhpService sie anzeigt. */
    private static final String PHP_VORGABE = "8.3";

    /** Liest die Umgebung einer Node.js-Anwendung, die als JSON-Text gespeichert ist. */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Used only by scheduleApply. That method publishes the event and holds no reference to
     * ApplyService.
     */
    private final ApplicationEventPublisher events;
    private final ServerRepository servers;
    private final SubscriptionRepository subscriptions;
    private final VhostRepository vhosts;
    private final VhostAliasRepository aliases;
    private final VhostRouteRepository routes;
    private final CertificateRepository certificates;
    private final ContainerDatabaseRepository containerDatabases;
    private final DockerSettingsRepository dockerSettings;
    private final ErrorPageRepository errorPages;
    /**
     * Read here only for allocations with the purpose "apache". Those become the per-domain Apache
     * ports.
     */
    private final PortAllocationRepository ports;
    private final CronjobRepository cronjobs;
    private final SftpUserRepository sftpUsers;
    private final FtpUserRepository ftpUsers;
    /**
     * Read twice per build. subscriptions groups the rows by subscription, and firewall hands the
     * repository to RemoteDbAccess.hosts.
     */
    private final DbInstanceRepository databases;
    /**
     * Not read directly in this class; it is only passed on to RemoteDbAccess.hosts when the
     * database firewall rule is built.
     */
    private final DbUserRepository dbUsers;
    private final DnsZoneRepository dnsZones;
    private final DnsRecordRepository dnsRecords;
    private final MailDomainRepository mailDomains;
    /**
     * Only archives returned by findErfassendeAuf for this node are used; mail attaches each one
     * to its mail domain.
     */
    private final MailArchivRepository mailArchive;
    /**
     * A single row loaded by a fixed id. When it is missing, an empty object takes its place and
     * supplies the spam default.
     */
    private final MailArchivVorgabeRepository mailArchivVorgabe;
    private final FirewallRuleRepository firewallRules;
    private final FirewallSourceRepository firewallSources;
    private final StorageTargetRepository storageTargets;
    private final WildflyInstanceRepository wildflies;
    /**
     * A single row loaded by KastraUpdate.ID. When it is missing, a new empty object takes its
     * place, and setzen skips its null fields.
     */
    private final KastraUpdateRepository kastraUpdate;
    /**
     * A single row loaded by PhpAllgemein.ID. It is read once per build and shared by the
     * per-domain PHP resolution and the global PHP block.
     */
    private final PhpAllgemeinRepository phpAllgemein;
    /** Gives Node.js domains without a port one before the state is read. */
    private final NodePorts nodePorts;
    /**
     * Computes the www names for all domains of the node in one call. The result is keyed by
     * domain id.
     */
    private final WwwName wwwNamen;
    /** TXT values of the acme-dns zone, which are served from memory and not stored as records. */
    private final AcmeDnsEintraege acmeDns;

    /**
     * Constructor injection of all collaborators, with no logic of its own. Every field is final,
     * so a built instance never changes which repositories it reads.
     */
    public NodeStateBuilder(ApplicationEventPublisher events, ServerRepository servers,
                            SubscriptionRepository subscriptions, VhostRepository vhosts,
                            VhostAliasRepository aliases, VhostRouteRepository routes,
                            CertificateRepository certificates,
                            ContainerDatabaseRepository containerDatabases,
                            DockerSettingsRepository dockerSettings, ErrorPageRepository errorPages,
                            PortAllocationRepository ports, CronjobRepository cronjobs,
                            SftpUserRepository sftpUsers, FtpUserRepository ftpUsers,
                            DbInstanceRepository databases, DbUserRepository dbUsers,
                            DnsZoneRepository dnsZones, DnsRecordRepository dnsRecords,
                            MailDomainRepository mailDomains, MailArchivRepository mailArchive,
                            MailArchivVorgabeRepository mailArchivVorgabe,
                            FirewallRuleRepository firewallRules,
                            FirewallSourceRepository firewallSources,
                            StorageTargetRepository storageTargets,
                            WildflyInstanceRepository wildflies,
                            KastraUpdateRepository kastraUpdate,
                            PhpAllgemeinRepository phpAllgemein, NodePorts nodePorts,
                            WwwName wwwNamen, AcmeDnsEintraege acmeDns) {
        this.events = events;
        this.servers = servers;
        this.subscriptions = subscriptions;
        this.vhosts = vhosts;
        this.aliases = aliases;
        this.routes = routes;
        this.certificates = certificates;
        this.containerDatabases = containerDatabases;
        this.dockerSettings = dockerSettings;
        this.errorPages = errorPages;
        this.ports = ports;
        this.cronjobs = cronjobs;
        this.sftpUsers = sftpUsers;
        this.ftpUsers = ftpUsers;
        this.databases = databases;
        this.dbUsers = dbUsers;
        this.dnsZones = dnsZones;
        this.dnsRecords = dnsRecords;
        this.mailDomains = mailDomains;
        this.mailArchive = mailArchive;
        this.mailArchivVorgabe = mailArchivVorgabe;
        this.firewallRules = firewallRules;
        this.firewallSources = firewallSources;
        this.storageTargets = storageTargets;
        this.wildflies = wildflies;
        this.kastraUpdate = kastraUpdate;
        this.phpAllgemein = phpAllgemein;
        this.nodePorts = nodePorts;
        this.wwwNamen = wwwNamen;
        this.acmeDns = acmeDns;
    }

    /**
     * Fordert einen Rollout für den Node an. ApplyService legt daraus einen Auftrag an, sofern
     * der Agent verbunden ist.
     */
    public void scheduleApply(long serverId) {
        // Only the id travels in the event. Nothing is read or checked here, so an unknown server
        // id is not rejected at this point.
        events.publishEvent(new ApplyRequestedEvent(serverId));
    }

    /**
     * Der vollständige Soll-Zustand des Nodes mit seiner Soll-Generation.
     *
     * @throws KastraException {@code NOT_FOUND}, wenn es den Node nicht gibt
     */
    @Transactional(readOnly = true)
    public NodeState build(long serverId) {
        // Runs its writes in a transaction of its own (REQUIRES_NEW), so the ports it hands out
        // are committed before the domains are read below.
        nodePorts.nachtragen(serverId);

        // Runs after nachtragen, so a missing node is only noticed once nachtragen has already run
        // with the same id. The exception carries the NOT_FOUND code promised in the Javadoc.
        Server server = servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));

        // The generation is the node's desired generation as stored, so the message carries the
        // generation the panel currently wants.
        NodeState.Builder state = NodeState.newBuilder()
                .setServerId(server.getId())
                .setHostname(server.getHostname())
                .setGeneration(server.getDesiredGeneration());
        // With null roles the list stays empty. The TreeSet also drops duplicates, so the roles
        // {"web", "mail", "web"} go out as ["mail", "web"].
        if (server.getRoles() != null) {
            // Sorted, so the same roles always give the same state.
            state.addAllRoles(new TreeSet<>(server.getRoles()));
        }

        // Written with the full name because the protobuf PhpAllgemein is imported. When the row
        // is missing, a fresh entity with its own field defaults is used, so the build never fails
        // for lack of global PHP values.
        var allgemein = phpAllgemein.findById(com.galrono.kastra.domain.PhpAllgemein.ID)
                .orElseGet(com.galrono.kastra.domain.PhpAllgemein::new);
        // subscriptions and phpAllgemein receive the same entity. A domain without its own PHP
        // value therefore gets the same number that the global block sends.
        state.addAllSubscriptions(subscriptions(server, allgemein));
        state.setPhpAllgemein(phpAllgemein(allgemein));

        // The firewall is built from live rows and compared with the current time, so two builds
        // can differ once a block expires.
        state.setFirewall(firewall(server));
        state.setCrowdsec(Crowdsec.newBuilder().setEnabled(server.isCrowdsecEnabled()));
        state.addAllDnsZones(dnsZones(serverId));
        state.setMail(mail(server));

        // Paket-Updates spielt der Node selbst ein, wenn der Schalter steht. Das Zeitfenster in
        // KastraUpdate gehört zum automatischen Selbstupdate, das das Panel anstößt.
        state.setUpdates(Updates.newBuilder().setEnabled(server.isUpdatesEnabled()));
        // A missing row yields an empty object. Its null fields leave repo URL, channel and
        // signing key unset instead of sending empty strings.
        KastraUpdate k = kastraUpdate.findById(KastraUpdate.ID).orElseGet(KastraUpdate::new);
        // The on/off switch comes from the node itself; only the repository, channel and key are
        // global.
        SelfUpdate.Builder selbst = SelfUpdate.newBuilder().setEnabled(server.isKastraUpdateEnabled());
        setzen(k.getRepoUrl(), selbst::setRepoUrl);
        setzen(k.getChannel(), selbst::setChannel);
        setzen(k.getSigningKey(), selbst::setSigningKey);
        state.setSelfUpdate(selbst);

        // All three antivirus switches are copied from the node as stored, with no dependence
        // between them.
        state.setAntivirus(Antivirus.newBuilder()
                .setEnabled(server.isAvEnabled())
                .setExtraSignatures(server.isAvExtraSignatures())
                .setMailScan(server.isAvMailScan()));

        // A node can have several storage targets, but only the one with the lowest id is sent.
        // With none, the storage field stays unset.
        storageTargets.findByServerId(serverId).stream()
                .min(Comparator.comparing(com.galrono.kastra.domain.StorageTarget::getId))
                .ifPresent(t -> state.setStorage(storage(t)));

        // FTP carries only the switch and, when an own certificate exists, its host name.
        state.setFtp(ftp(server));

        // Die mitgelieferten Seiten; eigene Seiten der Domains kommen je Domain.
        KastraFehlerseiten.alle().forEach((code, html) -> {
            // A status code whose built-in page is null is skipped, because a protobuf string
            // setter cannot take null.
            if (html != null) {
                state.addDefaultErrorPages(ErrorPage.newBuilder().setStatusCode(code).setContentHtml(html));
            }
        });

        // The existence of the instance row alone sets eingerichtet to true. Without a row the
        // wildfly field stays unset, so the agent sees no instance at all.
        wildflies.findByServerId(serverId).ifPresent(w -> state.setWildfly(Wildfly.newBuilder()
                .setEingerichtet(true)
                .setLaufenSoll(w.isLaufenSoll())
                .setHttpPort(w.getHttpPort())));

        // A null or whitespace-only config leaves the field unset, so the agent does not receive
        // an empty WireGuard configuration.
        if (server.getWireguardConfig() != null && !server.getWireguardConfig().isBlank()) {
            state.setWireguard(Wireguard.newBuilder().setConfig(server.getWireguardConfig()));
        }
        // Nothing is written to the database here: the enclosing transaction is read-only, and
        // only nachtragen wrote, in its own transaction.
        return state.build();
    }

    // ==== Subscriptions und Domains =========================================================

    /**
     * Everything the domain loop needs, read once per node and keyed by domain id, so a node with
     * many domains costs a fixed number of queries.
     */
    private record DomainDaten(
            Map<Long, String> wwwNamen,
            Map<Long, List<VhostAlias>> aliases,
            Map<Long, List<com.galrono.kastra.domain.VhostRoute>> routes,
            Map<Long, com.galrono.kastra.domain.Certificate> zertifikate,
            Map<Long, List<com.galrono.kastra.domain.ContainerDatabase>> containerDbs,
            Map<Long, com.galrono.kastra.domain.DockerSettings> docker,
            Map<Long, Integer> apachePorts,
            Map<Long, List<com.galrono.kastra.domain.ErrorPage>> seitenJeDomain,
            Map<Long, List<com.galrono.kastra.domain.ErrorPage>> seitenJeSubscription,
            com.galrono.kastra.domain.PhpAllgemein allgemein) {}

    /**
     * Collects the node-wide lookups into DomainDaten first, then walks the subscriptions in id
     * order. For each subscription it adds domains, cron jobs, SFTP users, databases and FTP
     * users. Cron jobs, SFTP users and FTP users are still queried once per subscription, so the
     * query count grows with the number of subscriptions, not with the number of domains.
     */
    private List<Subscription> subscriptions(Server server, com.galrono.kastra.domain.PhpAllgemein allgemein) {
        long serverId = server.getId();
        // The same list feeds both the www-name lookup and the grouping by subscription. Each
        // domain therefore appears once under its subscription.
        List<Vhost> domains = vhosts.findByServerIdMitVerweisen(serverId);
        // Eine Abfrage liefert die Seiten beider Stufen; Domain-Seiten tragen ihre Domain.
        List<com.galrono.kastra.domain.ErrorPage> seiten = errorPages.findByServerId(serverId);

        // The error pages are split into two maps. A page with a domain is keyed by that domain. A
        // page without a domain but with a subscription is keyed by the subscription. A page with
        // neither lands in neither map and is never sent.
        DomainDaten d = new DomainDaten(
                wwwNamen.fuerAlle(domains),
                gruppieren(aliases.findByServerId(serverId), a -> a.getVhost().getId()),
                gruppieren(routes.findByServerId(serverId),
                        com.galrono.kastra.domain.VhostRoute::getVhostId),
                vhostZertifikate(serverId),
                gruppieren(containerDatabases.findByServerId(serverId), c -> c.getVhost().getId()),
                nachSchluessel(dockerSettings.findByServerId(serverId),
                        com.galrono.kastra.domain.DockerSettings::getVhostId),
                apachePorts(serverId),
                gruppieren(seiten.stream()
                        .filter(e -> e.getVhost() != null).toList(), e -> e.getVhost().getId()),
                gruppieren(seiten.stream()
                        .filter(e -> e.getVhost() == null && e.getSubscription() != null).toList(),
                        e -> e.getSubscription().getId()),
                allgemein);

        // Each group keeps the order in which the query returned the domains. A subscription
        // without domains is simply absent from the map, which getOrDefault below covers.
        Map<Long, List<Vhost>> domainsJeSub = gruppieren(domains, v -> v.getSubscription().getId());
        // Databases of a subscription that has no domains are still sent, because they hang off
        // the subscription and not off a domain.
        Map<Long, List<DbInstance>> dbsJeSub = gruppieren(databases.findByServerId(serverId),
                db -> db.getSubscription().getId());

        List<Subscription> out = new ArrayList<>();
        // Sorting a copy by id keeps the subscriptions in the same order from build to build,
        // whatever order the query returns.
        List<com.galrono.kastra.domain.Subscription> subs =
                new ArrayList<>(subscriptions.findByServerIdMitVerweisen(serverId));
        subs.sort(Comparator.comparing(com.galrono.kastra.domain.Subscription::getId));
        for (var sub : subs) {
            // Name, Unix user and home directory go through the protobuf setters directly, not
            // through setzen, so these values must not be null for the build to succeed.
            Subscription.Builder b = Subscription.newBuilder()
                    .setId(sub.getId())
                    .setName(sub.getName())
                    .setUnixUser(sub.getUnixUser())
                    .setHomeDir(sub.getHomeDir())
                    .setSuspended(sub.isSuspended());
            // A null quota or resource limit leaves the field unset rather than sending 0. This
            // pattern repeats for the I/O weight and the task limit.
            Long quota = sub.getDiskQuotaBytes();
            if (quota != null) {
                b.setDiskQuotaBytes(quota);
            }
            setzen(sub.getMemoryMax(), b::setMemoryMax);
            setzen(sub.getCpuQuota(), b::setCpuQuota);
            Integer io = sub.getIoWeight();
            if (io != null) {
                b.setIoWeight(io);
            }
            Integer tasks = sub.getTasksMax();
            if (tasks != null) {
                b.setTasksMax(tasks);
            }

            // virtualHost reads everything it needs from d, so this loop itself issues no further
            // queries per domain.
            for (Vhost v : domainsJeSub.getOrDefault(sub.getId(), List.of())) {
                b.addVhosts(virtualHost(server, v, d));
            }
            // Optional cron fields pass through setzen, so a job without a description, mail
            // target or mail mode leaves those fields unset.
            for (var c : cronjobs.findBySubscriptionId(sub.getId())) {
                Cronjob.Builder cb = Cronjob.newBuilder()
                        .setId(c.getId())
                        .setSchedule(c.getSchedule())
                        .setCommand(c.getCommand())
                        .setEnabled(c.isEnabled());
                setzen(c.getDescription(), cb::setDescription);
                setzen(c.getMailTo(), cb::setMailTo);
                setzen(c.getMailMode(), cb::setMailMode);
                b.addCronjobs(cb);
            }
            // Public keys are added in the order the user's key collection returns them. The
            // password hash and the home subpath are optional.
            for (var u : sftpUsers.findBySubscriptionId(sub.getId())) {
                SftpUser.Builder ub = SftpUser.newBuilder()
                        .setId(u.getId())
                        .setUsername(u.getUsername())
                        .setEnabled(u.isEnabled());
                setzen(u.getPasswordHash(), ub::setPasswordHash);
                setzen(u.getHomeSubpath(), ub::setHomeSubpath);
                for (SftpKey key : u.getKeys()) {
                    ub.addSshPublicKeys(key.getPublicKey());
                }
                b.addSftpUsers(ub);
            }
            // Each database is converted by datenbank together with its users and grants.
            for (DbInstance db : dbsJeSub.getOrDefault(sub.getId(), List.of())) {
                b.addDatabases(datenbank(db));
            }
            // The Spring Data method name sorts the FTP users by username. This keeps their order
            // stable between builds.
            for (var u : ftpUsers.findBySubscriptionIdOrderByUsername(sub.getId())) {
                FtpUser.Builder fb = FtpUser.newBuilder()
                        .setId(u.getId())
                        .setUsername(u.getUsername())
                        .setEnabled(u.isEnabled());
                setzen(u.getPasswordHash(), fb::setPasswordHash);
                setzen(u.getHomeSubpath(), fb::setHomeSubpath);
                // An FTP user tied to a domain carries that domain's hostname. Without a domain
                // the field stays unset.
                if (u.getVhost() != null) {
                    fb.setVhostHostname(u.getVhost().getHostname());
                }
                b.addFtpUsers(fb);
            }
            out.add(b.build());
        }
        return out;
    }

    /**
     * Converts one domain into its VirtualHost from its own fields and the pre-grouped lookups in
     * d. It resolves the error pages and maintenance that the domain inherits along the way, and
     * it issues no queries of its own.
     */
    private VirtualHost virtualHost(Server server, Vhost v, DomainDaten d) {
        long id = v.getId();
        // Hostname, document root and directory are set directly, so they must not be null.
        // Runtime, mode and WAF mode go through aufzaehlung, so a missing or unknown value becomes
        // UNSPECIFIED instead of failing.
        VirtualHost.Builder b = VirtualHost.newBuilder()
                .setId(id)
                .setHostname(v.getHostname())
                .setDocumentRoot(v.getDocumentRoot())
                .setDirectory(v.getDirectory())
                .setRuntime(aufzaehlung(RuntimeType.class, "RUNTIME_", v.getRuntime(),
                        RuntimeType.RUNTIME_UNSPECIFIED))
                .setMode(aufzaehlung(VhostMode.class, "VHOST_", v.getVhostMode(),
                        VhostMode.VHOST_UNSPECIFIED))
                .setForceHttps(v.isForceHttps())
                .setHsts(v.isHsts())
                .setWaf(aufzaehlung(WafMode.class, "WAF_", v.getWafMode(), WafMode.WAF_UNSPECIFIED))
                .setEnabled(v.isEnabled())
                .setCrowdsecExempt(v.isCrowdsecExempt())
                .setWildflyAccess(v.isWildflyAccess())
                .setHealthcheckExempt(v.isHealthcheckExempt());
        // Only the parent's hostname is sent, not its id.
        if (v.getParent() != null) {
            b.setParentHostname(v.getParent().getHostname());
        }

        // Erst der www.-Name, dann die Aliase, wie WwwName.weitereNamen sie ordnet. Der www.-Name
        // leitet um, wie die Domain-Ansicht ihn zeigt (VhostController: redirect true).
        String www = d.wwwNamen().get(id);
        // A domain without an entry in the www-name map gets no www alias. Its own aliases still
        // follow.
        if (www != null) {
            b.addAliases(Alias.newBuilder().setName(www).setRedirect(true));
        }
        // Own aliases keep their stored redirect flag, unlike the www name, which is always a
        // redirect.
        for (VhostAlias a : d.aliases().getOrDefault(id, List.of())) {
            b.addAliases(Alias.newBuilder().setName(a.getName()).setRedirect(a.isRedirect()));
        }

        // Null elements inside the array are dropped. A null array leaves the list empty.
        if (v.getWafExcludedRules() != null) {
            b.addAllWafExcludedRuleIds(Arrays.stream(v.getWafExcludedRules())
                    .filter(Objects::nonNull).toList());
        }
        // A null index-file array leaves the list empty, so no index files are sent.
        if (v.getIndexFiles() != null) {
            b.addAllIndexFiles(Arrays.asList(v.getIndexFiles()));
        }
        // The port comes from the node-wide apache allocations. A domain without such an
        // allocation gets no apachePort.
        Integer apache = d.apachePorts().get(id);
        if (apache != null) {
            b.setApachePort(apache);
        }
        // The Redis block is created only when a Redis database number is stored.
        if (v.getRedisDb() != null) {
            b.setRedis(RedisSettings.newBuilder().setDatabase(v.getRedisDb()));
        }

        // Compares the runtime exactly and case-sensitively. A stored "PHP" would get no PHP block
        // here, although aufzaehlung above would still map it to the same runtime constant.
        if ("php".equals(v.getRuntime())) {
            b.setPhp(php(v, d.allgemein()));
        }
        var ns = v.getNodeSettings();
        // Both checks are needed. Settings alone are not enough: unitEntsteht must also report
        // that a unit is created for this domain, otherwise no Node.js block is sent.
        if (ns != null && nodePorts.unitEntsteht(v)) {
            b.setNode(node(server, ns));
        }
        var proxy = v.getProxy();
        // The upstream is optional. The other proxy values come straight from the proxy object.
        if (proxy != null) {
            ProxySettings.Builder pb = ProxySettings.newBuilder()
                    .setPreserveHost(proxy.isPreserveHost())
                    .setWebsocket(proxy.isWebsocket())
                    .setReadTimeoutSeconds(proxy.getReadTimeoutSeconds());
            setzen(proxy.getUpstream(), pb::setUpstream);
            b.setProxy(pb);
        }
        // Stored Docker settings of a domain whose runtime is not exactly "docker" are ignored.
        // Switching a domain away from Docker therefore needs no deletion for the block to
        // disappear.
        var docker = d.docker().get(id);
        if (docker != null && "docker".equals(v.getRuntime())) {
            DockerSettings.Builder db = DockerSettings.newBuilder();
            setzen(docker.getComposeYaml(), db::setComposeYaml);
            if (docker.getPublishedPort() != null) {
                db.setPublishedPort(docker.getPublishedPort());
            }
            b.setDocker(db);
        }
        // Each of the five snippets is optional. A custom-config object with all snippets null
        // still produces an empty CustomConfig block.
        var custom = v.getCustomConfig();
        if (custom != null) {
            CustomConfig.Builder cb = CustomConfig.newBuilder();
            setzen(custom.getNginxHttp(), cb::setNginxHttp);
            setzen(custom.getNginxServer(), cb::setNginxServer);
            setzen(custom.getNginxLocation(), cb::setNginxLocation);
            setzen(custom.getApacheVhost(), cb::setApacheVhost);
            setzen(custom.getApacheDirectory(), cb::setApacheDirectory);
            b.setCustom(cb);
        }
        // The webserver block is sent only when the domain has webserver settings.
        var web = v.getWebserver();
        if (web != null) {
            b.setWebserver(webserver(web));
        }

        // Only certificates with the vhost scope reach this map, so a mail or FTP certificate
        // never becomes a domain certificate.
        var zertifikat = d.zertifikate().get(id);
        if (zertifikat != null) {
            b.setCertificate(zertifikat(zertifikat));
        }

        // Pfad-Routen gelten im Mischbetrieb und für Container.
        if (v.isMixedRouting() || "docker".equals(v.getRuntime())) {
            // Sorted by context on a copy, so the route order is the same in every build. Routes
            // of a domain that uses neither mixed routing nor Docker are stored but not sent.
            List<com.galrono.kastra.domain.VhostRoute> eigene =
                    new ArrayList<>(d.routes().getOrDefault(id, List.of()));
            eigene.sort(Comparator.comparing(com.galrono.kastra.domain.VhostRoute::getContext));
            for (var r : eigene) {
                VhostRoute.Builder rb = VhostRoute.newBuilder()
                        .setContext(r.getContext())
                        .setTarget(aufzaehlung(RouteTarget.class, "ROUTE_TARGET_", r.getTargetKind(),
                                RouteTarget.ROUTE_TARGET_UNSPECIFIED))
                        .setStripPrefix(r.isStripPrefix())
                        .setWebsocket(r.isWebsocket())
                        .setReadTimeoutSeconds(r.getReadTimeoutSeconds());
                // When RouteService yields no port, the port stays unset, and the route relies on
                // its target kind and its upstream.
                Integer port = RouteService.effektiverPort(r, v);
                if (port != null) {
                    rb.setPort(port);
                }
                setzen(r.getUpstream(), rb::setUpstream);
                b.addRoutes(rb);
            }
        }

        // ContainerDbVorlage.aufloesen supplies the environment variable names for each link. The
        // database name and the username come from the linked entities, so both links must be
        // loaded and non-null.
        for (var link : d.containerDbs().getOrDefault(id, List.of())) {
            ContainerDbVorlage.Variablen namen = ContainerDbVorlage.aufloesen(link);
            b.addContainerDatabases(ContainerDatabase.newBuilder()
                    .setDatabase(link.getDatabase().getName())
                    .setUsername(link.getDbUser().getUsername())
                    .setService(link.getService())
                    .setHostVar(namen.host())
                    .setDatabaseVar(namen.database())
                    .setUsernameVar(namen.username())
                    .setPasswordVar(namen.password()));
        }

        // Wie FehlerseitenService.fuerDomain: Subscription, übergeordnete Domains, dann die
        // Domain selbst; die mitgelieferten Seiten gehen einmal je Node hinaus.
        Map<Integer, String> seiten = new TreeMap<>();
        // Later puts overwrite earlier ones for the same code. For example, subscription 404=A,
        // parent 404=B and domain 500=C give 404=B and 500=C. The TreeMap also sends the pages in
        // ascending status-code order.
        for (var e : d.seitenJeSubscription().getOrDefault(v.getSubscription().getId(), List.of())) {
            seiten.put(e.getStatusCode(), e.getContentHtml());
        }
        // Ancestors are applied in the order vorfahren returns them, so a later ancestor's page
        // replaces an earlier one's for the same code.
        for (Vhost vorfahr : v.vorfahren()) {
            for (var e : d.seitenJeDomain().getOrDefault(vorfahr.getId(), List.of())) {
                seiten.put(e.getStatusCode(), e.getContentHtml());
            }
        }
        for (var e : d.seitenJeDomain().getOrDefault(id, List.of())) {
            seiten.put(e.getStatusCode(), e.getContentHtml());
        }
        // Only own pages go here; the built-in pages leave once per node through defaultErrorPages
        // in build.
        seiten.forEach((code, html) ->
                b.addErrorPages(ErrorPage.newBuilder().setStatusCode(code).setContentHtml(html)));

        // Wartung: eigener Schalter, der einer übergeordneten Domain oder der Subscription.
        if (WartungService.aktiv(v)) {
            // The allow list is only sent when maintenance is active, so the agent never sees
            // exceptions for a domain that is not in maintenance.
            b.setMaintenance(true);
            b.addAllMaintenanceAllow(WartungService.aktiveAusnahmen(v));
        }
        return b.build();
    }

    /**
     * Die geltenden PHP-Werte der Domain: der eigene Wert, sonst der allgemeine
     * ({@link PhpAufloesung}).
     */
    private static PhpSettings php(Vhost v, com.galrono.kastra.domain.PhpAllgemein a) {
        // Without an own PHP row, the version is PHP_VORGABE and every other value comes from the
        // global entity. With a row, each value is resolved field by field through geltend.
        var p = v.getPhp();
        PhpSettings.Builder b = PhpSettings.newBuilder()
                .setVersion(p == null ? PHP_VORGABE : p.getVersion())
                .setMemoryLimit(geltend(p, com.galrono.kastra.domain.PhpSettings::getMemoryLimit, a.getMemoryLimit()))
                .setMaxExecutionTime(geltend(p, com.galrono.kastra.domain.PhpSettings::getMaxExecutionTime, a.getMaxExecutionTime()))
                .setMaxInputTime(geltend(p, com.galrono.kastra.domain.PhpSettings::getMaxInputTime, a.getMaxInputTime()))
                .setMaxInputVars(geltend(p, com.galrono.kastra.domain.PhpSettings::getMaxInputVars, a.getMaxInputVars()))
                .setUploadMaxFilesize(geltend(p, com.galrono.kastra.domain.PhpSettings::getUploadMaxFilesize, a.getUploadMaxFilesize()))
                .setPostMaxSize(geltend(p, com.galrono.kastra.domain.PhpSettings::getPostMaxSize, a.getPostMaxSize()))
                .setMaxFileUploads(geltend(p, com.galrono.kastra.domain.PhpSettings::getMaxFileUploads, a.getMaxFileUploads()))
                .setDisplayErrors(geltend(p, com.galrono.kastra.domain.PhpSettings::getDisplayErrors, a.isDisplayErrors()))
                .setErrorReporting(geltend(p, com.galrono.kastra.domain.PhpSettings::getErrorReporting, a.getErrorReporting()))
                .setTimezone(geltend(p, com.galrono.kastra.domain.PhpSettings::getTimezone, a.getTimezone()))
                .setDefaultCharset(geltend(p, com.galrono.kastra.domain.PhpSettings::getDefaultCharset, a.getDefaultCharset()))
                .setSessionCookieSecure(geltend(p, com.galrono.kastra.domain.PhpSettings::getSessionCookieSecure, a.isSessionCookieSecure()))
                .setSessionCookieHttponly(geltend(p, com.galrono.kastra.domain.PhpSettings::getSessionCookieHttponly, a.isSessionCookieHttponly()))
                .setSessionCookieSamesite(geltend(p, com.galrono.kastra.domain.PhpSettings::getSessionCookieSamesite, a.getSessionCookieSamesite()))
                .setSessionUseStrictMode(geltend(p, com.galrono.kastra.domain.PhpSettings::getSessionUseStrictMode, a.isSessionUseStrictMode()))
                .setOpcacheValidateTimestamps(geltend(p, com.galrono.kastra.domain.PhpSettings::getOpcacheValidateTimestamps, a.isOpcacheValidateTimestamps()))
                .setOpcacheRevalidateFreq(geltend(p, com.galrono.kastra.domain.PhpSettings::getOpcacheRevalidateFreq, a.getOpcacheRevalidateFreq()))
                .setPm(geltend(p, com.galrono.kastra.domain.PhpSettings::getPm, a.getPm()))
                .setPmMaxChildren(geltend(p, com.galrono.kastra.domain.PhpSettings::getPmMaxChildren, a.getPmMaxChildren()))
                .setPmStartServers(geltend(p, com.galrono.kastra.domain.PhpSettings::getPmStartServers, a.getPmStartServers()))
                .setPmMinSpareServers(geltend(p, com.galrono.kastra.domain.PhpSettings::getPmMinSpare, a.getPmMinSpare()))
                .setPmMaxSpareServers(geltend(p, com.galrono.kastra.domain.PhpSettings::getPmMaxSpare, a.getPmMaxSpare()))
                .setPmProcessIdleTimeout(geltend(p, com.galrono.kastra.domain.PhpSettings::getPmProcessIdleTimeout, a.getPmProcessIdleTimeout()))
                .setPmMaxRequests(geltend(p, com.galrono.kastra.domain.PhpSettings::getPmMaxRequests, a.getPmMaxRequests()))
                .setRequestTerminateTimeout(geltend(p, com.galrono.kastra.domain.PhpSettings::getRequestTerminateTimeout, a.getRequestTerminateTimeout()))
                .setRequestSlowlogTimeout(geltend(p, com.galrono.kastra.domain.PhpSettings::getRequestSlowlogTimeout, a.getRequestSlowlogTimeout()));
        // The process-start switch, the extra open_basedir paths and the extra ini lines exist
        // only on the own row. A domain without one sends none of them.
        if (p != null) {
            b.setProzessstartErlaubt(p.isProzessstartErlaubt());
            if (p.getOpenBasedirExtra() != null) {
                // Ein Pfad je Zeile oder durch ':' getrennt, wie open_basedir selbst.
                for (String pfad : p.getOpenBasedirExtra().split("[\\r\\n:]+")) {
                    // An input of ":/srv/a:/srv/b\n\n /srv/c " splits into "", "/srv/a", "/srv/b"
                    // and " /srv/c ". The empty leading piece is skipped and the last one is
                    // stripped to "/srv/c".
                    if (!pfad.isBlank()) {
                        b.addOpenBasedirExtra(pfad.strip());
                    }
                }
            }
            // The lines were checked when they were saved; nachsichtig drops any that no longer
            // pass instead of failing the whole rollout.
            b.addAllZusatz(iniZeilen(p.getExtraIni()));
        }
        // The result combines the domain's own values, the global fallbacks and the version
        // default in one message.
        return b.build();
    }

    /** Der eigene Wert, wenn die Domain einen hat, sonst der allgemeine. */
    private static <T> T geltend(com.galrono.kastra.domain.PhpSettings p,
                                 Function<com.galrono.kastra.domain.PhpSettings, T> eigen, T allgemein) {
        // If the domain has no row, or its row has null for this field, the global value is passed
        // on. Example: own memory limit null with a global "256M" gives "256M".
        return PhpAufloesung.oder(p == null ? null : eigen.apply(p), allgemein);
    }

    /**
     * These values apply to the whole node and have no per-domain counterpart, so they are sent
     * once, outside the domains.
     */
    private static PhpAllgemein phpAllgemein(com.galrono.kastra.domain.PhpAllgemein a) {
        return PhpAllgemein.newBuilder()
                .setUploadProgressErlaubt(a.isUploadProgressErlaubt())
                .setSessionGcMaxlifetime(a.getSessionGcMaxlifetime())
                .setOpcacheMemoryConsumption(a.getOpcacheMemoryConsumption())
                .setOpcacheInternedStringsBuffer(a.getOpcacheInternedStringsBuffer())
                .setOpcacheMaxAcceleratedFiles(a.getOpcacheMaxAcceleratedFiles())
                .addAllZusatz(iniZeilen(a.getExtraIni()))
                .build();
    }

    /**
     * nachsichtig drops lines that no longer pass, so the returned list can be shorter than the
     * text's lines. Each remaining pair becomes one IniZeile with its name and value.
     */
    private static List<IniZeile> iniZeilen(String text) {
        return PhpZeilen.nachsichtig(text).stream()
                .map(z -> IniZeile.newBuilder().setName(z.name()).setWert(z.wert()).build())
                .toList();
    }

    /**
     * Version, entry point, commands, port and environment are each set only when present. The
     * version falls back to the node default, and an unreadable environment is dropped with a
     * warning.
     */
    private static NodeSettings node(Server server, com.galrono.kastra.domain.NodeSettings ns) {
        NodeSettings.Builder b = NodeSettings.newBuilder();
        // Ohne eigene Fassung gilt die Standardfassung des Nodes.
        String version = ns.getVersion() == null || ns.getVersion().isBlank()
                ? server.getDefaultNodeVersion() : ns.getVersion();
        setzen(version, b::setVersion);
        setzen(ns.getEntrypoint(), b::setEntrypoint);
        setzen(ns.getWorkingDir(), b::setWorkingDir);
        setzen(ns.getInstallCommand(), b::setInstallCommand);
        setzen(ns.getBuildCommand(), b::setBuildCommand);
        if (ns.getPort() != null) {
            b.setPort(ns.getPort());
        }
        // A null or blank environment text sends no variables. The JSON must be an object with
        // string values, such as {"NODE_ENV":"production"}; anything else ends in the catch block.
        if (ns.getEnv() != null && !ns.getEnv().isBlank()) {
            try {
                b.putAllEnv(JSON.readValue(ns.getEnv(), new TypeReference<Map<String, String>>() {}));
            } catch (Exception e) {
                // The domain still goes out, only without environment variables, and the log names
                // the domain id.
                log.warn("Umgebung der Node.js-Anwendung von Domain {} nicht lesbar; sie geht ohne hinaus",
                        ns.getVhostId(), e);
            }
        }
        return b.build();
    }

    /**
     * Copies the webserver values of one domain. Only the maximum body size and the dotfile
     * exceptions are optional.
     */
    private static WebserverSettings webserver(com.galrono.kastra.domain.WebserverSettings w) {
        WebserverSettings.Builder b = WebserverSettings.newBuilder()
                .setRequestTimeout(w.getRequestTimeout())
                .setBackendTimeout(w.getBackendTimeout())
                .setKeepaliveTimeout(w.getKeepaliveTimeout())
                .setGzip(w.isGzip())
                .setAutoindex(w.isAutoindex())
                .setSecurityHeaders(w.isSecurityHeaders())
                .setStaticCacheDays(w.getStaticCacheDays())
                .setDotfilesOpen(w.isDotfilesOpen())
                .setRobotsNoindex(w.isRobotsNoindex())
                .setRobotsNofollow(w.isRobotsNofollow());
        setzen(w.getMaxBodySize(), b::setMaxBodySize);
        if (w.getDotfileExceptions() != null) {
            b.addAllDotfileExceptions(Arrays.asList(w.getDotfileExceptions()));
        }
        return b.build();
    }

    /**
     * Sends the stored PEM certificate, key and chain together with the source, SANs and the DNS
     * provider. Any missing PEM part stays unset.
     */
    private static Certificate zertifikat(com.galrono.kastra.domain.Certificate c) {
        Certificate.Builder b = Certificate.newBuilder()
                .setSource(aufzaehlung(CertificateSource.class, "CERT_", c.getSource(),
                        CertificateSource.CERT_UNSPECIFIED))
                .setUseStaging(c.isUseStaging())
                .setWildcard(c.isWildcard());
        if (c.getSans() != null) {
            b.addAllSans(Arrays.asList(c.getSans()));
        }
        setzen(c.getCertificatePem(), b::setCertificatePem);
        setzen(c.getPrivateKeyPem(), b::setPrivateKeyPem);
        setzen(c.getChainPem(), b::setChainPem);
        setzen(c.getDnsProvider(), b::setDnsProvider);
        return b.build();
    }

    private static Database datenbank(DbInstance db) {
        // A null access mode is turned into "" so the switch does not throw. It then maps to
        // DB_ACCESS_UNSPECIFIED, like any unknown value: "adressen" gives DB_ACCESS_ADDRESSES,
        // "Ueberall" with a capital letter gives UNSPECIFIED.
        Database.Builder b = Database.newBuilder()
                .setId(db.getId())
                .setName(db.getName())
                .setAccessMode(switch (db.getAccessMode() == null ? "" : db.getAccessMode()) {
                    case "localhost" -> DbAccessMode.DB_ACCESS_LOCALHOST;
                    case "adressen" -> DbAccessMode.DB_ACCESS_ADDRESSES;
                    case "ueberall" -> DbAccessMode.DB_ACCESS_ANYWHERE;
                    default -> DbAccessMode.DB_ACCESS_UNSPECIFIED;
                })
                .setContainerAccess(db.isContainerAccess());
        setzen(db.getEngine(), b::setEngine);
        setzen(db.getCharset(), b::setCharset);
        setzen(db.getCollation(), b::setCollation);
        if (db.getAllowedSources() != null) {
            b.addAllAllowedSources(Arrays.asList(db.getAllowedSources()));
        }
        // Each user carries its optional password hash, allowed hosts and grants. Null arrays
        // leave the lists empty.
        for (DbUser u : db.getUsers()) {
            DatabaseUser.Builder ub = DatabaseUser.newBuilder().setUsername(u.getUsername());
            setzen(u.getPasswordHash(), ub::setPasswordHash);
            if (u.getAllowedHosts() != null) {
                ub.addAllAllowedHosts(Arrays.asList(u.getAllowedHosts()));
            }
            if (u.getGrants() != null) {
                ub.addAllGrants(Arrays.asList(u.getGrants()));
            }
            b.addUsers(ub);
        }
        return b.build();
    }

    /**
     * If a domain has several vhost-scope certificates, the last one the query returns wins.
     * Certificates without a domain are skipped.
     */
    private Map<Long, com.galrono.kastra.domain.Certificate> vhostZertifikate(long serverId) {
        Map<Long, com.galrono.kastra.domain.Certificate> out = new HashMap<>();
        for (var c : certificates.findByServerId(serverId)) {
            if (SCOPE_VHOST.equals(c.getScope()) && c.getVhost() != null) {
                out.put(c.getVhost().getId(), c);
            }
        }
        return out;
    }

    /**
     * Allocations without a domain are skipped. If a domain has two apache allocations, the later
     * one in query order wins.
     */
    private Map<Long, Integer> apachePorts(long serverId) {
        Map<Long, Integer> out = new HashMap<>();
        for (PortAllocation p : ports.findByServerIdAndPurpose(serverId, "apache")) {
            if (p.getVhost() != null) {
                out.put(p.getVhost().getId(), p.getPort());
            }
        }
        return out;
    }

    // ==== Firewall ============================================================================

    private Firewall firewall(Server server) {
        // Collects the admin, allow and block sources that have not expired and the enabled rules,
        // both in id order. When the node has remotely reachable databases, one extra tcp rule for
        // them is appended.
        long serverId = server.getId();
        Firewall.Builder b = Firewall.newBuilder().setEnabled(server.isFirewallEnabled());
        // Taken once, so all sources are checked against the same instant during one build.
        Instant jetzt = Instant.now();
        var quellen = new ArrayList<>(firewallSources.findByServerId(serverId));
        quellen.sort(Comparator.comparing(com.galrono.kastra.domain.FirewallSource::getId));
        for (var q : quellen) {
            // Abgelaufene Sperren gehen nicht mehr hinaus, auch bevor sie weggeräumt sind.
            if (q.getExpiresAt() != null && !q.getExpiresAt().isAfter(jetzt)) {
                continue;
            }
            switch (q.getKind()) {
                case QUELLE_ADMIN -> b.addAdminSources(q.getAddress());
                case QUELLE_ERLAUBT -> b.addAllowSources(q.getAddress());
                case QUELLE_GESPERRT -> b.addBlockedSources(q.getAddress());
                default -> log.warn("Firewall-Quelle {} auf Node {} hat die unbekannte Art {}",
                        q.getId(), serverId, q.getKind());
            }
        }
        // Disabled rules are filtered by the query itself. Sorting by id keeps the rule order
        // stable.
        var regeln = new ArrayList<>(firewallRules.findByServerIdAndEnabledTrue(serverId));
        regeln.sort(Comparator.comparing(com.galrono.kastra.domain.FirewallRule::getId));
        for (var r : regeln) {
            FirewallRule.Builder rb = FirewallRule.newBuilder()
                    .setProtocol(r.getProtocol())
                    .setPort(r.getPort());
            if (r.getSources() != null) {
                rb.addAllSources(Arrays.asList(r.getSources()));
            }
            setzen(r.getComment(), rb::setComment);
            b.addRules(rb);
        }
        // Die Datenbanken des Nodes, soweit sie von außen erreichbar sein sollen.
        var dbQuellen = RemoteDbAccess.hosts(databases, dbUsers, serverId);
        // The database rule is appended after all stored rules and only when at least one host
        // needs remote access.
        if (!dbQuellen.isEmpty()) {
            b.addRules(FirewallRule.newBuilder()
                    .setProtocol("tcp")
                    .setPort(RemoteDbAccess.PORT)
                    .addAllSources(dbQuellen)
                    .setComment("Datenbanken"));
        }
        return b.build();
    }

    // ==== DNS =================================================================================

    private List<DnsZone> dnsZones(long serverId) {
        // Records are grouped by zone id and keep the query's sorted order inside each zone.
        Map<Long, List<com.galrono.kastra.domain.DnsRecord>> records =
                gruppieren(dnsRecords.findByServerIdSortiert(serverId), r -> r.getZone().getId());
        var zonen = new ArrayList<>(dnsZones.findByServerId(serverId));
        // Zones are sent in name order. A zone without stored records still goes out with its
        // name, kind and masters.
        zonen.sort(Comparator.comparing(com.galrono.kastra.domain.DnsZone::getName));
        List<DnsZone> out = new ArrayList<>();
        for (var z : zonen) {
            DnsZone.Builder b = DnsZone.newBuilder()
                    .setName(z.getName())
                    .setDnssecEnabled(z.isDnssecEnabled());
            setzen(z.getKind(), b::setKind);
            if (z.getMasters() != null) {
                b.addAllMasters(Arrays.asList(z.getMasters()));
            }
            // Disabled records are still sent, flagged as disabled, and not left out.
            for (var r : records.getOrDefault(z.getId(), List.of())) {
                b.addRecords(DnsRecord.newBuilder()
                        .setName(r.getName())
                        .setType(r.getType())
                        .setContent(r.getContent())
                        .setTtl(r.getTtl())
                        .setDisabled(r.isDisabled()));
            }
            // Die acme-dns-Zone trägt zusätzlich die TXT-Werte der Konten und ihr SOA-Minimum.
            if (acmeDns.istAcmeZone(z.getName())) {
                // The acme TXT records come after the stored records of the same zone. Each uses
                // the shared acme-dns TTL instead of a per-record TTL.
                b.setSoaMinimum(acmeDns.soaMinimum(z.getName()));
                for (AcmeDnsEintraege.Eintrag e : acmeDns.alle()) {
                    b.addRecords(DnsRecord.newBuilder()
                            .setName(DnsService.trimDot(e.name()))
                            .setType("TXT")
                            .setContent(e.wert())
                            .setTtl(acmeDns.ttl()));
                }
            }
            out.add(b.build());
        }
        return out;
    }

    // ==== Mail ================================================================================

    private Mail mail(Server server) {
        // Builds the node's mail block: the host name, the certificate name when there is an own
        // certificate, and then every mail domain of the node in name order with its archive,
        // mailboxes, aliases and SMTP users.
        long serverId = server.getId();
        Mail.Builder b = Mail.newBuilder()
                .setEnabled(server.isMailEnabled())
                // Wie MailCertificateController: ohne eigenen Mail-Namen gilt der Name des Nodes.
                .setMyhostname(server.getMailHostname() != null && !server.getMailHostname().isBlank()
                        ? server.getMailHostname() : server.getHostname());
        // The webmail PHP version is optional and stays unset when not stored.
        setzen(server.getWebmailPhpVersion(), b::setWebmailPhpVersion);
        // The filter guarantees a non-empty SAN array, so taking the first name cannot fail.
        // Without an own certificate, the TLS host name stays unset.
        certificates.findByScopeAndServerId("mail", serverId)
                .filter(NodeStateBuilder::eigenesZertifikat)
                .ifPresent(c -> b.setTlsCertHostname(c.getSans()[0]));

        // Archives without a mail domain are skipped. If two archives name the same domain, the
        // one returned last wins.
        Map<Long, MailArchiv> archive = new HashMap<>();
        for (MailArchiv a : mailArchive.findErfassendeAuf(serverId)) {
            if (a.getMailDomain() != null) {
                archive.put(a.getMailDomain().getId(), a);
            }
        }
        // A missing default row yields a fresh object. Its spam value is used only for archives
        // that store no spam flag of their own.
        MailArchivVorgabe vorgabe = mailArchivVorgabe.findById((short) 1).orElseGet(MailArchivVorgabe::new);

        var domains = new ArrayList<>(mailDomains.findByServerId(serverId));
        domains.sort(Comparator.comparing(com.galrono.kastra.domain.MailDomain::getName));
        // The subscription of every mail domain must be set, because its id is read without a null
        // check.
        for (var md : domains) {
            MailDomain.Builder db = MailDomain.newBuilder()
                    .setId(md.getId())
                    .setName(md.getName())
                    .setActive(md.isActive())
                    .setSubscriptionId(md.getSubscription().getId())
                    .setRateLimitPerHour(md.getRateLimitPerHour())
                    .setSpamImPosteingang(md.isSpamImPosteingang());
            setzen(md.getMode(), db::setMode);
            setzen(md.getCatchAllTarget(), db::setCatchAllTarget);
            setzen(md.getDkimSelector(), db::setDkimSelector);
            setzen(md.getDkimPrivateKey(), db::setDkimPrivateKey);
            if (md.getSpamNie() != null) {
                db.addAllSpamNie(Arrays.asList(md.getSpamNie()));
            }
            if (md.getSpamImmer() != null) {
                db.addAllSpamImmer(Arrays.asList(md.getSpamImmer()));
            }
            if (md.getNachrichtMaxMb() != null) {
                // The size limit is stored in megabytes and sent in bytes. The multiplication runs
                // in long, so 25 gives 26214400, and values beyond the int range do not overflow.
                db.setNachrichtMaxBytes(md.getNachrichtMaxMb() * 1024L * 1024L);
            }
            MailArchiv archiv = archive.get(md.getId());
            if (archiv != null) {
                // The archive's own spam flag wins when set. Otherwise the global default applies,
                // so an archive with spam = null follows the default row.
                db.setArchivId(archiv.getId())
                        .setArchivUmfang(archiv.getUmfang())
                        .setArchivSpam(archiv.getSpam() != null ? archiv.getSpam() : vorgabe.isSpam());
            }
            // Mailboxes, aliases and SMTP users are taken from the mail domain's own collections,
            // in the order those collections return them.
            for (var m : md.getMailboxes()) {
                Mailbox.Builder mb = Mailbox.newBuilder()
                        .setId(m.getId())
                        .setLocalPart(m.getLocalPart())
                        .setActive(m.isActive())
                        .setAutoresponderActive(m.isAutoresponderActive())
                        .setArchiv(m.isArchiv());
                setzen(m.getPasswordHash(), mb::setPasswordHash);
                // A null quota leaves the field unset instead of sending 0.
                Long quota = m.getQuotaBytes();
                if (quota != null) {
                    mb.setQuotaBytes(quota);
                }
                setzen(m.getAutoresponderSubject(), mb::setAutoresponderSubject);
                setzen(m.getAutoresponderBody(), mb::setAutoresponderBody);
                setzen(m.getSieveScript(), mb::setSieveScript);
                db.addMailboxes(mb);
            }
            for (var a : md.getAliases()) {
                MailAlias.Builder ab = MailAlias.newBuilder()
                        .setId(a.getId())
                        .setSource(a.getSource())
                        .setActive(a.isActive());
                setzen(a.getDestination(), ab::setDestination);
                db.addAliases(ab);
            }
            for (var u : md.getSmtpUsers()) {
                SmtpUser.Builder ub = SmtpUser.newBuilder()
                        .setId(u.getId())
                        .setUsername(u.getUsername())
                        .setActive(u.isActive());
                setzen(u.getPasswordHash(), ub::setPasswordHash);
                // A null sender list leaves the list empty.
                if (u.getAllowedSenders() != null) {
                    ub.addAllAllowedSenders(Arrays.asList(u.getAllowedSenders()));
                }
                db.addSmtpUsers(ub);
            }
            b.addDomains(db);
        }
        return b.build();
    }

    private Ftp ftp(Server server) {
        // Only the switch and, when an own certificate exists, its first SAN are sent.
        Ftp.Builder b = Ftp.newBuilder().setEnabled(server.isFtpEnabled());
        // Ohne eigenes Zertifikat bleibt der Name leer: der Dienst nimmt das des Panels.
        certificates.findByScopeAndServerId("ftp", server.getId())
                .filter(NodeStateBuilder::eigenesZertifikat)
                .ifPresent(c -> b.setTlsCertHostname(c.getSans()[0]));
        return b.build();
    }

    /**
     * Wie die Zertifikats-Assistenten: ein eigenes Zertifikat ist per Let's Encrypt ausgestellt
     * und trägt Namen und Ablaufdatum; der erste Name ist der Hostname.
     */
    private static boolean eigenesZertifikat(com.galrono.kastra.domain.Certificate c) {
        // All three conditions must hold. A certificate from another source, without SANs or
        // without an expiry date does not count, and the caller then leaves the TLS host name
        // unset.
        return "letsencrypt".equals(c.getSource())
                && c.getSans() != null && c.getSans().length > 0
                && c.getNotAfter() != null;
    }

    // ==== Speicherziel ========================================================================

    private static StorageTarget storage(com.galrono.kastra.domain.StorageTarget t) {
        // Copies one storage target. For s3, the endpoint and bucket go into the host and
        // share-path fields. All credentials, including the SSH private key and the S3 secret, are
        // part of the state.
        StorageTarget.Builder b = StorageTarget.newBuilder().setUeberTunnel(t.isUeberTunnel());
        setzen(t.getType(), b::setType);
        // Wie MoveService.describe: bei s3 stehen Endpunkt und Bucket dort, wo sonst Host und
        // Freigabe stehen.
        boolean s3 = "s3".equals(t.getType());
        // For type "s3", the stored host and share path are ignored; for any other type, the S3
        // endpoint and bucket are ignored in these two fields.
        setzen(s3 ? t.getS3Endpoint() : t.getHost(), b::setHost);
        setzen(s3 ? t.getS3Bucket() : t.getSharePath(), b::setSharePath);
        setzen(t.getUsername(), b::setUsername);
        setzen(t.getPassword(), b::setPassword);
        setzen(t.getExtraOptions(), b::setExtraOptions);
        setzen(t.getWireguardConfig(), b::setWireguardConfig);
        setzen(t.getRepository(), b::setRepository);
        setzen(t.getS3AccessKey(), b::setS3AccessKey);
        setzen(t.getS3SecretKey(), b::setS3SecretKey);
        setzen(t.getSshPrivateKey(), b::setSshPrivateKey);
        setzen(t.getSshKnownHost(), b::setSshKnownHost);
        return b.build();
    }

    // ==== Hilfen ==============================================================================

    /** Protobuf-Strings dürfen nicht null sein; ein fehlender Wert bleibt ungesetzt. */
    private static void setzen(String wert, Function<String, ?> setter) {
        // Returns nothing, so a missing value simply leaves the builder field at its protobuf
        // default.
        if (wert != null) {
            setter.apply(wert);
        }
    }

    /**
     * Gespeicherte Kleinschreibung auf die Konstante des Zustands: {@code nginx_only} wird mit
     * dem Präfix {@code VHOST_} zu {@code VHOST_NGINX_ONLY}. Unbekanntes bleibt unbestimmt.
     */
    private static <E extends Enum<E>> E aufzaehlung(Class<E> typ, String praefix, String wert, E sonst) {
        // Null or blank returns the fallback without logging. Only a non-empty value without a
        // matching constant is logged.
        if (wert == null || wert.isBlank()) {
            return sonst;
        }
        try {
            // Trims and upper-cases with Locale.ROOT, so the mapping does not depend on the
            // default locale. Example: " strict " with prefix "WAF_" looks up WAF_STRICT.
            return Enum.valueOf(typ, praefix + wert.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warn("Wert {} hat keine Entsprechung in {}", wert, typ.getSimpleName());
            return sonst;
        }
    }

    /**
     * Each list keeps the input order. Empty input gives an empty map, and keys without rows are
     * absent, which is why callers use getOrDefault.
     */
    private static <T> Map<Long, List<T>> gruppieren(List<T> zeilen, Function<T, Long> schluessel) {
        Map<Long, List<T>> out = new HashMap<>();
        for (T z : zeilen) {
            out.computeIfAbsent(schluessel.apply(z), k -> new ArrayList<>()).add(z);
        }
        return out;
    }

    /**
     * For a duplicate key, the later row replaces the earlier one, so only one row per key
     * survives.
     */
    private static <T> Map<Long, T> nachSchluessel(List<T> zeilen, Function<T, Long> schluessel) {
        Map<Long, T> out = new HashMap<>();
        for (T z : zeilen) {
            out.put(schluessel.apply(z), z);
        }
        return out;
    }
}
