/*
 * The stand-in's MariaDB and phpMyAdmin, answered from folders under root (node paths):
 *
 *   /var/lib/mysql/<datenbank>/
 *       One folder per database, with db.opt (charset, collation); DB_SIZES sums the files in it.
 *   /var/lib/kastra-ersatz/mysql-benutzer/<benutzer>.properties
 *       One account: database, hosts, grants and the SHA-256 of its password. DB_ZUGRIFF_TEST
 *       compares a given password with it. An applied state creates the accounts its databases
 *       name that are missing here (hosts and grants, no password); the DB_USER commands change
 *       existing ones. A backup of a database carries its account files (see Umzugsablage).
 *       CONTAINER_DB_STATUS looks up the databases and accounts it is given here, and the
 *       container unit among the recorded units.
 *   /var/lib/kastra-ersatz/pma/<token>.properties
 *       One phpMyAdmin session from PMA_OPEN: database, user, expiry. PMA_PROXY signs on with
 *       kastra-signon.php?token=…, which sets the cookie phpMyAdmin=<token>; every other page
 *       needs that cookie and a session that has not expired. PMA_CLOSE removes the session.
 */
package com.galrono.kastra.stub.agent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class Datenbanken {

    /** Names of databases and accounts, as the panel normalizes them. */
    private static final Pattern BEZEICHNER = Pattern.compile("[a-z0-9_]{1,64}");
    private static final Pattern TOKEN = Pattern.compile("[0-9a-f]{32}");
    private static final String SIGNON = "/kastra-signon.php";
    private static final String KEKS = "phpMyAdmin";

    private final Befehle befehle;
    private final Gson json = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom zufall = new SecureRandom();

    Datenbanken(Befehle befehle) {
        this.befehle = befehle;
    }

    // ── databases ────────────────────────────────────────────────────────────

    private Path datenbank(String name) {
        return befehle.aufKnoten("/var/lib/mysql/" + bezeichner(name, "Datenbank"));
    }

    private Path konto(String name) {
        return befehle.aufKnoten("/var/lib/kastra-ersatz/mysql-benutzer/" + bezeichner(name, "Benutzer") + ".properties");
    }

    private static String bezeichner(String wert, String was) {
        if (wert == null || !BEZEICHNER.matcher(wert).matches()) {
            throw new Befehle.Fehler("VALIDATION_FAILED", was + " \"" + wert + "\" ist kein gültiger Name.");
        }
        return wert;
    }

    /** CREATE DATABASE IF NOT EXISTS. */
    String anlegen(Map<String, String> a) throws IOException {
        Path d = Files.createDirectories(datenbank(a.get("name")));
        // When the folder already exists, this stub still rewrites db.opt with the given or
        // default charset and collation. MariaDB's CREATE DATABASE IF NOT EXISTS instead leaves an
        // existing database and its options unchanged and only issues a warning.
        Files.writeString(d.resolve("db.opt"), "default-character-set=" + a.getOrDefault("charset", "utf8mb4")
                + "\ndefault-collation=" + a.getOrDefault("collation", "utf8mb4_unicode_ci") + "\n");
        return json.toJson(Map.of("name", a.get("name")));
    }

    String loeschen(Map<String, String> a) throws IOException {
        Anwendungen.entfernen(datenbank(a.get("name")));
        return "{}";
    }

    /** Creates or changes an account; without a password the old one stays. */
    String kontoSetzen(Map<String, String> a) throws IOException {
        Path f = konto(a.get("username"));
        Properties p = Anwendungen.eintrag(f);
        p.setProperty("database", bezeichner(a.get("database"), "Datenbank"));
        p.setProperty("hosts", a.getOrDefault("hosts", "localhost"));
        p.setProperty("grants", a.getOrDefault("grants", "ALL"));
        String passwort = a.get("password");
        if (passwort != null && !passwort.isEmpty()) {
            p.setProperty("passwort", sha256(passwort));
        }
        Anwendungen.ablegen(f, p);
        return "{}";
    }

    /** Creates the accounts of a database in the applied state that are missing here (as after a move). */
    void kontenAusZustand(com.galrono.kastra.grpc.v1.Database db) throws IOException {
        for (var u : db.getUsersList()) {
            if (Files.isRegularFile(konto(u.getUsername()))) {
                continue;
            }
            Map<String, String> a = new LinkedHashMap<>();
            a.put("database", db.getName());
            a.put("username", u.getUsername());
            if (u.getAllowedHostsCount() > 0) {
                a.put("hosts", String.join(",", u.getAllowedHostsList()));
            }
            if (u.getGrantsCount() > 0) {
                a.put("grants", String.join(",", u.getGrantsList()));
            }
            kontoSetzen(a);
        }
    }

    String hostsSetzen(Map<String, String> a) throws IOException {
        if (!Files.isRegularFile(konto(a.get("username")))) {
            throw new Befehle.Fehler("NOT_FOUND", "Das Konto " + a.get("username") + " gibt es auf diesem Node nicht.");
        }
        return kontoSetzen(a);
    }

    String kontoLoeschen(Map<String, String> a) throws IOException {
        Files.deleteIfExists(konto(a.get("username")));
        return "{}";
    }

    /** {name: bytes} for every database folder. */
    String groessen() throws IOException {
        Map<String, Long> out = new LinkedHashMap<>();
        Path d = befehle.aufKnoten("/var/lib/mysql");
        if (Files.isDirectory(d)) {
            try (Stream<Path> s = Files.list(d)) {
                for (Path db : s.filter(Files::isDirectory).sorted().toList()) {
                    out.put(db.getFileName().toString(), Anwendungen.groesse(db));
                }
            }
        }
        return json.toJson(out);
    }

    /** What the node holds for one database: whether it exists and its accounts. */
    String zugriffStatus(Map<String, String> a) throws IOException {
        String name = bezeichner(a.get("database"), "Datenbank");
        List<Map<String, Object>> konten = new ArrayList<>();
        Path d = befehle.aufKnoten("/var/lib/kastra-ersatz/mysql-benutzer");
        if (Files.isDirectory(d)) {
            try (Stream<Path> s = Files.list(d)) {
                for (Path f : s.sorted().toList()) {
                    Properties p = Anwendungen.eintrag(f);
                    if (name.equals(p.getProperty("database"))) {
                        Map<String, Object> k = new LinkedHashMap<>();
                        k.put("username", f.getFileName().toString().replace(".properties", ""));
                        k.put("hosts", liste(p.getProperty("hosts", "")));
                        k.put("grants", liste(p.getProperty("grants", "")));
                        konten.add(k);
                    }
                }
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("vorhanden", Files.isDirectory(datenbank(name)));
        m.put("benutzer", konten);
        return json.toJson(m);
    }

    /**
     * CONTAINER_DB_STATUS: for the n-th database and n-th user of the comma lists, whether the
     * database and the account exist here; and whether the unit (given with its systemd folder) is
     * recorded under /var/lib/kastra-ersatz/units.
     */
    String containerStatus(Map<String, String> a) {
        List<String> dbs = liste(a.getOrDefault("databases", ""));
        List<String> benutzer = liste(a.getOrDefault("usernames", ""));
        List<Map<String, Object>> links = new ArrayList<>();
        for (int i = 0; i < dbs.size(); i++) {
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("database", dbs.get(i));
            l.put("username", i < benutzer.size() ? benutzer.get(i) : "");
            l.put("datenbankVorhanden", Files.isDirectory(datenbank(dbs.get(i))));
            l.put("kontoVorhanden", i < benutzer.size() && Files.isRegularFile(konto(benutzer.get(i))));
            links.add(l);
        }
        String unit = Path.of(a.getOrDefault("unit", "")).getFileName().toString();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("unit", unit);
        m.put("unitVorhanden", !unit.isEmpty()
                && Files.isRegularFile(befehle.aufKnoten("/var/lib/kastra-ersatz/units/" + unit + ".properties")));
        m.put("verknuepfungen", links);
        return json.toJson(m);
    }

    /** A login attempt: the account must exist for this database, and a given password must match. */
    String zugriffTest(Map<String, String> a) throws IOException {
        String name = bezeichner(a.get("database"), "Datenbank");
        String benutzer = bezeichner(a.get("username"), "Benutzer");
        Properties p = Anwendungen.eintrag(konto(benutzer));
        String passwort = a.get("password");
        boolean ok;
        String meldung;
        // This login check compares only the account's stored database name and password hash and
        // never looks at its hosts or grants. MariaDB also matches the connecting client's host
        // against the account's allowed hosts before it accepts a login.
        if (p.isEmpty()) {
            ok = false;
            meldung = "Das Konto " + benutzer + " gibt es auf diesem Node nicht.";
        } else if (!Files.isDirectory(datenbank(name))) {
            ok = false;
            meldung = "Die Datenbank " + name + " gibt es auf diesem Node nicht.";
        } else if (!name.equals(p.getProperty("database"))) {
            ok = false;
            meldung = benutzer + " hat keine Rechte an " + name + ".";
        } else if (passwort == null || passwort.isEmpty()) {
            ok = true;
            meldung = "Das Konto " + benutzer + " besteht; ohne Passwort wurde keine Anmeldung versucht.";
        } else {
            ok = sha256(passwort).equals(p.getProperty("passwort"));
            meldung = ok ? "Anmeldung als " + benutzer + " an " + name + " gelungen."
                    : "Anmeldung als " + benutzer + " abgelehnt: das Passwort stimmt nicht.";
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", ok);
        m.put("meldung", meldung);
        m.put("hosts", liste(p.getProperty("hosts", "")));
        return json.toJson(m);
    }

    /** Whether the account exists for the database and the password matches (used by APP_INSTALL). */
    boolean anmelden(String datenbank, String benutzer, String passwort) throws IOException {
        Properties p = Anwendungen.eintrag(konto(benutzer));
        return Files.isDirectory(datenbank(datenbank)) && datenbank.equals(p.getProperty("database"))
                && passwort != null && sha256(passwort).equals(p.getProperty("passwort"));
    }

    // ── phpMyAdmin ───────────────────────────────────────────────────────────

    private Path sitzung(String token) {
        if (token == null || !TOKEN.matcher(token).matches()) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Das Token ist ungültig.");
        }
        return befehle.aufKnoten("/var/lib/kastra-ersatz/pma/" + token + ".properties");
    }

    String pmaOeffnen(Map<String, String> a) throws IOException {
        String name = bezeichner(a.get("database"), "Datenbank");
        if (!Files.isDirectory(datenbank(name))) {
            throw new Befehle.Fehler("NOT_FOUND", "Die Datenbank " + name + " gibt es auf diesem Node nicht.");
        }
        byte[] b = new byte[16];
        zufall.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        long ablauf = Instant.now().getEpochSecond() + Long.parseLong(a.getOrDefault("ttlSeconds", "1800"));
        Properties p = new Properties();
        p.setProperty("database", name);
        p.setProperty("username", "pma_" + token.substring(0, 8));
        p.setProperty("expiresAt", String.valueOf(ablauf));
        p.setProperty("setUser", a.getOrDefault("setUser", "false"));
        p.setProperty("comment", a.getOrDefault("comment", ""));
        Anwendungen.ablegen(sitzung(token), p);
        return json.toJson(Map.of("username", p.getProperty("username"), "token", token, "expiresAt", ablauf));
    }

    String pmaSchliessen(Map<String, String> a) throws IOException {
        Files.deleteIfExists(sitzung(a.get("token")));
        return "{}";
    }

    /** One browser request: {methode, pfad, kopf: name→[werte], rumpf (Base64), adresse}. */
    String pmaDurchreichen(Map<String, String> a, byte[] payload) throws IOException {
        JsonObject anfrage = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        String pfad = anfrage.has("pfad") ? anfrage.get("pfad").getAsString() : "/";
        String basis = a.getOrDefault("basis", "");
        if (pfad.startsWith(SIGNON)) {
            String token = abfrageWert(pfad, "token");
            Properties s = gueltigeSitzung(token);
            if (s == null) {
                return antwort(403, Map.of("Content-Type", List.of("text/html; charset=utf-8")),
                        "<h1>phpMyAdmin</h1><p>Die Anmeldung ist abgelaufen oder unbekannt.</p>");
            }
            return antwort(302, Map.of("Location", List.of(basis + "/index.php"),
                    "Set-Cookie", List.of(KEKS + "=" + token + "; Path=" + basis + "/; HttpOnly; SameSite=Lax")), "");
        }
        Properties s = gueltigeSitzung(keks(anfrage));
        if (s == null) {
            return antwort(401, Map.of("Content-Type", List.of("text/html; charset=utf-8")),
                    "<h1>phpMyAdmin</h1><p>Nicht angemeldet. Öffne phpMyAdmin über die Datenbank im Panel.</p>");
        }
        // Every signed-in request gets this one fixed HTML page in this stub, whatever its path or
        // method, and the request body is never read. phpMyAdmin instead serves its own interface
        // page for each path.
        return antwort(200, Map.of("Content-Type", List.of("text/html; charset=utf-8")),
                "<h1>phpMyAdmin</h1><p>Datenbank " + s.getProperty("database") + ", angemeldet als "
                        + s.getProperty("username") + ".</p><p>" + anfrage.get("methode").getAsString() + " "
                        + pfad.replace("<", "&lt;") + "</p>");
    }

    private Properties gueltigeSitzung(String token) throws IOException {
        if (token == null || !TOKEN.matcher(token).matches()) {
            return null;
        }
        Properties p = Anwendungen.eintrag(sitzung(token));
        if (p.isEmpty() || Long.parseLong(p.getProperty("expiresAt", "0")) < Instant.now().getEpochSecond()) {
            return null;
        }
        return p;
    }

    private static String keks(JsonObject anfrage) {
        if (!anfrage.has("kopf")) {
            return null;
        }
        for (var e : anfrage.getAsJsonObject("kopf").entrySet()) {
            if (!e.getKey().equalsIgnoreCase("Cookie")) {
                continue;
            }
            for (var wert : e.getValue().getAsJsonArray()) {
                for (String k : wert.getAsString().split(";")) {
                    String[] nw = k.trim().split("=", 2);
                    if (nw.length == 2 && nw[0].equals(KEKS)) {
                        return nw[1];
                    }
                }
            }
        }
        return null;
    }

    private static String abfrageWert(String pfad, String name) {
        int q = pfad.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String teil : pfad.substring(q + 1).split("&")) {
            if (teil.startsWith(name + "=")) {
                return teil.substring(name.length() + 1);
            }
        }
        return null;
    }

    private String antwort(int status, Map<String, List<String>> kopf, String rumpf) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("kopf", kopf);
        m.put("rumpfBase64", Base64.getEncoder().encodeToString(rumpf.getBytes(StandardCharsets.UTF_8)));
        return json.toJson(m);
    }

    private static List<String> liste(String kommaGetrennt) {
        return Arrays.stream(kommaGetrennt.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
