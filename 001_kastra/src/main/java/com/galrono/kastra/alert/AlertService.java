package com.galrono.kastra.alert;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.AlertChannel;
import com.galrono.kastra.domain.AlertEvent;
import com.galrono.kastra.repo.AlertChannelRepository;
import com.galrono.kastra.repo.AlertEventRepository;
import com.galrono.kastra.repo.SettingRepository;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class AlertService {

    private static final Logger log = LoggerFactory.getLogger(AlertService.class);

    public static final String WARNING = "warning";
    public static final String CRITICAL = "critical";

    private final AlertChannelRepository channels;
    private final AlertEventRepository events;
    private final SettingRepository settings;
    private final AlertSender sender;
    private final ObjectProvider<AlertService> self;
    private final KastraProperties props;

    private final ObjectMapper json = new ObjectMapper();

    public AlertService(AlertChannelRepository channels, AlertEventRepository events,
                        SettingRepository settings, AlertSender sender,
                        ObjectProvider<AlertService> self, KastraProperties props) {
        this.props = props;
        this.channels = channels;
        this.events = events;
        this.settings = settings;
        this.sender = sender;
        this.self = self;
    }

    /** Schreibt eine Alarm-Meldung (deduplizierbar) und stoesst die Zustellung parallel an. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public AlertEvent alarm(String kind, String severity, String key, String subject, String detail) {
        return schreiben(kind, severity, key, subject, detail, false);
    }

    /**
     * Schreibt die Entwarnung zu einem zuvor gemeldeten Alarm. Ohne offenen Alarm unter dem Schluessel
     * passiert nichts.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public AlertEvent entwarnung(String kind, String key, String subject) {
        Optional<AlertEvent> letzte = events.findFirstByAlertKeyOrderByCreatedAtDesc(key);
        if (letzte.isEmpty() || letzte.get().isResolved()) return null;
        return schreiben(kind, letzte.get().getSeverity(), key, subject, null, true);
    }

    /**
     * Loest alle noch offenen Alarme von {@code kind} auf und gibt die Anzahl der geschriebenen
     * Entwarnungen zurueck.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int entwarnungFuerAlle(String kind, String subject) {
        List<AlertEvent> offen = new ArrayList<>();
        Set<String> gesehen = new LinkedHashSet<>();
        // nach Schluessel ist nur der juengste Eintrag massgeblich
        for (AlertEvent e : events.findTop500ByKindOrderByCreatedAtDesc(kind)) {
            if (!gesehen.add(e.getAlertKey())) continue;
            if (!e.isResolved()) offen.add(e);
        }
        for (AlertEvent e : offen) schreiben(kind, e.getSeverity(), e.getAlertKey(), subject, null, true);
        return offen.size();
    }

    /** Gibt es zum Schluessel einen Alarm, der noch keine Entwarnung bekommen hat? */
    @Transactional(readOnly = true)
    public boolean istOffen(String key) {
        return events.findFirstByAlertKeyOrderByCreatedAtDesc(key).map(e -> !e.isResolved()).orElse(false);
    }

    private AlertEvent schreiben(String kind, String severity, String key, String subject,
                                 String detail, boolean resolved) {
        AlertEvent event = new AlertEvent();
        event.setKind(kind);
        event.setSeverity(CRITICAL.equals(severity) ? CRITICAL : WARNING);
        event.setAlertKey(key);
        event.setSubject(subject);
        event.setDetail(detail);
        event.setResolved(resolved);
        event.setCreatedAt(Instant.now());

        // Dedup: dieselbe Stoerung nicht bei jedem Prufzyklus neu melden - aber nur die Meldung,
        // die Entwarnung wird nie unterdrueckt.
        if (!resolved && gesperrt(key)) {
            event.setStatus("SUPPRESSED");
            event.setDelivery("Innerhalb der Sperrfrist von " + cooldownMinutes() + " Minuten bereits gemeldet.");
            return events.save(event);
        }

        List<AlertChannel> ziele = channels.findByEnabledTrue().stream()
                .filter(c -> passt(c, event.getSeverity()))
                .toList();
        if (ziele.isEmpty()) {
            event.setStatus("SUPPRESSED");
            event.setDelivery("Kein Weg eingerichtet, der diese Dringlichkeit annimmt.");
            return events.save(event);
        }

        event.setStatus("PENDING");
        AlertEvent gespeichert = events.save(event);
        long id = gespeichert.getId();

        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override public void afterCommit() { self.getObject().zustellen(id, ziele); }
            });
        } else {
            self.getObject().zustellen(id, ziele);
        }
        return gespeichert;
    }

    /** Zustellung in einem eigenen Thread. */
    @Async("alertExecutor")
    public void zustellen(long eventId, List<AlertChannel> ziele) {
        liefern(eventId, ziele);
    }

    /** Zustellung im aufrufenden Thread. */
    public AlertEvent zustellenJetzt(long eventId, List<AlertChannel> ziele) {
        return liefern(eventId, ziele);
    }

    /** Alles, was ein Weg zum Versand braucht. */
    public record Zustellung(String alertKey, AlertText.Nachricht nachricht, String rumpf) {}

    /**
     * Laedt die Meldung samt ihrer Beginnmeldung und baut den Wortlaut. Getrennt von der Zustellung,
     * sodass kein Kanal angesprochen wird.
     */
    @Transactional(readOnly = true)
    public Zustellung zustellungVorbereiten(long eventId) {
        AlertEvent event = events.findById(eventId).orElse(null);
        if (event == null) return null;
        AlertEvent beginn = event.isResolved() ? beginn(event) : null;
        AlertText.Nachricht nachricht = AlertText.nachricht(event, beginn, panelUrl(), ZoneId.systemDefault());
        return new Zustellung(event.getAlertKey(), nachricht, rumpf(event, nachricht));
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public AlertEvent berichtEintragen(long eventId, String status, String bericht) {
        AlertEvent event = events.findById(eventId).orElse(null);
        if (event == null) return null;
        event.setStatus(status);
        event.setDelivery(bericht);
        return events.save(event);
    }

    private AlertEvent liefern(long eventId, List<AlertChannel> ziele) {
        Zustellung z = self.getObject().zustellungVorbereiten(eventId);
        if (z == null) return null;

        List<String> bericht = new ArrayList<>();
        int erfolg = 0;
        for (AlertChannel channel : ziele) {
            try {
                String antwort = sender.senden(channel, z.nachricht(), z.rumpf());
                bericht.add(channel.getLabel() + ": zugestellt" + (antwort.isBlank() ? "" : " (" + kurz(antwort) + ")"));
                erfolg++;
            } catch (Exception e) {
                bericht.add(channel.getLabel() + ": FEHLGESCHLAGEN - " + kurz(e.getMessage()));
                log.warn("Alarm {} ueber {} nicht zugestellt", z.alertKey(), channel.getLabel(), e);
            }
        }
        String status = (erfolg == ziele.size()) ? "SENT" : (erfolg == 0 ? "FAILED" : "PARTIAL");
        return self.getObject().berichtEintragen(eventId, status, String.join("\n", bericht));
    }

    private String rumpf(AlertEvent event, AlertText.Nachricht nachricht) {
        ObjectNode node = json.createObjectNode();
        node.put("text", nachricht.kurz());
        node.put("kind", event.getKind());
        node.put("severity", event.getSeverity());
        node.put("key", event.getAlertKey());
        node.put("subject", event.getSubject());
        node.put("detail", event.getDetail() == null ? "" : event.getDetail());
        node.put("at", event.getCreatedAt().toString());
        node.put("resolved", event.isResolved());
        node.put("title", nachricht.titel());
        node.put("url", nachricht.url());
        node.put("since", nachricht.seit() == null ? null : nachricht.seit().toString());
        node.put("durationSeconds", nachricht.dauerSekunden());
        return node.toString();
    }

    /**
     * Die Beginnmeldung zu einer Entwarnung: der frueheste Alarm desselben Schluessels vor der
     * Entwarnung, ohne Entwarnung dazwischen. Spaetere Eintraege bleiben unberuecksichtigt.
     */
    private AlertEvent beginn(AlertEvent entwarnung) {
        AlertEvent beginn = null;
        for (AlertEvent e : events.findTop200ByAlertKeyOrderByCreatedAtDesc(entwarnung.getAlertKey())) {
            if (e.getId().equals(entwarnung.getId()) || e.getCreatedAt().isAfter(entwarnung.getCreatedAt())) continue;
            if (e.isResolved()) break;
            beginn = e;
        }
        return beginn;
    }

    private String panelUrl() {
        String konfiguriert = props.getGithub().getPanelUrl();
        if (konfiguriert != null && !konfiguriert.isBlank()) return konfiguriert.replaceAll("/+$", "");
        List<String> origins = props.getWebauthn().getOrigins();
        return origins.isEmpty() ? "" : origins.get(0).replaceAll("/+$", "");
    }

    /** Wurde derselbe Schluessel innerhalb der Sperrfrist bereits als Alarm gemeldet? */
    private boolean gesperrt(String key) {
        int minuten = cooldownMinutes();
        if (minuten <= 0) return false;
        Instant seit = Instant.now().minus(Duration.ofMinutes(minuten));
        return events.findByAlertKeyAndCreatedAtAfterOrderByCreatedAtDesc(key, seit).stream()
                .anyMatch(e -> !e.isResolved() && !"SUPPRESSED".equals(e.getStatus()));
    }

    private static boolean passt(AlertChannel channel, String severity) {
        if (CRITICAL.equals(channel.getMinSeverity())) return CRITICAL.equals(severity);
        return true;
    }

    public int cooldownMinutes() {
        return settings.findById("alert.cooldownMinutes").map(s -> {
            try { return Integer.parseInt(s.getValue().trim()); }
            catch (NumberFormatException e) { return 30; }
        }).orElse(30);
    }

    private static String kurz(String s) {
        if (s == null) return "";
        String eine = s.replace("\n", " ").trim();
        return eine.length() > 300 ? eine.substring(0, 300) + "…" : eine;
    }
}
