/*
 * The stand-in's applications and runtimes, answered from folders under root (node paths). Nothing
 * is downloaded or started; what an install would leave behind is written there, and the answers
 * are read back from it:
 *
 *   /opt/kastra/php/<fassung>/erweiterungen    PHP versions, one extension a line; the package
 *                                              source for more versions is /etc/apt/sources.list.d/kastra-php.list
 *   /opt/kastra/node/<major>/                  Node.js versions
 *   /usr/bin/podman                            the container runtime (its content is the version)
 *   /var/lib/kastra-ersatz/units/<unit>.properties   deploys and restarts of Node.js and container units
 *   /opt/wildfly/<fassung>/                    WildFly versions; /etc/wildfly/kastra.properties holds
 *                                              the installed one (ports, heap, running, console user),
 *                                              /etc/wildfly/standalone.xml its configuration and
 *                                              /etc/wildfly/sicherungen/ the copies kept before each write
 *   /var/lib/kastra-ersatz/komponenten/<name>  the state of a component; without the file a component
 *                                              runs when a role or switch in state.json asks for it
 *   /etc/kastra/apps/katalog.json              the app catalogue {"apps":[{name,titel,version,laufzeit,
 *                                              datenbank,nacharbeit}]}; an install writes .kastra-app.json
 *                                              and index.html into the docroot and a line to
 *                                              /var/lib/kastra-ersatz/apps.log
 *   /var/lib/kastra-ersatz/quarantaene/<id>/   files a scan moved away, with <id>.properties
 *
 * Composer works on the composer.json of the domain: a run writes composer.lock and
 * vendor/autoload.php from its require entries. The virus scan reports every file that contains the
 * EICAR test string; the scanner must be switched on in the applied state (state.json).
 */
package com.galrono.kastra.stub.agent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

final class Anwendungen {

    private static final Pattern PHP = Pattern.compile("\\d+\\.\\d+");
    private static final Pattern NODE = Pattern.compile("\\d{1,3}");
    private static final Pattern WILDFLY = Pattern.compile("[0-9][0-9A-Za-z.]{0,31}");
    private static final Pattern NAME = Pattern.compile("[a-z0-9][a-z0-9_-]{0,39}");
    private static final Pattern UNIT = Pattern.compile("[A-Za-z0-9@._-]{1,120}");
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    private static final long SCAN_GRENZE = 10L * 1024 * 1024;
    /** Names of the copies of standalone.xml: they sort by time. */
    private static final java.time.format.DateTimeFormatter STEMPEL =
            java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssnnnnnnnnn").withZone(java.time.ZoneOffset.UTC);

    /** The components the stand-in knows: title, the roles that need it, the state.json switch. */
    private record Komponente(String titel, List<String> rollen, String schalter) { }

    private static final Map<String, Komponente> KOMPONENTEN = new LinkedHashMap<>();

    static {
        KOMPONENTEN.put("nginx", new Komponente("Webserver nginx", List.of("web"), null));
        KOMPONENTEN.put("mariadb", new Komponente("Datenbank MariaDB", List.of("db"), null));
        KOMPONENTEN.put("dns", new Komponente("Nameserver", List.of("dns"), null));
        KOMPONENTEN.put("mail", new Komponente("Mailserver", List.of("mail"), "mail"));
        KOMPONENTEN.put("firewall", new Komponente("Firewall", List.of(), "firewall"));
        KOMPONENTEN.put("clamav", new Komponente("Virenscanner ClamAV", List.of(), "antivirus"));
        KOMPONENTEN.put("ftp", new Komponente("FTP-Dienst", List.of(), "ftp"));
        KOMPONENTEN.put("crowdsec", new Komponente("CrowdSec", List.of(), "crowdsec"));
    }

    private final Befehle befehle;
    private final Datenbanken datenbanken;
    /** state.json of the last applied NodeState: roles and switches. */
    private final Path zustandDatei;
    private final Gson json = new GsonBuilder().disableHtmlEscaping().create();

    Anwendungen(Befehle befehle, Datenbanken datenbanken, Path zustandDatei) {
        this.befehle = befehle;
        this.datenbanken = datenbanken;
        this.zustandDatei = zustandDatei;
    }

    private Path pfad(String knotenPfad) {
        return befehle.aufKnoten(knotenPfad);
    }

    private static String pruefe(Pattern muster, String wert, String was) {
        if (wert == null || !muster.matcher(wert.trim()).matches()) {
            throw new Befehle.Fehler("VALIDATION_FAILED", was + " \"" + wert + "\" ist ungültig.");
        }
        return wert.trim();
    }

    private static Map<String, Object> karte(Object... paare) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < paare.length; i += 2) {
            m.put((String) paare[i], paare[i + 1]);
        }
        return m;
    }

    // ── runtimes ─────────────────────────────────────────────────────────────

    String phpFassungen() throws IOException {
        List<Map<String, Object>> fassungen = new ArrayList<>();
        for (String v : ordner("/opt/kastra/php")) {
            fassungen.add(karte("version", v, "erweiterungen", erweiterungen(v)));
        }
        return json.toJson(karte("fassungen", fassungen,
                "paketquelle", Files.isRegularFile(pfad("/etc/apt/sources.list.d/kastra-php.list"))));
    }

    private List<String> erweiterungen(String version) throws IOException {
        Path f = pfad("/opt/kastra/php/" + version + "/erweiterungen");
        return Files.isRegularFile(f) ? Files.readAllLines(f).stream().filter(s -> !s.isBlank()).toList() : List.of();
    }

    private static List<String> namen(String kommaGetrennt) {
        List<String> out = new ArrayList<>();
        for (String n : (kommaGetrennt == null ? "" : kommaGetrennt).split(",")) {
            if (!n.isBlank()) {
                out.add(pruefe(NAME, n, "Die Erweiterung"));
            }
        }
        return out;
    }

    String phpEinspielen(Map<String, String> a) throws IOException {
        String v = pruefe(PHP, a.get("version"), "Die PHP-Fassung");
        Set<String> ext = new LinkedHashSet<>(erweiterungen(v));
        ext.addAll(namen(a.get("erweiterungen")));
        Files.createDirectories(pfad("/opt/kastra/php/" + v));
        Files.write(pfad("/opt/kastra/php/" + v + "/erweiterungen"), ext);
        return json.toJson(karte("version", v, "erweiterungen", ext,
                "protokoll", "PHP " + v + " eingespielt" + (ext.isEmpty() ? "" : " mit " + String.join(", ", ext))));
    }

    String phpEntfernen(Map<String, String> a) throws IOException {
        String v = phpVorhanden(a.get("version"));
        entfernen(pfad("/opt/kastra/php/" + v));
        return json.toJson(karte("version", v, "protokoll", "PHP " + v + " entfernt"));
    }

    String phpErweiterungen(Map<String, String> a, boolean dazu) throws IOException {
        String v = phpVorhanden(a.get("version"));
        Set<String> ext = new LinkedHashSet<>(erweiterungen(v));
        List<String> gewaehlt = namen(a.get("erweiterungen"));
        if (dazu) {
            ext.addAll(gewaehlt);
        } else {
            gewaehlt.forEach(ext::remove);
        }
        Files.write(pfad("/opt/kastra/php/" + v + "/erweiterungen"), ext);
        return json.toJson(karte("version", v, "erweiterungen", ext, "protokoll",
                String.join(", ", gewaehlt) + (dazu ? " eingespielt" : " entfernt") + " (PHP " + v + ")"));
    }

    private String phpVorhanden(String version) {
        String v = pruefe(PHP, version, "Die PHP-Fassung");
        if (!Files.isDirectory(pfad("/opt/kastra/php/" + v))) {
            throw new Befehle.Fehler("RUNTIME_NOT_INSTALLED", "PHP " + v + " ist auf diesem Node nicht installiert.");
        }
        return v;
    }

    String phpPaketquelle() throws IOException {
        Path f = pfad("/etc/apt/sources.list.d/kastra-php.list");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "# Paketquelle für weitere PHP-Fassungen (Ersatz-Agent)\n");
        return json.toJson(karte("paketquelle", true, "protokoll", "Paketquelle eingerichtet"));
    }

    String nodeFassungen() throws IOException {
        List<Map<String, Object>> fassungen = new ArrayList<>();
        for (String v : ordner("/opt/kastra/node")) {
            fassungen.add(karte("version", v));
        }
        return json.toJson(karte("fassungen", fassungen));
    }

    String nodeEinspielen(Map<String, String> a) throws IOException {
        String v = pruefe(NODE, a.get("version"), "Die Node.js-Fassung");
        Files.createDirectories(pfad("/opt/kastra/node/" + v));
        return json.toJson(karte("version", v, "protokoll", "Node.js " + v + " eingespielt"));
    }

    String nodeEntfernen(Map<String, String> a) throws IOException {
        String v = pruefe(NODE, a.get("version"), "Die Node.js-Fassung");
        if (!Files.isDirectory(pfad("/opt/kastra/node/" + v))) {
            throw new Befehle.Fehler("RUNTIME_NOT_INSTALLED", "Node.js " + v + " ist auf diesem Node nicht installiert.");
        }
        entfernen(pfad("/opt/kastra/node/" + v));
        return json.toJson(karte("version", v, "protokoll", "Node.js " + v + " entfernt"));
    }

    String podmanStatus() throws IOException {
        Path f = pfad("/usr/bin/podman");
        boolean da = Files.isRegularFile(f);
        return json.toJson(karte("installiert", da, "version", da ? Files.readString(f).trim() : null));
    }

    String podmanEinspielen() throws IOException {
        Path f = pfad("/usr/bin/podman");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "5.0.0\n");
        return json.toJson(karte("installiert", true, "version", "5.0.0", "protokoll", "Podman 5.0.0 eingespielt"));
    }

    /** Sorted names of the sub-folders of a node folder. */
    private List<String> ordner(String knotenPfad) throws IOException {
        Path d = pfad(knotenPfad);
        if (!Files.isDirectory(d)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(d)) {
            return s.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    // ── Node.js application ──────────────────────────────────────────────────

    private Path unit(String name) {
        return pfad("/var/lib/kastra-ersatz/units/" + pruefe(UNIT, name, "Die Unit") + ".properties");
    }

    /** Answers with the deploy log as text; the panel keeps it as the deploy's output. */
    String nodeDeploy(Map<String, String> a) throws IOException {
        String version = a.getOrDefault("nodeVersion", "");
        if (!version.isBlank() && !Files.isDirectory(pfad("/opt/kastra/node/" + pruefe(NODE, version, "Die Node.js-Fassung")))) {
            throw new Befehle.Fehler("RUNTIME_NOT_INSTALLED", "Node.js " + version + " ist auf diesem Node nicht installiert.");
        }
        Path paket = pfad(a.getOrDefault("workDir", "") + "/package.json");
        if (!Files.isRegularFile(paket)) {
            throw new Befehle.Fehler("NOT_FOUND", "Im Arbeitsverzeichnis " + a.get("workDir") + " liegt keine package.json.");
        }
        JsonObject p = JsonParser.parseString(Files.readString(paket)).getAsJsonObject();
        StringBuilder log = new StringBuilder();
        log.append("Paket ").append(p.has("name") ? p.get("name").getAsString() : "(ohne Namen)")
                .append(p.has("version") ? " " + p.get("version").getAsString() : "").append('\n');
        log.append("Node.js ").append(version.isBlank() ? "(Standard)" : version).append('\n');
        if (p.has("dependencies")) {
            for (String d : p.getAsJsonObject("dependencies").keySet()) {
                log.append("Abhängigkeit ").append(d).append('\n');
            }
        }
        log.append("install: ").append(a.getOrDefault("installCommand", "")).append('\n');
        if (!a.getOrDefault("buildCommand", "").isBlank()) {
            log.append("build: ").append(a.get("buildCommand")).append('\n');
        }
        Properties u = eintrag(unit(a.get("unit")));
        u.setProperty("deployedAt", Instant.now().toString());
        u.setProperty("nodeVersion", version);
        u.setProperty("workDir", a.getOrDefault("workDir", ""));
        ablegen(unit(a.get("unit")), u);
        log.append(a.get("unit")).append(" neu gestartet\n");
        return log.toString();
    }

    String nodeNeustart(Map<String, String> a) throws IOException {
        Properties u = eintrag(unit(a.get("unit")));
        u.setProperty("restartedAt", Instant.now().toString());
        ablegen(unit(a.get("unit")), u);
        return json.toJson(karte("unit", a.get("unit"), "aktiv", true));
    }

    /** PODMAN_UP: the stand-in runs no containers, so the unit counts as active and is restarted. */
    String podmanNeustart(Map<String, String> a) throws IOException {
        Properties u = eintrag(unit(a.get("unit")));
        u.setProperty("restartedAt", Instant.now().toString());
        ablegen(unit(a.get("unit")), u);
        return json.toJson(karte("unit", a.get("unit"), "uebersprungen", false));
    }

    // ── Composer ─────────────────────────────────────────────────────────────

    /** The folder of composer.json: the chosen one, else the first of basis and docroot that has one. */
    private Path composerOrdner(Map<String, String> a) {
        String eigenes = a.getOrDefault("dir", "");
        if (!eigenes.isBlank()) {
            return pfad(eigenes);
        }
        Path basis = pfad(a.getOrDefault("basis", ""));
        Path docroot = pfad(a.getOrDefault("docroot", ""));
        if (!Files.isRegularFile(basis.resolve("composer.json")) && Files.isRegularFile(docroot.resolve("composer.json"))) {
            return docroot;
        }
        return basis;
    }

    String composerStatus(Map<String, String> a) throws IOException {
        Path d = composerOrdner(a);
        Path datei = d.resolve("composer.json");
        Path lock = d.resolve("composer.lock");
        List<Map<String, Object>> pakete = new ArrayList<>();
        if (Files.isRegularFile(lock)) {
            JsonObject l = JsonParser.parseString(Files.readString(lock)).getAsJsonObject();
            for (String art : List.of("packages", "packages-dev")) {
                if (l.has(art)) {
                    for (JsonElement e : l.getAsJsonArray(art)) {
                        pakete.add(karte("name", e.getAsJsonObject().get("name").getAsString(),
                                "version", e.getAsJsonObject().get("version").getAsString(), "dev", art.endsWith("dev")));
                    }
                }
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("verzeichnis", "/" + pfad("/").relativize(d));
        m.put("datei", Files.isRegularFile(datei));
        m.put("inhalt", Files.isRegularFile(datei) ? Files.readString(datei) : null);
        m.put("lock", Files.isRegularFile(lock));
        m.put("vendor", Files.isRegularFile(d.resolve("vendor/autoload.php")));
        m.put("pakete", pakete);
        return json.toJson(m);
    }

    String composerSpeichern(Map<String, String> a) throws IOException {
        String inhalt = a.getOrDefault("inhalt", "");
        try {
            if (!JsonParser.parseString(inhalt).isJsonObject()) {
                throw new IllegalStateException("kein JSON-Objekt");
            }
        } catch (RuntimeException e) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Die composer.json ist kein gültiges JSON-Objekt. Es wurde nichts gespeichert.");
        }
        Path d = composerOrdner(a);
        Files.createDirectories(d);
        Path datei = d.resolve("composer.json");
        if (Files.isRegularFile(datei)) {
            Files.copy(datei, d.resolve("composer.json.bak"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(datei, inhalt);
        return composerStatus(a);
    }

    /** install takes an existing lock as it is; update and a missing lock resolve the require entries anew. */
    String composerLauf(Map<String, String> a) throws IOException {
        Path d = composerOrdner(a);
        Path datei = d.resolve("composer.json");
        if (!Files.isRegularFile(datei)) {
            throw new Befehle.Fehler("NOT_FOUND", "In " + "/" + pfad("/").relativize(d) + " liegt keine composer.json.");
        }
        boolean keineDev = Boolean.parseBoolean(a.get("keineDev"));
        Path lock = d.resolve("composer.lock");
        StringBuilder log = new StringBuilder("composer " + a.get("aktion") + "\n");
        if (!"install".equals(a.get("aktion")) || !Files.isRegularFile(lock)) {
            JsonObject c = JsonParser.parseString(Files.readString(datei)).getAsJsonObject();
            Map<String, Object> l = new LinkedHashMap<>();
            for (String[] art : new String[][] {{"require", "packages"}, {"require-dev", "packages-dev"}}) {
                List<Map<String, Object>> pakete = new ArrayList<>();
                if (c.has(art[0])) {
                    for (var e : c.getAsJsonObject(art[0]).entrySet()) {
                        if (!e.getKey().equals("php") && !e.getKey().startsWith("ext-")) {
                            pakete.add(karte("name", e.getKey(), "version", e.getValue().getAsString()));
                        }
                    }
                }
                l.put(art[1], pakete);
            }
            Files.writeString(lock, json.toJson(l));
            log.append("composer.lock geschrieben\n");
        }
        JsonObject l = JsonParser.parseString(Files.readString(lock)).getAsJsonObject();
        int anzahl = 0;
        for (String art : keineDev ? List.of("packages") : List.of("packages", "packages-dev")) {
            for (JsonElement e : l.getAsJsonArray(art)) {
                log.append("  - ").append(e.getAsJsonObject().get("name").getAsString()).append(' ')
                        .append(e.getAsJsonObject().get("version").getAsString()).append('\n');
                anzahl++;
            }
        }
        Files.createDirectories(d.resolve("vendor"));
        Files.writeString(d.resolve("vendor/autoload.php"), "<?php\n// " + anzahl + " Pakete\n");
        log.append(anzahl).append(" Pakete").append(Boolean.parseBoolean(a.get("optimieren")) ? ", Autoloader optimiert" : "");
        return json.toJson(karte("pakete", anzahl, "protokoll", log.toString()));
    }

    // ── WildFly ──────────────────────────────────────────────────────────────

    private Path wildflyEinst() {
        return pfad("/etc/wildfly/kastra.properties");
    }

    private Path konfig() {
        return pfad("/etc/wildfly/standalone.xml");
    }

    private Properties wildfly() throws IOException {
        Properties p = eintrag(wildflyEinst());
        if (p.isEmpty()) {
            throw new Befehle.Fehler("WILDFLY_NOT_INSTALLED", "Auf diesem Node ist kein WildFly eingerichtet.");
        }
        return p;
    }

    String wildflyStatus() throws IOException {
        Properties p = eintrag(wildflyEinst());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("installiert", !p.isEmpty());
        m.put("version", p.getProperty("version"));
        m.put("laeuft", Boolean.parseBoolean(p.getProperty("laeuft")));
        m.put("httpPort", p.getProperty("httpPort"));
        m.put("managementPort", p.getProperty("managementPort"));
        m.put("heap", p.getProperty("heap"));
        m.put("benutzer", p.getProperty("benutzer"));
        m.put("fassungen", ordner("/opt/wildfly"));
        return json.toJson(m);
    }

    String wildflyEinrichten(Map<String, String> a) throws IOException {
        String v = pruefe(WILDFLY, a.get("version"), "Die WildFly-Fassung");
        Files.createDirectories(pfad("/opt/wildfly/" + v));
        Properties p = eintrag(wildflyEinst());
        p.setProperty("version", v);
        for (String k : List.of("httpPort", "httpsPort", "managementPort", "heap")) {
            p.setProperty(k, a.getOrDefault(k, ""));
        }
        p.setProperty("laeuft", "true");
        ablegen(wildflyEinst(), p);
        if (!Files.isRegularFile(konfig())) {
            Files.writeString(konfig(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<server xmlns=\"urn:jboss:domain:20.0\">\n"
                    + "    <socket-binding-group name=\"standard-sockets\" default-interface=\"public\">\n"
                    + "        <socket-binding name=\"management-http\" interface=\"management\" port=\"" + a.get("managementPort") + "\"/>\n"
                    + "        <socket-binding name=\"http\" port=\"" + a.get("httpPort") + "\"/>\n"
                    + "        <socket-binding name=\"https\" port=\"" + a.get("httpsPort") + "\"/>\n"
                    + "    </socket-binding-group>\n</server>\n");
        }
        return json.toJson(karte("version", v, "protokoll", "WildFly " + v + " eingerichtet und gestartet"));
    }

    String wildflyEntfernen(Map<String, String> a) throws IOException {
        entfernen(pfad("/etc/wildfly"));
        boolean fassungen = Boolean.parseBoolean(a.get("fassungen"));
        if (fassungen) {
            entfernen(pfad("/opt/wildfly"));
        }
        return json.toJson(karte("protokoll", "WildFly entfernt" + (fassungen ? ", samt Fassungen" : "")));
    }

    String wildflySteuern(Map<String, String> a) throws IOException {
        Properties p = wildfly();
        String aktion = a.getOrDefault("aktion", "");
        if (!List.of("start", "stop", "restart").contains(aktion)) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Unbekannte Aktion \"" + aktion + "\".");
        }
        p.setProperty("laeuft", String.valueOf(!aktion.equals("stop")));
        ablegen(wildflyEinst(), p);
        return json.toJson(karte("laeuft", !aktion.equals("stop"), "protokoll", "WildFly " + aktion));
    }

    String wildflyBenutzer(Map<String, String> a) throws IOException {
        Properties p = wildfly();
        p.setProperty("benutzer", pruefe(Pattern.compile("[A-Za-z0-9._-]{2,64}"), a.get("benutzer"), "Der Benutzer"));
        p.setProperty("passwort", Datenbanken.sha256(a.getOrDefault("passwort", "")));
        ablegen(wildflyEinst(), p);
        return json.toJson(karte("benutzer", p.getProperty("benutzer")));
    }

    private Path sicherungen() {
        return pfad("/etc/wildfly/sicherungen");
    }

    String wildflyKonfigLesen(Map<String, String> a) throws IOException {
        wildfly();
        String sicherung = a.getOrDefault("sicherung", "");
        if (!sicherung.isBlank()) {
            Path f = sicherungen().resolve(pruefe(Pattern.compile("standalone\\.xml\\.[0-9T]+"), sicherung, "Die Sicherung"));
            String inhalt = Files.isRegularFile(f) ? Files.readString(f) : "";
            return json.toJson(karte("sicherung", sicherung, "inhalt", inhalt,
                    "pruefsumme", inhalt.isEmpty() ? "" : Datenbanken.sha256(inhalt), "groesse", inhalt.length()));
        }
        String inhalt = Files.readString(konfig());
        List<Map<String, Object>> liste = new ArrayList<>();
        if (Files.isDirectory(sicherungen())) {
            try (Stream<Path> s = Files.list(sicherungen())) {
                for (Path f : s.sorted(Comparator.reverseOrder()).toList()) {
                    liste.add(karte("name", f.getFileName().toString(), "groesse", Files.size(f)));
                }
            }
        }
        return json.toJson(karte("pfad", "/etc/wildfly/standalone.xml", "inhalt", inhalt,
                "pruefsumme", Datenbanken.sha256(inhalt), "groesse", inhalt.getBytes(StandardCharsets.UTF_8).length,
                "sicherungen", liste));
    }

    /** Payload {inhalt, erwartet, erzwingen}: well-formed XML with root server, and nobody changed it since. */
    String wildflyKonfigSchreiben(byte[] payload) throws IOException {
        wildfly();
        JsonObject auftrag = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        String inhalt = auftrag.get("inhalt").getAsString();
        String erwartet = auftrag.has("erwartet") ? auftrag.get("erwartet").getAsString() : "";
        String jetzt = Files.readString(konfig());
        if (!erwartet.isBlank() && !erwartet.equals(Datenbanken.sha256(jetzt))
                && !(auftrag.has("erzwingen") && auftrag.get("erzwingen").getAsBoolean())) {
            throw new Befehle.Fehler("CONFLICT", "Die standalone.xml wurde inzwischen auf dem Node geändert. Es wurde nichts geschrieben.");
        }
        String wurzel;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setNamespaceAware(true);
            wurzel = f.newDocumentBuilder().parse(new InputSource(new StringReader(inhalt))).getDocumentElement().getLocalName();
        } catch (Exception e) {
            throw new Befehle.Fehler("WILDFLY_CONFIG_INVALID", "Die standalone.xml ist kein wohlgeformtes XML: " + e.getMessage());
        }
        if (!"server".equals(wurzel)) {
            throw new Befehle.Fehler("WILDFLY_CONFIG_INVALID", "Die standalone.xml muss mit <server> beginnen, nicht mit <" + wurzel + ">.");
        }
        Files.createDirectories(sicherungen());
        String sicherung = "standalone.xml." + STEMPEL.format(Instant.now());
        Files.writeString(sicherungen().resolve(sicherung), jetzt);
        Files.writeString(konfig(), inhalt);
        return json.toJson(karte("pruefsumme", Datenbanken.sha256(inhalt),
                "groesse", inhalt.getBytes(StandardCharsets.UTF_8).length, "sicherung", sicherung));
    }

    /** Payload {methode, pfad, kopf: name→wert, rumpf (Base64)}; the answer's kopf is name→wert too. */
    String wildflyDurchreichen(Map<String, String> a, byte[] payload) throws IOException {
        Properties p = eintrag(wildflyEinst());
        if (p.isEmpty() || !Boolean.parseBoolean(p.getProperty("laeuft"))
                || !p.getProperty("managementPort", "").equals(a.get("managementPort"))) {
            return konsolenAntwort(503, "text/plain; charset=utf-8", null,
                    "Auf Port " + a.get("managementPort") + " antwortet kein WildFly.");
        }
        JsonObject anfrage = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        String pfad = anfrage.get("pfad").getAsString();
        if (pfad.startsWith("/console")) {
            return konsolenAntwort(200, "text/html; charset=utf-8", null,
                    "<!DOCTYPE html><title>Verwaltungskonsole</title><h1>WildFly " + p.getProperty("version") + "</h1>");
        }
        if (!pfad.startsWith("/management")) {
            return konsolenAntwort(404, "text/plain; charset=utf-8", null, "Nicht gefunden: " + pfad);
        }
        String anmeldung = null;
        if (anfrage.has("kopf")) {
            for (var e : anfrage.getAsJsonObject("kopf").entrySet()) {
                if (e.getKey().equalsIgnoreCase("Authorization")) {
                    anmeldung = e.getValue().getAsString();
                }
            }
        }
        if (!angemeldet(p, anmeldung)) {
            return konsolenAntwort(401, "text/plain; charset=utf-8", "Basic realm=\"ManagementRealm\"", "Anmeldung nötig.");
        }
        return konsolenAntwort(200, "application/json", null, json.toJson(karte("outcome", "success",
                "result", karte("product-name", "WildFly", "product-version", p.getProperty("version"),
                        "server-state", "running"))));
    }

    private static boolean angemeldet(Properties p, String anmeldung) {
        if (anmeldung == null || !anmeldung.startsWith("Basic ") || p.getProperty("benutzer") == null) {
            return false;
        }
        String[] bp = new String(Base64.getDecoder().decode(anmeldung.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return bp.length == 2 && bp[0].equals(p.getProperty("benutzer"))
                && Datenbanken.sha256(bp[1]).equals(p.getProperty("passwort"));
    }

    private String konsolenAntwort(int status, String typ, String anmeldung, String rumpf) {
        Map<String, String> kopf = new LinkedHashMap<>();
        kopf.put("Content-Type", typ);
        if (anmeldung != null) {
            kopf.put("WWW-Authenticate", anmeldung);
        }
        return json.toJson(karte("status", status, "kopf", kopf,
                "rumpfBase64", Base64.getEncoder().encodeToString(rumpf.getBytes(StandardCharsets.UTF_8))));
    }

    // ── components ───────────────────────────────────────────────────────────

    /** The applied state the panel last sent; empty when there is none. */
    private JsonObject zustand() {
        try {
            return JsonParser.parseString(Files.readString(zustandDatei)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }

    private static boolean eingeschaltet(JsonObject zustand, String abschnitt) {
        return abschnitt != null && zustand.has(abschnitt) && zustand.getAsJsonObject(abschnitt).has("enabled")
                && zustand.getAsJsonObject(abschnitt).get("enabled").getAsBoolean();
    }

    private Path komponente(String name) {
        if (name == null || !KOMPONENTEN.containsKey(name)) {
            throw new Befehle.Fehler("COMPONENT_UNKNOWN", "Die Komponente \"" + name + "\" kennt dieser Node nicht.");
        }
        return pfad("/var/lib/kastra-ersatz/komponenten/" + name);
    }

    private String zustandVon(String name, JsonObject zustand) throws IOException {
        Path f = komponente(name);
        if (Files.isRegularFile(f)) {
            return Files.readString(f).trim();
        }
        Komponente k = KOMPONENTEN.get(name);
        boolean verlangt = eingeschaltet(zustand, k.schalter());
        if (zustand.has("roles")) {
            for (JsonElement r : zustand.getAsJsonArray("roles")) {
                verlangt |= k.rollen().contains(r.getAsString());
            }
        }
        return verlangt ? "laeuft" : "fehlt";
    }

    String komponentenStatus() throws IOException {
        JsonObject zustand = zustand();
        List<Map<String, Object>> liste = new ArrayList<>();
        for (var e : KOMPONENTEN.entrySet()) {
            String z = zustandVon(e.getKey(), zustand);
            liste.add(karte("name", e.getKey(), "titel", e.getValue().titel(), "zustand", z,
                    "befund", switch (z) {
                        case "laeuft" -> "Der Dienst läuft.";
                        case "steht" -> "Der Dienst ist angehalten.";
                        default -> "Nicht installiert.";
                    }, "rollen", e.getValue().rollen()));
        }
        return json.toJson(karte("komponenten", liste));
    }

    String komponenteEinrichten(Map<String, String> a) throws IOException {
        Path f = komponente(a.get("component"));
        Files.createDirectories(f.getParent());
        Files.writeString(f, "laeuft\n");
        return json.toJson(karte("zustand", "laeuft", "protokoll", a.get("component") + " eingerichtet und gestartet"));
    }

    String komponenteSteuern(Map<String, String> a) throws IOException {
        String name = a.get("component");
        Path f = komponente(name);
        if ("fehlt".equals(zustandVon(name, zustand()))) {
            throw new Befehle.Fehler("CONFLICT", name + " ist auf diesem Node nicht installiert. Es wurde nichts getan.");
        }
        String aktion = a.getOrDefault("aktion", "");
        if (!List.of("start", "stop", "restart").contains(aktion)) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Unbekannte Aktion \"" + aktion + "\".");
        }
        String z = aktion.equals("stop") ? "steht" : "laeuft";
        Files.createDirectories(f.getParent());
        Files.writeString(f, z + "\n");
        return json.toJson(karte("komponente", name, "zustand", z, "protokoll", name + " " + aktion));
    }

    // ── app install ──────────────────────────────────────────────────────────

    String katalog() throws IOException {
        Path f = pfad("/etc/kastra/apps/katalog.json");
        if (!Files.isRegularFile(f)) {
            return "{\"apps\":[]}";
        }
        return json.toJson(JsonParser.parseString(Files.readString(f)));
    }

    String appEinspielen(Map<String, String> a) throws IOException {
        String app = pruefe(NAME, a.get("app"), "Die Anwendung");
        JsonObject eintrag = null;
        for (JsonElement e : JsonParser.parseString(katalog()).getAsJsonObject().getAsJsonArray("apps")) {
            if (app.equals(e.getAsJsonObject().get("name").getAsString())) {
                eintrag = e.getAsJsonObject();
            }
        }
        if (eintrag == null) {
            throw new Befehle.Fehler("NOT_FOUND", "Die Anwendung " + app + " steht nicht im Katalog dieses Nodes.");
        }
        boolean mitDb = eintrag.has("datenbank") && eintrag.get("datenbank").getAsBoolean();
        if (mitDb && !datenbanken.anmelden(a.getOrDefault("database", ""), a.getOrDefault("databaseUser", ""),
                a.get("databasePassword"))) {
            throw new Befehle.Fehler("DB_COMMAND_FAILED", app + " kann sich nicht an der Datenbank "
                    + a.get("database") + " anmelden. Es wurde nichts installiert.");
        }
        Path docroot = pfad(a.getOrDefault("docroot", ""));
        Path merker = docroot.resolve(".kastra-app.json");
        if (Files.exists(merker, LinkOption.NOFOLLOW_LINKS)) {
            throw new Befehle.Fehler("CONFLICT", "In " + a.get("docroot") + " ist schon eine Anwendung installiert.");
        }
        String version = eintrag.has("version") ? eintrag.get("version").getAsString() : "";
        Files.createDirectories(docroot);
        Files.writeString(merker, json.toJson(karte("app", app, "version", version, "titel", a.get("title"),
                "admin", a.get("adminUser"), "adminEmail", a.get("adminEmail"),
                "adminPasswortSha256", Datenbanken.sha256(a.getOrDefault("adminPassword", "")),
                "datenbank", a.get("database"), "installiertAm", Instant.now().toString())));
        Files.writeString(docroot.resolve("index.html"), "<!DOCTYPE html><title>" + a.get("title") + "</title>\n");
        Path log = pfad("/var/lib/kastra-ersatz/apps.log");
        Files.createDirectories(log.getParent());
        Files.writeString(log, Instant.now() + " " + app + " " + version + " " + a.get("domain") + "\n",
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", version);
        m.put("url", a.get("url"));
        m.put("adminAngelegt", true);
        m.put("nacharbeit", eintrag.has("nacharbeit") ? eintrag.get("nacharbeit").getAsString() : null);
        m.put("ausgabe", app + " " + version + " in " + a.get("docroot") + " installiert");
        return json.toJson(m);
    }

    // ── antivirus ────────────────────────────────────────────────────────────

    private Path quarantaene() {
        return pfad("/var/lib/kastra-ersatz/quarantaene");
    }

    String avStatus() throws IOException {
        JsonObject z = zustand();
        JsonObject av = z.has("antivirus") ? z.getAsJsonObject("antivirus") : new JsonObject();
        long inQuarantaene = 0;
        if (Files.isDirectory(quarantaene())) {
            try (Stream<Path> s = Files.list(quarantaene())) {
                inQuarantaene = s.filter(Files::isDirectory).count();
            }
        }
        return json.toJson(karte("aktiv", eingeschaltet(z, "antivirus"),
                "zusatzSignaturen", av.has("extraSignatures") && av.get("extraSignatures").getAsBoolean(),
                "mailScan", av.has("mailScan") && av.get("mailScan").getAsBoolean(),
                "signaturen", List.of("Eicar-Test-Signature"), "quarantaene", inQuarantaene));
    }

    /** Every file under path that contains the EICAR string; with quarantine it is moved away. */
    String scan(Map<String, String> a) throws IOException {
        if (!eingeschaltet(zustand(), "antivirus")) {
            throw new Befehle.Fehler("AV_SCAN_FAILED", "Der Virenscanner ist auf diesem Node ausgeschaltet. Es wurde nicht gescannt.");
        }
        Path wurzel = pfad(a.getOrDefault("path", ""));
        boolean weg = Boolean.parseBoolean(a.get("quarantine"));
        List<Map<String, Object>> funde = new ArrayList<>();
        if (Files.isDirectory(wurzel)) {
            List<Path> dateien;
            try (Stream<Path> s = Files.walk(wurzel)) {
                dateien = s.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).sorted().toList();
            }
            for (Path f : dateien) {
                if (Files.size(f) > SCAN_GRENZE) {
                    continue;
                }
                String inhalt = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
                if (!inhalt.contains(EICAR)) {
                    continue;
                }
                String sha = java.util.HexFormat.of().formatHex(sha256(Files.readAllBytes(f)));
                String knotenPfad = "/" + pfad("/").relativize(f);
                String id = null;
                if (weg) {
                    id = Instant.now().toEpochMilli() + "-" + UUID.randomUUID().toString().substring(0, 8);
                    Path fach = Files.createDirectories(quarantaene().resolve(id));
                    Files.move(f, fach.resolve(f.getFileName()));
                    Properties p = new Properties();
                    p.setProperty("originalPath", knotenPfad);
                    p.setProperty("sha256", sha);
                    ablegen(quarantaene().resolve(id + ".properties"), p);
                }
                Map<String, Object> fund = new LinkedHashMap<>();
                fund.put("pfad", knotenPfad);
                fund.put("virus", "Eicar-Test-Signature");
                fund.put("sha256", sha);
                fund.put("id", id);
                funde.add(fund);
            }
        }
        return json.toJson(karte("subscription", a.get("subscription"), "funde", funde));
    }

    private Path fach(String id) {
        if (id == null || !id.matches("[0-9]+-[0-9a-f]{8}") || !Files.isDirectory(quarantaene().resolve(id))) {
            throw new Befehle.Fehler("NOT_FOUND", "In der Quarantäne liegt nichts unter \"" + id + "\".");
        }
        return quarantaene().resolve(id);
    }

    String zuruecklegen(Map<String, String> a) throws IOException {
        Path fach = fach(a.get("id"));
        Path ziel = pfad(eintrag(quarantaene().resolve(a.get("id") + ".properties")).getProperty("originalPath"));
        if (Files.exists(ziel, LinkOption.NOFOLLOW_LINKS)) {
            throw new Befehle.Fehler("CONFLICT", "Am ursprünglichen Ort liegt schon wieder eine Datei.");
        }
        try (Stream<Path> s = Files.list(fach)) {
            Files.createDirectories(ziel.getParent());
            Files.move(s.findFirst().orElseThrow(), ziel);
        }
        entfernen(fach);
        Files.deleteIfExists(quarantaene().resolve(a.get("id") + ".properties"));
        return json.toJson(karte("pfad", "/" + pfad("/").relativize(ziel)));
    }

    String endgueltigLoeschen(Map<String, String> a) throws IOException {
        Path fach = fach(a.get("id"));
        entfernen(fach);
        Files.deleteIfExists(quarantaene().resolve(a.get("id") + ".properties"));
        return "{}";
    }

    // ── helpers shared with Datenbanken ──────────────────────────────────────

    /** A properties file; empty when it does not exist. */
    static Properties eintrag(Path f) throws IOException {
        Properties p = new Properties();
        if (Files.isRegularFile(f)) {
            try (var r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    static void ablegen(Path f, Properties p) throws IOException {
        Files.createDirectories(f.getParent());
        try (var w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
            p.store(w, null);
        }
    }

    static void entfernen(Path p) throws IOException {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> alle = Files.walk(p)) {
            for (Path x : alle.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(x);
            }
        }
    }

    static long groesse(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) {
            long summe = 0;
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                summe += Files.size(p);
            }
            return summe;
        }
    }

    private static byte[] sha256(byte[] daten) {
        try {
            return java.security.MessageDigest.getInstance("SHA-256").digest(daten);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
