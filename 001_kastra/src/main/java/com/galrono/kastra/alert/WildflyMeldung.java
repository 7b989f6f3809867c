/*
 * Decides from each new watcher state string whether to raise an alarm, send an all-clear or do
 * nothing, and builds the texts for both. folge is the rule. The caller passes the new state and
 * whether an alarm is already open, and must track that flag itself after acting on ALARM or
 * ENTWARNUNG. betreff and detail form the alarm, and entwarnung forms the all-clear. detail lists
 * every recorded failure of the WildflyWache and attaches evidence for the last one only.
 */
package com.galrono.kastra.alert;

import com.galrono.kastra.grpc.v1.WildflyVersuch;
import com.galrono.kastra.grpc.v1.WildflyWache;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Wortlaut der WildFly-Meldungen und die Regel, wann gemeldet wird.
 */
public final class WildflyMeldung {

    /**
     * These three strings are the only states folge reacts to, compared with equals; any other
     * value, including null, yields NICHTS.
     */
    public static final String AUFGEGEBEN = "aufgegeben";
    public static final String LAEUFT = "laeuft";
    public static final String AUS = "aus";

    /**
     * Day and month without a year, followed by the time to the second; the zone is supplied per
     * call by detail.
     */
    private static final DateTimeFormatter UHRZEIT = DateTimeFormatter.ofPattern("dd.MM. HH:mm:ss");

    private WildflyMeldung() {
    }

    /** Was bei einem neuen Zustand zu tun ist. */
    public enum Folge {
        NICHTS,
        /** WildFly ist ausgefallen – der Wächter hat aufgegeben. */
        ALARM,
        /** WildFly läuft wieder oder wurde im Panel angehalten. */
        ENTWARNUNG
    }

    /**
     * Entscheidet, was ein neuer WildFly-Zustand bedeutet. {@code offen} sagt,
     * ob bereits ein Alarm gemeldet ist.
     */
    public static Folge folge(String neu, boolean offen) {
        // For example, neu = aufgegeben with offen = false gives ALARM, while a repeated
        // aufgegeben with offen = true gives NICHTS, so one outage produces one alarm.
        if (AUFGEGEBEN.equals(neu)) {
            // Ist schon ein Alarm raus, wird nicht erneut gemeldet.
            return offen ? Folge.NICHTS : Folge.ALARM;
        }
        if (LAEUFT.equals(neu) || AUS.equals(neu)) {
            // Entwarnung nur, wenn vorher ein Alarm gemeldet wurde.
            return offen ? Folge.ENTWARNUNG : Folge.NICHTS;
        }
        return Folge.NICHTS;
    }

    public static String betreff(String hostname) {
        return "WildFly auf " + hostname + " ausgefallen, der Wächter hat aufgegeben";
    }

    /**
     * Any neu other than aus, including laeuft or null, yields the running-again text.
     */
    public static String entwarnung(String hostname, String neu) {
        return AUS.equals(neu)
                ? "WildFly auf " + hostname + " wurde im Panel angehalten"
                : "WildFly auf " + hostname + " läuft wieder";
    }

    /** Text des Alarms: Zahl der Neustarts, Verlauf der Ausfälle und Belege zum letzten Ausfall. */
    public static String detail(WildflyWache wache, ZoneId zone) {
        StringBuilder text = new StringBuilder();
        text.append("Der Wächter hat WildFly ")
                .append(wache.getVersuche())
                .append("-mal neu gestartet; danach ist er erneut ausgefallen. WildFly ist jetzt")
                .append(" angehalten und wird nicht weiter neu gestartet, bis er im Panel gestartet wird.");
        List<WildflyVersuch> verlauf = wache.getVerlaufList();
        // With an empty history, only the first paragraph is returned, without a heading or
        // evidence.
        if (!verlauf.isEmpty()) {
            text.append(System.lineSeparator()).append(System.lineSeparator()).append("Ausfälle:");
            for (WildflyVersuch versuch : verlauf) {
                text.append(System.lineSeparator()).append("- ").append(zeit(versuch, zone))
                        .append(" (").append(versuch.getArt()).append("): ").append(versuch.getUrsache());
            }
            // Belege werden nur zum letzten Ausfall angehängt.
            String belege = verlauf.get(verlauf.size() - 1).getDetail();
            // A detail string that is empty or contains only whitespace is left out, so no empty
            // evidence heading appears.
            if (!belege.isBlank()) {
                text.append(System.lineSeparator()).append(System.lineSeparator())
                        .append("Belege zum letzten Ausfall:")
                        .append(System.lineSeparator()).append(belege);
            }
        }
        return text.toString();
    }

    /** Uhrzeit des Ausfalls, „?" ohne Zeitstempel. */
    private static String zeit(WildflyVersuch versuch, ZoneId zone) {
        if (!versuch.hasAt()) {
            return "?";
        }
        // The seconds and nanos of the protobuf timestamp are turned into an Instant and rendered
        // in the caller's zone.
        return UHRZEIT.format(Instant.ofEpochSecond(versuch.getAt().getSeconds(), versuch.getAt().getNanos()).atZone(zone));
    }
}
