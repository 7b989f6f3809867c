/*
 * Stand-in for the node agent: the Connect stream. laufen opens an mTLS channel with the enrolled
 * key, certificate and CA, sends Hello first (server id, version, facts, applied generation), then a
 * Heartbeat at once and every 10 seconds (--heartbeat), and serves what the panel sends until the
 * stream ends; after a loss it waits 5 seconds and connects again. ApplyState is kept as JSON in
 * state.json, its generation counts as applied (one whose generation is lower than the applied one
 * is refused with CONFLICT and not applied), the subscriptions' homes and document roots
 * are created under root and missing accounts of their databases added (see Datenbanken). RunCommand
 * goes to Befehle; after a runtime was installed or removed the facts are sent again. AGENT_UPDATE
 * stores the new version and ends the stream, so the next Hello carries it. TailLog sends a file's
 * lines from an offset (and follows it if asked). A terminal session is /bin/sh with piped input
 * and output: without a PTY the stand-in echoes typed input, keeps one line until Enter and does
 * not resize.
 */
package com.galrono.kastra.stub.agent;

import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.AgentServiceGrpc;
import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.ApplyState;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.Hello;
import com.galrono.kastra.grpc.v1.LogChunk;
import com.galrono.kastra.grpc.v1.LogLine;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.grpc.v1.Severity;
import com.galrono.kastra.grpc.v1.TailLog;
import com.galrono.kastra.grpc.v1.TerminalCommand;
import com.galrono.kastra.grpc.v1.TerminalOpen;
import com.galrono.kastra.grpc.v1.TerminalOutput;
import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.JsonFormat;

import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.TlsChannelCredentials;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class Verbindung {

    private static final int PAUSE_SEKUNDEN = 5;
    /** ApplyState carries the whole NodeState, FILE_UPLOAD parts reach 12 MiB. */
    private static final int MAX_NACHRICHT = 64 * 1024 * 1024;
    /** Where the panel tails the self-update log (UpdateProtokoll). */
    private static final String UPDATE_LOG = "/var/log/kastra-selfupdate.log";
    /** Commands after which the facts are sent again: they change the installed runtimes. */
    private static final java.util.Set<CommandType> LAUFZEITEN = java.util.EnumSet.of(CommandType.COMMAND_PHP_INSTALL,
            CommandType.COMMAND_PHP_REMOVE, CommandType.COMMAND_NODE_INSTALL, CommandType.COMMAND_NODE_REMOVE);

    private final String panel;
    private final String authority;
    /** Seconds between heartbeats (run --heartbeat, default 10); the first goes right after Hello. */
    private final int herzschlag;
    private final Path dir;
    private final Path root;
    private final Properties einst;
    private final Befehle befehle;
    private final Knoten knoten = new Knoten();
    private final ExecutorService arbeit = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ersatz-agent");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService takt = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, AtomicBoolean> abos = new ConcurrentHashMap<>();
    private final Map<String, Sitzung> terminals = new ConcurrentHashMap<>();

    private volatile StreamObserver<AgentMessage> strom;
    private volatile long generation;

    Verbindung(String panel, String authority, int herzschlag, Path dir, Path root, Properties einst)
            throws IOException {
        this.panel = panel;
        this.authority = authority;
        this.herzschlag = herzschlag;
        this.dir = dir;
        this.root = root;
        this.einst = einst;
        this.befehle = new Befehle(root, dir.resolve("state.json"), einst);
        Path state = dir.resolve("state.json");
        if (Files.exists(state)) {
            NodeState.Builder b = NodeState.newBuilder();
            JsonFormat.parser().ignoringUnknownFields().merge(Files.readString(state), b);
            generation = b.getGeneration();
        }
    }

    void laufen() throws IOException, InterruptedException {
        while (true) {
            verbinden();
            log("Neuer Versuch in " + PAUSE_SEKUNDEN + " s");
            Thread.sleep(PAUSE_SEKUNDEN * 1000L);
        }
    }

    /** One stream, from Hello until it ends. */
    private void verbinden() throws IOException, InterruptedException {
        ManagedChannelBuilder<?> b = Grpc.newChannelBuilder(panel, TlsChannelCredentials.newBuilder()
                        .keyManager(dir.resolve("agent.crt").toFile(), dir.resolve("agent.key").toFile())
                        .trustManager(dir.resolve("ca.crt").toFile())
                        .build())
                .maxInboundMessageSize(MAX_NACHRICHT)
                .keepAliveTime(30, TimeUnit.SECONDS);
        if (authority != null) {
            b.overrideAuthority(authority);
        }
        ManagedChannel kanal = b.build();
        CountDownLatch ende = new CountDownLatch(1);
        strom = AgentServiceGrpc.newStub(kanal).connect(new StreamObserver<>() {
            @Override
            public void onNext(ServerMessage m) {
                empfangen(m);
            }

            @Override
            public void onError(Throwable t) {
                Status s = Status.fromThrowable(t);
                log("Strom abgebrochen: " + s.getCode() + " " + s.getDescription()
                        + (s.getCause() != null ? " (" + s.getCause().getMessage() + ")" : ""));
                ende.countDown();
            }

            @Override
            public void onCompleted() {
                log("Strom vom Panel beendet");
                ende.countDown();
            }
        });
        long serverId = Long.parseLong(einst.getProperty("serverId"));
        senden(AgentMessage.newBuilder().setHello(Hello.newBuilder()
                .setServerId(serverId)
                .setAgentVersion(einst.getProperty("agentVersion", ErsatzAgent.VERSION))
                .setFacts(Knoten.fakten(einst, root))
                .setAppliedGeneration(generation)).build());
        log("Hello an " + panel + " als Server " + serverId + ", Generation " + generation);
        ScheduledFuture<?> herz = takt.scheduleAtFixedRate(
                () -> senden(AgentMessage.newBuilder().setHeartbeat(knoten.herzschlag(root)).build()),
                0, herzschlag, TimeUnit.SECONDS);
        ende.await();
        herz.cancel(false);
        abos.values().forEach(halt -> halt.set(true));
        abos.clear();
        terminals.values().forEach(s -> s.prozess.destroyForcibly());
        terminals.clear();
        kanal.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }

    /** The stream is not thread-safe: heartbeat, workers and terminals all send through here. */
    private synchronized void senden(AgentMessage m) {
        try {
            strom.onNext(m);
        } catch (RuntimeException e) {
            log("Senden fehlgeschlagen: " + e);
        }
    }

    private void empfangen(ServerMessage m) {
        switch (m.getPayloadCase()) {
            case APPLY_STATE -> arbeit.execute(() -> ergebnis(anwenden(m.getApplyState())));
            case RUN_COMMAND -> arbeit.execute(() -> ausfuehren(m.getRunCommand()));
            case TAIL_LOG -> verfolgen(m.getTailLog());
            // In order on the receiving thread, so typed input keeps its order.
            case TERMINAL -> terminal(m.getTerminal());
            default -> { } // cancel and ping: nothing runs long enough to cancel
        }
    }

    private void ergebnis(CommandResult r) {
        senden(AgentMessage.newBuilder().setResult(r).build());
    }

    // ── ApplyState ───────────────────────────────────────────────────────────

    /** One at a time, so a later state is never overtaken by an earlier one on another worker. */
    private synchronized CommandResult anwenden(ApplyState a) {
        CommandResult.Builder r = CommandResult.newBuilder().setCommandId(a.getCommandId());
        if (!a.getDryRun() && a.getState().getGeneration() < generation) {
            // An older state delivered late: the newer one stays.
            log("ApplyState Generation " + a.getState().getGeneration() + " verworfen, " + generation + " ist angewandt");
            return r.setError(Befehle.fehler("CONFLICT", "Generation " + a.getState().getGeneration()
                    + " ist älter als die angewandte Generation " + generation + "; der neuere Zustand bleibt."))
                    .setFinishedAt(jetzt()).build();
        }
        try {
            Path datei = dir.resolve("state.json");
            String neu = JsonFormat.printer().print(a.getState());
            boolean geaendert = !Files.exists(datei) || !neu.equals(Files.readString(datei));
            ApplyResult.Builder ar = ApplyResult.newBuilder().setChanged(geaendert);
            if (!a.getDryRun()) {
                if (geaendert) {
                    // Written beside and moved over, so a command reading state.json meanwhile never sees half a file.
                    Path teil = Files.writeString(Files.createTempFile(dir, "state", ".json"), neu);
                    Files.move(teil, datei, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    ar.addWrittenPaths(datei.toString());
                }
                generation = a.getState().getGeneration();
                // Like a node: every subscription has its home, every domain its document root.
                for (var sub : a.getState().getSubscriptionsList()) {
                    Files.createDirectories(befehle.aufKnoten(sub.getHomeDir()));
                    for (var v : sub.getVhostsList()) {
                        Files.createDirectories(befehle.aufKnoten(v.getDocumentRoot()));
                    }
                    for (var db : sub.getDatabasesList()) {
                        befehle.datenbanken().kontenAusZustand(db);
                    }
                }
            }
            log("ApplyState Generation " + a.getState().getGeneration() + (a.getDryRun() ? " (Probe)" : "")
                    + (geaendert ? ", geändert" : ", unverändert"));
            r.setSuccess(true).setApply(ar);
        } catch (IOException | RuntimeException e) {
            r.setError(Befehle.fehler("INTERNAL_ERROR", "Zustand nicht gespeichert: " + e));
        }
        return r.setFinishedAt(jetzt()).build();
    }

    // ── RunCommand ───────────────────────────────────────────────────────────

    private void ausfuehren(RunCommand cmd) {
        if (cmd.getType() != CommandType.COMMAND_AGENT_UPDATE) {
            ergebnis(befehle.ausfuehren(cmd));
            // Like a node: installed runtimes changed, so the facts are sent again.
            if (LAUFZEITEN.contains(cmd.getType())) {
                senden(AgentMessage.newBuilder().setFacts(Knoten.fakten(einst, root)).build());
            }
            return;
        }
        String fassung = cmd.getArgsOrDefault("version", "");
        CommandResult.Builder r = CommandResult.newBuilder().setCommandId(cmd.getCommandId()).setFinishedAt(jetzt());
        if (fassung.isBlank()) {
            ergebnis(r.setError(Befehle.fehler("VALIDATION_FAILED", "AGENT_UPDATE ohne version")).build());
            return;
        }
        try {
            einst.setProperty("agentVersion", fassung);
            ErsatzAgent.speichern(dir, einst);
            Path protokoll = befehle.aufKnoten(UPDATE_LOG);
            Files.createDirectories(protokoll.getParent());
            Files.writeString(protokoll, Instant.now() + " Ersatz-Agent: Fassung " + fassung + " übernommen, verbinde neu\n",
                    StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            ergebnis(r.setError(Befehle.fehler("INTERNAL_ERROR", "Update nicht gespeichert: " + e)).build());
            return;
        }
        ergebnis(r.setSuccess(true).setPayload(ByteString.copyFromUtf8("{}")).build());
        log("AGENT_UPDATE auf " + fassung + ": Strom wird beendet");
        // Half-close: the panel completes the stream, then laufen connects again with the new version.
        synchronized (this) {
            strom.onCompleted();
        }
    }

    // ── TailLog ──────────────────────────────────────────────────────────────

    private void verfolgen(TailLog t) {
        if (t.getStop()) {
            AtomicBoolean halt = abos.remove(t.getSubscriptionId());
            if (halt != null) {
                halt.set(true);
            }
            return;
        }
        AtomicBoolean halt = new AtomicBoolean();
        AtomicBoolean vorher = abos.put(t.getSubscriptionId(), halt);
        if (vorher != null) {
            vorher.set(true);
        }
        arbeit.execute(() -> {
            try {
                Path datei = befehle.aufKnoten(t.getPath());
                long pos = t.getFromOffset();
                while (!halt.get()) {
                    if (Files.isRegularFile(datei)) {
                        pos = zeilenSenden(t.getSubscriptionId(), datei, pos, !t.getFollow());
                    }
                    if (!t.getFollow()) {
                        break;
                    }
                    Thread.sleep(1000);
                }
            } catch (IOException | RuntimeException e) {
                log("TailLog " + t.getPath() + ": " + e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                abos.remove(t.getSubscriptionId(), halt);
            }
        });
    }

    /** Sends the complete lines from pos on (with bisZumEnde also a last unfinished one); returns the new offset. */
    private long zeilenSenden(String abo, Path datei, long pos, boolean bisZumEnde) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(datei.toFile(), "r")) {
            if (raf.length() < pos) {
                pos = 0; // file was truncated or rotated
            }
            byte[] neu = new byte[(int) Math.min(raf.length() - pos, 4 * 1024 * 1024)];
            raf.seek(pos);
            raf.readFully(neu);
            int ende = bisZumEnde ? neu.length : 0;
            for (int i = neu.length - 1; i >= 0 && ende == 0; i--) {
                if (neu[i] == '\n') {
                    ende = i + 1;
                }
            }
            if (ende == 0) {
                return pos;
            }
            LogChunk.Builder chunk = LogChunk.newBuilder().setSubscriptionId(abo).setNextOffset(pos + ende);
            for (String zeile : new String(neu, 0, ende, StandardCharsets.UTF_8).split("\n")) {
                chunk.addLines(LogLine.newBuilder().setTs(jetzt()).setSeverity(Severity.SEVERITY_INFO).setText(zeile));
            }
            senden(AgentMessage.newBuilder().setLog(chunk).build());
            return pos + ende;
        }
    }

    // ── Terminal ─────────────────────────────────────────────────────────────

    /** A shell behind pipes, and the line typed so far (sent on Enter). */
    private record Sitzung(Process prozess, ByteArrayOutputStream zeile) {
    }

    private void terminal(TerminalCommand t) {
        String id = t.getSessionId();
        if (t.hasOpen()) {
            oeffnen(id, t.getOpen());
        } else if (t.getClose()) {
            Sitzung s = terminals.remove(id);
            if (s != null) {
                s.prozess.destroy();
            }
        } else if (!t.hasResize() && terminals.containsKey(id)) {
            tippen(id, terminals.get(id), t.getInput().toByteArray());
        }
    }

    private void oeffnen(String id, TerminalOpen open) {
        // The stand-in runs the shell as itself, not as open.user.
        Path home = befehle.aufKnoten(open.getHome());
        ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-i")
                .directory((Files.isDirectory(home) ? home : root).toFile())
                .redirectErrorStream(true);
        pb.environment().put("HOME", home.toString());
        pb.environment().put("TERM", "dumb");
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            senden(AgentMessage.newBuilder().setTerminal(TerminalOutput.newBuilder().setSessionId(id).setClosed(true)
                    .setError(Befehle.fehler("INTERNAL_ERROR", "Die Shell ließ sich nicht starten: " + e))).build());
            return;
        }
        terminals.put(id, new Sitzung(p, new ByteArrayOutputStream()));
        arbeit.execute(() -> {
            byte[] puffer = new byte[8192];
            try (InputStream aus = p.getInputStream()) {
                for (int n; (n = aus.read(puffer)) > 0; ) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    for (int i = 0; i < n; i++) {
                        if (puffer[i] == '\n') {
                            text.write('\r');
                        }
                        text.write(puffer[i]);
                    }
                    ausgeben(id, text.toByteArray());
                }
                int code = p.waitFor();
                senden(AgentMessage.newBuilder().setTerminal(TerminalOutput.newBuilder()
                        .setSessionId(id).setClosed(true).setExitCode(code)).build());
            } catch (IOException e) {
                // the process was ended by close
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                terminals.remove(id);
            }
        });
    }

    /** Minimal line discipline: echo, backspace, Enter hands the line to the shell. */
    private void tippen(String id, Sitzung s, byte[] eingabe) {
        ByteArrayOutputStream echo = new ByteArrayOutputStream();
        try {
            OutputStream ein = s.prozess.getOutputStream();
            for (byte b : eingabe) {
                if (b == '\r' || b == '\n') {
                    echo.writeBytes(new byte[] {'\r', '\n'});
                    s.zeile.write('\n');
                    ein.write(s.zeile.toByteArray());
                    ein.flush();
                    s.zeile.reset();
                } else if (b == 0x7f || b == 0x08) {
                    if (s.zeile.size() > 0) {
                        byte[] bisher = s.zeile.toByteArray();
                        s.zeile.reset();
                        s.zeile.write(bisher, 0, bisher.length - 1);
                        echo.writeBytes(new byte[] {'\b', ' ', '\b'});
                    }
                } else {
                    s.zeile.write(b);
                    echo.write(b);
                }
            }
        } catch (IOException e) {
            log("Terminal " + id + ": " + e);
        }
        ausgeben(id, echo.toByteArray());
    }

    private void ausgeben(String id, byte[] daten) {
        if (daten.length > 0) {
            senden(AgentMessage.newBuilder().setTerminal(TerminalOutput.newBuilder()
                    .setSessionId(id).setData(ByteString.copyFrom(daten))).build());
        }
    }

    private static Timestamp jetzt() {
        Instant t = Instant.now();
        return Timestamp.newBuilder().setSeconds(t.getEpochSecond()).setNanos(t.getNano()).build();
    }

    static void log(String text) {
        System.out.println(Instant.now() + " " + text);
    }
}
