/*
 * Startet den Ersatz-Agent aus stubs/agent als eigenen Prozess, wie ein Node ihn starten würde:
 * Bootstrap-Token per SQL anlegen (wie das Betreiberwerkzeug), enroll auf dem Enroll-Port, dann run
 * auf dem mTLS-Port, bis der Node ONLINE ist.
 */
package com.galrono.kastra;

import com.galrono.kastra.util.Hashing;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.jdbc.core.JdbcTemplate;

public final class StandInAgent implements AutoCloseable {

    static final Path JAR = Path.of("../stubs/agent/target/kastra-agent-stub-0.1.0-SNAPSHOT.jar");

    public final long serverId;
    public final Path dir;
    /** Steht für das Wurzelverzeichnis des Nodes. */
    public final Path root;
    private final Process lauf;

    private StandInAgent(long serverId, Path dir, Process lauf) {
        this.serverId = serverId;
        this.dir = dir;
        this.root = dir.resolve("root");
        this.lauf = lauf;
    }

    /** Legt ein Bootstrap-Token für den Hostnamen an und gibt es zurück. */
    public static String token(JdbcTemplate jdbc, String hostname) {
        String token = Hashing.randomToken(24);
        jdbc.update("INSERT INTO bootstrap_token (token_hash, hostname, roles, expires_at)"
                + " VALUES (?, ?, '{web,mail,dns}', now() + interval '1 hour')", Hashing.sha256Hex(token), hostname);
        return token;
    }

    /** Führt enroll aus (mit weiteren Optionen, etwa --ipv4) und liefert den Exit-Code; die Ausgabe steht in dir/enroll.log. */
    public static int enroll(Path dir, int enrollPort, String token, String hostname, String... weitere) throws Exception {
        Files.createDirectories(dir);
        List<String> args = new ArrayList<>(List.of("enroll", "--panel", "localhost:" + enrollPort,
                "--token", token, "--hostname", hostname, "--dir", dir.toString()));
        args.addAll(List.of(weitere));
        Process p = java(dir.resolve("enroll.log"), args.toArray(String[]::new));
        if (!p.waitFor(60, TimeUnit.SECONDS)) throw new IllegalStateException("enroll hängt");
        return p.exitValue();
    }

    /** Meldet einen neuen Node an (weitere: Optionen für enroll) und verbindet ihn; wartet, bis der Panel ihn ONLINE führt. */
    public static StandInAgent starten(JdbcTemplate jdbc, int enrollPort, int port, String hostname, String... weitere)
            throws Exception {
        Path dir = Files.createTempDirectory("kastra-agent-");
        int rc = enroll(dir, enrollPort, token(jdbc, hostname), hostname, weitere);
        if (rc != 0) throw new IllegalStateException("enroll: " + Files.readString(dir.resolve("enroll.log")));
        long id = jdbc.queryForObject("SELECT id FROM server WHERE hostname = ?", Long.class, hostname);
        Process lauf = java(dir.resolve("run.log"), "run", "--panel", "localhost:" + port, "--dir", dir.toString());
        StandInAgent agent = new StandInAgent(id, dir, lauf);
        for (int i = 0; i < 150; i++) {
            if ("ONLINE".equals(jdbc.queryForObject("SELECT status FROM server WHERE id = ?", String.class, id))) return agent;
            if (!lauf.isAlive()) break;
            Thread.sleep(200);
        }
        agent.close();
        throw new IllegalStateException("Agent nicht online: " + Files.readString(dir.resolve("run.log")));
    }

    /** Startet run nach {@link #close()} mit demselben Ordner wieder, wie ein neu gestarteter Dienst. */
    public StandInAgent neuStarten(int port) throws Exception {
        return new StandInAgent(serverId, dir, java(dir.resolve("run.log"), "run", "--panel", "localhost:" + port,
                "--dir", dir.toString()));
    }

    public String log() throws Exception {
        return Files.readString(dir.resolve("run.log"));
    }

    public boolean laeuft() {
        return lauf.isAlive();
    }

    @Override
    public void close() {
        lauf.destroy();
    }

    private static Process java(Path log, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-jar", JAR.toString()));
        cmd.addAll(List.of(args));
        File f = log.toFile();
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(f).start();
    }
}
