/*
 * Runs rollouts and node commands against one server's agent and writes the outcome into jobs.
 * Real rollouts go through a per-server Sammlung: run queues the job id, einplanen lets at most
 * one task per server be scheduled, and abarbeiten drains the queue under the server lock, so jobs
 * that arrive while a rollout is running share the next one through runLocked. Dry runs and
 * commands skip the queue but take the same lock from sperreFuer, so on this instance only one
 * exchange with a server's agent runs at a time. Every exchange registers a future under a fresh
 * commandId, sends, waits, and discards the registration when an exception occurs.
 */
package com.galrono.kastra.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.ApplyState;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.NodeState;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.job.JobService;
import com.galrono.kastra.repo.ServerRepository;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Führt Aufträge auf einem Server aus: schickt den gewünschten Zustand bzw. einen
 * Befehl und wertet die Antwort des Agents aus.
 *
 * <p>Aufträge für denselben Server laufen unter einer gemeinsamen Sperre. Echte Rollouts
 * werden je Server gesammelt: {@link #run} reiht den Auftrag nur ein; läuft für den Server
 * schon ein Task, übernimmt er den Auftrag bei seiner nächsten Schleifenrunde, sonst wird
 * ein neuer Task gestartet.
 */
@Component
public class ApplyExecutor {

  private static final Logger log = LoggerFactory.getLogger(ApplyExecutor.class);

  /** Wie lange wir auf die {@code ApplyResult} des Agents warten. */
  private static final int APPLY_TIMEOUT_SECONDS = 180;

  private final AgentRegistry registry;
  private final NodeStateBuilder builder;
  private final ServerRepository servers;
  private final JobService jobs;
  /**
   * Runs the drain tasks and the dry runs; when it rejects a task, the affected jobs are failed
   * instead of the exception reaching the caller.
   */
  private final Executor taskExecutor;
  /** Der eigene Proxy, damit markApplied auch von hier aus in seiner eigenen Transaktion läuft. */
  private final ObjectProvider<ApplyExecutor> self;

  public ApplyExecutor(
      AgentRegistry registry,
      NodeStateBuilder builder,
      ServerRepository servers,
      JobService jobs,
      @Qualifier("taskExecutor") Executor taskExecutor,
      ObjectProvider<ApplyExecutor> self) {
    this.registry = registry;
    this.builder = builder;
    this.servers = servers;
    this.jobs = jobs;
    this.taskExecutor = taskExecutor;
    this.self = self;
  }

  /**
   * Eine Sperre pro Server.
   *
   * <p>Rollouts, Kommandos und blockierende Rollouts nehmen dieselbe Sperre, weil alle den
   * Agent ansprechen.
   */
  private final ConcurrentMap<Long, Object> serverLocks = new ConcurrentHashMap<>();

  /**
   * computeIfAbsent hands concurrent first callers the same object, which then stays in the map
   * for good. ApplyService synchronizes on it too, so blocking rollouts exclude batches and
   * commands for that server.
   */
  Object sperreFuer(long serverId) {
    return serverLocks.computeIfAbsent(serverId, id -> new Object());
  }

  /**
   * Die Warteschlange eines Servers: {@code wartend} hält die noch nicht abgearbeiteten
   * Auftragskennungen in Eintreffreihenfolge, {@code eingeplant} merkt, ob gerade ein Task
   * für den Server eingeplant ist.
   */
  private static final class Sammlung {

    final Queue<Long> wartend = new ConcurrentLinkedQueue<>();
    final AtomicBoolean eingeplant = new AtomicBoolean();
  }

  /**
   * One Sammlung per server, created on the first real rollout and never removed, so its queue and
   * flag carry over from one drain task to the next.
   */
  private final ConcurrentMap<Long, Sammlung> sammlungen = new ConcurrentHashMap<>();

  /**
   * Führt den Auftrag asynchron aus.
   *
   * <p>Probeläufe laufen einzeln, echte Rollouts werden je Server gesammelt. Lässt sich kein
   * Task einplanen, wird der Auftrag als fehlgeschlagen eingetragen.
   *
   * @param jobId
   *          Wo Schritte und Ergebnis eingetragen werden.
   * @param serverId
   *          Zielserver für den Rollout.
   */
  public void run(Long jobId, long serverId, boolean trockenlauf) {
    // Dry runs are never batched: each gets its own task and a single-element list, and
    // trockenlauf true keeps handleResult from marking a generation applied.
    if (trockenlauf) {
      ausfuehren(() -> {
        synchronized (sperreFuer(serverId)) {
          runLocked(List.of(jobId), serverId, true);
        }
      }, List.of(jobId));
      return;
    }
    // The id is queued before einplanen, because a task that is already scheduled finds new work
    // only through the queue.
    Sammlung sammlung = sammlungen.computeIfAbsent(serverId, id -> new Sammlung());
    sammlung.wartend.add(jobId);
    einplanen(serverId, sammlung);
  }

  /**
   * Startet den Task, der die Warteschlange abarbeitet, falls keiner eingeplant ist.
   *
   * <p>Nur wer {@code eingeplant} von {@code false} auf {@code true} setzt, startet einen Task;
   * alle anderen überlassen ihm den eben eingereihten Auftrag. Wird der Start abgewiesen, wird
   * die Fahne zurückgesetzt und alle wartenden Aufträge schlagen fehl.
   */
  private void einplanen(long serverId, Sammlung sammlung) {
    // Only one concurrent caller wins the compareAndSet. For example, three jobs arriving together
    // start one task, and that task takes all three ids in its first entnehmen.
    if (!sammlung.eingeplant.compareAndSet(false, true)) {
      return;
    }
    try {
      taskExecutor.execute(() -> abarbeiten(serverId, sammlung));
    } catch (RejectedExecutionException e) {
      // The flag is reset so that a later run can schedule again. entnehmen fails every waiting
      // id, including ids from callers who returned early and relied on this task.
      sammlung.eingeplant.set(false);
      abgewiesen(entnehmen(sammlung), e);
    }
  }

  /**
   * Die Schleife des Servers: entnimmt unter der Sperre alle wartenden Aufträge und rollt sie
   * gemeinsam aus, bis die Warteschlange leer ist.
   */
  private void abarbeiten(long serverId, Sammlung sammlung) {
    try {
      // The lock is held for the whole loop, so a blocking rollout or command for this server
      // waits until the queue is empty.
      synchronized (sperreFuer(serverId)) {
        List<Long> ids;
        // Each round takes everything queued so far as one batch; ids added during a rollout form
        // the next batch, and the loop ends on the first empty poll.
        while (!(ids = entnehmen(sammlung)).isEmpty()) {
          runLocked(ids, serverId, false);
        }
      }
    } finally {
      // In finally so that the flag is cleared even when the loop ends with an exception; a flag
      // left set would stop every later einplanen from starting a task.
      sammlung.eingeplant.set(false);
      // Ein Auftrag, der zwischen der letzten Entnahme und dem Zurücksetzen der Fahne
      // eingereiht wurde, hat keinen eigenen Task gestartet: hier nachholen.
      if (!sammlung.wartend.isEmpty()) {
        // The compareAndSet in einplanen still decides the race if a concurrent run has already
        // started a task.
        einplanen(serverId, sammlung);
      }
    }
  }

  /**
   * Polls until the queue is empty and returns the ids in arrival order; an empty list means
   * nothing was waiting.
   */
  private static List<Long> entnehmen(Sammlung sammlung) {
    List<Long> ids = new ArrayList<>();
    Long id;
    while ((id = sammlung.wartend.poll()) != null) {
      ids.add(id);
    }
    return ids;
  }

  /**
   * Schedules a single task; a rejected dry run is failed the same way as a rejected batch.
   */
  private void ausfuehren(Runnable arbeit, List<Long> ids) {
    try {
      taskExecutor.execute(arbeit);
    } catch (RejectedExecutionException e) {
      abgewiesen(ids, e);
    }
  }

  /** Trägt für Aufträge, für die kein Task eingeplant werden konnte, den Fehlschlag ein. */
  private void abgewiesen(List<Long> jobIds, RejectedExecutionException e) {
    // Every id gets the same INTERNAL_ERROR, with the rejection message as detail.
    log.error("Rollout liess sich nicht einplanen: {} Aufgabe(n)", jobIds.size(), e);
    for (Long jobId : jobIds) {
      jobs
          .fail(
              jobId,
              ErrorCode.INTERNAL_ERROR,
              "Der Rollout ließ sich nicht einplanen. Die Änderung ist gespeichert "
                  + "und geht mit dem nächsten Rollout dieses Nodes hinaus.",
              "Stoße den Rollout des Nodes erneut an, wenn weniger los ist.",
              e.getMessage());
    }
  }

  /**
   * Der eigentliche Rollout; läuft nur unter der Sperre des Servers. Mehrere Aufträge teilen
   * sich einen Rollout: der erste ist der führende und bekommt die commandId, die übrigen
   * werden mitgenommen.
   *
   * <p>Nach der Rückkehr sind alle jobIds als erfolgreich oder fehlgeschlagen eingetragen.
   */
  private void runLocked(List<Long> jobIds, long serverId, boolean trockenlauf) {
    // jobIds is never empty here: dry runs pass List.of(jobId), and abarbeiten calls this only
    // with a non-empty result from entnehmen.
    Long fuehrend = jobIds.get(0);
    // A view of the rest of the list; for a single job it is empty and no extra job is started.
    List<Long> mitgenommen = jobIds.subList(1, jobIds.size());
    String commandId = UUID.randomUUID().toString();
    try {
      // Jobs are started before the state is built, so a failure in build, send or await meets
      // jobs that are already started, and the catch blocks fail all of them.
      jobs.start(fuehrend, commandId, "Konfiguration wird gerendert");
      // Mitgenommene Aufträge bekommen keine eigene commandId.
      for (Long jobId : mitgenommen) {
        jobs.start(jobId, null, "Wird zusammen mit Aufgabe " + fuehrend + " ausgerollt");
      }

      // Built once for the whole batch, inside the lock, at the moment the batch was taken; its
      // generation is what markApplied later records.
      NodeState state = builder.build(serverId);
      // Registered before the message goes out, so a reply cannot arrive before a future exists
      // for this commandId.
      CompletableFuture<CommandResult> future = registry.expect(serverId, commandId);
      registry.send(
          serverId,
          ServerMessage.newBuilder()
              .setApplyState(
                  ApplyState.newBuilder()
                      .setCommandId(commandId)
                      .setState(state)
                      .setDryRun(trockenlauf)
                      .build())
              .build());
      // Waits up to APPLY_TIMEOUT_SECONDS; any exception from the wait ends up in one of the catch
      // blocks below.
      CommandResult result = registry.await(commandId, future, APPLY_TIMEOUT_SECONDS);
      handleResult(jobIds, serverId, state.getGeneration(), result, trockenlauf);
    } catch (KastraException e) {
      // Both catch blocks discard the registration, whichever step failed, and then fail every job
      // in the batch.
      registry.verwerfen(commandId);
      for (Long jobId : jobIds) {
        jobs.fail(jobId, e.code(), e.getMessage(), e.hint(), e.detail());
      }
    } catch (RuntimeException e) {
      registry.verwerfen(commandId);
      log.error("Rollout auf Server {} fehlgeschlagen", serverId, e);
      for (Long jobId : jobIds) {
        jobs.fail(
            jobId,
            ErrorCode.INTERNAL_ERROR,
            "Der Rollout ist unerwartet fehlgeschlagen. Der bisherige Zustand bleibt aktiv.",
            null,
            e.getMessage());
      }
    }
  }

  /**
   * Führt ein allgemeines Kommando auf dem Node aus und aktualisiert den Auftrag.
   *
   * @param jobId
   *          Der Auftrag ({@code NODE_COMMAND}).
   * @param serverId
   *          Der Server, auf dem das Kommando laufen soll.
   * @param type
   *          Welches Kommando ausgeführt wird.
   * @param args
   *          Die Argumente.
   * @param timeoutSeconds
   *          Timeout für das Kommando.
   * @param beschreibung
   *          Ein Satz, der dem Auftrag Text gibt.
   */
  @Async("nodeCommandExecutor")
  public void runCommand(
      Long jobId,
      long serverId,
      CommandType type,
      Map<String, String> args,
      int timeoutSeconds,
      String beschreibung) {

    // A null nachbereitung is skipped by nachbereiten.
    runCommand(jobId, serverId, type, args, timeoutSeconds, beschreibung, null);
  }

  /** Wie {@link #runCommand(Long, long, CommandType, Map, int, String)}, aber mit Nachbereitung. */
  @Async("nodeCommandExecutor")
  public void runCommand(
      Long jobId,
      long serverId,
      CommandType type,
      Map<String, String> args,
      int timeoutSeconds,
      String beschreibung,
      BiConsumer<String, String> nachbereitung) {

    // The same map entry that sperreFuer returns, so commands wait behind a running batch or
    // blocking rollout for this server.
    synchronized (serverLocks.computeIfAbsent(serverId, id -> new Object())) {
      runCommandLocked(
          jobId, serverId, type, args, timeoutSeconds, beschreibung, nachbereitung);
    }
  }

  /**
   * Der eigentliche Ablauf des Kommandos; läuft nur unter der Sperre des Servers.
   *
   * <p>Startet den Auftrag, wartet auf die {@code CommandResult} des Agents und trägt entweder
   * das Protokoll und den Erfolg oder den Fehler in den Auftrag ein. Danach wird die
   * Nachbereitung aufgerufen.
   *
   * @param jobId
   *          Der Auftrag des Kommandos.
   * @param serverId
   *          Das Ziel des Kommandos.
   * @param type
   *          Kommando.
   * @param args
   *          Argumente des Kommandos.
   * @param timeoutSeconds
   *          Timeout für das Kommando.
   */
  private void runCommandLocked(
      Long jobId,
      long serverId,
      CommandType type,
      Map<String, String> args,
      int timeoutSeconds,
      String beschreibung,
      BiConsumer<String, String> nachbereitung) {

    // A fresh id per command ties the agent's CommandResult to this job.
    String commandId = UUID.randomUUID().toString();
    try {
      jobs.start(jobId, commandId, beschreibung);
      // The future exists before send, so an early reply is not lost.
      CompletableFuture<CommandResult> future = registry.expect(serverId, commandId);
      registry.send(
          serverId,
          ServerMessage.newBuilder()
              .setRunCommand(
                  RunCommand.newBuilder()
                      .setCommandId(commandId)
                      .setType(type)
                      .putAllArgs(args)
                      .setTimeoutSeconds(timeoutSeconds)
                      .build())
              .build());
      // The wait uses the same timeoutSeconds the agent receives, with no extra margin.
      CommandResult result = registry.await(commandId, future, timeoutSeconds);
      if (result.getSuccess()) {
        // On success the protokoll text is logged as INFO and the job succeeds; only then does
        // nachbereitung get the raw payload as UTF-8 text and a null error.
        String ausgabe = protokollAus(result);
        if (!ausgabe.isBlank()) {
          jobs.append(jobId, "INFO", ausgabe);
        }
        jobs.succeed(jobId, beschreibung + ": erledigt", null);
        nachbereiten(nachbereitung, result.getPayload().toString(StandardCharsets.UTF_8), null);
      } else {
        // Auch bei einem Fehlschlag kann der Agent ein Protokoll mitschicken.
        String ausgabe = protokollAus(result);
        if (!ausgabe.isBlank()) {
          jobs.append(jobId, "ERROR", ausgabe);
        }
        // The agent's code goes through codeOf, and an empty hint or detail becomes null.
        var err = result.getError();
        jobs.fail(
            jobId,
            codeOf(err.getCode()),
            err.getMessage(),
            emptyToNull(err.getHint()),
            emptyToNull(err.getDetail()));
        // Called after the job has failed, with a null payload and the agent's message as the
        // error.
        nachbereiten(nachbereitung, null, err.getMessage());
      }
    } catch (KastraException e) {
      // The same pattern as in runLocked: discard the registration, fail the job, then notify
      // nachbereitung with the exception message.
      registry.verwerfen(commandId);
      jobs.fail(jobId, e.code(), e.getMessage(), e.hint(), e.detail());
      nachbereiten(nachbereitung, null, e.getMessage());
    } catch (RuntimeException e) {
      registry.verwerfen(commandId);
      log.error("Kommando {} auf Server {} fehlgeschlagen", type, serverId, e);
      jobs.fail(
          jobId,
          ErrorCode.INTERNAL_ERROR,
          beschreibung + " ist unerwartet fehlgeschlagen.",
          null,
          e.getMessage());
      // Unexpected errors also reach nachbereitung, so it is called exactly once on every path
      // through this method.
      nachbereiten(nachbereitung, null, e.getMessage());
    }
  }

  /** Ruft die Nachbereitung auf, falls vorhanden; ihre Fehler werden nur protokolliert. */
  private void nachbereiten(
      BiConsumer<String, String> nachbereitung, String payload, String fehler) {

    // A null nachbereitung means no follow-up, as in the shorter runCommand overload.
    if (nachbereitung == null) {
      return;
    }
    try {
      nachbereitung.accept(payload, fehler);
    } catch (RuntimeException e) {
      log.warn("Nachbereitung eines Kommandos fehlgeschlagen", e);
    }
  }

  /**
   * One shared mapper; only readTree is used on it.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  /** Liest das Feld {@code protokoll} aus dem JSON-Payload; fehlt es, ist die Ausgabe leer. */
  private static String protokollAus(CommandResult result) {
    String payload = result.getPayload().toString(StandardCharsets.UTF_8);
    // A blank payload skips parsing; for example, a result with an empty payload yields "".
    if (payload.isBlank()) {
      return "";
    }
    try {
      JsonNode node = JSON.readTree(payload);
      JsonNode protokoll = node.get("protokoll");
      // A missing protokoll field yields "", which callers treat as nothing to log.
      return protokoll == null ? "" : protokoll.asText("");
    } catch (Exception e) {
      // Kein lesbares JSON: kein Protokoll.
      return "";
    }
  }

  /**
   * One agent result decides every job in the batch: all succeed with the same message, diff and
   * warnings, or all fail with the same mapped error.
   */
  private void handleResult(
      List<Long> jobIds, long serverId, long generation, CommandResult result, boolean trockenlauf) {

    if (result.getSuccess()) {
      // Ein Probelauf schreibt nichts auf den Node und darf die Generation nicht als angewendet markieren.
      if (!trockenlauf) {
        self.getObject().markApplied(serverId, generation);
      }
      // Example: changed with 3 written paths and 2 warnings gives "Konfiguration aktualisiert (3
      // Datei(en) geschrieben) – 2 Warnungen, siehe Protokoll".
      String meldung =
          result.getApply().getChanged()
              ? "Konfiguration aktualisiert ("
                  + result.getApply().getWrittenPathsCount()
                  + " Datei(en) geschrieben)"
              : "Keine Änderung nötig";
      // Warnungen des Agents werden in der Meldung erwähnt.
      List<String> warnungen = result.getApply().getWarningsList();
      if (!warnungen.isEmpty()) {
        meldung +=
            warnungen.size() == 1
                ? " – 1 Warnung, siehe Protokoll"
                : " – " + warnungen.size() + " Warnungen, siehe Protokoll";
      }
      for (Long jobId : jobIds) {
        jobs.succeed(jobId, meldung,
            result.getApply().getDiff(), warnungen);
      }
    } else {
      var err = result.getError();
      for (Long jobId : jobIds) {
        jobs.fail(
            jobId,
            codeOf(err.getCode()),
            err.getMessage(),
            emptyToNull(err.getHint()),
            emptyToNull(err.getDetail()));
      }
    }
  }

  /**
   * Erhöht die Soll-Generation des Servers in einer eigenen Transaktion.
   *
   * @param serverId
   *          Der Server, dessen Generation angehoben werden soll.
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void bumpGeneration(long serverId) {
    // Reads, adds one and saves, so the increment commits on its own; an unknown serverId changes
    // nothing.
    servers
        .findById(serverId)
        .ifPresent(
            s -> {
              s.setDesiredGeneration(s.getDesiredGeneration() + 1);
              servers.save(s);
            });
  }

  /**
   * Trägt in einer eigenen Transaktion die angewendete Generation des Servers ein.
   *
   * @param serverId
   *          Server.
   * @param generation
   *          Die ausgerollte Generation.
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void markApplied(long serverId, long generation) {
    // Stores the generation the rollout carried rather than copying desiredGeneration, so a
    // generation raised in the meantime still shows as not applied.
    servers
        .findById(serverId)
        .ifPresent(
            s -> {
              s.setAppliedGeneration(generation);
              servers.save(s);
            });
  }

  /**
   * Übersetzt einen vom Agent gemeldeten Fehlercode in unseren {@link ErrorCode}.
   *
   * <p>Unbekannte Codes werden protokolliert und als {@code INTERNAL_ERROR} gemeldet.
   */
  static ErrorCode codeOf(String raw) {
    // Only the exact constant name matches; any other text, for example a different case, throws
    // IllegalArgumentException and maps to INTERNAL_ERROR.
    try {
      return ErrorCode.valueOf(raw);
    } catch (IllegalArgumentException e) {
      log.warn("Der Node meldet den Fehlercode {}, den es in ErrorCode nicht gibt. "
          + "Die Oberflaeche zeigt deshalb INTERNAL_ERROR.", raw);
      return ErrorCode.INTERNAL_ERROR;
    }
  }

  /** Leere proto3-Strings gelten als nicht gesetzt und werden zu {@code null}. */
  static String emptyToNull(String s) {
    // Used for hint, detail and source file, so unset error fields are not passed on as empty
    // text.
    return s == null || s.isEmpty() ? null : s;
  }
}
