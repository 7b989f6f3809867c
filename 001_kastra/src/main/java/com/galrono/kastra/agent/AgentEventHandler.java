/*
 * Applies the events that node agents send to the stored state of their servers. Log lines and
 * archive or backup progress go to jobs. Hello and heartbeat messages mark a server online and
 * record its vitals, facts refresh hardware, address and runtime data, and drift reports are
 * bulk-inserted and alerted. A node whose stream ends raises NODE_OFFLINE, cleared by its next
 * Hello. Hello and facts both go through applyFacts, and its result starts a DNS resync only after
 * the server is saved. Heartbeats also feed the OOM, WildFly and disk alert checks and the load
 * history, and alert keys are per server, so an open alarm can suppress repeats until an all-clear.
 */
package com.galrono.kastra.agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.alert.OomMeldung;
import com.galrono.kastra.alert.WildflyMeldung;
import com.galrono.kastra.auslastung.AuslastungAufzeichnung;
import com.galrono.kastra.domain.DriftEvent;
import com.galrono.kastra.domain.PhpDirektiven;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.grpc.v1.CommandProgress;
import com.galrono.kastra.grpc.v1.DriftItem;
import com.galrono.kastra.grpc.v1.DriftReport;
import com.galrono.kastra.grpc.v1.Heartbeat;
import com.galrono.kastra.grpc.v1.Hello;
import com.galrono.kastra.grpc.v1.InstalledRuntime;
import com.galrono.kastra.grpc.v1.LogChunk;
import com.galrono.kastra.grpc.v1.LogLine;
import com.galrono.kastra.grpc.v1.NodeFacts;
import com.galrono.kastra.grpc.v1.PhpDirektive;
import com.galrono.kastra.grpc.v1.RuntimeType;
import com.galrono.kastra.grpc.v1.Severity;
import com.galrono.kastra.grpc.v1.TerminalOutput;
import com.galrono.kastra.grpc.v1.WildflyWache;
import com.galrono.kastra.job.JobService;
import com.galrono.kastra.provisioning.ArchivAuftrag;
import com.galrono.kastra.provisioning.BackupService;
import com.galrono.kastra.provisioning.DnsService;
import com.galrono.kastra.repo.DriftEventRepository;
import com.galrono.kastra.repo.JobRepository;
import com.galrono.kastra.repo.PhpDirektivenRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.schwachstelle.SchwachstellenDaten;
import com.galrono.kastra.terminal.TerminalService;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Wendet eingehende Agent-Ereignisse auf die Datenbank an: Logs, Fortschritt, Terminal, Hello,
 * Heartbeat, Fakten und Drift.
 */
@Component
public class AgentEventHandler {

    private static final Logger log = LoggerFactory.getLogger(AgentEventHandler.class);

    // Obergrenze fuer Drift-Ereignisse je Meldung.
    private static final int MAX_DRIFT_EINTRAEGE = 1000;
    // Obergrenze des Diff-Textes je Datei
    private static final int MAX_DRIFT_DIFF = 4096;

    /** Kuerzt Meldungstext auf die Breite der Zielspalte, mit sichtbarer Markierung. */
    private static String kuerzen(String s, int max) {
        // Null and strings at or under max come back unchanged. A longer string keeps its first
        // max characters and then gets a newline plus the marker appended. For example, a
        // 5000-character diff with max 4096 keeps 4096 characters and grows by the marker.
        return s != null && s.length() > max ? s.substring(0, max) + "\n… gekürzt" : s;
    }

    private final ServerRepository servers;
    private final DriftEventRepository drifts;
    private final AlertService alerts;
    private final NodeStateBuilder stateBuilder;
    private final JobRepository jobs;
    private final JobService jobService;
    private final TerminalService terminals;
    /**
     * Created locally rather than injected; it serializes the facts snapshot and reads and writes
     * the PHP directive maps.
     */
    private final ObjectMapper json = new ObjectMapper();
    private final DnsService dns;
    private final AuslastungAufzeichnung auslastung;
    private final BackupService backups;
    private final PhpDirektivenRepository phpDirektiven;
    private final SchwachstellenDaten schwachstellen;
    private final JdbcTemplate jdbc;

    public AgentEventHandler(ServerRepository servers, DriftEventRepository drifts, AlertService alerts,
                             NodeStateBuilder stateBuilder, JobRepository jobs, JobService jobService,
                             TerminalService terminals, DnsService dns, AuslastungAufzeichnung auslastung,
                             BackupService backups, PhpDirektivenRepository phpDirektiven,
                             SchwachstellenDaten schwachstellen, JdbcTemplate jdbc) {
        this.jdbc = jdbc;
        this.phpDirektiven = phpDirektiven;
        this.schwachstellen = schwachstellen;
        this.servers = servers;
        this.drifts = drifts;
        this.alerts = alerts;
        this.stateBuilder = stateBuilder;
        this.jobs = jobs;
        this.jobService = jobService;
        this.terminals = terminals;
        this.dns = dns;
        this.auslastung = auslastung;
        this.backups = backups;
    }

    /** Agent-Logzeilen gehören zur laufenden Ausführung und landen im Joblog. */
    @Transactional
    public void onLog(LogChunk chunk) {
        // Chunks without a command id cannot be matched to a job and are dropped, as are chunks
        // whose command id has no job.
        if (chunk.getCommandId().isEmpty()) {
            return;
        }
        jobs.findByCommandId(chunk.getCommandId()).ifPresent(job -> {
            // All lines of the chunk are collected in the agent's order and appended in a single
            // call, with severities mapped by severityOf.
            var zeilen = new ArrayList<JobService.Zeile>(chunk.getLinesCount());
            for (LogLine line : chunk.getLinesList()) {
                zeilen.add(new JobService.Zeile(severityOf(line.getSeverity()), line.getText()));
            }
            jobService.appendAll(job.getId(), zeilen);
        });
    }

    /**
     * Archiv-Fortschritt geht als Zwischenstand an den {@code FILE_ARCHIVE}-Job. Gibt es keinen
     * Archiv-Zwischenstand oder nimmt kein solcher Job ihn an, geht der Fortschritt an den
     * Sicherungsdienst.
     */
    public void onProgress(CommandProgress p) {
        if (p.getCommandId().isEmpty()) {
            return;
        }
        // The byte counters are first offered as an archive intermediate state, so the backup
        // service only sees progress that no FILE_ARCHIVE job has claimed.
        Optional<ArchivAuftrag.Stand> archiv = ArchivAuftrag.zwischenstand(
                p.getBytesDone(), p.getBytesTotal());
        if (archiv.isPresent()
                && jobService.zwischenstand(p.getCommandId(), "FILE_ARCHIVE",
                archiv.get().anteil(), archiv.get().meldung())) {
            return;
        }
        // The fallback passes both the item counters and the byte counters, plus the current item.
        backups.fortschritt(p.getCommandId(), p.getDone(), p.getTotal(),
                p.getBytesDone(), p.getBytesTotal(), p.getCurrent());
    }

    private static String severityOf(Severity severity) {
        return switch (severity) {
            case SEVERITY_ERROR -> "ERROR";
            case SEVERITY_WARN -> "WARN";
            case SEVERITY_DEBUG -> "DEBUG";
            // Unset or unknown severities, and INFO itself, all map to "INFO".
            default -> "INFO";
        };
    }

    /** Terminal-Roh-Ausgabe an den Dienst durchreichen. */
    @Transactional
    public void onTerminal(TerminalOutput out) {
        terminals.onOutput(out);
    }

    /**
     * Der Agent hat sich (neu) verbunden. Ein Server im Status DISABLED bleibt DISABLED.
     */
    @Transactional
    public void onHello(Hello hello) {
        servers.findById(hello.getServerId()).ifPresent(s -> {
            if (!"DISABLED".equals(s.getStatus())) {
                // A DISABLED server keeps its status but still gets lastSeen, version and facts
                // updated.
                s.setStatus("ONLINE");
            }
            s.setLastSeen(Instant.now());
            s.setAgentVersion(hello.getAgentVersion());
            s.setAppliedGeneration(hello.getAppliedGeneration());
            // Facts are applied before the save so they are persisted together; the DNS resync
            // runs only after the save and only when the addresses changed.
            boolean adressenNeu = applyFacts(s, hello.getFacts());
            servers.save(s);
            if (adressenNeu) {
                adressenNachziehen(s);
            }
            alerts.entwarnung("NODE_OFFLINE", "NODE_OFFLINE:" + s.getId(),
                    "Node " + s.getHostname() + " ist wieder verbunden");
        });
        // Scheduled for every hello, even when no server with this id exists.
        stateBuilder.scheduleApply(hello.getServerId());
    }

    /** Ein Heartbeat koppelt die Verfügbarkeit an den Herzschlag und trägt die Vitalwerte mit. */
    @Transactional
    public void onHeartbeat(Long serverId, Heartbeat hb) {
        // Heartbeats without a resolved server id are dropped.
        if (serverId == null) {
            return;
        }
        servers.findById(serverId).ifPresent(s -> {
            if (!"DISABLED".equals(s.getStatus())) {
                s.setStatus("ONLINE");
            }
            s.setLastSeen(Instant.now());
            if (hb != null) {
                s.setLoad1(hb.getLoad1());
                // A zero for available memory or disk size is stored as null, so it reads as
                // unknown rather than as zero.
                s.setMemoryAvailableBytes(zeroToNull(hb.getMemoryAvailableBytes()));
                s.setDiskTotalBytes(zeroToNull(hb.getDiskTotalBytes()));
                s.setDiskFreeBytes(zeroToNull(hb.getDiskFreeBytes()));
                // Swap keeps a reported zero, because pruefeOom uses a swap total of exactly 0 to
                // say the node has no swap.
                s.setSwapTotalBytes(hb.getSwapTotalBytes());
                // Runs before the save so the updated OOM counter is persisted in the same save.
                pruefeOom(s, hb);
                pruefeWildfly(s, hb);
                pruefePlatz(s, hb);
            }
            servers.save(s);
            if (hb != null) {
                // Auslastungsverlauf aus demselben Herzschlag fortschreiben
                auslastung.verdichte(s, hb);
            }
        });
    }

    /**
     * Wertet den Zustand der WildFly-Wache aus: Alarm, Entwarnung oder nichts, je nachdem ob
     * bereits ein Alarm offen ist.
     */
    private void pruefeWildfly(Server s, Heartbeat hb) {
        if (!hb.hasWildflyWache()) {
            return; // keine Wache gemeldet
        }
        WildflyWache wache = hb.getWildflyWache();
        // One key per server, so each node has at most one open WildFly alarm.
        // WildflyMeldung.folge chooses from the reported state and whether that key is already
        // open.
        String key = "WILDFLY_DOWN:" + s.getId();
        switch (WildflyMeldung.folge(wache.getZustand(), alerts.istOffen(key))) {
            case ALARM -> alerts.alarm("WILDFLY_DOWN", "critical", key,
                    WildflyMeldung.betreff(s.getHostname()),
                    WildflyMeldung.detail(wache, ZoneId.systemDefault()));
            case ENTWARNUNG -> alerts.entwarnung("WILDFLY_DOWN", key,
                    WildflyMeldung.entwarnung(s.getHostname(), wache.getZustand()));
            // Any other outcome raises or clears nothing.
            default -> { }
        }
    }

    /** Weniger als 10 % frei: Alarm, sofern keiner offen ist; sonst Entwarnung. */
    private void pruefePlatz(Server s, Heartbeat hb) {
        if (hb.getDiskTotalBytes() <= 0) {
            return; // ohne Größe nicht bestimmbar
        }
        String key = "DISK_FULL:" + s.getId();
        long prozent = hb.getDiskFreeBytes() * 100 / hb.getDiskTotalBytes();
        if (hb.getDiskFreeBytes() * 10 >= hb.getDiskTotalBytes()) {
            alerts.entwarnung("DISK_FULL", key, "Auf " + s.getHostname() + " sind wieder " + prozent + " % frei");
        } else if (!alerts.istOffen(key)) {
            alerts.alarm("DISK_FULL", "warning", key, "Auf " + s.getHostname() + " sind nur noch " + prozent + " % frei",
                    (hb.getDiskFreeBytes() >> 20) + " MiB von " + (hb.getDiskTotalBytes() >> 20) + " MiB frei.");
        }
    }

    /**
     * Wertet den kumulierten OOM-Kill-Zähler aus und alarmiert bei jedem Zuwachs. Ein Kill nur
     * an der Speichergrenze eines Slice oder einer Unit ist eine Warnung, ein erschöpfter Node
     * kritisch.
     */
    private void pruefeOom(Server s, Heartbeat hb) {
        if (!hb.hasOomKills()) {
            return; // kein Zähler gemeldet, der Zuwachs ist nicht bestimmbar
        }
        // The increase is derived from the stored and the reported cumulative counter. The stored
        // counter is then always overwritten, so the next heartbeat compares against the latest
        // value even when nothing is alerted.
        long neu = OomMeldung.neu(s.getOomKills(), hb.getOomKills());
        s.setOomKills(hb.getOomKills());
        if (neu == 0) {
            return;
        }
        String zeilen = hb.getOomLetzte();
        boolean nurSlice = OomMeldung.nurSubscription(zeilen);
        String prozess = OomMeldung.prozess(zeilen);
        // The subject names the process when one can be extracted from the lines, otherwise the
        // count; for example, 3 new kills with no process give "3 Prozess(e) auf <host> wegen
        // Speichermangel beendet".
        String betreff = (prozess != null ? "Prozess " + prozess : neu + " Prozess(e)")
                + " auf " + s.getHostname() + " wegen Speichermangel beendet";
        // Slice-only kills are worded as a subscription slice limit or a unit limit. Node-wide
        // exhaustion adds the no-swap note only when swap total is known and exactly 0. The raw
        // lines are appended after a blank line unless they are blank.
        String detail = (nurSlice
                ? (OomMeldung.imSliceEinerSubscription(zeilen)
                        ? "Eine Subscription hat die Speichergrenze ihres Slice erreicht. "
                        : "Ein Dienst hat die Speichergrenze seiner Unit erreicht. ")
                        + "Der Node selbst hatte genug Speicher."
                : "Der Arbeitsspeicher des Nodes war erschöpft"
                        + (s.getSwapTotalBytes() != null && s.getSwapTotalBytes() == 0
                                ? ", und der Node hat keinen Swap." : "."))
                + (zeilen.isBlank() ? "" : System.lineSeparator()
                        + System.lineSeparator() + zeilen);
        // Unlike drift, this alarms on every increase without checking for an open alarm. Severity
        // is warning for slice-only kills and critical otherwise.
        alerts.alarm("OOM_KILL", nurSlice ? "warning" : "critical",
                "OOM_KILL:" + s.getId(), betreff, detail);
    }

    private static Long zeroToNull(long value) {
        // Zero and negative values both become null.
        return value > 0 ? value : null;
    }

    /** Frische Fakten ohne vorherigen Handshake. */
    @Transactional
    public void onFacts(Long serverId, NodeFacts facts) {
        if (serverId == null) {
            return;
        }
        servers.findById(serverId).ifPresent(s -> {
            boolean adressenNeu = applyFacts(s, facts);
            servers.save(s);
            if (adressenNeu) {
                adressenNachziehen(s);
            }
        });
    }

    /**
     * Hält fest, dass ein Node vom Soll-Zustand seiner verwalteten Dateien abgewichen ist und ob
     * der Rollout es zurückgeholt hat. Ein leerer Bericht entwarnt einen offenen Drift-Alarm.
     */
    @Transactional
    public void onDrift(Long serverId, DriftReport report) {
        if (serverId == null) {
            return;
        }
        String schluessel = "DRIFT_DETECTED:" + serverId;
        // An empty report means the node matches its target state. The all-clear is sent without
        // checking whether an alarm is open.
        if (report.getItemsCount() == 0) {
            // Keine Abweichung mehr: offenen Drift-Alarm entwarnen
            alerts.entwarnung("DRIFT_DETECTED", schluessel,
                    "Node " + hostname(serverId) + " entspricht wieder dem Soll-Zustand");
            return;
        }
        // The total counts every reported item, while at most MAX_DRIFT_EINTRAEGE are stored; the
        // log and the alarm subject use the full total.
        int gesamt = report.getItemsCount();
        var events = new ArrayList<DriftEvent>();
        for (DriftItem item : report.getItemsList()) {
            if (events.size() >= MAX_DRIFT_EINTRAEGE) {
                break;
            }
            DriftEvent e = new DriftEvent();
            e.setServerId(serverId);
            // Paths are cut at 1024 characters and diffs at MAX_DRIFT_DIFF, each plus the marker.
            e.setPath(kuerzen(item.getPath(), 1024));
            e.setMissing(item.getMissing());
            e.setUnmanaged(item.getUnmanaged());
            e.setDiff(kuerzen(item.getDiff(), MAX_DRIFT_DIFF));
            // The corrected flag belongs to the whole report, so every stored item gets the same
            // value.
            e.setCorrected(report.getCorrected());
            events.add(e);
        }
        // Massen-INSERT statt einzelner Saves je Pfad
        jdbc.batchUpdate("INSERT INTO drift_event (server_id, path, missing, unmanaged, diff, corrected)"
                        + " VALUES (?, ?, ?, ?, ?, ?)",
                events, events.size(), (ps, e) -> {
                    ps.setLong(1, e.getServerId());
                    ps.setString(2, e.getPath());
                    ps.setBoolean(3, e.isMissing());
                    ps.setBoolean(4, e.isUnmanaged());
                    ps.setString(5, e.getDiff());
                    ps.setBoolean(6, e.isCorrected());
                });
        log.warn("Drift auf Server {}: {} Datei(en) abweichend (gespeichert {}), korrigiert={}",
                serverId, gesamt, events.size(), report.getCorrected());
        // Nur alarmieren, solange noch kein Drift-Alarm für diesen Node offen ist
        if (!alerts.istOffen(schluessel)) {
            var pfade = new StringBuilder();
            // Only the first 20 stored paths are listed, and the remainder is counted from the
            // full total. For example, 1500 reported items list 20 paths followed by "... und 1480
            // weitere", though only 1000 rows were stored.
            for (DriftEvent e : events.subList(0, Math.min(events.size(), 20))) {
                pfade.append(e.getPath()).append(System.lineSeparator());
            }
            if (gesamt > 20) {
                pfade.append("... und ").append(gesamt - 20).append(" weitere");
            }
            pfade.append(System.lineSeparator());
            pfade.append(report.getCorrected()
                    ? "Der Rollout hat sie bereits zurückgeholt."
                    : "Sie wurden noch nicht zurückgeholt.");
            alerts.alarm("DRIFT_DETECTED", "warning", schluessel,
                    gesamt + " verwaltete Datei(en) auf " + hostname(serverId) + " wurden verändert",
                    pfade.toString());
        }
    }

    /**
     * Merkt sich je PHP-Installation die vom Agent gemeldeten Direktiven; Schlüssel ist
     * Node + Version.
     */
    private void phpDirektivenMerken(Long serverId, NodeFacts f) {
        // Collects the versions that reported directives; it decides below which stored versions
        // are removed.
        var gemeldet = new HashSet<String>();
        for (InstalledRuntime r : f.getRuntimesList()) {
            // Non-PHP runtimes and PHP runtimes without directives are skipped and not added to
            // the reported set, so they do not protect their stored row.
            if (r.getType() != RuntimeType.RUNTIME_PHP
                    || r.getDirektivenCount() == 0) {
                continue;
            }
            gemeldet.add(r.getVersion());
            // A TreeMap keeps keys sorted, so the serialized JSON is stable and compares equal to
            // the stored value read back as a TreeMap.
            Map<String, Integer> neu = new TreeMap<>();
            for (PhpDirektive d : r.getDirektivenList()) {
                neu.put(d.getName(), d.getAccess());
            }
            PhpDirektiven zeile = phpDirektiven
                    .findByServerIdAndVersion(serverId, r.getVersion())
                    .orElseGet(() -> {
                        var z = new PhpDirektiven();
                        z.setServerId(serverId);
                        z.setVersion(r.getVersion());
                        return z;
                    });
            try {
                // When the stored map equals the new one, nothing is written and updatedAt stays
                // unchanged. If the stored JSON cannot be parsed, the catch logs the error and
                // skips this version, and its row is not deleted because the version is already in
                // the reported set.
                if (zeile.getDirektiven() != null && neu.equals(json.readValue(
                        zeile.getDirektiven(),
                        new TypeReference<TreeMap<String, Integer>>() {}))) {
                    continue; // unverändert - kein Schreibzugriff
                }
                zeile.setDirektiven(json.writeValueAsString(neu));
            } catch (Exception e) {
                log.warn("Direktiven von PHP {} auf Node {} nicht ablegbar",
                        r.getVersion(), serverId, e);
                continue;
            }
            zeile.setUpdatedAt(Instant.now());
            phpDirektiven.save(zeile);
        }
        // Nur wenn Direktiven gemeldet wurden, fallen nicht mehr genannte Versionen weg
        if (gemeldet.isEmpty()) {
            return;
        }
        // Rows for PHP versions missing from this report are deleted.
        for (PhpDirektiven alt : phpDirektiven.findByServerId(serverId)) {
            if (!gemeldet.contains(alt.getVersion())) {
                phpDirektiven.delete(alt);
            }
        }
    }

    private String hostname(Long serverId) {
        // Falls back to a label such as "#42" when the server no longer exists.
        return servers.findById(serverId).map(Server::getHostname).orElse("#" + serverId);
    }

    @Transactional
    public void markOffline(Long serverId) {
        // A DISABLED server keeps its status, as with hello and heartbeat.
        servers.findById(serverId).ifPresent(s -> {
            if (!"DISABLED".equals(s.getStatus())) {
                s.setStatus("OFFLINE");
            }
            servers.save(s);
            alerts.alarm("NODE_OFFLINE", AlertService.CRITICAL, "NODE_OFFLINE:" + serverId,
                    "Node " + s.getHostname() + " ist nicht erreichbar", "Die Verbindung zum Agent ist beendet.");
        });
    }

    /** Übernimmt die Laufzeitfakten eines Nodes in den Server-Datensatz. Gibt {@code true} zurück, wenn sich die IP-Adressen geändert haben. */
    boolean applyFacts(Server server, NodeFacts f) {
        // Facts without a hostname count as absent: nothing changes, and false is returned, so no
        // DNS resync follows.
        if (f == null || f.getHostname().isEmpty()) {
            return false;
        }
        // Captured before being overwritten, for the comparison at the end.
        String[] ipv4Vorher = server.getIpv4();
        String[] ipv6Vorher = server.getIpv6();
        server.setOsId(f.getOsId());
        server.setOsVersion(f.getOsVersion());
        server.setKernel(f.getKernel());
        server.setArchitecture(f.getArchitecture());
        server.setCpuCores(f.getCpuCores());
        server.setMemoryTotalBytes(f.getMemoryTotalBytes());
        server.setWwwFilesystem(f.getWwwFilesystem());
        server.setAgentVersion(f.getAgentVersion());
        // Address lists are replaced wholesale, even by empty lists, unlike container subnets and
        // the socket below.
        server.setIpv4(f.getIpv4List().toArray(String[]::new));
        server.setIpv6(f.getIpv6List().toArray(String[]::new));
        // Eine leere Liste überschreibt einen bereits erfassten Wert nicht
        if (!f.getContainerSubnetsList().isEmpty()) {
            server.setContainerSubnets(f.getContainerSubnetsList().toArray(String[]::new));
        }
        // Ebenso beim Socket
        if (!f.getMariadbSocket().isEmpty()) {
            server.setMariadbSocket(f.getMariadbSocket());
        }
        // The JSON snapshot always holds the reported values, including an empty subnet list or
        // socket, even when the columns above kept their old ones. LinkedHashMap keeps the keys in
        // insertion order.
        var map = new LinkedHashMap<String, Object>();
        map.put("ipv4", f.getIpv4List());
        map.put("ipv6", f.getIpv6List());
        map.put("services", f.getInstalledServicesList());
        map.put("containerSubnets", f.getContainerSubnetsList());
        map.put("mariadbSocket", f.getMariadbSocket());
        var runtimes = new ArrayList<Map<String, String>>();
        for (InstalledRuntime r : f.getRuntimesList()) {
            runtimes.add(Map.of(
                    "type", r.getType().name(), "version", r.getVersion(), "path", r.getBinaryPath()));
        }
        map.put("runtimes", runtimes);
        try {
            server.setFacts(json.writeValueAsString(map));
        } catch (Exception e) {
            log.warn("Fakten konnten nicht serialisiert werden", e);
        }
        // Ohne id (noch nicht gespeichert) weder Direktiven noch Bestandskennung
        if (server.getId() != null) {
            phpDirektivenMerken(server.getId(), f);
            // Bestandskennung an die Schwachstellen-Daten melden
            if (!f.getBestandKennung().isEmpty()) {
                schwachstellen.kennungGemeldet(server.getId(), f.getBestandKennung());
            }
        }
        // Arrays.equals is order-sensitive, so a reordered address list, or a change from null to
        // a list, counts as changed and triggers a DNS resync.
        return !Arrays.equals(ipv4Vorher, server.getIpv4()) || !Arrays.equals(ipv6Vorher, server.getIpv6());
    }

    private void adressenNachziehen(Server s) {
        // The sync returns the number of zones it updated; only a positive count is logged.
        int zonen = dns.syncWebAdressen("Adressen von Node " + s.getHostname() + " geändert");
        if (zonen > 0) {
            log.info("Adressen von Node {} geaendert: {} Zone(n) nachgezogen", s.getHostname(), zonen);
        }
    }
}
