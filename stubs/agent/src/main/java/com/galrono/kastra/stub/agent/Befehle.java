/*
 * Stand-in for the node agent: answers RunCommand. A local folder (root) stands for the node's
 * disk, so a node path /home/u/www is root/home/u/www. The file manager commands work there for
 * real: their paths are relative to home + root from the arguments, as FileEndpoints sends them;
 * deleted entries go to a trash folder per Unix user under root/.kastra/papierkorb, unfinished
 * uploads wait in root/.kastra/uploads. PATH_BROWSE, LOG_READ and TailLog take node-absolute paths.
 * Commands whose caller only needs success, or an empty list or object, get neutral JSON (the
 * stand-in has no databases, certificates, mail queue or runtimes to report). Everything else is
 * answered with an Error whose message says "nicht unterstützt".
 */
package com.galrono.kastra.stub.agent;

import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.Error;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

final class Befehle {

    /** Largest part of a file FILE_READ returns for the editor. */
    private static final int LESEGRENZE = 5 * 1024 * 1024;
    /** Most entries PATH_BROWSE lists. */
    private static final int HOECHSTENS = 1000;

    private final Path root;
    private final Gson json = new GsonBuilder().disableHtmlEscaping().create();

    Befehle(Path root) {
        this.root = root;
    }

    /** A refusal with an ErrorCode name the panel knows. */
    static final class Fehler extends RuntimeException {
        final String code;

        Fehler(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    CommandResult ausfuehren(RunCommand cmd) {
        CommandResult.Builder r = CommandResult.newBuilder().setCommandId(cmd.getCommandId());
        try {
            String antwort = antwort(cmd.getType(), cmd.getArgsMap(), cmd.getPayload());
            r.setSuccess(true).setPayload(ByteString.copyFromUtf8(antwort));
        } catch (Fehler f) {
            r.setError(fehler(f.code, f.getMessage()));
        } catch (NoSuchFileException e) {
            r.setError(fehler("NOT_FOUND", "Nicht vorhanden: " + e.getFile()));
        } catch (FileAlreadyExistsException e) {
            r.setError(fehler("CONFLICT", "Schon vorhanden: " + e.getFile()));
        } catch (IOException | RuntimeException e) {
            r.setError(fehler("FILE_OPERATION_FAILED", e.toString()));
        }
        Instant jetzt = Instant.now();
        return r.setFinishedAt(Timestamp.newBuilder().setSeconds(jetzt.getEpochSecond()).setNanos(jetzt.getNano()))
                .build();
    }

    static Error fehler(String code, String message) {
        return Error.newBuilder().setCode(code).setMessage(message).build();
    }

    private String antwort(CommandType type, Map<String, String> a, ByteString payload) throws IOException {
        return switch (type) {
            case COMMAND_FILE_LIST -> liste(a);
            case COMMAND_FILE_READ -> lesen(a);
            case COMMAND_FILE_WRITE -> schreiben(a, payload);
            case COMMAND_FILE_MKDIR -> {
                Path d = Files.createDirectories(innerhalb(basis(a), a.get("path")));
                yield json.toJson(Map.of("path", anzeige(basis(a), d)));
            }
            case COMMAND_FILE_MOVE, COMMAND_FILE_COPY -> verschieben(a, type == CommandType.COMMAND_FILE_COPY);
            case COMMAND_FILE_CHMOD -> rechte(a);
            case COMMAND_FILE_DELETE -> wegwerfen(a);
            case COMMAND_FILE_DOWNLOAD -> herunterladen(a);
            case COMMAND_FILE_UPLOAD -> hochladen(a, payload);
            case COMMAND_FILE_UPLOAD_ABORT -> {
                Files.deleteIfExists(upload(a));
                yield "{}";
            }
            case COMMAND_TRASH_LIST -> papierkorb(a);
            case COMMAND_TRASH_RESTORE -> zurueckholen(a);
            case COMMAND_TRASH_EMPTY -> leeren(a);
            case COMMAND_PATH_BROWSE -> durchsuchen(a);
            case COMMAND_LOG_READ -> logLesen(a);
            case COMMAND_DKIM_ROTATE -> dkim();
            // Only success counts for these callers.
            case COMMAND_DB_CREATE, COMMAND_DB_DROP, COMMAND_DB_USER_UPSERT, COMMAND_DB_USER_HOSTS,
                    COMMAND_DB_USER_DROP, COMMAND_PMA_CLOSE, COMMAND_NODE_RESTART, COMMAND_WILDFLY_USER,
                    COMMAND_QUARANTINE_RESTORE, COMMAND_QUARANTINE_DELETE, COMMAND_CROWDSEC_UNBAN,
                    COMMAND_DNS_TXT_SETZEN, COMMAND_MOVE_CLEANUP -> "{}";
            // Lists the stand-in has nothing for.
            case COMMAND_FTP_LOG, COMMAND_WAF_HITS, COMMAND_TRAFFIC_COLLECT, COMMAND_MAIL_QUEUE,
                    COMMAND_CERT_LIST -> "[]";
            // Status objects: nothing installed, nothing to report.
            case COMMAND_DB_SIZES, COMMAND_DB_ZUGRIFF_STATUS, COMMAND_CONTAINER_DB_STATUS,
                    COMMAND_PANEL_CERT_STATUS, COMMAND_MAIL_CERT_STATUS, COMMAND_FTP_CERT_STATUS,
                    COMMAND_AV_STATUS, COMMAND_NODE_VERSIONS, COMMAND_PODMAN_STATUS -> "{}";
            case COMMAND_PHP_VERSIONS -> "{\"fassungen\":[]}";
            case COMMAND_COMPONENT_STATUS -> "{\"komponenten\":[]}";
            case COMMAND_PACKAGE_VERSIONS -> "{\"pakete\":[],\"quelleAktiv\":false,\"laeuftGrade\":false}";
            case COMMAND_BESTAND -> "{\"pakete\":[]}";
            default -> throw new Fehler("INTERNAL_ERROR",
                    type.name() + " wird vom Ersatz-Agent nicht unterstützt.");
        };
    }

    // ── paths ────────────────────────────────────────────────────────────────

    /** A node-absolute path (/var/log/x) inside the folder that stands for the node's disk. */
    Path aufKnoten(String pfad) {
        return innerhalb(root, pfad);
    }

    /** The file manager's top: home, then the vhost's folder in it when root is set. */
    private Path basis(Map<String, String> a) {
        return innerhalb(innerhalb(root, a.getOrDefault("home", "")), a.getOrDefault("root", ""));
    }

    private static Path innerhalb(Path basis, String pfad) {
        Path p = basis.resolve((pfad == null ? "" : pfad).replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(basis)) {
            throw new Fehler("FILE_PATH_OUTSIDE_HOME", "Der Pfad " + pfad + " liegt außerhalb des erlaubten Bereichs.");
        }
        return p;
    }

    /** The path as the caller sees it: "/" for the top itself. */
    private static String anzeige(Path basis, Path p) {
        return "/" + basis.relativize(p).toString().replace('\\', '/');
    }

    private static Map<String, Object> eintrag(Path basis, Path p) throws IOException {
        PosixFileAttributes at = Files.readAttributes(p, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", p.equals(basis) ? "/" : p.getFileName().toString());
        m.put("path", anzeige(basis, p));
        m.put("directory", Files.isDirectory(p));
        m.put("symlink", at.isSymbolicLink());
        m.put("linkTarget", at.isSymbolicLink() ? Files.readSymbolicLink(p).toString() : "");
        m.put("size", at.size());
        m.put("modified", at.lastModifiedTime().toInstant().toString());
        m.put("modeOctal", String.format("%03o", modus(at.permissions())));
        m.put("owner", at.owner().getName());
        m.put("group", at.group().getName());
        m.put("readable", Files.isReadable(p));
        m.put("writable", Files.isWritable(p));
        return m;
    }

    private static List<Map<String, Object>> eintraege(Path basis, Path d, int grenze) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(d)) {
            for (Path p : s.sorted(Comparator.comparing((Path x) -> !Files.isDirectory(x))
                    .thenComparing(x -> x.getFileName().toString())).limit(grenze).toList()) {
                out.add(eintrag(basis, p));
            }
        }
        return out;
    }

    // ── file manager ─────────────────────────────────────────────────────────

    private String liste(Map<String, String> a) throws IOException {
        Path basis = basis(a);
        Path d = innerhalb(basis, a.get("path"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", anzeige(basis, d));
        m.put("entries", eintraege(basis, d, Integer.MAX_VALUE));
        return json.toJson(m);
    }

    private String lesen(Map<String, String> a) throws IOException {
        Path basis = basis(a);
        Path f = innerhalb(basis, a.get("path"));
        long groesse = Files.size(f);
        byte[] inhalt;
        try (RandomAccessFile raf = new RandomAccessFile(f.toFile(), "r")) {
            inhalt = new byte[(int) Math.min(groesse, LESEGRENZE)];
            raf.readFully(inhalt);
        }
        boolean binaer = false;
        for (int i = 0; i < Math.min(inhalt.length, 8000) && !binaer; i++) {
            binaer = inhalt[i] == 0;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", anzeige(basis, f));
        m.put("content", Base64.getEncoder().encodeToString(inhalt));
        m.put("encoding", binaer ? "binary" : "utf-8");
        m.put("truncated", groesse > inhalt.length);
        m.put("size", groesse);
        return json.toJson(m);
    }

    private String schreiben(Map<String, String> a, ByteString payload) throws IOException {
        Path basis = basis(a);
        Path f = innerhalb(basis, a.get("path"));
        Files.createDirectories(f.getParent());
        Files.write(f, payload.toByteArray());
        return json.toJson(Map.of("path", anzeige(basis, f), "size", payload.size()));
    }

    /** Into target when it is a folder, else to the name target. */
    private String verschieben(Map<String, String> a, boolean kopieren) throws IOException {
        Path basis = basis(a);
        Path quelle = innerhalb(basis, a.get("path"));
        Path ziel = innerhalb(basis, a.get("target"));
        if (Files.isDirectory(ziel)) {
            ziel = ziel.resolve(quelle.getFileName());
        }
        if (ziel.startsWith(quelle)) {
            throw new Fehler("FILE_OPERATION_FAILED", "Quelle und Ziel überschneiden sich.");
        }
        if (!kopieren) {
            Files.move(quelle, ziel);
        } else {
            try (Stream<Path> alle = Files.walk(quelle)) {
                for (Path p : alle.toList()) {
                    Files.copy(p, ziel.resolve(quelle.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        return json.toJson(Map.of("path", anzeige(basis, ziel)));
    }

    private String rechte(Map<String, String> a) throws IOException {
        Path basis = basis(a);
        Path p = innerhalb(basis, a.get("path"));
        int modus;
        try {
            modus = Integer.parseInt(a.getOrDefault("mode", ""), 8);
        } catch (NumberFormatException e) {
            throw new Fehler("VALIDATION_FAILED", "Ungültige Rechte: " + a.get("mode"));
        }
        Set<PosixFilePermission> rechte = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] alle = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
        for (int i = 0; i < 9; i++) {
            if ((modus & (1 << (8 - i))) != 0) {
                rechte.add(alle[i]);
            }
        }
        try (Stream<Path> ziele = Boolean.parseBoolean(a.get("recursive")) ? Files.walk(p) : Stream.of(p)) {
            for (Path z : ziele.toList()) {
                Files.setPosixFilePermissions(z, rechte);
            }
        }
        return json.toJson(Map.of("path", anzeige(basis, p), "mode", String.format("%03o", modus)));
    }

    private static int modus(Set<PosixFilePermission> rechte) {
        int m = 0;
        for (PosixFilePermission r : rechte) {
            m |= 1 << (8 - r.ordinal());
        }
        return m;
    }

    private String herunterladen(Map<String, String> a) throws IOException {
        Path f = innerhalb(basis(a), a.get("path"));
        long ab = Long.parseLong(a.getOrDefault("offset", "0"));
        long groesse = Files.size(f);
        byte[] teil = new byte[(int) Math.max(0, Math.min(groesse - ab, Long.parseLong(a.getOrDefault("maxBytes", "12582912"))))];
        try (RandomAccessFile raf = new RandomAccessFile(f.toFile(), "r")) {
            raf.seek(ab);
            raf.readFully(teil);
        }
        return json.toJson(Map.of("content", Base64.getEncoder().encodeToString(teil),
                "complete", ab + teil.length >= groesse, "size", groesse));
    }

    private Path upload(Map<String, String> a) {
        return root.resolve(".kastra/uploads").resolve(a.getOrDefault("uploadId", "").replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    /** Each part is written at its offset into a waiting file; the final part moves it into place. */
    private String hochladen(Map<String, String> a, ByteString payload) throws IOException {
        Path basis = basis(a);
        Path ziel = innerhalb(basis, a.get("path"));
        Path teil = upload(a);
        Files.createDirectories(teil.getParent());
        long ab = Long.parseLong(a.getOrDefault("offset", "0"));
        try (RandomAccessFile raf = new RandomAccessFile(teil.toFile(), "rw")) {
            raf.seek(ab);
            raf.write(payload.toByteArray());
        }
        boolean fertig = Boolean.parseBoolean(a.getOrDefault("final", "true"));
        if (fertig) {
            Files.createDirectories(ziel.getParent());
            Files.move(teil, ziel, StandardCopyOption.REPLACE_EXISTING);
        }
        return json.toJson(Map.of("path", anzeige(basis, ziel), "received", ab + payload.size(), "complete", fertig));
    }

    // ── trash: <korb>/<id>/<name> plus <korb>/<id>.properties (originalPath, deletedAt) ──

    private Path korb(Map<String, String> a) {
        String user = a.getOrDefault("user", "").replaceAll("[^A-Za-z0-9_.-]", "_");
        return root.resolve(".kastra/papierkorb").resolve(user.isEmpty() ? "_" : user);
    }

    private String wegwerfen(Map<String, String> a) throws IOException {
        Path basis = basis(a);
        Path p = innerhalb(basis, a.get("path"));
        if (p.equals(basis)) {
            throw new Fehler("FILE_OPERATION_FAILED", "Der oberste Ordner lässt sich nicht löschen.");
        }
        String id = Instant.now().toEpochMilli() + "-" + UUID.randomUUID().toString().substring(0, 8);
        Path fach = korb(a).resolve(id);
        Files.createDirectories(fach);
        Files.move(p, fach.resolve(p.getFileName()));
        Properties info = new Properties();
        info.setProperty("originalPath", "/" + root.relativize(p));
        info.setProperty("deletedAt", Instant.now().toString());
        try (var w = Files.newBufferedWriter(korb(a).resolve(id + ".properties"), StandardCharsets.UTF_8)) {
            info.store(w, null);
        }
        return json.toJson(Map.of("path", anzeige(basis, p), "trashId", id));
    }

    private Properties info(Path korb, String id) throws IOException {
        Properties info = new Properties();
        try (var r = Files.newBufferedReader(innerhalb(korb, id + ".properties"), StandardCharsets.UTF_8)) {
            info.load(r);
        }
        return info;
    }

    private String papierkorb(Map<String, String> a) throws IOException {
        Path korb = korb(a);
        List<Map<String, Object>> liste = new ArrayList<>();
        if (Files.isDirectory(korb)) {
            try (Stream<Path> s = Files.list(korb)) {
                for (Path fach : s.filter(Files::isDirectory).sorted().toList()) {
                    String id = fach.getFileName().toString();
                    Properties info = info(korb, id);
                    try (Stream<Path> inhalt = Files.list(fach)) {
                        for (Path p : inhalt.toList()) {
                            Map<String, Object> m = new LinkedHashMap<>();
                            m.put("id", id);
                            m.put("name", p.getFileName().toString());
                            m.put("originalPath", info.getProperty("originalPath", ""));
                            m.put("directory", Files.isDirectory(p));
                            m.put("size", Files.isDirectory(p) ? 0 : Files.size(p));
                            m.put("deletedAt", info.getProperty("deletedAt", ""));
                            liste.add(m);
                        }
                    }
                }
            }
        }
        return json.toJson(Map.of("trash", liste));
    }

    private String zurueckholen(Map<String, String> a) throws IOException {
        Path korb = korb(a);
        String id = a.getOrDefault("path", "");
        Path fach = innerhalb(korb, id);
        Path ziel = aufKnoten(info(korb, id).getProperty("originalPath"));
        if (Files.exists(ziel, LinkOption.NOFOLLOW_LINKS)) {
            throw new Fehler("CONFLICT", "Am ursprünglichen Ort " + "/" + root.relativize(ziel) + " liegt schon etwas.");
        }
        try (Stream<Path> inhalt = Files.list(fach)) {
            Files.createDirectories(ziel.getParent());
            Files.move(inhalt.findFirst().orElseThrow(() -> new NoSuchFileException(id)), ziel);
        }
        loeschen(fach);
        Files.deleteIfExists(korb.resolve(id + ".properties"));
        return json.toJson(Map.of("path", "/" + root.relativize(ziel)));
    }

    /** path "" empties the whole trash of the user, else only that entry. */
    private String leeren(Map<String, String> a) throws IOException {
        Path korb = korb(a);
        String id = a.getOrDefault("path", "");
        if (id.isEmpty()) {
            loeschen(korb);
        } else {
            loeschen(innerhalb(korb, id));
            Files.deleteIfExists(innerhalb(korb, id + ".properties"));
        }
        return "{}";
    }

    private static void loeschen(Path p) throws IOException {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> alle = Files.walk(p)) {
            for (Path x : alle.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(x);
            }
        }
    }

    // ── node-absolute reads ──────────────────────────────────────────────────

    private String durchsuchen(Map<String, String> a) throws IOException {
        Path d = aufKnoten(a.getOrDefault("path", "/"));
        List<Map<String, Object>> eintraege = eintraege(root, d, HOECHSTENS + 1);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", anzeige(root, d));
        m.put("parent", d.equals(root) ? "/" : anzeige(root, d.getParent()));
        m.put("truncated", eintraege.size() > HOECHSTENS);
        m.put("selbst", eintrag(root, d));
        m.put("entries", eintraege.subList(0, Math.min(eintraege.size(), HOECHSTENS)));
        return json.toJson(m);
    }

    /** The last `lines` lines that contain `filter`, oldest first; a missing log has no lines. */
    private String logLesen(Map<String, String> a) throws IOException {
        Path f = aufKnoten(a.get("path"));
        if (!Files.isRegularFile(f)) {
            return "[]";
        }
        String filter = a.getOrDefault("filter", "");
        List<String> treffer = Arrays.stream(new String(Files.readAllBytes(f), StandardCharsets.UTF_8).split("\n"))
                .filter(z -> !z.isEmpty() && z.contains(filter)).toList();
        int anzahl = Integer.parseInt(a.getOrDefault("lines", "500"));
        List<Map<String, String>> out = new ArrayList<>();
        for (String z : treffer.subList(Math.max(0, treffer.size() - anzahl), treffer.size())) {
            out.add(Map.of("text", z));
        }
        return json.toJson(out);
    }

    /** A fresh 2048-bit RSA key; the panel stores both halves and publishes the record. */
    private String dkim() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            var paar = gen.generateKeyPair();
            String oeffentlich = Base64.getEncoder().encodeToString(paar.getPublic().getEncoded());
            String privat = "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(paar.getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n";
            return json.toJson(Map.of("privateKey", privat, "publicKey", oeffentlich,
                    "record", "v=DKIM1; k=rsa; p=" + oeffentlich));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
