/*
 * Checks the text of a Compose file line by line with regular expressions, and reads service names
 * and build targets from it by tracking indentation. validate sends each non-blank, non-comment
 * line through the fixed rule list and through three path checks. Those checks resolve mount
 * sources and build contexts against homeDir and compare them by path elements. checkPorts looks
 * for host-port entries of given route ports, reusing compiled patterns from a shared concurrent
 * cache. dienste and builds each walk the lines once, keeping the current top-level key, the
 * service indent and, for builds, the open build stanza as local state.
 */
package com.galrono.kastra.provisioning;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prüft eine Compose-Datei, bevor sie an den Node geht.
 *
 * <p>Gemeldet werden Einstellungen, die die Isolation des Containers aufheben,
 * sowie Mounts und Build-Kontexte außerhalb des Verzeichnisses der Subscription.
 */
public final class ComposeValidator {

    /** Ein gemeldeter Verstoß mit Zeile und Inhalt. */
    public record Violation(int line, String text, String message, String hint) {
        /**
         * The four components go into a LinkedHashMap, so the keys keep the order line, text,
         * message, hint; a new map is built on each call.
         */
        public Map<String, Object> describe() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("line", line);
            m.put("text", text);
            m.put("message", message);
            m.put("hint", hint);
            return m;
        }
    }

    /** Ein selbst zu bauender Dienst: Dienstname, Kontext, Dockerfile, relativer Pfad der Dockerfile. */
    public record Build(String service, String context, String dockerfile, String path) {
        /**
         * Same shape as Violation.describe, in the order service, context, dockerfile, path; path
         * is empty when relativ could not place the Dockerfile below the Compose directory.
         */
        public Map<String, Object> describe() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("service", service);
            m.put("context", context);
            m.put("dockerfile", dockerfile);
            m.put("path", path);
            return m;
        }
    }

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private ComposeValidator() {
    }

    /** Zeilen, die man nicht pauschal darf. */
    private static final List<Rule> FORBIDDEN = List.of(
            new Rule(Pattern.compile("(?i)^\\s*privileged\\s*:\\s*true\\b"),
                    "privileged: true hebt die Isolation des Containers auf.",
                    "Nimm die Zeile heraus. Was der Container wirklich braucht, lässt sich meist über cap_add einzeln freigeben."),
            new Rule(Pattern.compile("(?i)^\\s*network_mode\\s*:\\s*[\"']?host\\b"),
                    "network_mode: host gibt dem Container das Netz des Nodes.",
                    "Veröffentliche stattdessen den benötigten Port über ports."),
            new Rule(Pattern.compile("(?i)(/var/run/docker\\.sock|/run/docker\\.sock|/run/podman/podman\\.sock)"),
                    "Ein Mount auf den Socket der Container-Laufzeit gibt dem Container die Kontrolle über alle anderen Container.",
                    "Nimm den Mount heraus."),
            new Rule(Pattern.compile("(?i)^\\s*pid\\s*:\\s*[\"']?host\\b"),
                    "pid: host zeigt dem Container alle Prozesse des Nodes.",
                    "Nimm die Zeile heraus."),
            new Rule(Pattern.compile("(?i)^\\s*ipc\\s*:\\s*[\"']?host\\b"),
                    "ipc: host gibt dem Container den gemeinsamen Speicher des Nodes frei.",
                    "Nimm die Zeile heraus."),
            new Rule(Pattern.compile("(?i)^\\s*userns_mode\\s*:\\s*[\"']?host\\b"),
                    "userns_mode: host hebt die Trennung der Benutzerkennungen auf.",
                    "Nimm die Zeile heraus."),
            // ports: "0.0.0.0:..." oder "<Hostport>:<Port>" ohne Adresse macht den Dienst am Node nach außen erreichbar.
            new Rule(Pattern.compile("(?i)^\\s*-?\\s*[\"']?0\\.0\\.0\\.0\\s*:|^\\s*-\\s*[\"']?\\d+(?:-\\d+)?:\\d+"),
                    "Ein ohne Adresse oder auf 0.0.0.0 veröffentlichter Port macht den Dienst am Node nach außen erreichbar.",
                    "Veröffentliche den Dienst über eine Route/Domain statt über ports."));

    /**
     * Kurzer Mount-Eintrag mit absoluter oder relativer Herkunft. Erfasst wird nur die
     * Herkunft, nicht das Ziel im Container.
     */
    private static final Pattern MOUNT = Pattern.compile(
            "^-\\s+[\"']?(/[^:\"']*|\\.{1,2}/[^:\"']*)\\s*:"); // nur Pfade
    /** Bei einem langen Mount-Eintrag steht die Herkunft hinter {@code source:}. */
    private static final Pattern SOURCE = Pattern.compile(
            "^(?:-\\s*)?source\\s*:\\s*[\"']?(/[^\"'#]*?|\\.{1,2}/[^\"'#]+?)[\"']?\\s*$"); // nur Pfade
    /** Build-Kontext - das Verzeichnis, aus dem das Image gebaut wird. */
    private static final Pattern KONTEXT = Pattern.compile(
            "^(?:build|context)\\s*:\\s*[\"']?([^\"'#]+?)[\"']?\\s*$");
    /**
     * Used with matches() on the trimmed line, so the key must start the line; a value followed by
     * a # comment does not match at all, because the capture stops before # and the rest must be
     * blank.
     */
    private static final Pattern DATEI = Pattern.compile(
            "^dockerfile\\s*:\\s*[\"']?([^\"'#]+?)[\"']?\\s*$"); // dockerfile: im langen build-Format
    /**
     * Captures everything after build:, possibly nothing; an empty capture marks the long form,
     * whose keys follow on deeper lines.
     */
    private static final Pattern BUILD = Pattern.compile("^build\\s*:\\s*(.*)$");

    /**
     * Short mount form "- source:target": only sources starting with /, ./ or ../ are captured, so
     * named volumes never reach this check.
     */
    private static Violation checkMount(String trimmed, int line, String homeDir) {
        Matcher m = MOUNT.matcher(trimmed);
        if (!m.find()) {
            return null;
        }
        String source = m.group(1);
        // A relative source resolves against homeDir, and without ".." it cannot climb out, so it
        // is accepted without any path arithmetic.
        if (source.startsWith(".")) {
            // Relativ ohne ".." bleibt unterhalb des Verzeichnisses.
            if (!source.contains("..")) {
                return null;
            }
            // Example: homeDir /srv/s1 and source ../x/data give /srv/s1/../x/data, which
            // normalizes to /srv/x/data and is reported.
            source = homeDir + "/" + source;
        }
        // normalize removes . and .. segments first; Path.startsWith compares whole name elements,
        // so /srv/s10 does not count as lying under /srv/s1.
        Path clean = Path.of(source).normalize();
        Path home = Path.of(homeDir).normalize();
        if (clean.startsWith(home)) {
            return null;
        }
        // The message shows the joined but un-normalized source, not the cleaned path.
        return new Violation(line, trimmed,
                "Der Mount " + source + " liegt außerhalb des Verzeichnisses der Subscription.",
                "Erlaubt sind nur Pfade unterhalb von " + homeDir + "; nur dort greift auch die Quota.");
    }

    /**
     * Prüfung der Compose-Datei, bevor sie an den Node geht. Liefert
     * leere Liste, wenn alles in Ordnung ist.
     *
     * <p>Zeilenweise, ohne YAML-Parser.
     */
    public static List<Violation> validate(String compose, String homeDir) {
        // Null or blank input yields an empty list rather than an exception.
        List<Violation> out = new ArrayList<>();
        if (compose == null || compose.isBlank()) {
            return out;
        }
        // Limit -1 keeps trailing empty strings, so index i stays aligned with the file's lines
        // and i + 1 is the 1-based line number reported; a trailing carriage return is removed by
        // trim for the checks on trimmed.
        String[] lines = compose.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;  // Kommentare/Leerzeilen sind hier nie problematisch
            }
            for (Rule r : FORBIDDEN) {
                // The rules see the untrimmed line and anchor on ^\s* themselves; the socket rule
                // has no anchor and fires wherever the path appears. One line collects one
                // violation per matching rule.
                if (r.pattern.matcher(line).find()) {
                    out.add(new Violation(i + 1, trimmed, r.message, r.hint));
                }
            }
            // Herkunft von Mounts und Build-Kontext muss unterhalb von homeDir liegen.
            Violation mount = checkMount(trimmed, i + 1, homeDir);
            if (mount != null) {
                out.add(mount);
            }
            Violation source = checkSource(trimmed, i + 1, homeDir);
            if (source != null) {
                out.add(source);
            }
            // checkKontext also matches short-form build: lines, so build: ../other is reported
            // here, while builds reads the same line separately.
            Violation kontext = checkKontext(trimmed, i + 1, homeDir);
            if (kontext != null) {
                out.add(kontext);
            }
        }
        return out;
    }

    /** Zwischengespeicherte Suchmuster je Port. */
    private static final Map<Integer, Pattern> PORT_MUSTER = new ConcurrentHashMap<>();

    public static List<Violation> checkPorts(String compose, List<Integer> ports) {
        List<Violation> out = new ArrayList<>();
        if (compose == null || compose.isBlank() || ports == null) {
            return out;
        }
        for (Integer port : ports) {
            // Null and non-positive entries are skipped without a violation.
            if (port == null || port <= 0) continue;
            // Gesucht wird ein ports-Eintrag "- [<IP>:]<port>:<container>" mit dem Port als Hostport.
            var muster = PORT_MUSTER.computeIfAbsent(port,
                    nummer -> Pattern.compile(
                            "(?m)^\\s*-\\s*[\"']?(?:\\d{1,3}(?:\\.\\d{1,3}){3}:)?"
                            + nummer + ":\\d+"));
            // computeIfAbsent compiles each port's pattern once, and the ConcurrentHashMap shares
            // it across calls and threads; (?m) lets ^ match at the start of every line of the
            // whole text.
            if (!muster.matcher(compose).find()) {
                out.add(new Violation(0,
                        "",
                        "Der Port " + port + " einer Route wird von der Compose-Datei nicht veröffentlicht.",
                        "Ergänze bei dem Dienst, der die Route bedienen soll, \"- \\\"127.0.0.1:" + port
                                + ":<Port im Container>\\\"\"."));
            }
        }
        return out;
    }

    /**
     * Long mount form: source: path, with or without a leading dash; a trailing # comment stops
     * the match, because the capture excludes # and the rest of the line must be blank.
     */
    private static Violation checkSource(String trimmed, int line, String homeDir) {
        Matcher m = SOURCE.matcher(trimmed);
        if (!m.find()) {
            return null;
        }
        String source = m.group(1);
        // From here the resolution matches checkMount: relative without ".." is accepted,
        // otherwise the path is joined to homeDir, normalized and compared by path elements.
        if (source.startsWith(".")) {
            if (!source.contains("..")) {
                return null;
            }
            source = homeDir + "/" + source;
        }
        Path clean = Path.of(source).normalize();
        Path home = Path.of(homeDir).normalize();
        if (clean.startsWith(home)) {
            return null;
        }
        return new Violation(line, trimmed,
                "Der Mount " + source + " liegt außerhalb des Verzeichnisses der Subscription.",
                "Erlaubt sind nur Pfade unterhalb von " + homeDir + "; nur dort greift auch die Quota.");
    }

    /** Build-Kontext außerhalb von homeDir - genauso wie ein Mount. */
    private static Violation checkKontext(String trimmed, int line, String homeDir) {
        // matches() needs the whole trimmed line to be build: value or context: value; a bare
        // build: does not match, because the capture needs at least one character.
        Matcher m = KONTEXT.matcher(trimmed);
        if (!m.matches()) {
            return null;
        }
        String angabe = m.group(1).trim();
        // URLs und Git-Ursprünge sind keine Pfade auf dem Node und werden nicht geprüft.
        if (angabe.isEmpty() || angabe.contains("://") || angabe.startsWith("git@")) {
            return null;
        }
        String source = angabe;
        // An absolute context inside homeDir returns at once; one outside falls through to the
        // same comparison below, fails it again and is reported.
        if (source.startsWith("/")) {
            if (Path.of(source).normalize().startsWith(Path.of(homeDir).normalize())) {
                return null;
            }
        } else if (source.contains("..")) {
            // Example: homeDir /srv/s1 and ../shared become /srv/s1/../shared, that is
            // /srv/shared, which is reported.
            source = homeDir + "/" + source;
        } else {
            return null; // relativ ohne ".." bleibt unterhalb des Verzeichnisses
        }
        if (Path.of(source).normalize().startsWith(Path.of(homeDir).normalize())) {
            return null;
        }
        // The message names the value as written, not the joined path.
        return new Violation(line, trimmed,
                "Der Build-Kontext " + angabe + " liegt außerhalb des Verzeichnisses der Subscription.",
                "Erlaubt sind nur Pfade unterhalb von " + homeDir
                        + ". Der Kontext ist das Verzeichnis, aus dem das Image gebaut wird - alles"
                        + " darin kann hineinwandern.");
    }

    /**
     * Die Namen der Dienste unter {@code services:} - erkannt an der ersten
     * Einrückungsstufe darunter.
     */
    public static List<String> dienste(String compose) {
        // Example: services:, then web:, image: x and db: indented, then volumes: with data: gives
        // [web, db]; data is skipped because volumes: switches inServices off.
        List<String> out = new ArrayList<>();
        if (compose == null || compose.isBlank()) {
            return out;
        }
        boolean inServices = false;
        int dienstEinzug = -1;
        for (String roh : compose.split("\n", -1)) {
            // Ein Tabulator zählt als zwei Leerzeichen Einrückung.
            String zeile = roh.replace("\t", "  ");
            String trimmed = zeile.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            // Indent is the count of leading whitespace after tabs are replaced; zero means a
            // top-level key, which decides whether the following lines belong to services and
            // resets the service level.
            int einzug = zeile.length() - zeile.stripLeading().length();
            if (einzug == 0) {
                inServices = trimmed.startsWith("services:");
                dienstEinzug = -1;
                continue;
            }
            if (!inServices) {
                continue;
            }
            if (dienstEinzug < 0) {
                dienstEinzug = einzug;  // die erste Einrückung unter services: gilt als Dienstebene
            }
            // Only keys ending in a bare colon count, so a service written inline such as web: {}
            // is not listed; a repeated name is kept once.
            if (einzug == dienstEinzug && trimmed.endsWith(":")) {
                String name = trimmed.substring(0, trimmed.length() - 1).trim();
                if (!name.isEmpty() && !out.contains(name)) {
                    out.add(name);
                }
            }
        }
        return out;
    }

    /**
     * Die Dienste, die selbst zu bauen sind - je Dienst mit {@code build:}-Angabe
     * Kontext und Dockerfile.
     */
    public static List<Build> builds(String compose) {
        // One pass keeps the current service and its build values; its Build is emitted when the
        // next service or top-level key starts. Example: api: with build: and deeper context:
        // ./app and dockerfile: Dockerfile.prod gives Build(api, ./app, Dockerfile.prod,
        // app/Dockerfile.prod).
        List<Build> out = new ArrayList<>();
        if (compose == null || compose.isBlank()) {
            return out;
        }
        boolean inServices = false;
        int dienstEinzug = -1;
        String dienst = null;
        boolean hatBuild = false;
        boolean imBuild = false;       // innerhalb der langen build-Stanza des aktuellen Dienstes
        int buildEinzug = -1;
        // Values for a service that sets no context or dockerfile; they are reset for each new
        // service.
        String kontext = ".";          // Vorgaben von Compose
        String datei = "Dockerfile";

        for (String roh : compose.split("\n", -1)) {
            String zeile = roh.replace("\t", "  ");
            String trimmed = zeile.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int einzug = zeile.length() - zeile.stripLeading().length();
            if (einzug == 0) {
                // Flushing here keeps the last service of services: when another top-level key
                // follows.
                if (dienst != null && hatBuild) {
                    out.add(bauZiel(dienst, kontext, datei));
                }
                dienst = null;
                hatBuild = false;
                inServices = trimmed.startsWith("services:");
                dienstEinzug = -1;
                continue;
            }
            if (!inServices) {
                continue;
            }
            if (dienstEinzug < 0) {
                dienstEinzug = einzug;
            }
            // A line at or left of the service level starts a new service; a line not ending in a
            // colon leaves dienst null, and its deeper lines are ignored until the next service.
            if (einzug <= dienstEinzug) {
                // Neuer Dienst
                if (dienst != null && hatBuild) {
                    out.add(bauZiel(dienst, kontext, datei));
                }
                dienst = trimmed.endsWith(":") ? trimmed.substring(0, trimmed.length() - 1).trim() : null;
                hatBuild = false;
                imBuild = false;
                buildEinzug = -1;
                kontext = ".";
                datei = "Dockerfile";
                continue;
            }
            if (dienst == null) {
                continue;
            }
            Matcher b = BUILD.matcher(trimmed);
            if (b.matches()) {
                hatBuild = true;
                // buildEinzug lets later lines tell whether they still belong to the stanza.
                buildEinzug = einzug;
                // Quotes around the short form are removed, so build: "./app" gives ./app.
                String wert = ohneAnfuehrung(b.group(1).trim());
                imBuild = wert.isEmpty();      // langes Format - die Parameter folgen in einer Stanza
                if (!wert.isEmpty()) {
                    kontext = wert;            // kurzes Format: build: ./app
                }
                continue;
            }
            // A sibling key at the build indent closes the stanza; later values no longer change
            // kontext or datei.
            if (einzug <= buildEinzug) {
                imBuild = false;       // neuer Schlüssel auf Dienstebene - die build-Stanza ist zu Ende
                continue;
            }
            if (!imBuild) {
                continue;
            }
            // KONTEXT also accepts build:, but BUILD above has already consumed that case, so here
            // it only takes context:.
            Matcher k = KONTEXT.matcher(trimmed);
            if (k.matches()) {
                kontext = k.group(1).trim();
                continue;
            }
            Matcher d = DATEI.matcher(trimmed);
            if (d.matches()) {
                datei = d.group(1).trim();
            }
        }
        // The last service has no following line to trigger the flush.
        if (dienst != null && hatBuild) {
            out.add(bauZiel(dienst, kontext, datei));
        }
        return out;
    }

    private static Build bauZiel(String dienst, String kontext, String datei) {
        return new Build(dienst, kontext, datei, relativ(kontext, datei));
    }

    /**
     * Strips exactly one matching pair of outer quotes and trims inside; a lone quote or a
     * mismatched pair comes back unchanged.
     */
    private static String ohneAnfuehrung(String wert) {
        if (wert.length() >= 2
                && ((wert.startsWith("\"") && wert.endsWith("\""))
                || (wert.startsWith("'") && wert.endsWith("'")))) {
            return wert.substring(1, wert.length() - 1).trim();
        }
        return wert;
    }

    /**
     * Der Pfad der Dockerfile aus Kontext und Dateiname, relativ zum Verzeichnis der
     * Compose-Datei. Leer bedeutet: absolut, entfernt oder oberhalb des Verzeichnisses.
     */
    private static String relativ(String kontext, String datei) {
        // Absolute paths, URLs and git@ origins cannot be expressed relative to the Compose
        // directory, so they give the empty string.
        if (kontext.startsWith("/") || datei.startsWith("/")
                || kontext.contains("://") || kontext.startsWith("git@")) {
            return "";
        }
        List<String> teile = new ArrayList<>();
        // The joined path is resolved like a stack: empty and . segments are dropped and .. pops
        // the last one. Example: ./app and ../Dockerfile give app, then pop, then Dockerfile; ../x
        // with Dockerfile returns empty at the first "..".
        for (String stueck : (kontext + "/" + datei).split("/")) {
            if (stueck.isEmpty() || ".".equals(stueck)) {
                continue;
            }
            if ("..".equals(stueck)) {
                if (teile.isEmpty()) {
                    return ""; // liegt oberhalb des Verzeichnisses
                }
                teile.remove(teile.size() - 1);
            } else {
                teile.add(stueck);
            }
        }
        return String.join("/", teile);
    }

    /**
     * Pairs a line pattern with the message and hint copied into each Violation it produces.
     */
    private record Rule(Pattern pattern, String message, String hint) {
    }
}
