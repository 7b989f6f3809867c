/*
 * The stand-in's mail side, answered from folders under root (node paths):
 *
 *   /var/lib/kastra/mailarchiv/<archiv>/neu/<eingang|ausgang|intern>/*.eml
 *       Mails waiting for the archive service. JOURNAL takes them in order of their modification
 *       time (= arrival time) and name, numbers them, stores each as <tag>/<nr>.eml and appends a
 *       line to journal.jsonl with the chain value
 *       kette(n) = sha256hex(kette(n-1) + "\n" + n + "\n" + tag + "\n" + sha256), starting "".
 *       Envelope, headers and attachment names are read from the mail itself (umschlag
 *       "kopfzeilen"); "X-Spam-Flag: YES" marks spam. Deletions are listed in geloescht.txt.
 *   /var/log/kastra/mailstatistik/sendungen.jsonl, bewertungen.jsonl
 *       One JSON object per line in the shape MAIL_STATISTIK answers with.
 *   /var/spool/postfix/warteschlange/<kennung>.json
 *       One waiting mail: {size, arrivedAt, sender, recipients[], reason, held, active}.
 *   /var/lib/kastra-ersatz/imap/<host>/<benutzer>/
 *       Stands for the source account of an IMAP import: the file "passwort" and one folder per
 *       IMAP folder with .eml files. The import copies what is missing into
 *       /var/vmail/<domain>/<local>/Maildir (INBOX into cur, others into .<Ordner>/cur).
 */
package com.galrono.kastra.stub.agent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class Postablage {

    private static final List<String> RICHTUNGEN = List.of("eingang", "ausgang", "intern");
    private static final Pattern ADRESSE = Pattern.compile("[^\\s<>\"',;:()]+@[^\\s<>\"',;:()]+");
    private static final Pattern DATEINAME = Pattern.compile("filename\\*?=\\s*\"?([^\";\\r\\n]+)\"?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ZAHL = Pattern.compile("\\d{1,18}");
    private static final Pattern TAG = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern KENNUNG = Pattern.compile("[0-9A-Za-z]{5,32}");

    private final Befehle befehle;
    private final Gson json = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    Postablage(Befehle befehle) {
        this.befehle = befehle;
    }

    // ── archive ──────────────────────────────────────────────────────────────

    private Path archiv(Map<String, String> a) {
        String id = a.getOrDefault("archiv", "");
        if (!ZAHL.matcher(id).matches()) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Archiv \"" + id + "\" ist keine Nummer.");
        }
        return befehle.aufKnoten("/var/lib/kastra/mailarchiv/" + id);
    }

    private List<JsonObject> journal(Path d) throws IOException {
        Path j = d.resolve("journal.jsonl");
        List<JsonObject> out = new ArrayList<>();
        if (Files.isRegularFile(j)) {
            for (String z : Files.readAllLines(j, StandardCharsets.UTF_8)) {
                if (!z.isBlank()) {
                    out.add(JsonParser.parseString(z).getAsJsonObject());
                }
            }
        }
        return out;
    }

    /** Takes the waiting mails into the journal. */
    private void einlesen(Path d) throws IOException {
        record Wartend(Path datei, String richtung, FileTime zeit) {}
        List<Wartend> neu = new ArrayList<>();
        for (String r : RICHTUNGEN) {
            Path f = d.resolve("neu").resolve(r);
            if (Files.isDirectory(f)) {
                try (Stream<Path> s = Files.list(f)) {
                    for (Path p : s.filter(x -> x.toString().endsWith(".eml") && Files.isRegularFile(x)).toList()) {
                        neu.add(new Wartend(p, r, Files.getLastModifiedTime(p)));
                    }
                }
            }
        }
        if (neu.isEmpty()) {
            return;
        }
        neu.sort(Comparator.comparing(Wartend::zeit).thenComparing(w -> w.datei().getFileName().toString()));
        List<JsonObject> alt = journal(d);
        long nr = alt.isEmpty() ? 0 : alt.getLast().get("nr").getAsLong();
        String kette = alt.isEmpty() ? "" : alt.getLast().get("kette").getAsString();
        StringBuilder zeilen = new StringBuilder();
        for (Wartend w : neu) {
            byte[] roh = Files.readAllBytes(w.datei());
            Instant zeit = w.zeit().toInstant();
            String tag = zeit.atZone(ZoneId.systemDefault()).toLocalDate().toString();
            String sha = sha256(roh);
            nr++;
            kette = sha256((kette + "\n" + nr + "\n" + tag + "\n" + sha).getBytes(StandardCharsets.UTF_8));
            Files.createDirectories(d.resolve(tag));
            Files.move(w.datei(), d.resolve(tag).resolve(nr + ".eml"));
            zeilen.append(json.toJson(zeile(roh, nr, zeit, tag, sha, kette, w.richtung()))).append('\n');
        }
        Files.writeString(d.resolve("journal.jsonl"), zeilen, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private Map<String, Object> zeile(byte[] roh, long nr, Instant zeit, String tag, String sha, String kette,
                                      String richtung) {
        Map<String, String> kopf = kopf(roh);
        String von = kopf.get("from");
        List<String> absender = adressen(kopf.getOrDefault("return-path", von));
        Set<String> empfaenger = new LinkedHashSet<>();
        for (String h : List.of("to", "cc", "bcc")) {
            empfaenger.addAll(adressen(kopf.get(h)));
        }
        Set<String> anhaenge = new LinkedHashSet<>();
        Matcher m = DATEINAME.matcher(new String(roh, StandardCharsets.ISO_8859_1));
        while (m.find()) {
            anhaenge.add(m.group(1).trim());
        }
        String abs = absender.isEmpty() ? null : absender.getFirst();
        List<Map<String, Object>> bezuege = new ArrayList<>();
        if (!"eingang".equals(richtung) && abs != null) {
            bezuege.add(bezug(abs, "ausgang"));
        }
        if (!"ausgang".equals(richtung)) {
            empfaenger.forEach(e -> bezuege.add(bezug(e, "eingang")));
        }
        Map<String, Object> z = new LinkedHashMap<>();
        z.put("nr", nr);
        z.put("zeit", zeit.toString());
        z.put("tag", tag);
        z.put("sha256", sha);
        z.put("kette", kette);
        z.put("groesse", roh.length);
        z.put("richtung", richtung);
        z.put("kennung", "");
        z.put("umschlag", "kopfzeilen");
        z.put("spam", "yes".equalsIgnoreCase(kopf.getOrDefault("x-spam-flag", "").trim()));
        z.put("absender", abs);
        z.put("empfaenger", List.copyOf(empfaenger));
        z.put("urspruenglich", List.copyOf(empfaenger));
        z.put("von", von);
        z.put("an", kopf.get("to"));
        z.put("cc", kopf.get("cc"));
        z.put("betreff", kopf.get("subject"));
        z.put("messageId", kopf.get("message-id") == null ? null : kopf.get("message-id").trim());
        z.put("datum", datum(kopf.get("date")));
        z.put("anhaenge", List.copyOf(anhaenge));
        z.put("bezuege", bezuege);
        return z;
    }

    private static Map<String, Object> bezug(String adresse, String richtung) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("adresse", adresse);
        b.put("mailbox", null);
        b.put("richtung", richtung);
        return b;
    }

    String journalAntwort(Map<String, String> a) throws IOException {
        Path d = archiv(a);
        einlesen(d);
        long ab = Long.parseLong(a.getOrDefault("ab", "0"));
        int max = Integer.parseInt(a.getOrDefault("max", "500"));
        JsonArray zeilen = new JsonArray();
        boolean mehr = false;
        for (JsonObject z : journal(d)) {
            if (z.get("nr").getAsLong() <= ab) {
                continue;
            }
            if (zeilen.size() == max) {
                mehr = true;
                break;
            }
            zeilen.add(z);
        }
        JsonObject out = new JsonObject();
        out.add("zeilen", zeilen);
        out.addProperty("mehr", mehr);
        out.addProperty("stauMinuten", 0);
        return json.toJson(out);
    }

    byte[] lesen(Map<String, String> a) throws IOException {
        String tag = a.getOrDefault("tag", "");
        String nr = a.getOrDefault("nr", "");
        if (!TAG.matcher(tag).matches() || !ZAHL.matcher(nr).matches()) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Tag oder Nummer ungültig.");
        }
        Path f = archiv(a).resolve(tag).resolve(nr + ".eml");
        if (!Files.isRegularFile(f)) {
            throw new NoSuchFileException("Mail " + tag + "/" + nr);
        }
        return Files.readAllBytes(f);
    }

    /** Checks files and chain of the journal lines up to {@code bis}. */
    String pruefen(Map<String, String> a) throws IOException {
        Path d = archiv(a);
        long bis = Long.parseLong(a.getOrDefault("bis", "0"));
        Set<String> geloescht = geloescht(d);
        List<Map<String, Object>> befunde = new ArrayList<>();
        Map<String, Map<String, Object>> tage = new TreeMap<>();
        String kette = "";
        long zeilen = 0;
        long nachrichten = 0;
        for (JsonObject z : journal(d)) {
            long nr = z.get("nr").getAsLong();
            if (nr > bis) {
                break;
            }
            zeilen++;
            String tag = z.get("tag").getAsString();
            String sha = z.get("sha256").getAsString();
            kette = sha256((kette + "\n" + nr + "\n" + tag + "\n" + sha).getBytes(StandardCharsets.UTF_8));
            if (!kette.equals(z.get("kette").getAsString())) {
                befunde.add(befund(nr, "kette", "Die Zeile schließt nicht an die Kette an."));
            }
            Path f = d.resolve(tag).resolve(nr + ".eml");
            if (Files.isRegularFile(f)) {
                nachrichten++;
                if (!sha256(Files.readAllBytes(f)).equals(sha)) {
                    befunde.add(befund(nr, "datei", "Die Datei passt nicht zu ihrer Prüfsumme."));
                }
            } else if (!geloescht.contains(tag + "/" + nr)) {
                befunde.add(befund(nr, "datei", "Die Datei fehlt, ohne gelöscht zu sein."));
            }
            Map<String, Object> t = tage.computeIfAbsent(tag, x -> new LinkedHashMap<>(Map.of("tag", x, "anzahl", 0L)));
            t.put("nr", nr);
            t.put("anzahl", (Long) t.get("anzahl") + 1);
            t.put("kette", kette);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("zeilen", zeilen);
        out.put("nachrichten", nachrichten);
        out.put("kette", kette);
        out.put("tage", List.copyOf(tage.values()));
        out.put("befunde", befunde);
        return json.toJson(out);
    }

    private static Map<String, Object> befund(long nr, String art, String text) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("nr", nr);
        b.put("art", art);
        b.put("text", text);
        return b;
    }

    private static Set<String> geloescht(Path d) throws IOException {
        Path f = d.resolve("geloescht.txt");
        return Files.isRegularFile(f) ? new LinkedHashSet<>(Files.readAllLines(f)) : Set.of();
    }

    String loeschen(Map<String, String> a) throws IOException {
        Path d = archiv(a);
        StringBuilder vermerk = new StringBuilder();
        long n = 0;
        for (String m : a.getOrDefault("mails", "").split(",")) {
            String[] teil = m.trim().split("/");
            if (teil.length != 2 || !TAG.matcher(teil[0]).matches() || !ZAHL.matcher(teil[1]).matches()) {
                continue;
            }
            if (Files.deleteIfExists(d.resolve(teil[0]).resolve(teil[1] + ".eml"))) {
                n++;
            }
            vermerk.append(teil[0]).append('/').append(teil[1]).append('\n');
        }
        if (!vermerk.isEmpty()) {
            Files.writeString(d.resolve("geloescht.txt"), vermerk, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return json.toJson(Map.of("geloescht", n));
    }

    String aufloesen(Map<String, String> a) throws IOException {
        Path d = archiv(a);
        if (Files.exists(d)) {
            try (Stream<Path> alle = Files.walk(d)) {
                for (Path x : alle.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(x);
                }
            }
        }
        return "{}";
    }

    // ── statistics ───────────────────────────────────────────────────────────

    String statistik(Map<String, String> a) throws IOException {
        Path d = befehle.aufKnoten("/var/log/kastra/mailstatistik");
        JsonObject out = new JsonObject();
        out.add("sendungen", seit(d.resolve("sendungen.jsonl"), "letzteZeit", a.getOrDefault("sendungenSeit", "")));
        out.add("bewertungen", seit(d.resolve("bewertungen.jsonl"), "zeit", a.getOrDefault("bewertungenSeit", "")));
        return json.toJson(out);
    }

    /** The lines whose {@code feld} is at or after {@code seit} (all when empty). */
    private static JsonArray seit(Path f, String feld, String seit) throws IOException {
        Instant ab = seit.isBlank() ? Instant.MIN : Instant.parse(seit);
        JsonArray out = new JsonArray();
        if (Files.isRegularFile(f)) {
            for (String z : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                if (!z.isBlank()) {
                    JsonObject o = JsonParser.parseString(z).getAsJsonObject();
                    if (!Instant.parse(o.get(feld).getAsString()).isBefore(ab)) {
                        out.add(o);
                    }
                }
            }
        }
        return out;
    }

    // ── queue ────────────────────────────────────────────────────────────────

    /** The waiting mails whose sender or a recipient is in {@code domain}. */
    private Map<String, JsonObject> warteschlange(String domain) throws IOException {
        Path d = befehle.aufKnoten("/var/spool/postfix/warteschlange");
        String endung = "@" + domain.toLowerCase(Locale.ROOT);
        Map<String, JsonObject> out = new TreeMap<>();
        if (!Files.isDirectory(d)) {
            return out;
        }
        try (Stream<Path> s = Files.list(d)) {
            for (Path p : s.filter(x -> x.toString().endsWith(".json")).toList()) {
                String id = p.getFileName().toString().replaceFirst("\\.json$", "");
                JsonObject o = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
                List<String> adressen = new ArrayList<>();
                adressen.add(o.has("sender") ? o.get("sender").getAsString() : "");
                if (o.has("recipients")) {
                    o.getAsJsonArray("recipients").forEach(r -> adressen.add(r.getAsString()));
                }
                if (adressen.stream().anyMatch(x -> x.toLowerCase(Locale.ROOT).endsWith(endung))) {
                    o.addProperty("id", id);
                    if (!o.has("size")) o.addProperty("size", Files.size(p));
                    if (!o.has("arrivedAt")) o.addProperty("arrivedAt", Files.getLastModifiedTime(p).toInstant().toString());
                    out.put(id, o);
                }
            }
        }
        return out;
    }

    String queue(Map<String, String> a) throws IOException {
        JsonArray out = new JsonArray();
        warteschlange(a.getOrDefault("domain", "")).values().forEach(out::add);
        return json.toJson(out);
    }

    /** flush lets held mails go again; delete removes them. Only mails of the domain are touched. */
    String queueAktion(Map<String, String> a) throws IOException {
        String action = a.getOrDefault("action", "");
        if (!List.of("flush", "delete").contains(action)) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Aktion \"" + action + "\" unbekannt.");
        }
        Map<String, JsonObject> eigene = warteschlange(a.getOrDefault("domain", ""));
        List<String> auswahl = new ArrayList<>();
        if (Boolean.parseBoolean(a.getOrDefault("alle", "false"))) {
            auswahl.addAll(eigene.keySet());
        } else {
            for (String id : a.getOrDefault("ids", "").split(",")) {
                if (KENNUNG.matcher(id.trim()).matches() && eigene.containsKey(id.trim())) {
                    auswahl.add(id.trim());
                }
            }
        }
        Path d = befehle.aufKnoten("/var/spool/postfix/warteschlange");
        for (String id : auswahl) {
            Path p = d.resolve(id + ".json");
            if ("delete".equals(action)) {
                Files.deleteIfExists(p);
            } else {
                JsonObject o = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
                o.addProperty("held", false);
                Files.writeString(p, json.toJson(o));
            }
        }
        return json.toJson(Map.of("betroffen", auswahl.size(), "kennungen", auswahl));
    }

    // ── IMAP import ──────────────────────────────────────────────────────────

    /** The source account's folder after checking the password. */
    private Path quelle(Map<String, String> a) throws IOException {
        String host = a.getOrDefault("host", "");
        String benutzer = a.getOrDefault("remoteUser", "");
        Path d;
        try {
            d = befehle.aufKnoten("/var/lib/kastra-ersatz/imap/" + host + "/" + benutzer);
        } catch (Befehle.Fehler e) {
            throw new Befehle.Fehler("MAIL_IMPORT_LOGIN_FAILED", "Ungültiger Server oder Benutzer.");
        }
        if (host.isBlank() || benutzer.isBlank() || benutzer.contains("/") || !Files.isDirectory(d)) {
            throw new Befehle.Fehler("MAIL_IMPORT_LOGIN_FAILED",
                    "Der IMAP-Server " + host + ":" + a.get("port") + " kennt das Konto " + benutzer + " nicht.");
        }
        Path pw = d.resolve("passwort");
        if (!Files.isRegularFile(pw) || !Files.readString(pw).strip().equals(a.getOrDefault("remotePassword", ""))) {
            throw new Befehle.Fehler("MAIL_IMPORT_LOGIN_FAILED", "Anmeldung an " + host + " abgelehnt.");
        }
        return d;
    }

    private static List<String> ordner(Path quelle) throws IOException {
        try (Stream<Path> s = Files.list(quelle)) {
            return s.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    String importTest(Map<String, String> a) throws IOException {
        String praefix = a.getOrDefault("remotePrefix", "");
        return json.toJson(Map.of("folders", ordner(quelle(a)).stream().map(o -> praefix + o).toList()));
    }

    String importLauf(Map<String, String> a) throws IOException {
        Path quelle = quelle(a);
        String[] postfach = a.getOrDefault("mailbox", "").split("@");
        if (postfach.length != 2) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Postfach \"" + a.get("mailbox") + "\" ungültig.");
        }
        Path maildir = befehle.aufKnoten("/var/vmail/" + postfach[1] + "/" + postfach[0] + "/Maildir");
        long vorher = zaehlen(maildir);
        StringBuilder ausgabe = new StringBuilder();
        for (String o : ordner(quelle)) {
            Path ziel = "INBOX".equalsIgnoreCase(o) ? maildir.resolve("cur") : maildir.resolve("." + o).resolve("cur");
            Files.createDirectories(ziel);
            int geholt = 0;
            try (Stream<Path> s = Files.list(quelle.resolve(o))) {
                for (Path m : s.filter(x -> x.toString().endsWith(".eml")).toList()) {
                    Path z = ziel.resolve(m.getFileName().toString());
                    if (!Files.exists(z)) {
                        Files.copy(m, z);
                        geholt++;
                    }
                }
            }
            ausgabe.append(o).append(": ").append(geholt).append(" geholt\n");
        }
        return json.toJson(Map.of("before", vorher, "after", zaehlen(maildir), "output", ausgabe.toString()));
    }

    private static long zaehlen(Path maildir) throws IOException {
        if (!Files.isDirectory(maildir)) {
            return 0;
        }
        try (Stream<Path> s = Files.walk(maildir)) {
            return s.filter(Files::isRegularFile).count();
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** The header fields (names in lower case, first occurrence, unfolded). */
    private static Map<String, String> kopf(byte[] roh) {
        String text = new String(roh, StandardCharsets.UTF_8).replace("\r\n", "\n");
        int ende = text.indexOf("\n\n");
        Map<String, String> out = new LinkedHashMap<>();
        String name = null;
        for (String z : (ende < 0 ? text : text.substring(0, ende)).split("\n")) {
            if ((z.startsWith(" ") || z.startsWith("\t")) && name != null) {
                out.computeIfPresent(name, (k, v) -> v + " " + z.strip());
            } else if (z.indexOf(':') > 0) {
                name = z.substring(0, z.indexOf(':')).trim().toLowerCase(Locale.ROOT);
                out.putIfAbsent(name, z.substring(z.indexOf(':') + 1).strip());
            }
        }
        return out;
    }

    private static List<String> adressen(String wert) {
        List<String> out = new ArrayList<>();
        if (wert != null) {
            Matcher m = ADRESSE.matcher(wert);
            while (m.find()) {
                out.add(m.group().toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    private static String datum(String wert) {
        if (wert == null) {
            return null;
        }
        try {
            return ZonedDateTime.parse(wert.replaceAll("\\s*\\([^)]*\\)$", "").trim(),
                    DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String sha256(byte[] daten) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(daten));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
