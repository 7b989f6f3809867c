/*
 * Stand-in for the node agent: answers RunCommand. A local folder (root) stands for the node's
 * disk, so a node path /home/u/www is root/home/u/www. The file manager commands work there for
 * real: their paths are relative to home + root from the arguments, as FileEndpoints sends them;
 * deleted entries go to a trash folder per Unix user under root/.kastra/papierkorb, unfinished
 * uploads wait in root/.kastra/uploads. PATH_BROWSE, LOG_READ and TailLog take node-absolute paths.
 * Commands whose caller only needs success, or an empty list or object, get neutral JSON (the
 * stand-in has nothing else to report). FILE_ARCHIVE packs and FILE_EXTRACT unpacks zip files
 * (refusing an archive with an entry that would leave the target); certificates, FTP and WAF
 * logs, CrowdSec, traffic and DNS TXT values are in Webablage. The mail commands are in
 * Postablage, answered from its folders; backups and moves are in Umzugsablage; databases and
 * phpMyAdmin in Datenbanken; runtimes, applications, WildFly, components and antivirus in Anwendungen;
 * GIT_SYNC and GIT_STATUS in Gitablage.
 * PACKAGE_VERSIONS lists the stand-in's own package kastra-agent with the version it runs and the
 * packages of var/lib/kastra-ersatz/pakete.txt (one "name version" a line).
 * BESTAND answers with var/lib/kastra/bestand.json from the node's disk. WANDERUNG records each
 * step once as var/lib/kastra-ersatz/wanderungen/<id>. Everything else is answered with an Error
 * whose message says "nicht unterstützt".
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
    /** Mail archive, statistics, queue and IMAP import (see Postablage). */
    private final Postablage post = new Postablage(this);
    /** Backups, restores and the file steps of moves (see Umzugsablage). */
    private final Umzugsablage umzug;
    /** Databases and phpMyAdmin (see Datenbanken). */
    private final Datenbanken db = new Datenbanken(this);
    /** Runtimes, Composer, Node.js, WildFly, components, app install and antivirus (see Anwendungen). */
    private final Anwendungen anw;
    /** Certificates, FTP and WAF logs, CrowdSec, traffic and DNS TXT (see Webablage). */
    private final Webablage web = new Webablage(this);
    /** GIT_SYNC and GIT_STATUS with the git program (see Gitablage). */
    private final Gitablage git = new Gitablage(this);

    /** The agent's settings, for the version it runs (changed by AGENT_UPDATE). */
    private final Properties einst;

    /** zustand: state.json of the last applied NodeState, which names the backup storage. */
    Befehle(Path root, Path zustand, Properties einst) {
        this.root = root;
        this.einst = einst;
        this.umzug = new Umzugsablage(root, zustand);
        this.anw = new Anwendungen(this, db, zustand);
    }

    /** The databases, for the accounts an applied state names. */
    Datenbanken datenbanken() {
        return db;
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
            // MAIL_ARCHIV_LESEN answers with the raw .eml bytes, everything else with JSON text.
            // The answer is built before success is set, so a refusal stays a failure.
            ByteString antwort = cmd.getType() == CommandType.COMMAND_MAIL_ARCHIV_LESEN
                    ? ByteString.copyFrom(post.lesen(cmd.getArgsMap()))
                    : ByteString.copyFromUtf8(antwort(cmd.getType(), cmd.getArgsMap(), cmd.getPayload()));
            r.setSuccess(true).setPayload(antwort);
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
            case COMMAND_BACKUP_RUN -> umzug.sichern(a, payload);
            case COMMAND_BACKUP_RESTORE -> umzug.wiederherstellen(a, payload);
            case COMMAND_BACKUP_REPO_DELETE -> umzug.repositoryLoeschen(a);
            case COMMAND_DOMAIN_UMZUG_PRUEFEN -> umzug.pruefen(a);
            case COMMAND_DOMAIN_UMZUG_VERSCHIEBEN -> umzug.verschieben(payload);
            case COMMAND_MOVE_CLEANUP -> umzug.aufraeumen(a);
            case COMMAND_MAIL_ARCHIV_JOURNAL -> post.journalAntwort(a);
            case COMMAND_MAIL_ARCHIV_PRUEFEN -> post.pruefen(a);
            case COMMAND_MAIL_ARCHIV_LOESCHEN -> post.loeschen(a);
            case COMMAND_MAIL_ARCHIV_AUFLOESEN -> post.aufloesen(a);
            case COMMAND_MAIL_STATISTIK -> post.statistik(a);
            case COMMAND_MAIL_QUEUE -> post.queue(a);
            case COMMAND_MAIL_QUEUE_ACTION -> post.queueAktion(a);
            case COMMAND_MAIL_IMPORT_TEST -> post.importTest(a);
            case COMMAND_MAIL_IMPORT -> post.importLauf(a);
            case COMMAND_DB_CREATE -> db.anlegen(a);
            case COMMAND_DB_DROP -> db.loeschen(a);
            case COMMAND_DB_USER_UPSERT -> db.kontoSetzen(a);
            case COMMAND_DB_USER_HOSTS -> db.hostsSetzen(a);
            case COMMAND_DB_USER_DROP -> db.kontoLoeschen(a);
            case COMMAND_DB_SIZES -> db.groessen();
            case COMMAND_DB_ZUGRIFF_STATUS -> db.zugriffStatus(a);
            case COMMAND_DB_ZUGRIFF_TEST -> db.zugriffTest(a);
            case COMMAND_CONTAINER_DB_STATUS -> db.containerStatus(a);
            case COMMAND_PMA_OPEN -> db.pmaOeffnen(a);
            case COMMAND_PMA_CLOSE -> db.pmaSchliessen(a);
            case COMMAND_PMA_PROXY -> db.pmaDurchreichen(a, payload.toByteArray());
            case COMMAND_PHP_VERSIONS -> anw.phpFassungen();
            case COMMAND_PHP_INSTALL -> anw.phpEinspielen(a);
            case COMMAND_PHP_REMOVE -> anw.phpEntfernen(a);
            case COMMAND_PHP_EXT_INSTALL -> anw.phpErweiterungen(a, true);
            case COMMAND_PHP_EXT_REMOVE -> anw.phpErweiterungen(a, false);
            case COMMAND_PHP_SOURCE -> anw.phpPaketquelle();
            case COMMAND_NODE_VERSIONS -> anw.nodeFassungen();
            case COMMAND_NODE_INSTALL -> anw.nodeEinspielen(a);
            case COMMAND_NODE_REMOVE -> anw.nodeEntfernen(a);
            case COMMAND_NODE_DEPLOY -> anw.nodeDeploy(a);
            case COMMAND_NODE_RESTART -> anw.nodeNeustart(a);
            case COMMAND_PODMAN_UP -> anw.podmanNeustart(a);
            case COMMAND_PODMAN_STATUS -> anw.podmanStatus();
            case COMMAND_PODMAN_INSTALL -> anw.podmanEinspielen();
            case COMMAND_COMPOSER_STATUS -> anw.composerStatus(a);
            case COMMAND_COMPOSER_SAVE -> anw.composerSpeichern(a);
            case COMMAND_COMPOSER_RUN -> anw.composerLauf(a);
            case COMMAND_WILDFLY_STATUS -> anw.wildflyStatus();
            case COMMAND_WILDFLY_INSTALL -> anw.wildflyEinrichten(a);
            case COMMAND_WILDFLY_REMOVE -> anw.wildflyEntfernen(a);
            case COMMAND_WILDFLY_CONTROL -> anw.wildflySteuern(a);
            case COMMAND_WILDFLY_USER -> anw.wildflyBenutzer(a);
            case COMMAND_WILDFLY_CONFIG_READ -> anw.wildflyKonfigLesen(a);
            case COMMAND_WILDFLY_CONFIG_WRITE -> anw.wildflyKonfigSchreiben(payload.toByteArray());
            case COMMAND_WILDFLY_PROXY -> anw.wildflyDurchreichen(a, payload.toByteArray());
            case COMMAND_COMPONENT_STATUS -> anw.komponentenStatus();
            case COMMAND_COMPONENT_INSTALL -> anw.komponenteEinrichten(a);
            case COMMAND_COMPONENT_CONTROL -> anw.komponenteSteuern(a);
            case COMMAND_APP_KATALOG -> anw.katalog();
            case COMMAND_APP_INSTALL -> anw.appEinspielen(a);
            case COMMAND_AV_STATUS -> anw.avStatus();
            case COMMAND_AV_SCAN -> anw.scan(a);
            case COMMAND_QUARANTINE_RESTORE -> anw.zuruecklegen(a);
            case COMMAND_QUARANTINE_DELETE -> anw.endgueltigLoeschen(a);
            case COMMAND_FILE_ARCHIVE -> packen(a);
            case COMMAND_FILE_EXTRACT -> auspacken(a);
            case COMMAND_CERT_ISSUE -> web.ausstellen("domains", a);
            case COMMAND_PANEL_CERT_ISSUE -> web.ausstellen("panel", a);
            case COMMAND_FTP_CERT_ISSUE -> web.ausstellen("ftp", a);
            case COMMAND_MAIL_CERT_ISSUE -> web.ausstellen("mail", a);
            case COMMAND_PANEL_CERT_STATUS -> web.status("panel");
            case COMMAND_FTP_CERT_STATUS -> web.status("ftp");
            case COMMAND_MAIL_CERT_STATUS -> web.status("mail");
            case COMMAND_PANEL_CERT_INSTALL -> web.panelEinspielen(a);
            case COMMAND_CERT_LIST -> web.liste();
            case COMMAND_FTP_LOG -> web.ftpLog(a);
            case COMMAND_WAF_HITS -> web.wafTreffer(a);
            case COMMAND_CROWDSEC_ALERTS -> web.crowdsecAlarme(a);
            case COMMAND_CROWDSEC_EREIGNISSE -> web.crowdsecEreignisse(a);
            case COMMAND_CROWDSEC_UNBAN -> web.crowdsecEntsperren(a);
            case COMMAND_TRAFFIC_COLLECT -> web.trafficAbholen();
            case COMMAND_DNS_TXT_SETZEN -> web.txtSetzen(a);
            case COMMAND_GIT_SYNC -> git.sync(a);
            case COMMAND_GIT_STATUS -> git.status(a);
            case COMMAND_PACKAGE_VERSIONS -> paketFassungen();
            case COMMAND_BESTAND -> bestand();
            case COMMAND_WANDERUNG -> wanderung(a);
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

    /**
     * Packs the entries `paths` (one a line, relative to the folder `path`; without them the
     * folder itself) into the zip file `target`. Other archive kinds are not supported.
     */
    private String packen(Map<String, String> a) throws IOException {
        Path basis = basis(a);
        Path ordner = innerhalb(basis, a.get("path"));
        Path ziel = innerhalb(basis, a.get("target"));
        if (!ziel.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) {
            throw new Fehler("INTERNAL_ERROR", "Der Ersatz-Agent packt nur .zip; " + ziel.getFileName() + " wird nicht unterstützt.");
        }
        List<Path> quellen = new ArrayList<>();
        for (String p : a.getOrDefault("paths", "").split("\n")) {
            if (!p.isBlank()) {
                quellen.add(innerhalb(ordner, p));
            }
        }
        if (quellen.isEmpty()) {
            quellen.add(ordner);
        }
        Files.createDirectories(ziel.getParent());
        try (var zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(ziel))) {
            for (Path q : quellen) {
                Path oben = q.equals(basis) ? q : q.getParent();
                try (Stream<Path> alle = Files.walk(q)) {
                    for (Path p : alle.filter(x -> !x.equals(ziel)).sorted().toList()) {
                        String name = oben.relativize(p).toString().replace('\\', '/');
                        if (Files.isDirectory(p)) {
                            if (!name.isEmpty()) {
                                zip.putNextEntry(new java.util.zip.ZipEntry(name + "/"));
                                zip.closeEntry();
                            }
                        } else {
                            zip.putNextEntry(new java.util.zip.ZipEntry(name));
                            Files.copy(p, zip);
                            zip.closeEntry();
                        }
                    }
                }
            }
        }
        return json.toJson(Map.of("path", anzeige(basis, ziel), "size", Files.size(ziel)));
    }

    /**
     * Unpacks the zip file `path` into the folder `target` (empty: the folder of the archive). An
     * entry whose name leads out of the target refuses the whole archive before anything is written.
     */
    private String auspacken(Map<String, String> a) throws IOException {
        Path basis = basis(a);
        Path archiv = innerhalb(basis, a.get("path"));
        Path ziel = a.getOrDefault("target", "").isBlank() ? archiv.getParent() : innerhalb(basis, a.get("target"));
        if (!archiv.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) {
            throw new Fehler("INTERNAL_ERROR", "Der Ersatz-Agent packt nur .zip aus; " + archiv.getFileName() + " wird nicht unterstützt.");
        }
        try (var zip = new java.util.zip.ZipFile(archiv.toFile())) {
            List<? extends java.util.zip.ZipEntry> eintraege = zip.stream().toList();
            for (var e : eintraege) {
                innerhalb(ziel, e.getName());
            }
            for (var e : eintraege) {
                Path p = innerhalb(ziel, e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    Files.createDirectories(p.getParent());
                    try (var ein = zip.getInputStream(e)) {
                        Files.copy(ein, p, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return json.toJson(Map.of("path", anzeige(basis, ziel), "entries", eintraege.size()));
        }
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

    /**
     * The package inventory: the file /var/lib/kastra/bestand.json on the node's disk as it stands.
     * Without it the stand-in, having no package database, reports the system from /etc/os-release
     * and the running kernel with no packages.
     */
    private String bestand() throws IOException {
        Path datei = aufKnoten("/var/lib/kastra/bestand.json");
        if (Files.isRegularFile(datei)) {
            return Files.readString(datei);
        }
        Properties os = new Properties();
        try (var r = Files.newBufferedReader(Path.of("/etc/os-release"))) {
            os.load(r);
        } catch (IOException e) {
            // no os-release: the system stays unknown
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("format", 4);
        out.put("osId", os.getProperty("ID", "").replace("\"", ""));
        out.put("versionId", os.getProperty("VERSION_ID", "").replace("\"", ""));
        out.put("codename", os.getProperty("VERSION_CODENAME", "").replace("\"", ""));
        out.put("kernelLaufend", System.getProperty("os.version"));
        out.put("pakete", List.of());
        out.put("luecken", List.of());
        out.put("fehler", List.of());
        return json.toJson(out);
    }

    /** The own package with the running version, then each "name version" line of pakete.txt. */
    private String paketFassungen() throws IOException {
        List<Map<String, String>> pakete = new ArrayList<>();
        pakete.add(Map.of("name", "kastra-agent", "version", einst.getProperty("agentVersion", ErsatzAgent.VERSION)));
        Path datei = aufKnoten("/var/lib/kastra-ersatz/pakete.txt");
        if (Files.isRegularFile(datei)) {
            for (String zeile : Files.readAllLines(datei)) {
                String[] teile = zeile.trim().split("\\s+");
                if (!teile[0].isEmpty()) {
                    pakete.add(Map.of("name", teile[0], "version", teile.length > 1 ? teile[1] : ""));
                }
            }
        }
        return json.toJson(Map.of("pakete", pakete, "quelleAktiv", false, "laeuftGrade", false));
    }

    /** A step of a rollout: recorded once on the node's disk; a second call finds it done. */
    private String wanderung(Map<String, String> a) throws IOException {
        String kennung = a.getOrDefault("wanderung", "");
        Path vermerk = aufKnoten("/var/lib/kastra-ersatz/wanderungen/" + kennung);
        if (Files.exists(vermerk)) {
            return json.toJson(Map.of("output", kennung + " war schon ausgeführt (" + Files.readString(vermerk).trim() + ")"));
        }
        Files.createDirectories(vermerk.getParent());
        Files.writeString(vermerk, Instant.now() + "\n");
        return json.toJson(Map.of("output", kennung + " vom Ersatz-Agent ausgeführt"));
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
