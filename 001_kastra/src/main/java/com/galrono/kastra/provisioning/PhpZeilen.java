/*
 * Turns the free-form PHP lines a user types into directive name and value pairs for the
 * subscription's php.ini. zerlegen walks the text line by line, skips blank and ';' comment lines,
 * splits each line at its first '=' and strips trailing comments through wertOhneKommentar. It
 * then rejects FPM pool syntax, malformed names, names in GESPERRT or MIT_FELD, values failing
 * wertGueltig and repeated names, throwing on the first problem. nachsichtig reuses zerlegen one
 * line at a time and drops whatever fails, and ungueltig builds the shared error for malformed
 * lines.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zerlegt die freien PHP-Zeilen in Direktiven für die php.ini der Subscription.
 *
 * Sperrliste statt Erlaubnisliste: Gesperrt wird, was Kastra selbst setzt
 * (Ablageorte, Sperren auf PHP-Ebene, Pfad und Nachladen von Erweiterungen)
 * oder wofür das Formular ein eigenes Feld hat.
 */
public final class PhpZeilen {

    private PhpZeilen() {}

    /** Eine geprüfte Zeile: Zeilennummer, Name der Direktive und Wert. */
    public record Zeile(int nr, String name, String wert) {}

    /** Direktiven, die in den freien Zeilen nicht gesetzt werden dürfen. */
    public static final Set<String> GESPERRT = Set.of(
            "open_basedir", "disable_functions", "disable_classes", "upload_tmp_dir",
            "sys_temp_dir", "error_log", "log_errors", "expose_php",
            "user_ini.filename", "user_ini.cache_ttl",
            // schützen den gemeinsamen Cache
            "opcache.restrict_api", "opcache.validate_permission",
            "extension", "zend_extension", "extension_dir");

    /** Direktiven, für die das Formular ein eigenes Feld anbietet, mit der Bezeichnung des Feldes. */
    public static final Map<String, String> MIT_FELD = Map.<String, String>ofEntries(
            Map.entry("memory_limit", "Speichergrenze"),
            Map.entry("max_execution_time", "Maximale Laufzeit"),
            Map.entry("max_input_time", "Wartezeit auf die Anfrage"),
            Map.entry("upload_max_filesize", "Maximale Uploadgröße"),
            Map.entry("post_max_size", "Maximale Größe einer Anfrage"),
            Map.entry("max_file_uploads", "Dateien je Upload"),
            Map.entry("max_input_vars", "Formularfelder je Anfrage"),
            Map.entry("display_errors", "Fehler im Browser anzeigen"),
            Map.entry("error_reporting", "Meldungen im Protokoll"),
            Map.entry("date.timezone", "Zeitzone"),
            Map.entry("default_charset", "Zeichensatz"),
            Map.entry("session.upload_progress.enabled", "Upload-Fortschritt in Sitzungen"),
            Map.entry("session.gc_maxlifetime", "Lebensdauer einer Sitzung"),
            Map.entry("session.cookie_secure", "Cookie nur über HTTPS"),
            Map.entry("session.cookie_httponly", "Cookie nicht für JavaScript"),
            Map.entry("session.cookie_samesite", "SameSite"),
            Map.entry("session.use_strict_mode", "Nur bekannte Kennungen"),
            Map.entry("opcache.memory_consumption", "OPcache-Speicher"),
            Map.entry("opcache.interned_strings_buffer", "Speicher für Zeichenketten"),
            Map.entry("opcache.max_accelerated_files", "Zahl der Dateien"),
            Map.entry("opcache.validate_timestamps", "Änderungen erkennen"),
            Map.entry("opcache.revalidate_freq", "Prüfintervall"));

    /** Name der Direktive für den Upload-Fortschritt in Sitzungen. */
    public static final String UPLOAD_PROGRESS = "session.upload_progress.enabled";

    /**
     * Only lowercase letters, digits, dot and underscore are allowed, so a name with capitals such
     * as Memory_Limit fails here before GESPERRT or MIT_FELD are consulted.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_.]{1,128}");
    /**
     * Matches php_value[...], php_flag[...], php_admin_value[...] and php_admin_flag[...]; group 3
     * is the directive inside the brackets and feeds the hint.
     */
    private static final Pattern POOL_SCHREIBWEISE = Pattern.compile(
            "php_(admin_)?(value|flag)\\[([^\\]]*)\\]");
    /**
     * Applies to raw lines, so blank and comment lines count toward the limit too.
     */
    private static final int MAX_ZEILEN = 200;

    /**
     * Zerlegt und prüft. Liefert die Direktiven nur, wenn alles gültig ist;
     * beim ersten Fehler bricht die Prüfung ab und nennt Zeile und Inhalt.
     */
    public static List<Zeile> zerlegen(String text) {
        List<Zeile> out = new ArrayList<>();
        // null, empty and whitespace-only text yields an empty list instead of an error.
        if (text == null || text.isBlank()) {
            return out;
        }
        // Windows line ends are normalized before splitting on \n; limit -1 keeps trailing empty
        // strings, so a final newline adds one more counted line.
        String[] zeilen = text.replace("\r\n", "\n").split("\n", -1);
        if (zeilen.length > MAX_ZEILEN) {
            throw KastraException.of(ErrorCode.PHP_ZEILE_UNGUELTIG,
                    "Es sind " + zeilen.length + " Zeilen; mehr als " + MAX_ZEILEN
                            + " nimmt Kastra nicht an. Es wurde nichts gespeichert.")
                    .hint("Was so viele Werte braucht, gehört in eine eigene Konfiguration der Anwendung.");
        }
        // Names accepted so far, used to reject a second assignment of the same directive.
        Set<String> gesehen = new HashSet<>();
        for (int i = 0; i < zeilen.length; i++) {
            // Line numbers are 1-based and count every raw line, including skipped ones, so they
            // match what the user sees.
            int nr = i + 1;
            String z = zeilen[i].strip();
            if (z.isEmpty() || z.startsWith(";")) {
                continue; // Leerzeilen und Kommentare sind erlaubt
            }
            // Only the first '=' separates name from value, so the value may itself contain '=':
            // "a = b=c" gives name a and value b=c.
            int gleich = z.indexOf('=');
            if (gleich < 0) {
                throw ungueltig(nr, z, "ist keine Zuweisung")
                        .hint("Eine Direktive je Zeile, etwa: max_input_nesting_level = 128");
            }
            String name = z.substring(0, gleich).strip();
            // The value is stripped before wertOhneKommentar because that method looks for an
            // opening quote at position 0.
            String wert = wertOhneKommentar(z.substring(gleich + 1).strip());

            // Die Schreibweise eines FPM-Pools gehört nicht in die php.ini.
            Matcher pool = POOL_SCHREIBWEISE.matcher(name);
            // Checked before the name pattern, which would reject the brackets anyway, so the user
            // gets the php.ini form instead: php_value[max_input_nesting_level] = 128 suggests
            // max_input_nesting_level = 128.
            if (pool.matches()) {
                throw ungueltig(nr, z, "ist in der Schreibweise eines FPM-Pools")
                        .hint("Ohne php_value[…] schreiben: " + pool.group(3) + " = " + wert);
            }
            if (!NAME.matcher(name).matches()) {
                throw ungueltig(nr, z, "nennt keine Direktive")
                        .hint("Namen von Direktiven bestehen aus Kleinbuchstaben, Ziffern, Punkt und Unterstrich.");
            }
            if (GESPERRT.contains(name)) {
                // Every blocked name containing "extension" (extension, zend_extension,
                // extension_dir) gets the runtimes hint; all others get the isolation hint.
                String hinweis = name.contains("extension")
                        ? "Erweiterungen werden unter Laufzeiten eingespielt und eingeschaltet."
                        : "Die Direktive setzt Kastra selbst; sie trennt die Subscriptions"
                                + " voneinander oder schützt den gemeinsamen Cache.";
                throw KastraException.of(ErrorCode.PHP_DIREKTIVE_GESPERRT,
                        "Zeile " + nr + ": " + name
                                + " lässt Kastra in den freien Zeilen nicht zu. "
                                + "Es wurde nichts gespeichert.")
                        .hint(hinweis);
            }
            // Directives with their own form field are refused, so a value cannot be set in two
            // places; the hint names the field by its label.
            if (MIT_FELD.containsKey(name)) {
                throw KastraException.of(ErrorCode.PHP_DIREKTIVE_HAT_FELD,
                        "Zeile " + nr + ": für " + name + " gibt es ein eigenes Feld. "
                                + "Es wurde nichts gespeichert.")
                        .hint("Setze den Wert im Feld \u201e" + MIT_FELD.get(name) + "\u201c.");
            }
            // Runs on the value after the comment is cut off and enclosing quotes are dropped, so
            // "a;b" passes as a;b, while a quote left inside the value fails.
            if (!wertGueltig(wert)) {
                throw ungueltig(nr, z, "enthält Zeichen, die in php.ini eine zweite Bedeutung haben")
                        .hint("Nicht erlaubt sind Anführungszeichen im Wert, der Rückstrich, "
                                + "${…} und Steuerzeichen.");
            }
            // Set.add returns false for a name already present; since the checks above run first,
            // only lines that would otherwise be accepted reach this test.
            if (!gesehen.add(name)) {
                throw ungueltig(nr, z, "setzt " + name + " ein zweites Mal")
                        .hint("In php.ini gewinnt die letzte Zuweisung -- jede Direktive gehört genau einmal hierher.");
            }
            out.add(new Zeile(nr, name, wert));
        }
        return out;
    }

    /**
     * Zerlegt Zeile für Zeile und lässt ungültige Zeilen stillschweigend aus,
     * statt abzubrechen.
     */
    public static List<Zeile> nachsichtig(String text) {
        // Same empty-input rule as zerlegen, but the limit of 200 lines is never reached here
        // because each call sees one line.
        List<Zeile> out = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return out;
        }
        String[] zeilen = text.replace("\r\n", "\n").split("\n", -1);
        for (int i = 0; i < zeilen.length; i++) {
            int nr = i + 1;
            try {
                // Each line goes to zerlegen on its own, so every result comes back with number 1
                // and is renumbered with the real line; each call also starts with an empty
                // seen-set, so repeated names are all kept.
                out.addAll(zerlegen(zeilen[i]).stream()
                        .map(z -> new Zeile(nr, z.name(), z.wert())).toList());
            } catch (KastraException ignoriert) {
                // Ungültige Zeilen fallen weg.
            }
        }
        return out;
    }

    /** Ein Wert in Anführungszeichen darf ein Semikolon tragen; sonst beginnt ein Kommentar. */
    private static String wertOhneKommentar(String wert) {
        // A value opening with a quote is cut at the next quote and the rest, comment included, is
        // dropped: "a;b" ; note gives a;b. With no closing quote the semicolon rule below applies
        // and the remaining quote makes wertGueltig fail.
        if (wert.length() >= 2 && wert.startsWith("\"")) {
            int ende = wert.indexOf('"', 1);
            if (ende > 0) {
                return wert.substring(1, ende);
            }
        }
        // Otherwise the first ';' starts a comment: "128 ; default" gives 128.
        int semikolon = wert.indexOf(';');
        return semikolon >= 0 ? wert.substring(0, semikolon).strip() : wert;
    }

    /**
     * Der Wert darf höchstens 1024 Zeichen lang sein und nichts tragen, was die
     * INI-Auslegung verändert: Anführungszeichen, den Rückstrich, die Referenz
     * einer Umgebungsvariable (${...}) und Steuerzeichen.
     */
    static boolean wertGueltig(String wert) {
        // Length is counted in Java chars; a quote, a backslash or "${" anywhere in the value
        // rejects it.
        if (wert.length() > 1024 || wert.contains("\"") || wert.contains("\\") || wert.contains("${")) {
            return false;
        }
        // Rejects any char below 0x20, tab included, and DEL at 0x7F.
        return wert.chars().noneMatch(c -> c < 0x20 || c == 0x7F);
    }

    private static KastraException ungueltig(int nr, String zeile, String was) {
        // Lines longer than 80 characters are cut to their first 80 plus an ellipsis so the
        // message stays short.
        String kurz = zeile.length() > 80 ? zeile.substring(0, 80) + "\u2026" : zeile;
        return KastraException.of(ErrorCode.PHP_ZEILE_UNGUELTIG,
                "Zeile " + nr + " (\u201e" + kurz + "\u201c) " + was + ". "
                        + "Es wurde nichts gespeichert.");
    }
}
