/*
 * Creates, changes and deletes domains (vhosts) with their aliases and per-domain settings:
 * custom webserver snippets, webserver options, open_basedir paths and the process-start switch.
 * Every method first resolves the domain through requireVisible, so the caller's AccessScope gates
 * each read and write, then validates all input before the first change, saves, writes one audit
 * record and ends with an asynchronous apply on the subscription's node; the job id comes back, or
 * null when the subscription has no node. A name is unique across hostnames, aliases and derived
 * www names. Creating a domain places its directory under the subscription's home, takes the
 * node's PHP default, allocates the Apache port for the nginx_apache mode and keeps the web
 * records of a zone Kastra hosts in step. Deleting a domain takes its subdomains along and clears
 * ports, routes, DNS findings, ACME-DNS delegations and certificates first. The static helpers give
 * a domain's directory relative to the subscription home and the address a node publishes.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.CustomConfig;
import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.PhpSettings;
import com.galrono.kastra.domain.PortAllocation;
import com.galrono.kastra.domain.ProxySettings;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostAlias;
import com.galrono.kastra.domain.WebserverSettings;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.DnsBefundRepository;
import com.galrono.kastra.repo.PortAllocationRepository;
import com.galrono.kastra.repo.VhostAliasRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.repo.VhostRouteRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.IpAdressen;
import com.galrono.kastra.util.Names;
import com.galrono.kastra.util.Pfade;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Domains (Vhosts): Anlegen, Ändern, Löschen, Aliase und Einstellungen je Domain. */
@Service
public class VhostService {

    /** Die Laufzeiten, die der Node kennt. */
    private static final Set<String> LAUFZEITEN = Set.of("static", "php", "node", "docker", "proxy");

    /** Die Routing-Arten, die der Node kennt. */
    private static final Set<String> MODI = Set.of("nginx_only", "nginx_apache", "nginx_proxy", "static");

    private static final Set<String> WAF_MODI = Set.of("off", "detect", "block");

    /** Eine PHP-Fassung wie 8.3; sie geht in Pool- und Dateinamen ein. */
    private static final Pattern PHP_FASSUNG = Pattern.compile("^[0-9]{1,2}\\.[0-9]{1,2}$");

    /** Größenangabe für nginx, etwa 64m. */
    private static final Pattern GROESSE = Pattern.compile("^[0-9]{1,6}[kmg]?$");

    /** Ein Punktdateiname, der freigegeben werden darf, etwa .well-known oder .htpasswd. */
    private static final Pattern PUNKTDATEI = Pattern.compile("^\\.[A-Za-z0-9_-][A-Za-z0-9._-]{0,99}$");

    /** Ein absoluter Pfad für open_basedir, ohne Zeichen, die die Pool-Datei aufbrechen. */
    private static final Pattern BASEDIR_PFAD = Pattern.compile("^/[A-Za-z0-9._+@/-]{0,250}$");

    /** Höchstzahl an Zeichen eines eigenen Webserver-Schnipsels. */
    private static final int MAX_SCHNIPSEL = 65_536;

    private static final int MAX_AUSNAHMEN = 50;

    private final VhostRepository vhosts;
    private final VhostAliasRepository aliases;
    private final SubscriptionService subscriptions;
    private final PortService ports;
    private final PortAllocationRepository portAllocations;
    private final VhostRouteRepository routes;
    private final DnsBefundRepository befunde;
    private final CertificateRepository certificates;
    private final AcmeDnsService acmeDns;
    private final DnsService dns;
    private final WwwName www;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final AccessScope scope;

    public VhostService(VhostRepository vhosts, VhostAliasRepository aliases, SubscriptionService subscriptions,
                        PortService ports, PortAllocationRepository portAllocations, VhostRouteRepository routes,
                        DnsBefundRepository befunde, CertificateRepository certificates, AcmeDnsService acmeDns,
                        DnsService dns, WwwName www, ApplyService apply, AuditService audit,
                        CurrentUser currentUser, AccessScope scope) {
        this.vhosts = vhosts;
        this.aliases = aliases;
        this.subscriptions = subscriptions;
        this.ports = ports;
        this.portAllocations = portAllocations;
        this.routes = routes;
        this.befunde = befunde;
        this.certificates = certificates;
        this.acmeDns = acmeDns;
        this.dns = dns;
        this.www = www;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
    }

    /** Eingaben zum Anlegen; ohne subscriptionId gilt die Subscription der übergeordneten Domain. */
    public record CreateRequest(
            Long subscriptionId,
            Long parentId,
            String hostname,
            String docrootName,
            String runtime,
            String vhostMode,
            String phpVersion,
            String proxyUpstream,
            boolean forceHttps,
            boolean hsts,
            boolean wwwAlias) {}

    /** Die Webserver-Optionen; eine 0 bei den Zeitgrenzen heißt Vorgabe. */
    public record WebserverEingabe(
            String maxBodySize,
            int requestTimeout,
            int backendTimeout,
            int keepaliveTimeout,
            boolean gzip,
            boolean autoindex,
            boolean securityHeaders,
            int staticCacheDays,
            boolean dotfilesOpen,
            List<String> dotfileExceptions,
            boolean robotsNoindex,
            boolean robotsNofollow) {}

    // ----- Lesen -----

    /** Lädt die Domain und prüft, ob der angemeldete Benutzer sie sehen darf. */
    @Transactional(readOnly = true)
    public Vhost requireVisible(long id) {
        Vhost v = vhosts.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Domain existiert nicht."));
        scope.require(v);
        return v;
    }

    /**
     * Das Verzeichnis der Domain relativ zum Heimatverzeichnis ihrer Subscription, etwa
     * {@code example.org}; leer, wenn es nicht darin liegt. Nie {@code null}.
     */
    public static String verzeichnisRelativ(Vhost v) {
        if (v == null || v.getSubscription() == null) {
            return "";
        }
        String home = ohneSchraegstrich(v.getSubscription().getHomeDir());
        String dir = ohneSchraegstrich(v.getDirectory());
        if (home.isEmpty() || !dir.startsWith(home + "/")) {
            return "";
        }
        // A directory such as <home>/../x starts with the home but leaves it; Pfade refuses it.
        Pfade.Befund b = Pfade.relativ(dir.substring(home.length() + 1));
        return b.istGut() ? b.pfad() : "";
    }

    /**
     * Die Adresse, die der Node für eine Adressfamilie veröffentlicht: die ausdrückliche Wahl,
     * sofern sie zur Familie passt, sonst die erste öffentliche, sonst die erste brauchbare der
     * gemeldeten. Höchstens ein Eintrag; ohne Node keiner.
     */
    public static List<String> addressesOf(Server node, String wahl, boolean ipv4) {
        if (node == null) {
            return List.of();
        }
        String passend = wahl != null && !wahl.isBlank() && wahl.contains(":") != ipv4 ? wahl : null;
        return IpAdressen.veroeffentlicht(passend, ipv4 ? node.getIpv4() : node.getIpv6());
    }

    // ----- Anlegen -----

    @Transactional
    public Vhost create(CreateRequest r) {
        Vhost parent = r.parentId() == null ? null : requireVisible(r.parentId());
        Subscription sub;
        if (r.subscriptionId() != null) {
            sub = subscriptions.requireVisible(r.subscriptionId());
            if (parent != null && !parent.getSubscription().getId().equals(sub.getId())) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Die übergeordnete Domain " + parent.getHostname()
                                        + " gehört zu einer anderen Subscription. Es wurde nichts angelegt.")
                        .field("parentId", "andere Subscription");
            }
        } else if (parent != null) {
            sub = parent.getSubscription();
        } else {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Es fehlt die Subscription der Domain. Es wurde nichts angelegt.")
                    .field("subscriptionId", "Pflichtfeld")
                    .hint("Gib die Subscription oder die übergeordnete Domain an.");
        }
        Server server = sub.getServer();

        // Everything is checked before the first row is written.
        String hostname = Names.requireHostname(r.hostname());
        nameFrei(hostname);
        String runtime = auswahl("runtime", r.runtime(), LAUFZEITEN, "static");
        String mode = auswahl("vhostMode", r.vhostMode(), MODI, "nginx_only");
        String docroot = r.docrootName() == null || r.docrootName().isBlank() ? "httpdocs" : docroot(r.docrootName());
        String php = "php".equals(runtime) ? phpFassung(server, r.phpVersion()) : null;
        boolean mitProxy = "proxy".equals(runtime) || (r.proxyUpstream() != null && !r.proxyUpstream().isBlank());
        String upstream = mitProxy ? ProxyUpstream.normalize(r.proxyUpstream(), eigenePorts(sub), scope.seesEverything()) : null;
        if (parent == null) {
            grenzePruefen(sub);
        }

        Vhost v = new Vhost();
        v.setSubscription(sub);
        v.setParent(parent);
        v.setHostname(hostname);
        v.setDirectory(ohneSchraegstrich(sub.getHomeDir()) + "/" + hostname);
        v.setDocrootName(docroot);
        v.setRuntime(runtime);
        v.setVhostMode(mode);
        v.setForceHttps(r.forceHttps());
        v.setHsts(r.hsts());
        v.setWwwAlias(r.wwwAlias());
        v.setUpdatedAt(Instant.now());
        if (php != null) {
            PhpSettings p = new PhpSettings();
            p.setVhost(v);
            p.setVersion(php);
            v.setPhp(p);
        }
        if (upstream != null) {
            ProxySettings p = new ProxySettings();
            p.setVhost(v);
            p.setUpstream(upstream);
            v.setProxy(p);
        }
        // Flushed at once, so the id exists for the port and a clash on the hostname surfaces here.
        v = vhosts.saveAndFlush(v);
        if ("nginx_apache".equals(mode) && server != null) {
            ports.allocate(server, v, "apache");
        }

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_CREATE",
                "vhost", String.valueOf(v.getId()), "OK",
                hostname + " (" + runtime + ", " + mode + ") in " + sub.getName());
        dns.webEintraege(hostname, "Domain " + hostname + " angelegt");
        rollout(v, "Domain " + hostname + " angelegt");
        return v;
    }

    // ----- Ändern -----

    /**
     * Ändert die übergebenen Felder; {@code null} heißt unverändert. Ohne Änderung wird nichts
     * gespeichert und nichts ausgerollt.
     */
    @Transactional
    public Vhost update(long id, String runtime, String vhostMode, String phpVersion, Boolean forceHttps,
                        Boolean hsts, Boolean enabled, String wafMode, String docrootName, Boolean mixedRouting,
                        Boolean redisEnabled, Boolean crowdsecExempt, Boolean wildflyAccess, Boolean wwwAlias,
                        Boolean healthcheckExempt) {
        Vhost v = requireVisible(id);
        Server server = v.getSubscription().getServer();

        // Validation first; a blank text counts as not given.
        String neuRuntime = leer(runtime) ? null : auswahl("runtime", runtime, LAUFZEITEN, null);
        String neuMode = leer(vhostMode) ? null : auswahl("vhostMode", vhostMode, MODI, null);
        String neuWaf = leer(wafMode) ? null : auswahl("wafMode", wafMode, WAF_MODI, null);
        String neuDocroot = docrootName == null ? null : docroot(docrootName);
        String neuPhp = leer(phpVersion) ? null : phpFassung(server, phpVersion);
        String laufzeit = neuRuntime != null ? neuRuntime : v.getRuntime();
        // Switching to proxy needs a target first; a domain already on proxy keeps its state.
        if ("proxy".equals(neuRuntime) && !"proxy".equals(v.getRuntime()) && v.getProxy() == null) {
            throw KastraException.of(ErrorCode.PROXY_UPSTREAM_MISSING,
                            v.getHostname() + " hat noch kein Proxy-Ziel. Es wurde nichts geändert.")
                    .hint("Trage zuerst unter Proxy das Ziel ein und stelle danach die Laufzeit um.");
        }

        List<String> geaendert = new ArrayList<>();
        if (neuRuntime != null && !neuRuntime.equals(v.getRuntime())) {
            v.setRuntime(neuRuntime);
            geaendert.add("runtime=" + neuRuntime);
        }
        // A PHP domain always has its settings row; a new one starts at the chosen or default version.
        if ("php".equals(laufzeit) && v.getPhp() == null) {
            PhpSettings p = new PhpSettings();
            p.setVhost(v);
            p.setVersion(neuPhp != null ? neuPhp : phpFassung(server, null));
            v.setPhp(p);
            geaendert.add("php=" + p.getVersion());
        } else if (neuPhp != null && v.getPhp() != null && !neuPhp.equals(v.getPhp().getVersion())) {
            v.getPhp().setVersion(neuPhp);
            geaendert.add("php=" + neuPhp);
        }
        if (neuMode != null && !neuMode.equals(v.getVhostMode())) {
            v.setVhostMode(neuMode);
            geaendert.add("vhostMode=" + neuMode);
            if ("nginx_apache".equals(neuMode)) {
                if (server != null) {
                    ports.allocate(server, v, "apache");
                }
            } else {
                portAllocations.findByVhostIdAndPurpose(v.getId(), "apache").ifPresent(portAllocations::delete);
            }
        }
        if (neuWaf != null && !neuWaf.equals(v.getWafMode())) {
            v.setWafMode(neuWaf);
            geaendert.add("wafMode=" + neuWaf);
        }
        if (neuDocroot != null && !neuDocroot.equals(v.getDocrootName())) {
            v.setDocrootName(neuDocroot);
            geaendert.add("docrootName=" + neuDocroot);
        }
        if (redisEnabled != null && redisEnabled != (v.getRedisDb() != null)) {
            v.setRedisDb(redisEnabled ? freieRedisDb(v.getSubscription()) : null);
            geaendert.add("redis=" + (redisEnabled ? "db " + v.getRedisDb() : "aus"));
        }
        if (forceHttps != null && forceHttps != v.isForceHttps()) {
            v.setForceHttps(forceHttps);
            geaendert.add("forceHttps=" + forceHttps);
        }
        if (hsts != null && hsts != v.isHsts()) {
            v.setHsts(hsts);
            geaendert.add("hsts=" + hsts);
        }
        if (enabled != null && enabled != v.isEnabled()) {
            v.setEnabled(enabled);
            geaendert.add("enabled=" + enabled);
        }
        if (mixedRouting != null && mixedRouting != v.isMixedRouting()) {
            v.setMixedRouting(mixedRouting);
            geaendert.add("mixedRouting=" + mixedRouting);
        }
        if (crowdsecExempt != null && crowdsecExempt != v.isCrowdsecExempt()) {
            v.setCrowdsecExempt(crowdsecExempt);
            geaendert.add("crowdsecExempt=" + crowdsecExempt);
        }
        if (wildflyAccess != null && wildflyAccess != v.isWildflyAccess()) {
            v.setWildflyAccess(wildflyAccess);
            geaendert.add("wildflyAccess=" + wildflyAccess);
        }
        boolean wwwGeaendert = wwwAlias != null && wwwAlias != v.isWwwAlias();
        if (wwwGeaendert) {
            v.setWwwAlias(wwwAlias);
            geaendert.add("wwwAlias=" + wwwAlias);
        }
        if (healthcheckExempt != null && healthcheckExempt != v.isHealthcheckExempt()) {
            v.setHealthcheckExempt(healthcheckExempt);
            geaendert.add("healthcheckExempt=" + healthcheckExempt);
        }
        if (geaendert.isEmpty()) {
            return v;
        }

        v.setUpdatedAt(Instant.now());
        v = vhosts.save(v);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_UPDATE",
                "vhost", String.valueOf(v.getId()), "OK", v.getHostname() + ": " + String.join(", ", geaendert));
        if (wwwGeaendert) {
            dns.webEintraege(v.getHostname(), "www-Name von " + v.getHostname() + " geändert");
        }
        rollout(v, "Domain " + v.getHostname() + " geändert");
        return v;
    }

    // ----- Löschen -----

    /** Löscht die Domain samt ihrer Subdomains und rollt den Node danach aus. */
    @Transactional
    public void delete(long id) {
        Vhost v = requireVisible(id);
        Subscription sub = v.getSubscription();
        Server server = sub.getServer();
        String hostname = v.getHostname();

        // Subdomains come before the domain above them, so no row is left pointing at a deleted
        // parent.
        List<Vhost> reihe = new ArrayList<>();
        sammeln(v, reihe, new LinkedHashSet<>());
        List<String> namen = new ArrayList<>();
        for (Vhost d : reihe) {
            namen.add(d.getHostname());
            d.getAliases().forEach(a -> namen.add(a.getName()));
            entfernen(d);
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_DELETE",
                    "vhost", String.valueOf(d.getId()), "OK",
                    d.getHostname() + (d == v ? "" : " (mit " + hostname + ")"));
        }
        vhosts.flush();
        for (String n : namen) {
            dns.webEintraege(n, "Domain " + hostname + " gelöscht");
        }
        if (server != null) {
            apply.applyAsync(server.getId(), sub.getId(), null, "Domain " + hostname + " gelöscht");
        }
    }

    private void sammeln(Vhost v, List<Vhost> reihe, Set<Long> gesehen) {
        if (!gesehen.add(v.getId())) {
            return;
        }
        for (Vhost kind : vhosts.findByParentId(v.getId())) {
            sammeln(kind, reihe, gesehen);
        }
        reihe.add(v);
    }

    /** Räumt ab, was an der Domain hängt und nicht mit ihr kaskadiert, und löscht sie. */
    private void entfernen(Vhost d) {
        acmeDns.domainEntfaellt(d);
        ports.releaseFor(d.getId());
        routes.deleteByVhostId(d.getId());
        befunde.deleteByVhostId(d.getId());
        certificates.deleteAll(certificates.findByVhostId(d.getId()));
        vhosts.delete(d);
    }

    // ----- Aliase -----

    @Transactional
    public VhostAlias addAlias(long vhostId, String name, boolean redirect) {
        Vhost v = requireVisible(vhostId);
        String n = Names.requireHostname(name);
        nameFrei(n);
        VhostAlias a = new VhostAlias();
        a.setVhost(v);
        a.setName(n);
        a.setRedirect(redirect);
        a = aliases.saveAndFlush(a);
        v.getAliases().add(a);
        v.setUpdatedAt(Instant.now());
        vhosts.save(v);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_ALIAS_ADD",
                "vhost", String.valueOf(v.getId()), "OK", v.getHostname() + " + " + n + (redirect ? " (Umleitung)" : ""));
        dns.webEintraege(n, "Alias " + n + " für " + v.getHostname());
        rollout(v, "Alias " + n + " für " + v.getHostname() + " angelegt");
        return a;
    }

    @Transactional
    public void removeAlias(long aliasId) {
        VhostAlias a = aliases.findById(aliasId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Den Alias gibt es nicht."));
        Vhost v = a.getVhost();
        // The controller addresses the alias alone, so visibility is checked on its domain here.
        scope.require(v);
        v.getAliases().remove(a);
        aliases.delete(a);
        v.setUpdatedAt(Instant.now());
        vhosts.save(v);
        aliases.flush();

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_ALIAS_REMOVE",
                "vhost", String.valueOf(v.getId()), "OK", v.getHostname() + " - " + a.getName());
        dns.webEintraege(a.getName(), "Alias " + a.getName() + " entfernt");
        rollout(v, "Alias " + a.getName() + " von " + v.getHostname() + " entfernt");
    }

    // ----- Einstellungen -----

    /**
     * Eigene nginx- und Apache-Schnipsel; leere Felder fallen weg, ganz leer wird die Zeile
     * entfernt. Nur für Administratoren, weil die Schnipsel ungeprüft in den Webserver des Nodes
     * gehen.
     */
    @Transactional
    public Long updateCustomConfig(long id, String nginxHttp, String nginxServer, String nginxLocation,
                                   String apacheVhost, String apacheDirectory) {
        Vhost v = requireVisible(id);
        if (!scope.seesEverything()) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                            "Eigene Webserver-Schnipsel setzt nur ein Administrator. Es wurde nichts gespeichert.")
                    .hint("Sie gelangen ungeprüft in den Webserver des ganzen Nodes.");
        }
        String http = schnipsel("nginxHttp", nginxHttp);
        String server = schnipsel("nginxServer", nginxServer);
        String location = schnipsel("nginxLocation", nginxLocation);
        String apacheV = schnipsel("apacheVhost", apacheVhost);
        String apacheD = schnipsel("apacheDirectory", apacheDirectory);

        if (http == null && server == null && location == null && apacheV == null && apacheD == null) {
            // orphanRemoval deletes a stored row.
            v.setCustomConfig(null);
        } else {
            CustomConfig cc = v.getCustomConfig();
            if (cc == null) {
                cc = new CustomConfig();
                cc.setVhost(v);
                v.setCustomConfig(cc);
            }
            cc.setNginxHttp(http);
            cc.setNginxServer(server);
            cc.setNginxLocation(location);
            cc.setApacheVhost(apacheV);
            cc.setApacheDirectory(apacheD);
            cc.setUpdatedAt(Instant.now());
        }
        v.setUpdatedAt(Instant.now());
        vhosts.save(v);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_CUSTOM_CONFIG",
                "vhost", String.valueOf(v.getId()), "OK", v.getHostname());
        return rollout(v, "Eigene Webserver-Konfiguration von " + v.getHostname() + " geändert");
    }

    /** Die Webserver-Optionen der Domain; ohne gespeicherte Zeile die Vorgaben. Nie {@code null}. */
    @Transactional(readOnly = true)
    public WebserverSettings webserverEinstellungen(long id) {
        Vhost v = requireVisible(id);
        return v.getWebserver() != null ? v.getWebserver() : new WebserverSettings();
    }

    @Transactional
    public Long updateWebserverEinstellungen(long id, WebserverEingabe e) {
        Vhost v = requireVisible(id);

        String groesse = null;
        if (e.maxBodySize() != null && !e.maxBodySize().isBlank()) {
            groesse = e.maxBodySize().trim().toLowerCase(Locale.ROOT);
            if (!GROESSE.matcher(groesse).matches()) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "\"" + e.maxBodySize() + "\" ist keine Größe. Es wurde nichts gespeichert.")
                        .field("maxBodySize", "Zahl mit k, m oder g")
                        .hint("Zum Beispiel 64m für 64 Megabyte.");
            }
        }
        int anfrage = zeitgrenze("requestTimeout", e.requestTimeout(), 30, 3600);
        int backend = zeitgrenze("backendTimeout", e.backendTimeout(), 300, 86_400);
        int keepalive = zeitgrenze("keepaliveTimeout", e.keepaliveTimeout(), 65, 3600);
        if (e.staticCacheDays() < 0 || e.staticCacheDays() > 3650) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Cache-Dauer muss zwischen 0 und 3650 Tagen liegen. Es wurde nichts gespeichert.")
                    .field("staticCacheDays", "0 bis 3650");
        }
        Set<String> ausnahmen = new LinkedHashSet<>();
        for (String roh : e.dotfileExceptions() == null ? List.<String>of() : e.dotfileExceptions()) {
            String name = roh == null ? "" : roh.trim();
            if (name.isEmpty()) {
                continue;
            }
            if (!PUNKTDATEI.matcher(name).matches() || name.equals("..")) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "\"" + name + "\" ist kein Name einer Punktdatei. Es wurde nichts gespeichert.")
                        .field("dotfileExceptions", "ein Name wie .well-known")
                        .hint("Erlaubt sind Namen, die mit einem Punkt beginnen, aus Buchstaben, Ziffern, . _ und -.");
            }
            ausnahmen.add(name);
        }
        if (ausnahmen.size() > MAX_AUSNAHMEN) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Es sind " + ausnahmen.size() + " Ausnahmen eingetragen, erlaubt sind " + MAX_AUSNAHMEN
                                    + ". Es wurde nichts gespeichert.")
                    .field("dotfileExceptions", "höchstens " + MAX_AUSNAHMEN);
        }

        WebserverSettings w = v.getWebserver();
        if (w == null) {
            w = new WebserverSettings();
            w.setVhost(v);
            v.setWebserver(w);
        }
        w.setMaxBodySize(groesse);
        w.setRequestTimeout(anfrage);
        w.setBackendTimeout(backend);
        w.setKeepaliveTimeout(keepalive);
        w.setGzip(e.gzip());
        w.setAutoindex(e.autoindex());
        w.setSecurityHeaders(e.securityHeaders());
        w.setStaticCacheDays(e.staticCacheDays());
        w.setDotfilesOpen(e.dotfilesOpen());
        w.setDotfileExceptions(ausnahmen.toArray(String[]::new));
        w.setRobotsNoindex(e.robotsNoindex());
        w.setRobotsNofollow(e.robotsNofollow());
        w.setUpdatedAt(Instant.now());
        v.setUpdatedAt(Instant.now());
        vhosts.save(v);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_WEBSERVER",
                "vhost", String.valueOf(v.getId()), "OK", v.getHostname());
        return rollout(v, "Webserver-Optionen von " + v.getHostname() + " geändert");
    }

    /**
     * Zusätzliche Pfade für open_basedir, je Zeile einer (auch durch Doppelpunkt oder Komma
     * getrennt); leer entfernt sie. Gespeichert wird ein Pfad je Zeile.
     */
    @Transactional
    public Long updateOpenBasedir(long id, String extraPfade) {
        Vhost v = requireVisible(id);
        Set<String> pfade = new LinkedHashSet<>();
        for (String roh : (extraPfade == null ? "" : extraPfade).split("[\\r\\n:,]+")) {
            String pfad = roh.trim();
            if (pfad.isEmpty()) {
                continue;
            }
            if (!BASEDIR_PFAD.matcher(pfad).matches() || !Pfade.relativ(pfad).istGut()) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "\"" + pfad + "\" ist kein zulässiger absoluter Pfad. Es wurde nichts gespeichert.")
                        .field("extraPfade", "absoluter Pfad ohne .. und Sonderzeichen")
                        .hint("Zum Beispiel /usr/share/php oder /var/lib/gemeinsam.");
            }
            pfade.add(pfad);
        }
        PhpSettings php = phpZeile(v);
        php.setOpenBasedirExtra(pfade.isEmpty() ? null : String.join("\n", pfade));
        v.setUpdatedAt(Instant.now());
        vhosts.save(v);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "VHOST_OPEN_BASEDIR",
                "vhost", String.valueOf(v.getId()), "OK",
                v.getHostname() + ": " + (pfade.isEmpty() ? "keine Zusatzpfade" : String.join(", ", pfade)));
        return rollout(v, "open_basedir von " + v.getHostname() + " geändert");
    }

    /** Erlaubt oder verbietet der Domain, Prozesse zu starten. */
    @Transactional
    public Long updateProzessstart(long id, boolean erlaubt) {
        Vhost v = requireVisible(id);
        PhpSettings php = phpZeile(v);
        php.setProzessstartErlaubt(erlaubt);
        v.setUpdatedAt(Instant.now());
        vhosts.save(v);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                erlaubt ? "VHOST_PROZESSSTART_AN" : "VHOST_PROZESSSTART_AUS",
                "vhost", String.valueOf(v.getId()), "OK", v.getHostname());
        return rollout(v, "Prozessstart für " + v.getHostname() + (erlaubt ? " erlaubt" : " verboten"));
    }

    // ----- Hilfen -----

    /** Die PHP-Zeile der Domain; fehlt sie, wird sie mit der Standardfassung des Nodes angelegt. */
    private PhpSettings phpZeile(Vhost v) {
        PhpSettings php = v.getPhp();
        if (php == null) {
            php = new PhpSettings();
            php.setVhost(v);
            php.setVersion(phpFassung(v.getSubscription().getServer(), null));
            v.setPhp(php);
        }
        return php;
    }

    /**
     * Die gewünschte PHP-Fassung, geprüft gegen den Bestand des Nodes; ohne Wunsch die
     * Standardfassung des Nodes, sonst die Vorgabe der Einstellungen.
     */
    public static String phpFassung(Server server, String gewuenscht) {
        if (gewuenscht == null || gewuenscht.isBlank()) {
            return server != null && server.getDefaultPhpVersion() != null && !server.getDefaultPhpVersion().isBlank()
                    ? server.getDefaultPhpVersion() : new PhpSettings().getVersion();
        }
        String v = gewuenscht.trim();
        if (!PHP_FASSUNG.matcher(v).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "\"" + gewuenscht + "\" ist keine PHP-Fassung. Es wurde nichts gespeichert.")
                    .field("phpVersion", "etwa 8.3");
        }
        // An empty inventory means the node reports nothing, and then any version is accepted.
        List<String> vorhanden = NodeRuntimes.versionen(server, NodeRuntimes.PHP);
        if (!vorhanden.isEmpty() && !vorhanden.contains(v)) {
            throw KastraException.of(ErrorCode.RUNTIME_NOT_INSTALLED,
                            "PHP " + v + " ist auf " + (server == null ? "diesem Node" : server.getHostname())
                                    + " nicht installiert. Es wurde nichts gespeichert.")
                    .field("phpVersion", "vorhanden: " + String.join(", ", vorhanden))
                    .hint("Wähle eine vorhandene Fassung oder spiele " + v + " unter Laufzeiten ein.");
        }
        return v;
    }

    /** Wirft CONFLICT, wenn der Name schon Hostname, Alias oder wirksamer www-Name ist. */
    private void nameFrei(String name) {
        if (vhosts.existsByHostname(name) || aliases.findByName(name).isPresent() || www.istVergeben(name)) {
            throw KastraException.of(ErrorCode.CONFLICT,
                            "Der Name " + name + " ist schon vergeben. Es wurde nichts angelegt.")
                    .field("hostname", "schon vergeben")
                    .hint("Ein Name gehört genau einer Domain: als Hostname, als Alias oder als www-Name.");
        }
    }

    /** Die Grenze an Hauptdomains aus dem Tarif; Administratoren sind ausgenommen, 0 heißt keine Grenze. */
    private void grenzePruefen(Subscription sub) {
        if (sub.getPlan() == null || sub.getPlan().getMaxDomains() <= 0 || scope.seesEverything()) {
            return;
        }
        int grenze = sub.getPlan().getMaxDomains();
        if (vhosts.countBySubscriptionIdAndParentIsNull(sub.getId()) >= grenze) {
            throw KastraException.of(ErrorCode.QUOTA_EXCEEDED,
                            "Die Grenze von " + grenze + " Domains dieser Subscription ist erreicht. Es wurde nichts angelegt.")
                    .hint("Lege die Domain als Subdomain an oder wende dich an einen Administrator, um die Grenze zu erhöhen.");
        }
    }

    /** Ein Wert aus der erlaubten Menge, kleingeschrieben; leer gibt die Vorgabe. */
    private static String auswahl(String feld, String roh, Set<String> erlaubt, String vorgabe) {
        if (roh == null || roh.isBlank()) {
            return vorgabe;
        }
        String wert = roh.trim().toLowerCase(Locale.ROOT);
        if (!erlaubt.contains(wert)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "\"" + roh + "\" ist für " + feld + " nicht möglich. Es wurde nichts gespeichert.")
                    .field(feld, "möglich: " + erlaubt.stream().sorted().collect(Collectors.joining(", ")));
        }
        return wert;
    }

    /** Der Document-Root-Unterordner, bereinigt; leer heißt das Verzeichnis selbst. */
    private static String docroot(String roh) {
        Pfade.Befund b = Pfade.relativ(roh);
        if (!b.istGut()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Document-Root \"" + roh + "\" ist nicht zulässig: " + b.problem()
                                    + ". Es wurde nichts gespeichert.")
                    .field("docrootName", b.problem())
                    .hint("Ein Unterordner im Verzeichnis der Domain, etwa httpdocs oder public.");
        }
        return b.pfad();
    }

    private static int zeitgrenze(String feld, int wert, int vorgabe, int hoechstens) {
        if (wert == 0) {
            return vorgabe;
        }
        if (wert < 1 || wert > hoechstens) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Zeitgrenze " + feld + " muss zwischen 1 und " + hoechstens
                                    + " Sekunden liegen. Es wurde nichts gespeichert.")
                    .field(feld, "1 bis " + hoechstens);
        }
        return wert;
    }

    private static String schnipsel(String feld, String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        if (text.length() > MAX_SCHNIPSEL) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Schnipsel " + feld + " ist länger als " + MAX_SCHNIPSEL
                                    + " Zeichen. Es wurde nichts gespeichert.")
                    .field(feld, "höchstens " + MAX_SCHNIPSEL + " Zeichen");
        }
        return text;
    }

    /** Der kleinste Redis-Index, den keine Domain der Subscription belegt. */
    private int freieRedisDb(Subscription sub) {
        Set<Integer> belegt = vhosts.findBySubscriptionId(sub.getId()).stream()
                .map(Vhost::getRedisDb)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        int i = 0;
        while (belegt.contains(i)) {
            i++;
        }
        return i;
    }

    /** Die Ports, die die Domains der Subscription belegen; sie sind als Proxy-Ziel auf Loopback erlaubt. */
    private Set<Integer> eigenePorts(Subscription sub) {
        Set<Integer> out = new LinkedHashSet<>();
        for (Vhost eigener : vhosts.findBySubscriptionId(sub.getId())) {
            for (PortAllocation a : portAllocations.findByVhostId(eigener.getId())) {
                out.add(a.getPort());
            }
        }
        return out;
    }

    /** Startet den Rollout auf dem Node der Subscription; ohne Node {@code null}. */
    private Long rollout(Vhost v, String grund) {
        Server server = v.getSubscription().getServer();
        if (server == null) {
            return null;
        }
        Job job = apply.applyAsync(server.getId(), v.getSubscription().getId(), v.getId(), grund);
        return job == null ? null : job.getId();
    }

    private static boolean leer(String s) {
        return s == null || s.isBlank();
    }

    private static String ohneSchraegstrich(String pfad) {
        String p = pfad == null ? "" : pfad.trim();
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
