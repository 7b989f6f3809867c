/*
 * Keeps each node's package inventory current and turns it into vulnerability and end-of-life
 * alerts. A scheduled run on the leader picks online nodes whose stored inventory is older than 20
 * hours. For each one it asks the agent for the inventory with COMMAND_BESTAND, stores the parsed
 * JSON, matches it against the current knowledge and writes the findings. melden then weighs the
 * open findings against the alarm settings and raises or clears two alerts per node under separate
 * keys. Calls to holen for the same node are serialized by a per-node lock, and abgleichen must
 * follow holen to see fresh data.
 */
package com.galrono.kastra.schwachstelle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.AlertEvent;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.ServerRepository;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Haelt den Paketbestand der Nodes aktuell, gleicht ihn gegen die Schwachstellendaten ab und
 * meldet offene Schwachstellen ueber den Alarmweg.
 */
@Service
public class SchwachstellenService {

    private static final Logger log = LoggerFactory.getLogger(SchwachstellenService.class);

    /** Zeitlimit (Sek.) fuer die Bestandsliste des Agents. */
    static final int BESTAND_TIMEOUT = 180;

    private final SchwachstellenDaten daten;
    private final SchwachstellenEinstellungen einstellungen;
    private final ServerRepository servers;
    private final AgentRegistry registry;
    private final ApplyService apply;
    private final AlertService alerts;
    private final Leadership leadership;
    private final ObjectMapper json = new ObjectMapper();

    /**
     * Holds one lock per server id, created on first use and never removed. Scheduler runs and
     * nachAktualisierung calls for the same node therefore read one after the other, while
     * different nodes proceed in parallel.
     */
    private final Map<Long, ReentrantLock> sperren = new ConcurrentHashMap<>();

    public SchwachstellenService(SchwachstellenDaten daten, SchwachstellenEinstellungen einstellungen,
            ServerRepository servers, AgentRegistry registry, ApplyService apply, AlertService alerts,
            Leadership leadership) {
        this.daten = daten;
        this.einstellungen = einstellungen;
        this.servers = servers;
        this.registry = registry;
        this.apply = apply;
        this.alerts = alerts;
        this.leadership = leadership;
    }

    /** Alle 10 Minuten: Bestaende erreichbarer Nodes, die aelter als 20 Stunden sind, neu lesen und abgleichen. */
    @Scheduled(cron = "40 */10 * * * *")
    public void faelligeHolen() {
        // Only the instance holding leadership runs the refresh, so in a cluster each node is
        // queried once per run.
        if (!leadership.istFuehrung()) return;
        // Only nodes the registry reports as online are offered to daten.faellig, which picks
        // those whose inventory is older than the cutoff.
        var online = servers.findAll().stream().map(Server::getId).filter(registry::isOnline).toList();
        for (Long id : daten.faellig(online, Instant.now().minus(20L, ChronoUnit.HOURS))) {
            // A failure for one node is logged and the loop continues with the next. abgleichen
            // runs only when holen returned without throwing.
            try {
                holen(id);
                abgleichen(id);
            } catch (RuntimeException e) {
                log.warn("Bestand von Node {} nicht gelesen: {}", id, e.toString());
            }
        }
    }

    /** Bestellt den Bestand bei einem Node und speichert ihn. */
    public void holen(long serverId) {
        holen(serverId, BESTAND_TIMEOUT);
    }

    /** Wie {@link #holen(long)}, mit eigenem Zeitlimit (Sekunden). */
    public void holen(long serverId, int zeitlimitSekunden) {
        var sperre = sperren.computeIfAbsent(serverId, k -> new ReentrantLock());
        sperre.lock();
        try {
            String payload;
            try {
                payload = apply.run(serverId, CommandType.COMMAND_BESTAND, Map.of(), zeitlimitSekunden)
                        .getPayload().toString(StandardCharsets.UTF_8);
            } catch (KastraException e) {
                // Meldet der Agent das Kommando als nicht unterstuetzt, ist er fuer die Bestandsliste zu alt.
                boolean zuAlt = e.getMessage() != null && e.getMessage().contains("nicht unterstützt");
                // The failure is recorded before rethrowing, so the stored state reflects it even
                // when the caller only logs the exception.
                daten.bestandFehler(serverId, e.getMessage(), zuAlt);
                if (zuAlt) {
                    throw KastraException.of(ErrorCode.BESTAND_AGENT_ZU_ALT)
                            .hint("Den Agent auf diesem Node aktualisieren; danach wird der Bestand beim nächsten Lauf gelesen.")
                            .detail(e.getMessage());
                }
                // Any other agent error passes through unchanged.
                throw e;
            }
            JsonNode antwort;
            try {
                // A blank payload is read as an empty object. It then fails the pakete check below
                // and is recorded with the blank payload as detail.
                antwort = json.readTree(payload.isBlank() ? "{}" : payload);
            } catch (Exception e) {
                daten.bestandFehler(serverId, "Antwort nicht lesbar", false);
                throw KastraException.of(ErrorCode.BESTAND_NICHT_LESBAR).detail(payload);
            }
            if (!antwort.path("pakete").isArray()) {
                // Ohne Paketliste: die vom Agent gemeldeten Fehler als Detail speichern, sonst die rohe Antwort.
                StringBuilder fehler = new StringBuilder();
                // Agent errors [a, b] give the detail "a\nb". A missing fehler field iterates
                // nothing, so the raw payload is used instead.
                for (JsonNode f : antwort.path("fehler")) fehler.append(f.asText()).append('\n');
                String detail = fehler.isEmpty() ? payload : fehler.toString().strip();
                daten.bestandFehler(serverId, detail, false);
                throw KastraException.of(ErrorCode.BESTAND_NICHT_LESBAR).detail(detail);
            }
            // Reached only when pakete is an array; this is the only path that stores an
            // inventory.
            daten.bestandSpeichern(serverId, antwort);
        } finally {
            // The unlock sits in finally so that a failed read never blocks later reads for this
            // node.
            sperre.unlock();
        }
    }

    /** Gleicht den gespeicherten Bestand gegen die bezogenen Daten ab und meldet gefundene Befunde. */
    public void abgleichen(long serverId) {
        // Fetches the current knowledge fresh on every call.
        abgleichen(serverId, daten.wissen());
    }

    /** Nach dem Einspielen einer Aktualisierung: den Bestand neu lesen und abgleichen, nebenlaeufig. */
    @Async
    public void nachAktualisierung(long serverId) {
        // Runs on Spring's async executor, so nobody waits for the result and errors are only
        // logged.
        try {
            holen(serverId);
            abgleichen(serverId);
        } catch (RuntimeException e) {
            log.warn("Bestand von Node {} nach dem Aktualisieren nicht gelesen: {}", serverId, e.toString());
        }
    }

    /** Gleicht alle Nodes gegen das zuletzt eingespielte Wissen ab. */
    public void alleAbgleichen() {
        // The knowledge is read once, so every node in this pass is matched against the same
        // state.
        var wissen = daten.wissen();
        for (var s : servers.findAll()) {
            try {
                abgleichen(s.getId(), wissen);
            } catch (RuntimeException e) {
                log.warn("Abgleich fuer Node {} gescheitert: {}", s.getId(), e.toString());
            }
        }
    }

    private void abgleichen(long serverId, Bestand.Wissen wissen) {
        var node = daten.node(serverId);
        var server = servers.findById(serverId);
        // Nodes without a stored inventory, or whose server no longer exists, are skipped without
        // a finding or an alert.
        if (node.isEmpty() || server.isEmpty()) return;
        var heute = LocalDate.now(ZoneId.systemDefault());
        // The server's updates flag and today's date in the system zone go into the match.
        var befunde = Abgleich.abgleichen(node.get(), wissen, server.get().isUpdatesEnabled(), heute);
        daten.befundeSchreiben(serverId, befunde, Instant.now());
        // melden runs after the write so that it sees the findings just stored.
        melden(server.get());
    }

    /** Meldet die Lage dieses Nodes ueber den Alarmweg oder gibt Entwarnung. */
    void melden(Server server) {
        long id = server.getId();
        var offen = daten.offeneBefunde(id);
        var e = AlarmRegel.bewerten(offen, einstellungen.alarm(),
                einstellungen.mindestdringlichkeit(), einstellungen.karenzStunden(), Instant.now());

        String name = anzeigename(server);
        var php = daten.phpDomains(id);
        var node = daten.nodeDomains(id);
        // The key is per server, so istOffen, alarm and entwarnung refer to this node's alert
        // only.
        String schluessel = "SCHWACHSTELLE:" + id;
        if (e.schwachstellen().isEmpty()) {
            // The all-clear is sent only while an alert is open, so repeated runs without findings
            // send nothing.
            if (alerts.istOffen(schluessel)) {
                alerts.entwarnung("SCHWACHSTELLE", schluessel, "Keine offenen Sicherheitslücken mehr auf " + name);
            }
        } else if (e.neu() || !alerts.istOffen(schluessel)) {
            var t = AlarmRegel.text(name, e.schwachstellen(), "schwachstelle", b -> domains(b, php, node));
            AlertEvent ev = alerts.alarm("SCHWACHSTELLE", e.kritisch() ? "critical" : "warning",
                    schluessel, t.betreff(), t.einzelheiten());
            // Nur ein nicht unterdrueckter Alarm gilt als gemeldet.
            if (!"SUPPRESSED".equals(ev.getStatus())) {
                // Only here are the finding ids marked as reported. After a suppressed alarm they
                // stay unmarked.
                daten.gemeldet(e.schwachstellen().stream().map(SchwachstellenDaten.Befund::id).toList());
            }
        }

        // Software ohne Sicherheitsupdates wird unter eigenem Schluessel gemeldet.
        String endeSchluessel = "LEBENSENDE:" + id;
        // Follows the same pattern under its own key, always with severity warning.
        if (e.lebensende().isEmpty()) {
            if (alerts.istOffen(endeSchluessel)) {
                alerts.entwarnung("LEBENSENDE", endeSchluessel,
                        "Auf " + name + " läuft keine Software mehr ohne Sicherheitsupdates");
            }
        } else if (e.lebensendeNeu() || !alerts.istOffen(endeSchluessel)) {
            var t = AlarmRegel.text(name, e.lebensende(), "lebensende", b -> domains(b, php, node));
            AlertEvent ev = alerts.alarm("LEBENSENDE", "warning", endeSchluessel, t.betreff(), t.einzelheiten());
            if (!"SUPPRESSED".equals(ev.getStatus())) {
                daten.gemeldet(e.lebensende().stream().map(SchwachstellenDaten.Befund::id).toList());
            }
        }
    }

    /** Die vom Befund betroffenen Domains — nur fuer PHP und Node, sonst leer. */
    static java.util.List<String> domains(SchwachstellenDaten.Befund b,
            Map<String, java.util.List<String>> php, Map<String, java.util.List<String>> node) {
        // The text after the prefix is the lookup key: package php8.2 looks up "8.2", and
        // nodejs-20 looks up "20". A missing key gives an empty list.
        if ("php".equals(b.gruppe()) && b.paket().startsWith("php")) {
            return php.getOrDefault(b.paket().substring(3), java.util.List.of());
        }
        if ("nodejs".equals(b.gruppe()) && b.paket().startsWith("nodejs-")) {
            return node.getOrDefault(b.paket().substring("nodejs-".length()), java.util.List.of());
        }
        return java.util.List.of();
    }

    static String anzeigename(Server s) {
        // Uses the label unless it is null or blank, otherwise the hostname.
        return s.getLabel() != null && !s.getLabel().isBlank() ? s.getLabel() : s.getHostname();
    }
}
