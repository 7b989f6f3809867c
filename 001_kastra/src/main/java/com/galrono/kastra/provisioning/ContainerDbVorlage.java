/*
 * Turns a stored template name and prefix into the four environment variable names a container
 * expects for host, database, user and password, and checks both values before they are stored.
 * The pruefe methods normalise user input when a link is created. aufloesen runs on every read and
 * never throws, falling back to the standard names for anything it does not recognise, so a stored
 * value that fails validation later still produces names.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.ContainerDatabase;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.util.List;
import java.util.Locale;

/**
 * Die bekannten Vorlagen für Datenbank-Container.
 *
 * <p>Jede Vorlage sagt einem bekannten Container, welche Umgebungsvariablen er für eine
 * Verbindung erwartet.
 */
public final class ContainerDbVorlage {

    /** Die Variablen, die eine Vorlage namentlich anbietet. */
    public record Variablen(String host, String database, String username, String password) {

        /** Alle vier Namen als Liste. */
        public List<String> alle() {
            return List.of(host, database, username, password);
        }
    }

    /** {@code standard} ist der Vorgabewert. */
    public static final List<String> VORLAGEN = List.of("standard", "redmine", "wordpress");

    private ContainerDbVorlage() {}

    /**
     * Setzt eine Vorlage mit Präfix zu Variablennamen auf. Unbekannte Vorlagen ergeben die
     * Namen von {@code standard}.
     */
    public static Variablen aufloesen(String vorlage, String praefix) {
        // Only trimmed here, not uppercased; pruefePraefix uppercases before storing. Example:
        // wordpress with WP_ gives WP_HOST, WP_NAME, WP_USER, WP_PASSWORD; a null template with no
        // prefix gives HOST, DATABASE, USERNAME, PASSWORD.
        String p = praefix == null ? "" : praefix.trim();
        return switch (vorlage == null ? "" : vorlage) {
            case "redmine" -> new Variablen(p + "MYSQL", p + "DATABASE", p + "USERNAME", p + "PASSWORD");
            case "wordpress" -> new Variablen(p + "HOST", p + "NAME", p + "USER", p + "PASSWORD");
            default -> new Variablen(p + "HOST", p + "DATABASE", p + "USERNAME", p + "PASSWORD");
        };
    }

    public static Variablen aufloesen(ContainerDatabase link) {
        return aufloesen(link.getVorlage(), link.getEnvPrefix());
    }

    /** Prüft eine Vorlage. Unbekannte Werte werden abgewiesen, nicht zu {@code standard}. */
    public static String pruefeVorlage(String vorlage) {
        // Null or blank becomes standard; any other input is trimmed and must match exactly, so
        // Redmine with a capital letter is rejected.
        String v = vorlage == null || vorlage.isBlank() ? "standard" : vorlage.trim();
        if (!VORLAGEN.contains(v)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Unbekannte Vorlage \"" + v + "\". Es wurde nichts gespeichert.")
                    .hint("Möglich sind " + String.join(", ", VORLAGEN) + ".")
                    .field("vorlage", "Unbekannt");
        }
        return v;
    }

    /**
     * Prüft den Präfix: Großbuchstaben, Ziffern und Unterstriche, höchstens 40 Zeichen.
     * Kleinbuchstaben werden zu Großbuchstaben.
     */
    public static String pruefePraefix(String praefix) {
        // The root locale makes the case mapping the same on every system; for example "
        // redmine_db_ " becomes REDMINE_DB_. An empty prefix is allowed and means bare names, and
        // the error message shows the raw input rather than the normalised one.
        String p = praefix == null ? "" : praefix.trim().toUpperCase(Locale.ROOT);
        if (!p.matches("^[A-Z0-9_]{0,40}$")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Präfix \"" + praefix + "\" ist nicht zulässig. Es wurde nichts gespeichert.")
                    .hint("Erlaubt sind Großbuchstaben, Ziffern und Unterstriche, höchstens 40 Zeichen "
                            + "— zum Beispiel REDMINE_DB_.")
                    .field("envPrefix", "Nicht zulässig");
        }
        return p;
    }
}
