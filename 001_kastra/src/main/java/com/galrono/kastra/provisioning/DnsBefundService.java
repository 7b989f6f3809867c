/*
 * Looks at domains from outside through a checking resolver ("Prüf-Resolver") and keeps the
 * findings. abfrage asks for one name and record type over JNDI's DNS provider and sorts the
 * answer into a Stand: values, empty, unknown name, failing servers or no answer. Once an hour the
 * leading instance checks every domain whose subscription has a node: do its A and AAAA records
 * point to the address the node publishes, and is a zone Kastra hosts delegated to the name
 * servers in that zone. Each domain's findings replace its earlier ones in their own short
 * transaction, with the lookups themselves outside any transaction. warnungenJeZone counts the
 * stored warnings per main domain for the domain list. The resolver comes from
 * kastra.dns.pruef-resolver (addresses separated by commas or blanks); without it the system
 * resolver is used.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.DnsBefund;
import com.galrono.kastra.domain.DnsRecord;
import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.repo.DnsBefundRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.util.IpAdressen;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/** DNS von außen gesehen: Abfragen über den Prüf-Resolver und die Befunde je Domain. */
@Service
public class DnsBefundService {

    private static final Logger log = LoggerFactory.getLogger(DnsBefundService.class);

    /** Wie die Antwort auf eine Abfrage ausfiel. */
    public enum Stand {
        /** Es gibt Werte. */
        WERTE,
        /** Den Namen gibt es, aber keinen Eintrag dieses Typs. */
        LEER,
        /** Den Namen gibt es nicht (NXDOMAIN). */
        UNBEKANNT,
        /** Die zuständigen Server liefern keine brauchbare Antwort (SERVFAIL und ähnliches). */
        GESTOERT,
        /** Der Prüf-Resolver hat nicht geantwortet. */
        UNERREICHBAR
    }

    /** Die Antwort auf eine Abfrage; {@code werte} ist nie null. */
    public record Auskunft(Stand stand, List<String> werte) {

        public boolean hatWerte() {
            return !werte.isEmpty();
        }

        /** Der erste Wert oder {@code null}. */
        public String erster() {
            return werte.isEmpty() ? null : werte.get(0);
        }
    }

    /** Die Zahl der Warnungen unter einer Hauptdomain. */
    public record ZonenWarnungen(Vhost haupt, String zone, int warnungen) {}

    /** Was für eine Domain zu prüfen ist; ohne Entitäten, damit die Abfragen außerhalb der Transaktion laufen. */
    private record Pruefziel(long vhostId, String name, List<String> sollV4, List<String> sollV6,
                             boolean zoneBeiUns, String zone, List<String> sollNs) {}

    /** Ein Befund, bevor er gespeichert wird. */
    private record Ergebnis(String zweck, String name, String soll, String ist, String stand) {}

    private final DnsBefundRepository befunde;
    private final VhostRepository vhosts;
    private final ZonenSuche zonenSuche;
    private final Leadership leadership;
    private final TransactionTemplate tx;
    private final TransactionTemplate lesen;
    /** Der Provider-URL für JNDI, etwa {@code dns://192.0.2.53}; leer für den System-Resolver. */
    private final String resolverUrl;

    public DnsBefundService(DnsBefundRepository befunde, VhostRepository vhosts, ZonenSuche zonenSuche,
                            Leadership leadership, PlatformTransactionManager transactions,
                            @Value("${kastra.dns.pruef-resolver:}") String resolver) {
        this.befunde = befunde;
        this.vhosts = vhosts;
        this.zonenSuche = zonenSuche;
        this.leadership = leadership;
        this.tx = new TransactionTemplate(transactions);
        this.lesen = new TransactionTemplate(transactions);
        this.lesen.setReadOnly(true);
        this.resolverUrl = resolverUrl(resolver);
    }

    // ----- Abfrage -----

    /**
     * Fragt den Prüf-Resolver nach einem Namen und Typ (A, AAAA, CNAME, NS, SOA, TXT, MX …).
     * Fehler werden nicht geworfen, sondern stehen im {@link Stand}.
     */
    public Auskunft abfrage(String name, String type) {
        String n = DnsService.trimDot(name);
        if (n.isEmpty()) {
            return new Auskunft(Stand.UNBEKANNT, List.of());
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        if (!resolverUrl.isEmpty()) {
            env.put(Context.PROVIDER_URL, resolverUrl);
        }
        // Two seconds for the first try, doubled on each of the two retries.
        env.put("com.sun.jndi.dns.timeout.initial", "2000");
        env.put("com.sun.jndi.dns.timeout.retries", "2");
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(env);
            // The trailing dot makes the name absolute, so no search domain is appended.
            Attribute attr = ctx.getAttributes(n + ".", new String[] {type}).get(type);
            if (attr == null || attr.size() == 0) {
                return new Auskunft(Stand.LEER, List.of());
            }
            List<String> werte = new ArrayList<>();
            NamingEnumeration<?> alle = attr.getAll();
            while (alle.hasMore()) {
                String w = String.valueOf(alle.next()).trim();
                if (!w.isEmpty()) {
                    werte.add(w);
                }
            }
            return new Auskunft(werte.isEmpty() ? Stand.LEER : Stand.WERTE, List.copyOf(werte));
        } catch (NameNotFoundException e) {
            return new Auskunft(Stand.UNBEKANNT, List.of());
        } catch (CommunicationException e) {
            return new Auskunft(Stand.UNERREICHBAR, List.of());
        } catch (ServiceUnavailableException e) {
            return new Auskunft(Stand.GESTOERT, List.of());
        } catch (NamingException e) {
            log.debug("DNS-Abfrage {} {} gestört: {}", n, type, e.toString());
            return new Auskunft(Stand.GESTOERT, List.of());
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    // nichts zu tun
                }
            }
        }
    }

    // ----- Befunde -----

    /**
     * Die Warnungen je Hauptdomain, nach Zone sortiert; Hauptdomains ohne Warnung fehlen. Die
     * Zone ist die von Kastra geführte Zone der Hauptdomain, sonst ihr Hostname.
     */
    @Transactional(readOnly = true)
    public List<ZonenWarnungen> warnungenJeZone() {
        Map<Long, Vhost> haupt = new LinkedHashMap<>();
        Map<Long, Integer> zahl = new LinkedHashMap<>();
        for (DnsBefund b : befunde.findAlleMitDomain()) {
            if (!b.istWarnung()) {
                continue;
            }
            List<Vhost> kette = b.getVhost().vorfahren();
            Vhost h = kette.isEmpty() ? b.getVhost() : kette.get(0);
            haupt.putIfAbsent(h.getId(), h);
            zahl.merge(h.getId(), 1, Integer::sum);
        }
        List<ZonenWarnungen> out = new ArrayList<>();
        for (Vhost h : haupt.values()) {
            String zone = zonenSuche.zoneFuer(h).map(z -> DnsService.trimDot(z.getName())).orElse(h.getHostname());
            out.add(new ZonenWarnungen(h, zone, zahl.get(h.getId())));
        }
        out.sort(Comparator.comparing(ZonenWarnungen::zone));
        return out;
    }

    /** Stündlich: prüft alle Domains mit Node; nur die führende Instanz. */
    @Scheduled(cron = "0 40 * * * *")
    public void pruefenAlle() {
        if (!leadership.istFuehrung()) {
            return;
        }
        List<Pruefziel> ziele = lesen.execute(s -> ziele());
        for (Pruefziel z : ziele == null ? List.<Pruefziel>of() : ziele) {
            try {
                List<Ergebnis> ergebnisse = pruefen(z);
                tx.executeWithoutResult(s -> speichern(z.vhostId(), ergebnisse));
            } catch (RuntimeException e) {
                // A domain deleted in the meantime, or a failing save, must not stop the others.
                log.warn("DNS-Befund für {} nicht gespeichert: {}", z.name(), e.toString());
            }
        }
    }

    /** Sammelt, was zu prüfen ist; läuft in einer lesenden Transaktion. */
    private List<Pruefziel> ziele() {
        List<Pruefziel> out = new ArrayList<>();
        for (Vhost v : vhosts.findAll()) {
            Server server = v.getSubscription() == null ? null : v.getSubscription().getServer();
            if (server == null) {
                continue;
            }
            DnsZone zone = zonenSuche.zoneFuer(v).orElse(null);
            String zonenName = zone == null ? null : DnsService.trimDot(zone.getName());
            // The delegation is checked once per zone, at the domain that is the zone's apex.
            List<String> sollNs = List.of();
            if (zone != null && zonenName.equals(v.getHostname())) {
                sollNs = zone.getRecords().stream()
                        .filter(r -> "NS".equalsIgnoreCase(r.getType()) && !r.isDisabled()
                                && DnsService.canonical(r.getName()).equals(DnsService.canonical(zonenName)))
                        .map(DnsRecord::getContent)
                        .map(DnsService::canonical)
                        .toList();
            }
            out.add(new Pruefziel(v.getId(), v.getHostname(),
                    VhostService.addressesOf(server, null, true), VhostService.addressesOf(server, null, false),
                    zone != null, zonenName, sollNs));
        }
        return out;
    }

    /** Die Abfragen zu einer Domain; außerhalb jeder Transaktion. */
    private List<Ergebnis> pruefen(Pruefziel z) {
        List<Ergebnis> out = new ArrayList<>();
        if (!z.sollV4().isEmpty()) {
            out.add(adresse(DnsRecord.ZWECK_WEB_A, z, "A", z.sollV4()));
        }
        if (!z.sollV6().isEmpty()) {
            out.add(adresse(DnsRecord.ZWECK_WEB_AAAA, z, "AAAA", z.sollV6()));
        }
        if (!z.sollNs().isEmpty()) {
            Auskunft a = abfrage(z.zone(), "NS");
            String stand = switch (a.stand()) {
                case WERTE -> a.werte().stream().map(DnsService::canonical).anyMatch(z.sollNs()::contains)
                        ? DnsBefund.OK : DnsBefund.DELEGATION;
                // A hosted zone that nobody outside knows is not delegated to us.
                case LEER, UNBEKANNT -> DnsBefund.DELEGATION;
                default -> DnsBefund.UNBEKANNT;
            };
            out.add(new Ergebnis(DnsRecord.ZWECK_NS, z.zone(),
                    String.join(", ", z.sollNs().stream().map(DnsService::trimDot).toList()),
                    String.join(", ", a.werte()), stand));
        }
        return out;
    }

    /**
     * Zeigt der Name auf die Adresse des Nodes? Zeigt er woandershin, ist das bei einer von Kastra
     * geführten Zone eine Abweichung, sonst ein fremdes Ziel (etwa ein vorgeschaltetes CDN).
     */
    private Ergebnis adresse(String zweck, Pruefziel z, String type, List<String> soll) {
        Auskunft a = abfrage(z.name(), type);
        String stand = switch (a.stand()) {
            case WERTE -> a.werte().stream().map(DnsBefundService::normalAdresse)
                    .anyMatch(w -> soll.stream().map(DnsBefundService::normalAdresse).anyMatch(w::equals))
                    ? DnsBefund.OK : (z.zoneBeiUns() ? DnsBefund.ABWEICHEND : DnsBefund.FREMD);
            case LEER, UNBEKANNT -> DnsBefund.FEHLT;
            default -> DnsBefund.UNBEKANNT;
        };
        return new Ergebnis(zweck, z.name(), String.join(", ", soll), String.join(", ", a.werte()), stand);
    }

    /** Ersetzt die Befunde einer Domain. */
    private void speichern(long vhostId, List<Ergebnis> ergebnisse) {
        befunde.deleteByVhostId(vhostId);
        Vhost v = vhosts.getReferenceById(vhostId);
        for (Ergebnis e : ergebnisse) {
            DnsBefund b = new DnsBefund();
            b.setVhost(v);
            b.setZweck(e.zweck());
            b.setName(e.name());
            b.setSoll(e.soll());
            b.setIst(e.ist().isEmpty() ? null : e.ist());
            b.setStand(e.stand());
            befunde.save(b);
        }
    }

    /** Eine Adresse in vergleichbarer Form: {@code 2001:DB8:0::1} wie {@code 2001:db8::1}. */
    private static String normalAdresse(String wert) {
        String w = wert.trim().toLowerCase(Locale.ROOT);
        // Only literals reach getByName, so no name lookup can happen here.
        if (!IpAdressen.gueltig(w)) {
            return w;
        }
        try {
            return InetAddress.getByName(w).getHostAddress();
        } catch (UnknownHostException e) {
            return w;
        }
    }

    /** {@code 192.0.2.53, 2001:db8::53} wird zu {@code dns://192.0.2.53 dns://[2001:db8::53]}. */
    private static String resolverUrl(String resolver) {
        List<String> teile = new ArrayList<>();
        for (String r : (resolver == null ? "" : resolver).split("[,\\s]+")) {
            if (r.isBlank()) {
                continue;
            }
            String host = r.contains(":") && !r.startsWith("[") ? "[" + r + "]" : r;
            teile.add("dns://" + host);
        }
        return String.join(" ", teile);
    }
}
