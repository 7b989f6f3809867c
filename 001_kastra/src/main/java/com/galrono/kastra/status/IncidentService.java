/*
 * Builds the incident list for the last given number of days from stored alert events, read oldest
 * first. Events of kind TEST are skipped in any letter case. A non-resolved event opens an
 * incident for its alert key unless one is already open, and a resolved event closes it. Incidents
 * still open at the end are reported as running, with their duration counted up to now.
 */
package com.galrono.kastra.status;

import com.galrono.kastra.domain.AlertEvent;
import com.galrono.kastra.repo.AlertEventRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Vorfaelle der vergangenen Tage. Ein Vorfall beginnt mit der ersten offenen
 * Meldung eines Alarms und endet mit der naechsten RESOLVED-Meldung desselben Alarms.
 */
@Service
public class IncidentService {

    /** Testalarme gehoeren nicht in den Vorfallsbericht. */
    private static final String PROBE = "TEST";

    private final AlertEventRepository events;

    /**
     * Ein Vorfall. {@code beendet} fehlt bei einem noch offenen Vorfall;
     * {@code begonnen} und {@code dauerSekunden} fehlen bei einem, dessen Anfang verloren ging.
     */
    public record Incident(String key, String kind, String severity, String subject, String detail,
            Instant begonnen, Instant beendet, Long dauerSekunden, boolean laeuft, boolean anfangUnbekannt) {}

    public IncidentService(AlertEventRepository events) {
        this.events = events;
    }

    /** Vorfaelle der letzten {@code tage} Tage. */
    @Transactional(readOnly = true)
    public List<Incident> letzteTage(int tage) {
        // The window goes back a whole number of 24-hour spans from now, so 7 means exactly 168
        // hours, not the start of a calendar day.
        Instant ab = Instant.now().minus(Duration.ofDays(tage));

        // Offene Vorfaelle je Alarm-Key, bis ein RESOLVED sie abschliesst.
        Map<String, AlertEvent> offen = new LinkedHashMap<>();
        List<Incident> abgeschlossen = new ArrayList<>();

        for (AlertEvent e : events.findByCreatedAtAfterOrderByCreatedAtAsc(ab)) {
            if (PROBE.equalsIgnoreCase(e.getKind())) continue;

            if (e.isResolved()) {
                // Removing the start lets a later trigger of the same key open a fresh incident. A
                // second resolved event with no trigger in between lands in the unknown-start
                // branch.
                AlertEvent start = offen.remove(e.getAlertKey());
                if (start == null) {
                    // Der Ausfall liegt vor dem Fenster: kein Ende ohne Anfang.
                    abgeschlossen.add(new Incident(e.getAlertKey(), e.getKind(), e.getSeverity(),
                            e.getSubject(), e.getDetail(), null, e.getCreatedAt(), null, false, true));
                    continue;
                }
                // The duration is in whole seconds, truncated: a start at 10:00:00 and a resolve
                // at 10:03:30.9 give 210.
                abgeschlossen.add(new Incident(start.getAlertKey(), start.getKind(), start.getSeverity(),
                        start.getSubject(), start.getDetail(), start.getCreatedAt(), e.getCreatedAt(),
                        Duration.between(start.getCreatedAt(), e.getCreatedAt()).toSeconds(), false, false));
            } else {
                // Spaetere Ausloeser desselben Alarms aendern den Beginn nicht.
                offen.putIfAbsent(e.getAlertKey(), e);
            }
        }

        List<Incident> out = new ArrayList<>();
        for (AlertEvent e : offen.values()) {
            out.add(new Incident(e.getAlertKey(), e.getKind(), e.getSeverity(), e.getSubject(), e.getDetail(),
                    e.getCreatedAt(), null, Duration.between(e.getCreatedAt(), Instant.now()).toSeconds(),
                    true, false));
        }
        // Running incidents come first, critical ones (severity matched without case) before the
        // rest, and the most recently begun first within each group. begonnen is never null here,
        // since only trigger events reach this list.
        out.sort((a, b) -> {
            int s = Boolean.compare(kritisch(b), kritisch(a));
            return s != 0 ? s : b.begonnen().compareTo(a.begonnen());
        });
        // Closed incidents follow, newest end first; beendet is set on every closed incident,
        // including those with an unknown start.
        abgeschlossen.sort((a, b) -> b.beendet().compareTo(a.beendet()));
        out.addAll(abgeschlossen);
        return out;
    }

    private static boolean kritisch(Incident i) {
        return "critical".equalsIgnoreCase(i.severity());
    }
}
