/*
 * Stand-in for the node agent: the commands of subscription and domain moves, answered on the
 * folder that stands for the node's disk. The backup storage is the share of a "local" storage
 * target named in the last applied NodeState (state.json), taken as a folder on this machine, so
 * stand-ins on one machine reach the same repositories as nodes do through a shared mount. A
 * repository is a folder there named by the repository argument: passwort.sha256 holds the hash of
 * the password the first backup brought, snapshots/<id>/ the copied paths under their node-absolute
 * names, snapshots/<id>.properties the tag and the paths. A database is its folder
 * /var/lib/mysql/<name> (see Datenbanken) with the accounts granted on it (their files under
 * /var/lib/kastra-ersatz/mysql-benutzer, password hash included), WildFly its folders /opt/wildfly
 * and /etc/wildfly (see Anwendungen); both travel like paths. Restore copies a snapshot's paths back
 * to their target paths and the databases with their accounts to their own place with the given
 * charset and collation. Owners are left as they are: the stand-in keeps none.
 */
package com.galrono.kastra.stub.agent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

final class Umzugsablage {

    /** Where the stand-in keeps a database (see Datenbanken). */
    private static final String DATENBANKEN = "/var/lib/mysql/";
    /** Where the stand-in keeps the database accounts (see Datenbanken). */
    private static final String KONTEN = "/var/lib/kastra-ersatz/mysql-benutzer/";
    /** The stand-in's WildFly (see Anwendungen). */
    private static final List<String> WILDFLY = List.of("/opt/wildfly", "/etc/wildfly");
    /** Files larger than this are counted but not searched for references. */
    private static final long SUCHGRENZE = 5 * 1024 * 1024;

    private final Path root;
    /** state.json of the last applied NodeState; null when unknown. */
    private final Path zustand;
    private final Gson json = new GsonBuilder().disableHtmlEscaping().create();

    Umzugsablage(Path root, Path zustand) {
        this.root = root;
        this.zustand = zustand;
    }

    // ── files of a domain move ───────────────────────────────────────────────

    /** DOMAIN_UMZUG_PRUEFEN: size, count, references and the contents of the named folders. */
    String pruefen(Map<String, String> a) throws IOException {
        List<String> muster = liste(a.get("muster"));
        List<Path> auslassen = liste(a.get("auslassen")).stream().map(this::aufKnoten).toList();
        int max = Integer.parseInt(a.getOrDefault("maxTreffer", "10"));
        long groesse = 0;
        int anzahl = 0;
        boolean abgeschnitten = false;
        List<Map<String, String>> treffer = new ArrayList<>();
        List<String> vorhanden = new ArrayList<>();
        Map<String, List<String>> inhalt = new LinkedHashMap<>();
        for (String v : liste(a.get("verzeichnisse"))) {
            Path d = aufKnoten(v);
            if (!Files.exists(d, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            vorhanden.add(v);
            if (Files.isDirectory(d, LinkOption.NOFOLLOW_LINKS)) {
                try (Stream<Path> s = Files.list(d)) {
                    inhalt.put(v, s.map(p -> p.getFileName().toString()).sorted().toList());
                }
            }
            try (Stream<Path> alle = Files.walk(d)) {
                for (Path f : alle.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).toList()) {
                    if (auslassen.stream().anyMatch(f::startsWith)) {
                        continue;
                    }
                    long g = Files.size(f);
                    groesse += g;
                    anzahl++;
                    if (muster.isEmpty() || g > SUCHGRENZE) {
                        continue;
                    }
                    String text = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
                    if (muster.stream().anyMatch(text::contains)) {
                        if (treffer.size() < max) {
                            treffer.add(Map.of("datei", "/" + root.relativize(f)));
                        } else {
                            abgeschnitten = true;
                        }
                    }
                }
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("groesse", groesse);
        m.put("anzahl", anzahl);
        m.put("treffer", treffer);
        m.put("abgeschnitten", abgeschnitten);
        m.put("vorhanden", vorhanden);
        m.put("inhalt", inhalt);
        return json.toJson(m);
    }

    /** DOMAIN_UMZUG_VERSCHIEBEN: each folder to its new place, in the order given; a free place only. */
    String verschieben(ByteString payload) throws IOException {
        List<String> verschoben = new ArrayList<>();
        for (JsonElement e : objekt(payload).getAsJsonArray("verzeichnisse")) {
            JsonObject v = e.getAsJsonObject();
            Path alt = aufKnoten(v.get("alt").getAsString());
            Path neu = aufKnoten(v.get("neu").getAsString());
            if (!Files.exists(alt, LinkOption.NOFOLLOW_LINKS)) {
                throw new NoSuchFileException("/" + root.relativize(alt));
            }
            if (Files.isDirectory(neu, LinkOption.NOFOLLOW_LINKS) && leer(neu)) {
                Files.delete(neu);
            } else if (Files.exists(neu, LinkOption.NOFOLLOW_LINKS)) {
                throw new FileAlreadyExistsException("/" + root.relativize(neu));
            }
            Files.createDirectories(neu.getParent());
            Files.move(alt, neu);
            verschoben.add("/" + root.relativize(neu));
        }
        return json.toJson(Map.of("verschoben", verschoben));
    }

    /** MOVE_CLEANUP: removes the listed node paths; missing ones are skipped. */
    String aufraeumen(Map<String, String> a) throws IOException {
        List<String> entfernt = new ArrayList<>();
        for (String pfad : liste(a.get("paths"))) {
            Path p = aufKnoten(pfad);
            if (p.equals(root)) {
                throw new Befehle.Fehler("VALIDATION_FAILED", "Die Wurzel des Nodes wird nicht gelöscht.");
            }
            if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
                loeschen(p);
                entfernt.add(pfad);
            }
        }
        return json.toJson(Map.of("entfernt", entfernt));
    }

    // ── backup repositories ──────────────────────────────────────────────────

    /** BACKUP_RUN: copies the listed paths into a new snapshot; missing paths are left out. */
    String sichern(Map<String, String> a, ByteString payload) throws IOException {
        JsonObject auftrag = objekt(payload);
        List<String> pfade = new ArrayList<>();
        auftrag.getAsJsonArray("pfade").forEach(e -> pfade.add(e.getAsString()));
        for (String db : namen(auftrag, "datenbanken")) {
            if (!Files.isDirectory(aufKnoten(DATENBANKEN + db))) {
                throw new Befehle.Fehler("NOT_FOUND", "Die Datenbank " + db + " gibt es auf diesem Node nicht.");
            }
            pfade.add(DATENBANKEN + db);
            for (Path konto : konten(aufKnoten(KONTEN), db)) {
                pfade.add(KONTEN + konto.getFileName());
            }
        }
        if (wildfly(auftrag)) {
            pfade.addAll(WILDFLY);
        }
        Path repo = repository(a, true);
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        Path snapshot = repo.resolve("snapshots").resolve(id);
        Files.createDirectories(snapshot);
        List<String> gesichert = new ArrayList<>();
        long[] zaehler = new long[2];
        for (String pfad : pfade) {
            Path quelle = aufKnoten(pfad);
            if (Files.exists(quelle, LinkOption.NOFOLLOW_LINKS)) {
                kopieren(quelle, imSnapshot(snapshot, pfad), zaehler);
                gesichert.add(pfad);
            }
        }
        Properties info = new Properties();
        info.setProperty("tag", a.getOrDefault("tag", ""));
        info.setProperty("zeit", Instant.now().toString());
        info.setProperty("pfade", String.join(",", gesichert));
        try (Writer w = Files.newBufferedWriter(repo.resolve("snapshots").resolve(id + ".properties"),
                StandardCharsets.UTF_8)) {
            info.store(w, null);
        }
        return json.toJson(Map.of("snapshot", id, "pfade", gesichert, "dateien", zaehler[0], "bytes", zaehler[1]));
    }

    /** BACKUP_RESTORE: each path of the snapshot to its target; a path the snapshot lacks is skipped. */
    String wiederherstellen(Map<String, String> a, ByteString payload) throws IOException {
        JsonObject auftrag = objekt(payload);
        Path repo = repository(a, false);
        Path snapshot = innerhalb(repo.resolve("snapshots"), a.getOrDefault("snapshot", ""));
        if (a.getOrDefault("snapshot", "").isBlank() || !Files.isDirectory(snapshot)) {
            throw new Befehle.Fehler("NOT_FOUND", "Snapshot " + a.get("snapshot") + " gibt es im Repository "
                    + a.get("repository") + " nicht.");
        }
        List<String> wiederhergestellt = new ArrayList<>();
        long[] zaehler = new long[2];
        for (JsonElement e : auftrag.getAsJsonArray("pfade")) {
            JsonObject p = e.getAsJsonObject();
            Path quelle = imSnapshot(snapshot, p.get("quelle").getAsString());
            if (!Files.exists(quelle, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            kopieren(quelle, aufKnoten(p.get("ziel").getAsString()), zaehler);
            wiederhergestellt.add(p.get("ziel").getAsString());
        }
        if (auftrag.has("datenbanken")) {
            for (JsonElement e : auftrag.getAsJsonArray("datenbanken")) {
                JsonObject db = e.getAsJsonObject();
                String pfad = DATENBANKEN + dbName(db.get("name").getAsString());
                Path quelle = imSnapshot(snapshot, pfad);
                if (!Files.isDirectory(quelle)) {
                    throw new Befehle.Fehler("NOT_FOUND", "Der Snapshot enthält die Datenbank "
                            + db.get("name").getAsString() + " nicht.");
                }
                Path ziel = aufKnoten(pfad);
                kopieren(quelle, ziel, zaehler);
                for (Path konto : konten(imSnapshot(snapshot, KONTEN), db.get("name").getAsString())) {
                    kopieren(konto, aufKnoten(KONTEN + konto.getFileName()), zaehler);
                }
                String charset = db.has("charset") ? db.get("charset").getAsString() : "";
                if (!charset.isEmpty()) {
                    Files.writeString(ziel.resolve("db.opt"), "default-character-set=" + charset
                            + "\ndefault-collation=" + db.get("collation").getAsString() + "\n");
                }
                wiederhergestellt.add(pfad);
            }
        }
        if (wildfly(auftrag)) {
            for (String pfad : WILDFLY) {
                Path quelle = imSnapshot(snapshot, pfad);
                if (Files.exists(quelle, LinkOption.NOFOLLOW_LINKS)) {
                    kopieren(quelle, aufKnoten(pfad), zaehler);
                    wiederhergestellt.add(pfad);
                }
            }
        }
        return json.toJson(Map.of("wiederhergestellt", wiederhergestellt, "dateien", zaehler[0], "bytes", zaehler[1]));
    }

    /** BACKUP_REPO_DELETE: the whole repository folder. */
    String repositoryLoeschen(Map<String, String> a) throws IOException {
        loeschen(innerhalb(speicher(), pflicht(a, "repository")));
        return "{}";
    }

    /**
     * The repository folder. The first backup creates it with the hash of its password; every later
     * use must bring the same password.
     */
    private Path repository(Map<String, String> a, boolean anlegen) throws IOException {
        String name = pflicht(a, "repository");
        Path repo = innerhalb(speicher(), name);
        Path passwort = repo.resolve("passwort.sha256");
        String hash = sha256(pflicht(a, "password"));
        if (!Files.exists(passwort)) {
            if (!anlegen) {
                throw new Befehle.Fehler("NOT_FOUND", "Das Repository " + name + " gibt es nicht.");
            }
            Files.createDirectories(repo);
            Files.writeString(passwort, hash);
        } else if (!hash.equals(Files.readString(passwort).trim())) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Das Passwort passt nicht zum Repository " + name + ".");
        }
        return repo;
    }

    /** The share of the storage target in the applied state, as a folder on this machine. */
    private Path speicher() throws IOException {
        JsonObject storage = null;
        if (zustand != null && Files.exists(zustand)) {
            JsonObject s = JsonParser.parseString(Files.readString(zustand)).getAsJsonObject();
            storage = s.has("storage") ? s.getAsJsonObject("storage") : null;
        }
        if (storage == null) {
            throw new Befehle.Fehler("CONFLICT", "Auf diesem Node ist kein Sicherungsspeicher eingebunden.");
        }
        String typ = storage.has("type") ? storage.get("type").getAsString() : "";
        String pfad = storage.has("sharePath") ? storage.get("sharePath").getAsString() : "";
        if (!"local".equals(typ)) {
            throw new Befehle.Fehler("INTERNAL_ERROR",
                    "Sicherungsspeicher der Art " + typ + " wird vom Ersatz-Agent nicht unterstützt.");
        }
        if (!pfad.startsWith("/")) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Der Sicherungsspeicher hat keinen absoluten Pfad: " + pfad);
        }
        Path p = Path.of(pfad).normalize();
        Files.createDirectories(p);
        return p;
    }

    /** The database names of a backup. */
    private static List<String> namen(JsonObject auftrag, String feld) {
        List<String> out = new ArrayList<>();
        if (auftrag.has(feld)) {
            auftrag.getAsJsonArray(feld).forEach(e -> out.add(dbName(e.getAsString())));
        }
        return out;
    }

    /** A plain name, never a path. */
    private static String dbName(String name) {
        if (!name.matches("[A-Za-z0-9_$-]+")) {
            throw new Befehle.Fehler("VALIDATION_FAILED", "Datenbank \"" + name + "\" ist kein gültiger Name.");
        }
        return name;
    }

    /** The account files in the folder that are granted on the database. */
    private static List<Path> konten(Path ordner, String db) throws IOException {
        if (!Files.isDirectory(ordner)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(ordner)) {
            List<Path> out = new ArrayList<>();
            for (Path f : s.sorted().toList()) {
                if (db.equals(Anwendungen.eintrag(f).getProperty("database"))) {
                    out.add(f);
                }
            }
            return out;
        }
    }

    private static boolean wildfly(JsonObject auftrag) {
        return auftrag.has("wildfly") && auftrag.get("wildfly").getAsBoolean();
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private Path aufKnoten(String pfad) {
        return innerhalb(root, pfad);
    }

    /** Where a node path lies in a snapshot. */
    private Path imSnapshot(Path snapshot, String pfad) {
        return snapshot.resolve(root.relativize(aufKnoten(pfad)).toString());
    }

    private static Path innerhalb(Path basis, String pfad) {
        Path p = basis.resolve((pfad == null ? "" : pfad).replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(basis)) {
            throw new Befehle.Fehler("FILE_PATH_OUTSIDE_HOME", "Der Pfad " + pfad + " liegt außerhalb des erlaubten Bereichs.");
        }
        return p;
    }

    private static String pflicht(Map<String, String> a, String name) {
        String wert = a.getOrDefault(name, "");
        if (wert.isBlank()) {
            throw new Befehle.Fehler("VALIDATION_FAILED", name + " fehlt.");
        }
        return wert;
    }

    private static List<String> liste(String kommaGetrennt) {
        return kommaGetrennt == null ? List.of()
                : Arrays.stream(kommaGetrennt.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    private static JsonObject objekt(ByteString payload) {
        String text = payload.toStringUtf8();
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static boolean leer(Path d) throws IOException {
        try (Stream<Path> s = Files.list(d)) {
            return s.findAny().isEmpty();
        }
    }

    /** Copies a file or a folder tree over what is there; zaehler counts files and bytes. */
    private static void kopieren(Path von, Path nach, long[] zaehler) throws IOException {
        try (Stream<Path> alle = Files.walk(von)) {
            for (Path p : alle.toList()) {
                Path z = nach.resolve(von.relativize(p).toString());
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(z);
                    continue;
                }
                Files.createDirectories(z.getParent());
                Files.copy(p, z, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES,
                        LinkOption.NOFOLLOW_LINKS);
                zaehler[0]++;
                if (Files.isRegularFile(z, LinkOption.NOFOLLOW_LINKS)) {
                    zaehler[1] += Files.size(z);
                }
            }
        }
    }

    private static void loeschen(Path p) throws IOException {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> alle = Files.walk(p)) {
            for (Path x : alle.sorted(java.util.Comparator.reverseOrder()).toList()) {
                Files.delete(x);
            }
        }
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
