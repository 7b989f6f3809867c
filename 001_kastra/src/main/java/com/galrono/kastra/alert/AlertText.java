/*
 * Turns an AlertEvent, plus the event that started it when this one is a resolution, into a
 * Nachricht with a mail subject, a full text, a short form, a title and an optional panel link.
 * nachricht looks up the kind in ARTEN, derives severity, duration and link, and then builds
 * either a warning body or a resolution body. A footer names the technical kind and key. The
 * private helpers format times, durations, aligned label lines and indented blocks. The class
 * keeps no mutable state; ARTEN and ZEIT are built once at class load and only read afterwards.
 */
package com.galrono.kastra.alert;

import com.galrono.kastra.domain.AlertEvent;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Formuliert eine Alarmmeldung so, dass man sie ohne Nachfrage versteht.
 *
 * <p>Der Text nennt, was war, seit wann, warum das zaehlt und was zu tun ist. Die technischen
 * Namen von Art und Schluessel stehen nur in der letzten Zeile.
 *
 * <p>Die Woerterbuecher je Art stehen in {@link #ARTEN}. Eine Art ohne Eintrag ist kein Fehler:
 * sie wird unter ihrem eigenen Namen gemeldet.
 */
public final class AlertText {

    /**
     * Das Fertige.
     *
     * @param seit wann die ausloesende Meldung begann; {@code null} ohne diese Meldung
     * @param dauerSekunden in Sekunden, dieselbe Voraussetzung
     */
    public record Nachricht(String betreff, String text, String kurz, String titel, String url,
                            Instant seit, Long dauerSekunden) { }

    /** Was sich zu einer Art sagen laesst. Bedeutung und Handeln duerfen fehlen. */
    record Art(String titel, String bedeutung, String handeln, Function<String, String> link) {}

    /**
     * Fixed, immutable table from event kind to texts and link. Map.ofEntries rejects duplicate
     * keys when the class loads, so each kind appears exactly once. Each link function receives
     * the part of the alert key after its first colon, or "" if there is none. It returns a panel
     * path starting with "/", or null for no link, as CERT_RENEW_FAILED does. TEST has null
     * meaning and action, so nachricht prints neither section for it.
     */
    private static final Map<String, Art> ARTEN = Map.ofEntries(
        Map.entry("NODE_OFFLINE", new Art("Node nicht erreichbar",
            "Die Control Plane hat keine Verbindung zum Agent dieses Nodes. Rollouts, Sicherungen "
                + "und Prüfungen für ihn bleiben liegen, bis er sich wieder meldet. Die "
                + "Websites auf dem Node sind davon nicht zwingend betroffen.",
            "Prüfen, ob der Server läuft und erreichbar ist und ob der Dienst "
                + "kastra-agent aktiv ist (systemctl status kastra-agent). Danach verbindet "
                + "sich der Agent von selbst neu.",
            id -> node(id, "uebersicht"))),

        Map.entry("DISK_FULL", new Art("Speicherplatz knapp",
            "Unter /var/www sind weniger als 10 % frei. Läuft das Dateisystem voll, scheitern "
                + "Uploads, Protokolle, Datenbanken und Sicherungen.",
            "Im Bereich Speicher des Nodes nachsehen, welche Subscription den Platz belegt, "
                + "und aufräumen oder das Dateisystem vergrößern.",
            id -> node(id, "speicher"))),

        Map.entry("OOM_KILL", new Art("Prozess wegen Speichermangel beendet",
            "Der Kernel hat einen Prozess beendet, weil der Arbeitsspeicher nicht reichte. "
                + "Dienste starten danach meist von selbst neu, die betroffene Website oder "
                + "Datenbank war aber kurz weg. Traf es nur eine Subscription, hat sie die "
                + "Grenze ihres Slice erreicht.",
            "In der Auslastung des Nodes nachsehen, ob der Speicher dauerhaft knapp ist. Dann "
                + "Swap einrichten, Speichergrenzen großer Dienste senken oder den Node "
                + "vergrößern. Bei einer Subscription deren Grenze im Tarif anheben oder die "
                + "Anwendung prüfen.",
            id -> node(id, "uebersicht"))),

        Map.entry("WILDFLY_DOWN", new Art("WildFly ausgefallen",
            "WildFly ist innerhalb von 30 Minuten sechsmal ausgefallen. Der Wächter hat ihn "
                + "fünfmal neu gestartet und danach aufgegeben: WildFly ist angehalten, die "
                + "Java-Anwendungen auf diesem Node sind nicht erreichbar.",
            "Die Ursachen unten und das Journal des Dienstes ansehen "
                + "(journalctl -u kastra-wildfly). Bei Speichermangel die Heap-Grenze anpassen "
                + "oder den Node vergrößern. Danach WildFly unter Laufzeiten starten; der "
                + "Wächter beginnt dann von vorn.",
            id -> "/laufzeiten/wildfly")),

        Map.entry("DRIFT_DETECTED", new Art("Verwaltete Dateien auf dem Node verändert",
            "Konfigurationsdateien, die Kastra aus der Datenbank erzeugt, entsprechen nicht mehr "
                + "dem Soll-Zustand. Der nächste Rollout überschreibt sie; eine Änderung von "
                + "Hand geht dabei verloren.",
            "Klären, wer die Dateien geändert hat. Soll die Änderung bleiben, gehört sie "
                + "als Einstellung ins Panel; sonst stellt ein Rollout den Soll-Zustand wieder "
                + "her. Die Abweichungen stehen im Audit-Log.",
            id -> node(id, "uebersicht"))),

        Map.entry("APPLY_FAILED", new Art("Rollout fehlgeschlagen",
            "Eine Konfigurationsänderung ließ sich auf dem Node nicht anwenden und wurde "
                + "zurückgerollt. Auf dem Node gilt weiter die letzte funktionierende Fassung; "
                + "die Änderung im Panel ist dort noch nicht wirksam.",
            "Die Fehlerausgabe unten und die Aufgabe unter Aufgaben ansehen, die Ursache "
                + "beheben und den Rollout erneut anstoßen.",
            id -> "/jobs")),

        Map.entry("BACKUP_FAILED", new Art("Sicherung fehlgeschlagen",
            "Der geplante Sicherungslauf dieser Subscription ist nicht durchgelaufen. Es gibt "
                + "keine neue Sicherung; die letzte erfolgreiche bleibt die jüngste.",
            "Die Fehlerausgabe prüfen (Ziel erreichbar, genug Platz?) und die Sicherung von "
                + "Hand erneut starten.",
            id -> subscription(id, "sicherung"))),

        Map.entry("RESTORE_TEST_FAILED", new Art("Probelauf der Wiederherstellung fehlgeschlagen",
            "Eine vorhandene Sicherung ließ sich im Probelauf nicht vollständig zurückholen. "
                + "Im Ernstfall ist auf sie womöglich kein Verlass.",
            "Die Fehlerausgabe prüfen, eine neue Sicherung anlegen und den Probelauf danach "
                + "wiederholen.",
            id -> subscription(id, "sicherung"))),

        Map.entry("AV_SCAN_FAILED", new Art("Suchlauf nach Schadsoftware fehlgeschlagen",
            "Der geplante Suchlauf ist abgebrochen. Schadsoftware in dieser Subscription bliebe "
                + "bis zum nächsten erfolgreichen Lauf unbemerkt.",
            "Die Fehlerausgabe prüfen und den Suchlauf von Hand starten.",
            id -> subscription(id, "virenscanner"))),

        Map.entry("MALWARE_FOUND", new Art("Schadsoftware gefunden",
            "Der Virenscanner hat in dieser Subscription verdächtige Dateien erkannt. Eine "
                + "kompromittierte Website kann Besucher angreifen oder Spam versenden.",
            "Die Funde im Bereich Virenscanner ansehen und je Datei entscheiden. Danach "
                + "Zugangsdaten und veraltete Software der Website prüfen: entfernte Dateien "
                + "kommen sonst wieder.",
            id -> subscription(id, "virenscanner"))),

        Map.entry("CERT_RENEW_FAILED", new Art("Zertifikat nicht erneuert",
            "Die automatische Erneuerung ist gescheitert. Das bisherige Zertifikat gilt bis zu "
                + "seinem Ablauf weiter; danach zeigen Browser eine Sicherheitswarnung.",
            "Prüfen, ob der Name per DNS auf den Node zeigt und Port 80 von außen erreichbar "
                + "ist, danach die Erneuerung im Bereich Zertifikat der Domain erneut anstoßen.",
            id -> null)),

        Map.entry("PANEL_CERT_RENEW_FAILED", new Art("Zertifikat des Panels nicht erneuert",
            "Die automatische Erneuerung ist gescheitert. Läuft das Zertifikat ab, warnen "
                + "Browser vor dem Panel und Passkeys funktionieren nicht mehr -- die Anmeldung "
                + "fällt aus.",
            "DNS und Port 80 prüfen, danach unter Einstellungen > Panel-Zertifikat erneut "
                + "anstoßen.",
            id -> "/einstellungen/panel-zertifikat")),

        Map.entry("MAIL_QUEUE_STAU", new Art("Mail staut sich in der Warteschlange",
            "Auf dem Node warten mehr Sendungen als üblich, oder eine wartet schon seit Stunden. "
                + "Die Mails sind nicht verloren; Postfix versucht sie weiter zuzustellen, bis sie "
                + "nach fünf Tagen an den Absender zurückgehen.",
            "Im Bereich Mailserver des Nodes nachsehen, welche Maildomains betroffen sind, und im "
                + "Protokoll der Domain den Grund lesen. Meist lehnt die Gegenstelle ab oder der "
                + "Node steht auf einer Sperrliste.",
            id -> node(id, "mailserver"))),

        Map.entry("MAIL_ARCHIV_STAU", new Art("Kopien ans Mail-Archiv warten",
            "Postfix kann Blindkopien nicht beim Archivdienst ablegen. Die Mails selbst werden "
                + "zugestellt; nur ihre Kopie fürs Archiv wartet in der Warteschlange. Nach fünf "
                + "Tagen verwirft Postfix sie ohne Meldung, und das Archiv bleibt lückenhaft.",
            "Im Bereich Mailserver des Nodes den Archivdienst ansehen (systemctl status "
                + "kastra-mailarchiv); meist ist die Platte voll oder der Dienst gestoppt.",
            id -> node(id, "mailserver"))),

        Map.entry("MAIL_ARCHIV_LOESCHUNG_ANGEKUENDIGT", new Art("Löschung im Mail-Archiv angekündigt",
            "Mails im Archiv erreichen das Ende ihrer Aufbewahrungsfrist und werden gelöscht -- "
                + "automatisch nach der Vorankündigung oder, wenn das Archiv auf Freigabe steht, "
                + "sobald jemand freigibt.",
            "Wer Mails länger braucht (Prüfung, Rechtsstreit), setzt im Archiv der Maildomain "
                + "eine Sperre. Sonst ist nichts zu tun.",
            id -> "/mail")),

        Map.entry("MAIL_ARCHIV_SICHERUNG", new Art("Mail-Archiv nicht gesichert",
            "Ein Mail-Archiv ohne Subscription ließ sich nachts nicht in sein eigenes Repository "
                + "sichern. Das Archiv selbst ist unverändert.",
            "Die Fehlerausgabe prüfen (Ziel erreichbar, genug Platz?).", id -> "/mail")),

        Map.entry("MAIL_ARCHIV_VERAENDERT", new Art("Mail-Archiv verändert",
            "Der Prüflauf oder das Abholen hat im Mail-Archiv eine Nachricht oder Journalzeile "
                + "gefunden, die nicht zu ihrer Prüfsumme oder zum Stand der Control Plane passt. "
                + "Archiviert wird weiter.",
            "Die Befunde im Archiv der Maildomain ansehen und klären, wer auf dem Node unter "
                + "/var/lib/kastra/mailarchiv Dateien verändert hat. Aus der Sicherung lässt sich "
                + "der frühere Stand zurückholen.",
            id -> "/mail")),

        Map.entry("MAIL_CERT_RENEW_FAILED", new Art("Zertifikat des Mailservers nicht erneuert",
            "Die automatische Erneuerung ist gescheitert. Läuft das Zertifikat ab, warnen "
                + "Mailprogramme bei jedem Abruf oder verweigern die Verbindung.",
            "Prüfen, ob der Name des Mailservers per DNS auf den Node zeigt und Port 80 "
                + "erreichbar ist, danach im Bereich Mailserver des Nodes erneut anstoßen.",
            id -> "/nodes")),

        Map.entry("MAIL_CERT_AUTO_FAILED", new Art("Zertifikat des Mailservers nicht ausgestellt",
            "Kastra wollte für einen Node ohne Panel-Zertifikat selbst ein Zertifikat bei "
                + "Let's Encrypt holen, und das ist gescheitert. Postfix und Dovecot zeigen "
                + "weiter ein vorläufiges selbstsigniertes vor: Post von anderen Mailservern "
                + "kommt an, Mailprogramme warnen beim Verbinden.",
            "Prüfen, ob der Name im SMTP-Gruß per DNS auf den Node zeigt und Port 80 "
                + "erreichbar ist. Kastra versucht es jede Nacht um 3:29 erneut; von Hand im "
                + "Bereich Mailserver des Nodes.",
            id -> "/nodes")),

        Map.entry("FTP_CERT_RENEW_FAILED", new Art("Zertifikat für FTPS nicht erneuert",
            "Die automatische Erneuerung ist gescheitert. Läuft das Zertifikat ab, warnt jedes "
                + "FTP-Programm beim Verbinden.",
            "Prüfen, ob der Name per DNS auf den Node zeigt und Port 80 erreichbar ist, danach "
                + "die Erneuerung erneut anstoßen.",
            id -> "/nodes")),

        Map.entry("UPDATE_CONFIRM", new Art("Update wartet auf Bestätigung",
            "Eine neue Kastra-Fassung liegt bereit. Sie greift in den Node ein und wird deshalb "
                + "nicht automatisch eingespielt.",
            "Unter Einstellungen > Aktualisierung die Eingriffe lesen und das Update bestaetigen.",
            id -> "/einstellungen/aktualisierung")),

        Map.entry("UPDATE_FAILED", new Art("Update fehlgeschlagen",
            "Das Einspielen der neuen Kastra-Fassung ist gescheitert. Welche Fassung jetzt läuft, "
                + "steht unter Einstellungen > Aktualisierung.",
            "Die Fehlerausgabe unten und den Bericht unter Einstellungen > Aktualisierung prüfen "
                + "und das Update erneut anstoßen.",
            id -> "/einstellungen/aktualisierung")),

        Map.entry("SCHWACHSTELLE", new Art("Sicherheitslücken mit Handlungsbedarf",
            "Auf dem Node ist Software installiert, für die eine Sicherheitslücke bekannt ist "
                + "und ein Update bereitsteht, das noch nicht eingespielt ist — oder eine "
                + "Lücke, die bereits aktiv ausgenutzt wird (dann kritisch). Welche Pakete, "
                + "Fassungen und Domains betroffen sind, steht oben.",
            "Die genannten Pakete aktualisieren; was die automatischen Sicherheitsupdates nicht "
                + "holen (PHP aus sury, Node.js, CrowdSec, phpMyAdmin, Roundcube), steht im "
                + "Bereich Sicherheitslücken des Nodes mit dem nächsten Schritt. Eine Lücke, "
                + "die hier nicht greift, lässt sich dort mit Begründung quittieren.",
            id -> node(id, "schwachstellen"))),

        Map.entry("LEBENSENDE", new Art("Software ohne Sicherheitsupdates",
            "Auf dem Node läuft Software, deren Hersteller oder Distribution keine Sicherheits"
                + "updates mehr liefert. Neue Lücken darin werden nicht mehr behoben.",
            "Auf eine unterstützte Fassung wechseln — bei PHP und Node.js je Domain unter "
                + "Laufzeiten, bei der Distribution über den Distributionswechsel.",
            id -> node(id, "schwachstellen"))),

        Map.entry("SCHWACHSTELLEN_DATEN", new Art("Schwachstellendaten veraltet",
            "Eine Quelle der Schwachstellendaten ließ sich länger nicht abrufen. Neue Lücken "
                + "aus dieser Quelle fallen so lange nicht auf; der Abgleich arbeitet mit dem "
                + "letzten Stand.",
            "Unter Einstellungen > Sicherheitslücken den Fehler der Quelle lesen, die Verbindung "
                + "nach außen prüfen und den Abruf erneut anstoßen.",
            id -> "/einstellungen/schwachstellen")),

        Map.entry("TEST", new Art("Probemeldung", null, null,
            id -> "/einstellungen/alarmierung")));

    /**
     * With the pattern and German locale, a time prints like "03.04.2025, 14:07 Uhr (MESZ)", where
     * zzz is the short zone name for the zone passed to zeit.
     */
    private static final DateTimeFormatter ZEIT =
        DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm 'Uhr' (zzz)", Locale.GERMAN);

    /**
     * Only static members; no instances.
     */
    private AlertText() { }

    /**
     * Baut den Text einer Meldung.
     *
     * @param beginn die ausloesende Meldung zu einer Entwarnung oder {@code null} -- ohne sie
     *               bleiben Dauer und Vorgeschichte weg
     */
    public static Nachricht nachricht(AlertEvent event, AlertEvent beginn, String panel,
                                      ZoneId zone) {
        // An unknown kind gives art null. The kind string then serves as the title, and the mail
        // gets no link and no meaning or action sections.
        Art art = ARTEN.get(event.getKind());
        String titel = art != null ? art.titel() : event.getKind();
        // url returns null when the kind is unknown, the panel base is blank or the link function
        // yields null; every later step checks for that.
        String url = url(art, event.getAlertKey(), panel);
        // For a resolution, the start event's severity decides, so "behoben" mails report the
        // urgency that was originally raised. Only the exact string "critical" counts as critical;
        // anything else, null included, is a warning.
        boolean kritisch = "critical".equals(beginn != null ? beginn.getSeverity() : event.getSeverity());
        // Seconds from start to this event, set only when beginn exists; then both getCreatedAt
        // values must be non-null, because Duration.between does not accept null. A negative
        // result is clamped later by dauer.
        Long dauer = beginn != null
            ? Duration.between(beginn.getCreatedAt(), event.getCreatedAt()).toSeconds() : null;

        // Resolution takes precedence over severity: a resolved critical alert gets "[Kastra
        // behoben] ", an open critical one "[Kastra kritisch] ", everything else "[Kastra] ".
        String vorn = event.isResolved() ? "[Kastra behoben] "
            : kritisch ? "[Kastra kritisch] " : "[Kastra] ";
        String betreff = vorn + event.getSubject();

        StringBuilder sb = new StringBuilder();
        // The body repeats the plain subject without the prefix, so the text reads complete even
        // where the subject line is not shown.
        sb.append(event.getSubject()).append("\n\n");

        // Resolution body: when it ended, and with beginn also when it started, how long it lasted
        // and what the original alert said.
        if (event.isResolved()) {
            sb.append("Entwarnung: ").append(titel).append("\n\n");
            // zeit gives "" for a null time, so the label line still appears, just with an empty
            // value.
            sb.append(zeile("Behoben", zeit(event.getCreatedAt(), zone)));
            if (beginn != null) {
                sb.append(zeile("Gemeldet", zeit(beginn.getCreatedAt(), zone)));
                // dauer is non-null here because beginn is non-null, so this never prints an empty
                // duration.
                sb.append(zeile("Dauer", dauer(dauer)));
                // Was die Warnung damals sagte -- sonst weiss die Entwarnung nicht, worum es ging.
                sb.append("\nWas gemeldet war\n");
                // Indented so the quoted original stands apart from the resolution's own text;
                // eingerueckt expects a non-null subject.
                sb.append(eingerueckt(beginn.getSubject()));
                if (!leer(beginn.getDetail())) sb.append(eingerueckt(beginn.getDetail()));
            }
            // The resolution's own detail is added stripped but not indented, after the history of
            // the original alert.
            if (!leer(event.getDetail())) {
                sb.append("\n").append(event.getDetail().strip()).append("\n");
            }
        } else {
            // Warning body: heading, time, then the optional sections in a fixed order: details,
            // meaning, action.
            sb.append(kritisch ? "Kritisch: " : "Warnung: ").append(titel).append("\n\n");
            sb.append(zeile("Zeitpunkt", zeit(event.getCreatedAt(), zone)));
            if (!leer(event.getDetail())) {
                sb.append("\nEinzelheiten\n").append(eingerueckt(event.getDetail()));
            }
            // Meaning and action come only from ARTEN, so they appear only for known kinds whose
            // texts are non-null; resolutions never include them.
            if (art != null && art.bedeutung() != null) {
                sb.append("\nWas das heißt\n").append(eingerueckt(art.bedeutung()));
            }
            if (art != null && art.handeln() != null) {
                sb.append("\nWas zu tun ist\n").append(eingerueckt(art.handeln()));
            }
        }

        // Added in both branches, after the kind-specific sections and before the footer.
        if (url != null) sb.append("\nIm Panel: ").append(url).append("\n");

        // Dash, dash, space on its own line is the usual mail signature separator, which many mail
        // clients recognize and may fold or strip from replies.
        sb.append("\n-- \n");
        // The only place where the raw kind and key appear; the severity word comes from the same
        // kritisch flag as the prefix.
        sb.append("Art ").append(event.getKind())
            .append(", Schlüssel ").append(event.getAlertKey())
            .append(", Dringlichkeit ").append(kritisch ? "kritisch" : "Warnung").append("\n");
        sb.append("Diese Nachricht kommt von Kastra. ")
            .append("Die Wege sind unter Einstellungen > Alarmierung eingerichtet.\n");

        // Short form for brief channels, built from the prefixed subject. A resolution with a
        // known duration gets e.g. " (nach 2 Stunden 5 Minuten)". A resolution without beginn gets
        // nothing extra. An open alert gets " - " and the title.
        StringBuilder kurz = new StringBuilder(betreff);
        if (event.isResolved() && dauer != null) {
            kurz.append(" (nach ").append(dauer(dauer)).append(")");
        } else if (!event.isResolved()) {
            kurz.append(" - ").append(titel);
        }
        // The link goes on its own second line so that it stays a whole, clickable token.
        if (url != null) kurz.append("\n").append(url);

        // seit and dauerSekunden are both null exactly when beginn is null, matching the record's
        // documented contract.
        return new Nachricht(betreff, sb.toString(), kurz.toString(), titel, url,
            beginn != null ? beginn.getCreatedAt() : null, dauer);
    }

    /** Wie lange, mit der groessten sinnvollen Einheit. */
    static String dauer(Long sekunden) {
        // Null gives "", which nachricht only meets as dauer(null) when beginn is missing, and
        // there it never prints it. Negative values are clamped to 0 and anything under 60 s is
        // "unter einer Minute".
        if (sekunden == null) return "";
        long s = Math.max(0, sekunden);
        if (s < 60) return "unter einer Minute";
        // At most two adjacent units are shown and smaller ones are dropped. For example, 93784 s
        // gives tage 1, stunden 7384/3600 = 2 and minuten 184/60 = 3, which prints "1 Tag 2
        // Stunden" without the 3 minutes.
        long tage = s / 86400;
        long stunden = (s % 86400) / 3600;
        // s % 3600 is the remainder within the current hour, so for 3720 s this gives 2, and the
        // result is "1 Stunde 2 Minuten".
        long minuten = (s % 3600) / 60;
        if (tage > 0) {
            return anzahl(tage, "Tag", "Tage")
                + (stunden > 0 ? " " + anzahl(stunden, "Stunde", "Stunden") : "");
        }
        if (stunden > 0) {
            return anzahl(stunden, "Stunde", "Stunden")
                + (minuten > 0 ? " " + anzahl(minuten, "Minute", "Minuten") : "");
        }
        // Reached only for 60 s up to just under one hour, so minuten is at least 1 here.
        return anzahl(minuten, "Minute", "Minuten");
    }

    private static String anzahl(long n, String eins, String mehr) {
        // Singular only for exactly 1; 0 never reaches here with a unit shown, because zero parts
        // are skipped by the callers.
        return n + " " + (n == 1 ? eins : mehr);
    }

    /**
     * The panel base is prepended as given; each link path starts with "/".
     */
    private static String url(Art art, String key, String panel) {
        if (art == null || panel == null || panel.isBlank()) return null;
        // Only the first colon separates the prefix, so "node:12" passes "12", while "node:7:x"
        // passes "7:x", which node rejects and turns into the "/nodes" list. A null key or a key
        // without a colon passes "".
        int doppelpunkt = key == null ? -1 : key.indexOf(':');
        String pfad = art.link().apply(doppelpunkt < 0 ? "" : key.substring(doppelpunkt + 1));
        // A link function returning null, as for CERT_RENEW_FAILED, means no link even when the
        // panel base is set.
        return pfad == null ? null : panel + pfad;
    }

    private static String node(String id, String bereich) {
        // Only an all-digit id is put into the path, for example "12" and "speicher" give
        // "/nodes/12/speicher". "" and any other text fall back to the node list, so arbitrary key
        // text never ends up in the URL.
        return id.matches("\\d+") ? "/nodes/" + id + "/" + bereich : "/nodes";
    }

    private static String subscription(String id, String bereich) {
        // Same rule as node: all digits give the subscription's page, anything else the
        // subscription list.
        return id.matches("\\d+") ? "/subscriptions/" + id + "/" + bereich : "/subscriptions";
    }

    private static String zeit(Instant t, ZoneId zone) {
        return t == null ? "" : ZEIT.format(t.atZone(zone));
    }

    private static String zeile(String name, String wert) {
        // The label with its colon is left-aligned and padded to 10 characters. "Zeitpunkt:" fills
        // exactly 10 and the shorter labels are padded, so after the separating space all values
        // start in the same column.
        return String.format("%-10s %s", name + ":", wert) + "\n";
    }

    private static String eingerueckt(String s) {
        StringBuilder sb = new StringBuilder();
        // Outer whitespace is stripped first, so leading or trailing blank lines vanish. The text
        // is then split on any line break (\R covers \n, \r\n and others), and each line is
        // indented by two spaces and ends with "\n".
        for (String z : s.strip().split("\\R")) sb.append("  ").append(z).append("\n");
        return sb.toString();
    }

    private static boolean leer(String s) {
        // Null and whitespace-only both count as empty, so a detail of only spaces adds no
        // section.
        return s == null || s.isBlank();
    }
}
