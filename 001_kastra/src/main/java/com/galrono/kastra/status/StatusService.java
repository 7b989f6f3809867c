/*
 * Plans, runs and records status checks for all known servers. planen derives each server's
 * checks, keyed as kind plus server id. messen runs one check through Probe without the database.
 * festhalten stores the latest state and the daily ok and fail counts under that key. aufraeumen
 * and verlaufKuerzen remove states that left the plan and daily rows past the window. The
 * scheduler calls them in this order, so slow network checks run between short transactions.
 */
package com.galrono.kastra.status;

import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.StatusCheck;
import com.galrono.kastra.domain.StatusDay;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.StatusCheckRepository;
import com.galrono.kastra.repo.StatusDayRepository;
import com.galrono.kastra.util.IpAdressen;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StatusService {

    private static final Logger log = LoggerFactory.getLogger(StatusService.class);

    /** Wie weit der Verlauf zurueckreicht. */
    public static final int TAGE = 90;

    /** Wofuer ein Node geprueft wird. */
    private static final String ROLE_WEB = "web";
    private static final String ROLE_MAIL = "mail";
    private static final String ROLE_DNS = "dns";

    private final ServerRepository servers;
    private final DnsZoneRepository dnsZones;
    private final StatusCheckRepository checks;
    private final StatusDayRepository days;
    private final Probe probe;

    public StatusService(ServerRepository servers, DnsZoneRepository dnsZones,
            StatusCheckRepository checks, StatusDayRepository days, Probe probe) {
        this.servers = servers;
        this.dnsZones = dnsZones;
        this.checks = checks;
        this.days = days;
        this.probe = probe;
    }

    /**
     * Eine Pruefung mit allem, was zum Messen noetig ist.
     *
     * <p>{@code target} ist die erste der {@code targets}, oder leer, wenn es keine gibt.
     */
    public record Planned(String checkKey, String kind, Long serverId, String target, List<String> targets, String zone) {

        /** Baut den Plan; {@code target} nimmt die erste Adresse auf. */
        Planned(String checkKey, String kind, Long serverId, List<String> targets, String zone) {
            // A plan with no addresses gets an empty target instead of failing on get(0).
            this(checkKey, kind, serverId, targets.isEmpty() ? "" : targets.get(0), targets, zone);
        }
    }

    /**
     * Der Plan aus den aktuell bekannten Servern. Nodes ohne jede Adresse
     * werden nicht geprueft.
     */
    @Transactional(readOnly = true)
    public List<Planned> planen() {
        List<Planned> out = new ArrayList<>();
        for (Server s : servers.findAll()) {
            List<String> hosts = adressen(s);
            // A server without any address gets no checks at all, not even the agent check.
            if (hosts.isEmpty()) continue;

            // Die Agent-Verbindung wird fuer jeden Node geprueft.
            out.add(new Planned("AGENT:" + s.getId(), "AGENT", s.getId(),
                    List.of(s.getHostname() == null ? "" : s.getHostname()), null));

            // A server with no roles is treated as a web server and gets an HTTP check.
            if (s.getRoles().contains(ROLE_WEB) || s.getRoles().isEmpty()) {
                out.add(new Planned("HTTP:" + s.getId(), "HTTP", s.getId(), hosts, null));
            }
            // Either the mail role or enabled mail adds both SMTP and IMAP.
            if (s.getRoles().contains(ROLE_MAIL) || s.isMailEnabled()) {
                out.add(new Planned("SMTP:" + s.getId(), "SMTP", s.getId(), hosts, null));
                out.add(new Planned("IMAP:" + s.getId(), "IMAP", s.getId(), hosts, null));
            }
            // A DNS server gets a DNS check only when a zone is stored for it.
            if (s.getRoles().contains(ROLE_DNS)) {
                zoneAuf(s).ifPresent(zone -> out.add(
                        new Planned("DNS:" + s.getId(), "DNS", s.getId(), hosts, zone)));
            }
        }
        return out;
    }

    /**
     * Die brauchbaren IPv4-Adressen eines Nodes; der Hostname nur, wenn gar
     * keine nutzbare IP bekannt ist.
     */
    private static List<String> adressen(Server s) {
        // The hostname is used only when IpAdressen.brauchbar yields no address.
        List<String> out = new ArrayList<>(IpAdressen.brauchbar(s.getIpv4()));
        if (out.isEmpty()) {
            String name = s.getHostname();
            if (name != null && !name.isBlank()) out.add(name);
        }
        return out;
    }

    private Optional<String> zoneAuf(Server s) {
        // When a server has several zones, the alphabetically first name is queried.
        return dnsZones.findFirstByServerIdOrderByNameAsc(s.getId()).map(DnsZone::getName);
    }

    /**
     * Misst. Kommt ohne Datenbank aus: ein langsamer Dienst darf keine
     * Transaktion festhalten.
     */
    public Probe.Result messen(Planned p, boolean agentVerbunden) {
        // AGENT reports the connection flag passed by the caller and carries no latency; unknown
        // kinds give a failed result instead of an exception.
        return switch (p.kind()) {
            case "AGENT" -> agentVerbunden
                    ? new Probe.Result(true, null, "verbunden")
                    : new Probe.Result(false, null, "nicht verbunden");
            case "HTTP" -> probe.ersteAntwort(p.targets(), probe::http);
            case "SMTP" -> probe.ersteAntwort(p.targets(), probe::smtp);
            case "IMAP" -> probe.ersteAntwort(p.targets(), probe::imap);
            case "DNS" -> probe.ersteAntwort(p.targets(), host -> probe.dns(host, p.zone()));
            default -> new Probe.Result(false, null, "unbekannte Prüfung " + p.kind());
        };
    }

    /** Schreibt Lauflicht und Tageszaehler fort — in einer eigenen, kurzen Transaktion. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void festhalten(Planned p, Probe.Result r) {
        Instant jetzt = Instant.now();

        StatusCheck check = checks.findById(p.checkKey()).orElseGet(() -> {
            StatusCheck neu = new StatusCheck();
            neu.setCheckKey(p.checkKey());
            neu.setSince(jetzt);
            return neu;
        });
        // Seit wann der Zustand gilt: neu gesetzt bei der ersten Messung und
        // bei jedem Wechsel zwischen ok und fehlgeschlagen.
        if (check.getCheckedAt() == null || check.isOk() != r.ok()) {
            check.setSince(jetzt);
        }
        check.setKind(p.kind());
        check.setServerId(p.serverId());
        check.setTarget(p.target());
        check.setOk(r.ok());
        check.setLatencyMs(r.latencyMs());
        check.setMessage(kuerzen(r.message()));
        check.setCheckedAt(jetzt);
        checks.save(check);

        // Daily totals are kept per UTC date, so a run just after midnight UTC counts toward the
        // new day whatever the server's time zone.
        LocalDate tag = jetzt.atZone(ZoneOffset.UTC).toLocalDate();
        StatusDay stand = days.findByCheckKeyAndDay(p.checkKey(), tag).orElseGet(() -> {
            StatusDay neu = new StatusDay();
            neu.setCheckKey(p.checkKey());
            neu.setDay(tag);
            return neu;
        });
        if (r.ok()) {
            stand.setOkCount(stand.getOkCount() + 1);
        } else {
            stand.setFailCount(stand.getFailCount() + 1);
            // firstFail keeps the day's earliest failure, and lastFail moves with every failure.
            if (stand.getFirstFail() == null) stand.setFirstFail(jetzt);
            stand.setLastFail(jetzt);
        }
        days.save(stand);
    }

    /**
     * Entfernt Lauflichter von Pruefungen, die es im Plan nicht mehr gibt,
     * etwa von geloeschten Nodes.
     */
    @Transactional
    public int aufraeumen(List<Planned> geplant) {
        // Keys come from the plan passed in, so a check left out of this run, such as one for a
        // server that lost all its addresses, loses its stored state too. Daily rows are not
        // touched here.
        Set<String> gewollt = geplant.stream().map(Planned::checkKey).collect(Collectors.toSet());
        List<StatusCheck> ueberfluessig = checks.findAll().stream()
                .filter(c -> !gewollt.contains(c.getCheckKey()))
                .toList();
        checks.deleteAll(ueberfluessig);
        return ueberfluessig.size();
    }

    /** Entfernt Tageszeilen, die aus dem Fenster gefallen sind. */
    @Transactional
    public int verlaufKuerzen() {
        // The cutoff is computed in UTC, like the daily rows it is compared with, 90 days before
        // today.
        LocalDate vor = LocalDate.now(ZoneOffset.UTC).minusDays(TAGE);
        int weg = days.deleteOlderThan(vor);
        if (weg > 0) log.info("{} Tagesstaende aelter als {} Tage entfernt", weg, TAGE);
        return weg;
    }

    /** Macht die Meldung einzeilig und begrenzt sie auf 300 Zeichen. */
    private static String kuerzen(String s) {
        if (s == null) return null;
        String eine = s.replace('\n', ' ').replace('\r', ' ').trim();
        // At most 300 characters are kept, plus three dots, so a stored message never exceeds 303
        // characters.
        return eine.length() > 300 ? eine.substring(0, 300) + "..." : eine;
    }
}
