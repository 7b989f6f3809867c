/*
 * Keeps the DNS zones Kastra hosts in step with the rest of the panel. Zones live in the database
 * and reach PowerDNS on the zone's DNS node through the node state, so every change here ends in
 * rollout, an asynchronous apply for that node. The web records (A and AAAA with zweck web-a and
 * web-aaaa) of a zone are derived from the domains, www names and aliases it serves and the
 * address each domain's node publishes; a record someone entered by hand under the same name wins
 * over them. The mail records (MX, SPF, DKIM, DMARC, autoconfig, autodiscover) follow a mail
 * domain; an SPF record entered by hand is extended by the mail node and never replaced. Records
 * Kastra writes carry quelle "kastra" and their zweck; names are stored in full without the
 * trailing dot, TXT values without quotes. The static helpers normalise names: canonical is
 * lower case with exactly one trailing dot, trimDot has none.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.domain.DnsRecord;
import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostAlias;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.VhostAliasRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Die von Kastra geführten DNS-Zonen: Web- und Mail-Einträge, Nameserver und Rollout. */
@Service
public class DnsService {

    /** TTL der Einträge, die Kastra selbst schreibt. */
    private static final int TTL = 3600;

    private final DnsZoneRepository zones;
    private final ServerRepository servers;
    private final VhostAliasRepository aliases;
    private final ZonenSuche zonenSuche;
    private final WwwName www;
    private final ApplyService apply;

    public DnsService(DnsZoneRepository zones, ServerRepository servers, VhostAliasRepository aliases,
                      ZonenSuche zonenSuche, WwwName www, ApplyService apply) {
        this.zones = zones;
        this.servers = servers;
        this.aliases = aliases;
        this.zonenSuche = zonenSuche;
        this.www = www;
        this.apply = apply;
    }

    // ----- Namen -----

    /** Kleingeschrieben, ohne Leerraum, mit genau einem Punkt am Ende; leer bleibt leer. */
    public static String canonical(String name) {
        String n = trimDot(name).toLowerCase(Locale.ROOT);
        return n.isEmpty() ? "" : n + ".";
    }

    /** Ohne Leerraum und ohne Punkte am Ende; {@code null} wird leer. */
    public static String trimDot(String name) {
        String n = name == null ? "" : name.trim();
        while (n.endsWith(".")) {
            n = n.substring(0, n.length() - 1);
        }
        return n;
    }

    /** Ein neuer, noch nicht gespeicherter Eintrag von Kastra in der Zone. */
    public static DnsRecord record(DnsZone zone, String name, String type, String content, int ttl) {
        DnsRecord r = new DnsRecord();
        r.setZone(zone);
        r.setName(trimDot(name));
        r.setType(type.toUpperCase(Locale.ROOT));
        r.setContent(content);
        r.setTtl(ttl);
        r.setQuelle(DnsRecord.QUELLE_KASTRA);
        return r;
    }

    // ----- Nameserver und Rollout -----

    /** Der Node, der neue Zonen bekommt: der erste nicht stillgelegte mit der Rolle {@code dns}. */
    @Transactional(readOnly = true)
    public Optional<Server> dnsNode() {
        return dnsNodes().stream().findFirst();
    }

    /**
     * Die NS-Einträge für den Scheitel der Zone, je DNS-Node einer; nicht gespeichert und nicht
     * in die Zone gehängt.
     */
    @Transactional(readOnly = true)
    public List<DnsRecord> nsRecords(DnsZone zone) {
        List<DnsRecord> out = new ArrayList<>();
        for (Server s : dnsNodes()) {
            DnsRecord r = record(zone, zone.getName(), "NS", trimDot(s.getHostname()), TTL);
            r.setZweck(DnsRecord.ZWECK_NS);
            out.add(r);
        }
        return out;
    }

    /** Rollt die Zone auf ihren DNS-Node aus; ohne Node oder bei stillgelegtem Node geschieht nichts. */
    @Transactional
    public void rollout(DnsZone zone, String grund) {
        Server server = zone.getServer();
        if (server == null || "DISABLED".equals(server.getStatus())) {
            return;
        }
        // The job names no subscription or domain: a zone change can come from deleting either,
        // and the job must not point at a row that is going away.
        apply.applyAsync(server.getId(), null, null, grund);
    }

    private List<Server> dnsNodes() {
        return servers.findAll().stream()
                .filter(s -> s.getRoles() != null && s.getRoles().contains("dns"))
                .filter(s -> !"DISABLED".equals(s.getStatus()))
                .sorted(Comparator.comparing(Server::getId))
                .toList();
    }

    // ----- Web-Einträge -----

    /**
     * Gleicht die Web-Einträge aller Zonen ab, etwa nachdem ein Node neue Adressen gemeldet hat,
     * und rollt jede geänderte Zone aus.
     *
     * @return die Zahl der geänderten Zonen
     */
    @Transactional
    public int syncWebAdressen(String grund) {
        List<VhostAlias> alleAliase = aliases.findAll();
        int geaendert = 0;
        for (DnsZone zone : zones.findAllMitRecords()) {
            if (webAbgleichen(zone, alleAliase)) {
                zones.save(zone);
                rollout(zone, grund);
                geaendert++;
            }
        }
        return geaendert;
    }

    /**
     * Gleicht die Web-Einträge der Zone ab, die den Namen führt, und rollt sie bei einer Änderung
     * aus. Ohne solche Zone geschieht nichts.
     *
     * @return ob sich die Zone geändert hat
     */
    @Transactional
    public boolean webEintraege(String name, String grund) {
        Optional<DnsZone> zone = zonenSuche.zoneFuer(name);
        if (zone.isEmpty() || !webAbgleichen(zone.get(), aliases.findAll())) {
            return false;
        }
        zones.save(zone.get());
        rollout(zone.get(), grund);
        return true;
    }

    /** Setzt die Web-Einträge der Zone auf den Soll-Stand; {@code true}, wenn sich etwas geändert hat. */
    private boolean webAbgleichen(DnsZone zone, List<VhostAlias> alleAliase) {
        // Soll: name -> server of the domain that serves it. The first domain to claim a name
        // keeps it.
        Map<String, Server> namen = new LinkedHashMap<>();
        for (Vhost v : zonenSuche.betroffene(zone)) {
            Server server = v.getSubscription() == null ? null : v.getSubscription().getServer();
            if (server == null) {
                continue;
            }
            namen.putIfAbsent(trimDot(v.getHostname()), server);
            String wwwName = www.fuer(v);
            if (wwwName != null && gehoertZu(wwwName, zone)) {
                namen.putIfAbsent(wwwName, server);
            }
        }
        String zonenName = trimDot(zone.getName());
        for (VhostAlias a : alleAliase) {
            String n = trimDot(a.getName());
            boolean imNamensraum = n.equals(zonenName) || n.endsWith("." + zonenName);
            Vhost v = a.getVhost();
            Server server = v.getSubscription() == null ? null : v.getSubscription().getServer();
            if (imNamensraum && server != null && gehoertZu(n, zone)) {
                namen.putIfAbsent(n, server);
            }
        }

        // A name with an address or CNAME record that Kastra did not derive here belongs to
        // whoever entered it and gets no web records.
        Set<String> belegt = new LinkedHashSet<>();
        for (DnsRecord r : zone.getRecords()) {
            if (!istWeb(r) && (typ(r, "A") || typ(r, "AAAA") || typ(r, "CNAME"))) {
                belegt.add(canonical(r.getName()));
            }
        }

        Set<String> soll = new LinkedHashSet<>();
        for (Map.Entry<String, Server> e : namen.entrySet()) {
            if (belegt.contains(canonical(e.getKey()))) {
                continue;
            }
            VhostService.addressesOf(e.getValue(), null, true).forEach(a -> soll.add(schluessel(e.getKey(), "A", a)));
            VhostService.addressesOf(e.getValue(), null, false).forEach(a -> soll.add(schluessel(e.getKey(), "AAAA", a)));
        }

        boolean geaendert = zone.getRecords().removeIf(r -> istWeb(r) && !soll.contains(schluessel(r)));
        Set<String> vorhanden = new LinkedHashSet<>();
        zone.getRecords().stream().filter(DnsService::istWeb).forEach(r -> vorhanden.add(schluessel(r)));
        for (String s : soll) {
            if (vorhanden.contains(s)) {
                continue;
            }
            String[] teile = s.split("\t", 3);
            DnsRecord r = record(zone, teile[0], teile[1], teile[2], TTL);
            r.setZweck("A".equals(teile[1]) ? DnsRecord.ZWECK_WEB_A : DnsRecord.ZWECK_WEB_AAAA);
            zone.getRecords().add(r);
            geaendert = true;
        }
        return geaendert;
    }

    /** Führt gerade diese Zone den Namen (und keine tiefere)? */
    private boolean gehoertZu(String name, DnsZone zone) {
        return zonenSuche.zoneFuer(name).map(z -> z.getId().equals(zone.getId())).orElse(false);
    }

    private static boolean istWeb(DnsRecord r) {
        return DnsRecord.QUELLE_KASTRA.equals(r.getQuelle())
                && (DnsRecord.ZWECK_WEB_A.equals(r.getZweck()) || DnsRecord.ZWECK_WEB_AAAA.equals(r.getZweck()));
    }

    private static String schluessel(String name, String type, String content) {
        return trimDot(name).toLowerCase(Locale.ROOT) + "\t" + type + "\t" + content.trim().toLowerCase(Locale.ROOT);
    }

    private static String schluessel(DnsRecord r) {
        return schluessel(r.getName(), r.getType().toUpperCase(Locale.ROOT), r.getContent());
    }

    // ----- Mail-Einträge -----

    /**
     * Schreibt die Mail-Einträge einer Maildomain in ihre Zone ({@code an}) oder nimmt sie heraus.
     * Führt Kastra die Zone nicht, bleibt es bei einer Meldung.
     *
     * @return Meldungen für den Benutzer
     */
    @Transactional
    public List<String> mailEintraege(MailDomain md, boolean an) {
        List<String> meldungen = new ArrayList<>();
        String domain = trimDot(md.getName()).toLowerCase(Locale.ROOT);
        Optional<DnsZone> gefunden = zonenSuche.zoneFuer(domain);
        if (gefunden.isEmpty()) {
            meldungen.add(an
                    ? "Die Zone von " + domain + " liegt nicht bei Kastra. Trage MX, SPF, DKIM und DMARC beim DNS-Anbieter ein."
                    : "Die Zone von " + domain + " liegt nicht bei Kastra. Entferne die Einträge für Mail beim DNS-Anbieter.");
            return meldungen;
        }
        DnsZone zone = gefunden.get();
        String zonenName = trimDot(zone.getName());
        if (md.getServer() == null) {
            meldungen.add("Ohne Mail-Node entstehen keine DNS-Einträge für Mail.");
            return meldungen;
        }
        String host = mailHost(md.getServer());

        boolean geaendert = an ? mailEintragen(zone, md, domain, host, meldungen) : mailEntfernen(zone, md, domain, host);
        if (geaendert) {
            zones.save(zone);
            rollout(zone, "Mail-Einträge für " + domain + (an ? " eingetragen" : " entfernt"));
        }
        meldungen.add(an
                ? "Die DNS-Einträge für Mail stehen in der Zone " + zonenName + "."
                : "Die DNS-Einträge für Mail wurden aus der Zone " + zonenName + " entfernt.");
        return meldungen;
    }

    /**
     * Trägt den DKIM-Schlüssel der Maildomain in ihre Zone ein.
     *
     * @return ob Kastra die Zone führt und sie damit gepflegt ist
     */
    @Transactional
    public boolean dkimEintragen(MailDomain md) {
        String domain = trimDot(md.getName()).toLowerCase(Locale.ROOT);
        Optional<DnsZone> zone = zonenSuche.zoneFuer(domain);
        if (zone.isEmpty()) {
            return false;
        }
        if (dkim(zone.get(), md, domain)) {
            zones.save(zone.get());
            rollout(zone.get(), "DKIM-Schlüssel für " + domain + " eingetragen");
        }
        return true;
    }

    private boolean mailEintragen(DnsZone zone, MailDomain md, String domain, String host, List<String> meldungen) {
        boolean geaendert = false;
        if (md.isSendOnly()) {
            // Receiving stays with the previous provider, so own MX and client setup names go.
            geaendert |= entfernen(zone, domain, DnsRecord.ZWECK_MX);
            geaendert |= entfernen(zone, "autoconfig." + domain, DnsRecord.ZWECK_AUTOCONFIG);
            geaendert |= entfernen(zone, "autodiscover." + domain, DnsRecord.ZWECK_AUTODISCOVER);
        } else {
            if (an(zone, domain).stream().anyMatch(r -> typ(r, "MX") && !eigen(r, DnsRecord.ZWECK_MX))) {
                meldungen.add("Unter " + domain + " steht schon ein eigener MX-Eintrag; er bleibt unverändert.");
            } else {
                geaendert |= setzen(zone, domain, "MX", "10 " + host, DnsRecord.ZWECK_MX);
            }
            geaendert |= hilfsname(zone, "autoconfig." + domain, host, DnsRecord.ZWECK_AUTOCONFIG);
            geaendert |= hilfsname(zone, "autodiscover." + domain, host, DnsRecord.ZWECK_AUTODISCOVER);
        }

        // SPF: an own record is kept current, one entered by hand only gains a:host.
        String mechanismus = "a:" + host;
        DnsRecord spf = an(zone, domain).stream().filter(r -> typ(r, "TXT") && Spf.istSpf(r.getContent()))
                .findFirst().orElse(null);
        if (spf == null || eigen(spf, DnsRecord.ZWECK_SPF)) {
            geaendert |= setzen(zone, domain, "TXT", "v=spf1 " + mechanismus + " ~all", DnsRecord.ZWECK_SPF);
        } else {
            String neu = Spf.ergaenzen(spf.getContent(), mechanismus);
            if (neu != null) {
                spf.setContent(neu);
                geaendert = true;
                int abfragen = Spf.lookups(neu);
                if (abfragen > Spf.MAX_LOOKUPS) {
                    meldungen.add("Der SPF-Eintrag von " + domain + " braucht mit " + mechanismus + " "
                            + abfragen + " DNS-Abfragen, erlaubt sind " + Spf.MAX_LOOKUPS
                            + ". Empfänger können ihn dann als ungültig werten; fasse include-Einträge zusammen.");
                }
            }
        }

        geaendert |= dkim(zone, md, domain);

        String dmarc = "_dmarc." + domain;
        if (an(zone, dmarc).stream().noneMatch(r -> typ(r, "TXT"))) {
            geaendert |= setzen(zone, dmarc, "TXT", "v=DMARC1; p=quarantine; rua=mailto:postmaster@" + domain,
                    DnsRecord.ZWECK_DMARC);
        }
        return geaendert;
    }

    private boolean mailEntfernen(DnsZone zone, MailDomain md, String domain, String host) {
        boolean geaendert = entfernen(zone, domain, DnsRecord.ZWECK_MX);
        geaendert |= entfernen(zone, domain, DnsRecord.ZWECK_SPF);
        geaendert |= entfernen(zone, md.getDkimSelector() + "._domainkey." + domain, DnsRecord.ZWECK_DKIM);
        geaendert |= entfernen(zone, "_dmarc." + domain, DnsRecord.ZWECK_DMARC);
        geaendert |= entfernen(zone, "autoconfig." + domain, DnsRecord.ZWECK_AUTOCONFIG);
        geaendert |= entfernen(zone, "autodiscover." + domain, DnsRecord.ZWECK_AUTODISCOVER);
        // A hand-made SPF record loses only the mechanism this node added.
        for (DnsRecord r : an(zone, domain)) {
            String neu = typ(r, "TXT") && !eigen(r, DnsRecord.ZWECK_SPF) ? Spf.kuerzen(r.getContent(), "a:" + host) : null;
            if (neu != null) {
                r.setContent(neu);
                geaendert = true;
            }
        }
        return geaendert;
    }

    /** Der DKIM-Eintrag unter {@code selector._domainkey}; ohne Schlüssel nichts. */
    private boolean dkim(DnsZone zone, MailDomain md, String domain) {
        String wert = MailService.dkimWert(md.getDkimRecord());
        if (wert == null || wert.isBlank()) {
            return false;
        }
        return setzen(zone, md.getDkimSelector() + "._domainkey." + domain, "TXT", wert, DnsRecord.ZWECK_DKIM);
    }

    /** CNAME eines Hilfsnamens auf den Mailserver, sofern unter dem Namen nichts Fremdes steht. */
    private boolean hilfsname(DnsZone zone, String name, String host, String zweck) {
        if (an(zone, name).stream().anyMatch(r -> !eigen(r, zweck))) {
            return false;
        }
        return setzen(zone, name, "CNAME", host, zweck);
    }

    /** Legt den eigenen Eintrag dieses Zwecks unter dem Namen an oder setzt seinen Inhalt. */
    private boolean setzen(DnsZone zone, String name, String type, String content, String zweck) {
        for (DnsRecord r : an(zone, name)) {
            if (eigen(r, zweck) && typ(r, type)) {
                if (content.equals(r.getContent())) {
                    return false;
                }
                r.setContent(content);
                return true;
            }
        }
        DnsRecord r = record(zone, name, type, content, TTL);
        r.setZweck(zweck);
        zone.getRecords().add(r);
        return true;
    }

    /** Nimmt die eigenen Einträge dieses Zwecks unter dem Namen heraus. */
    private boolean entfernen(DnsZone zone, String name, String zweck) {
        String n = canonical(name);
        return zone.getRecords().removeIf(r -> eigen(r, zweck) && canonical(r.getName()).equals(n));
    }

    private static List<DnsRecord> an(DnsZone zone, String name) {
        String n = canonical(name);
        return zone.getRecords().stream().filter(r -> canonical(r.getName()).equals(n)).toList();
    }

    private static boolean eigen(DnsRecord r, String zweck) {
        return DnsRecord.QUELLE_KASTRA.equals(r.getQuelle()) && zweck.equals(r.getZweck());
    }

    private static boolean typ(DnsRecord r, String type) {
        return type.equalsIgnoreCase(r.getType());
    }

    /** Der Name des Mailservers: sein eigener Mail-Hostname, sonst der Hostname des Nodes. */
    private static String mailHost(Server server) {
        String name = server.getMailHostname() != null && !server.getMailHostname().isBlank()
                ? server.getMailHostname() : server.getHostname();
        return trimDot(name).toLowerCase(Locale.ROOT);
    }
}
