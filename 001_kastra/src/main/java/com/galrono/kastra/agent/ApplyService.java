/*
 * Entry point for rollouts, dry runs and node commands; it decides per call whether the agent is
 * reached here or through another cluster instance. The asynchronous paths check the server,
 * create a job and hand work to ApplyExecutor only after the transaction commits; an offline agent
 * fails the job at once. The synchronous paths first ask routing.fremdeInstanz and forward the
 * call if it returns a session. Otherwise they talk to the agent directly and turn an unsuccessful
 * CommandResult into a KastraException. Blocking rollouts share ApplyExecutor's per-server lock;
 * synchronous commands and local dry runs take no lock.
 */
package com.galrono.kastra.agent;

import com.google.protobuf.ByteString;
import com.galrono.kastra.cluster.ClusterRouting;
import com.galrono.kastra.domain.AgentSession;
import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.Server;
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

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Führt Aufträge auf einem Zielserver aus.
 *
 * <p>Asynchrone Aufträge werden als Job angelegt und nach dem Commit vom {@link ApplyExecutor}
 * ausgeführt. Ist der Agent an einer anderen Instanz des Clusters verbunden, wird der Auftrag
 * dorthin weitergereicht.
 */
@Service
public class ApplyService {

  private static final Logger log = LoggerFactory.getLogger(ApplyService.class);

  /** Wie lange synchrone Rollouts auf die ApplyResult des Agents warten. */
  private static final int APPLY_TIMEOUT_SECONDS = 180;

  private final AgentRegistry registry;
  private final NodeStateBuilder builder;
  private final ServerRepository servers;
  private final JobService jobs;
  /**
   * Provides the per-server lock, the queued rollout, and codeOf and emptyToNull for mapping
   * errors.
   */
  private final ApplyExecutor executor;
  /**
   * Tells whether the agent is connected at another instance, and forwards calls there.
   */
  private final ClusterRouting routing;

  public ApplyService(
      AgentRegistry registry,
      NodeStateBuilder builder,
      ServerRepository servers,
      JobService jobs,
      ApplyExecutor executor,
      ClusterRouting routing) {
    this.registry = registry;
    this.builder = builder;
    this.servers = servers;
    this.jobs = jobs;
    this.executor = executor;
    this.routing = routing;
  }

  // ---- Asynchroner Rollout ----------------------------------------------------------------

  /**
   * Startet den Rollout des aktuellen Zustands auf einen Server.
   *
   * <p>Erhöht die Soll-Generation des Servers, legt einen Auftrag an und startet den Rollout
   * nach dem Commit. Ist der Agent nicht verbunden, schlägt der Auftrag sofort mit
   * {@code AGENT_OFFLINE} fehl.
   *
   * @param serverId
   *          Der Zielserver.
   * @param subscriptionId
   *          Verweis für den Job (nullbar).
   * @param vhostId
   *          Verweis für den Job (nullbar).
   * @param reason
   *          Kurzer Grund für den Rollout.
   */
  @Transactional
  public Job applyAsync(Long serverId, Long subscriptionId, Long vhostId, String reason) {
    // A null serverId means no node is assigned; the exception carries a hint for the user.
    if (serverId == null) {
      throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED)
          .hint("Weise der Subscription unter Einstellungen einen Node zu.");
    }
    Server server =
        servers
            .findById(serverId)
            .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
    // A disabled node throws before anything changes, so no generation is raised and no job is
    // created.
    if ("DISABLED".equals(server.getStatus())) {
      throw KastraException.of(
              ErrorCode.NODE_DISABLED,
              "Der Node " + server.getHostname() + " ist stillgelegt. Es wurde nichts ausgerollt.")
          .hint("Nimm ihn wieder auf, wenn er weiterarbeiten soll.");
    }

    // Soll-Generation hochzählen.
    server.setDesiredGeneration(server.getDesiredGeneration() + 1);
    // Saved in the caller's transaction, so the higher desired generation stays recorded even when
    // the job fails below as offline, which the failure text relies on.
    servers.save(server);

    Job job =
        jobs.create(
            "APPLY_STATE",
            serverId,
            subscriptionId,
            vhostId,
            Map.of("reason", reason == null ? "" : reason));

    // True when the agent is connected locally or at any other instance.
    if (!verbunden(serverId)) {
      jobs.fail(
          job.getId(),
          ErrorCode.AGENT_OFFLINE,
          "Der Node "
              + server.getHostname()
              + " ist nicht erreichbar. Die Änderung ist gespeichert und wird ausgerollt, "
              + "sobald der Agent wieder verbunden ist.",
          "Prüfe auf dem Node: systemctl status kastra-agent",
          null);
      // The job is read again after fail, so the caller gets its failed state.
      return jobs.get(job.getId());
    }

    // Runs only once the new generation and the job are committed; on rollback the callback never
    // runs and nothing is started.
    afterCommit(
        () -> {
          // Routing is decided at commit time, not when the job was created.
          Optional<AgentSession> fremd = routing.fremdeInstanz(serverId);
          if (fremd.isPresent()) {
            // Der Agent ist an einer anderen Instanz verbunden: den Rollout dorthin weiterreichen.
            routing.rolloutWeiterreichen(fremd.get(), serverId, "async", job.getId());
          } else {
            // Joins the server's queue, so this job may share a rollout with other jobs for the
            // same node.
            executor.run(job.getId(), serverId, false);
          }
        });
    // Returns before the rollout runs; the final state is written later by the executor or the
    // other instance.
    return jobs.get(job.getId());
  }

  /**
   * Plant ein Node-Kommando als Auftrag ein und führt es nach dem Commit aus.
   *
   * <p>Ist der Agent nicht verbunden, schlägt der Auftrag sofort mit {@code AGENT_OFFLINE} fehl.
   *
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
   * @return Die ID des angelegten Auftrags.
   */
  @Transactional
  public long commandAsync(
      long serverId,
      CommandType type,
      Map<String, String> args,
      int timeoutSeconds,
      String beschreibung) {
    // Delegates with a null nachbereitung, meaning no follow-up.
    return commandAsync(serverId, type, args, timeoutSeconds, beschreibung, null);
  }

  /**
   * Wie {@link #commandAsync(long, CommandType, Map, int, String)}, mit Nachbereitung.
   *
   * @param nachbereitung
   *          Bekommt bei Erfolg den Payload, bei Fehler die Fehlermeldung; {@code null} für
   *          keine Nachbereitung.
   */
  @Transactional
  public long commandAsync(
      long serverId,
      CommandType type,
      Map<String, String> args,
      int timeoutSeconds,
      String beschreibung,
      BiConsumer<String, String> nachbereitung) {

    // An unknown server throws before any job exists; unlike applyAsync, there is no DISABLED
    // check and no generation raise.
    Server server =
        servers
            .findById(serverId)
            .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
    Job job =
        jobs.create(
            "NODE_COMMAND",
            serverId,
            null,
            null,
            Map.of("kommando", type.name(), "beschreibung", beschreibung));

    // When offline, the job fails and nachbereitung is called right here on the calling thread,
    // inside the transaction, with a null payload.
    if (!verbunden(serverId)) {
      jobs.fail(
          job.getId(),
          ErrorCode.AGENT_OFFLINE,
          "Der Node " + server.getHostname() + " ist nicht erreichbar. Es wurde nichts getan.",
          "Prüfe auf dem Node: systemctl status kastra-agent",
          null);
      if (nachbereitung != null) {
        nachbereitung.accept(
            null,
            "Der Node " + server.getHostname() + " ist nicht erreichbar. Es wurde nichts geholt.");
      }
      return job.getId();
    }

    // Called through the executor bean, so its @Async hands the work to nodeCommandExecutor and
    // the commit callback returns at once.
    afterCommit(
        () ->
            executor.runCommand(
                job.getId(), serverId, type, args, timeoutSeconds, beschreibung, nachbereitung));
    return job.getId();
  }

  // ---- Synchroner Rollout -----------------------------------------------------------------

  /**
   * Wendet den aktuellen Zustand auf den Server an und blockiert bis zur Antwort des Agents.
   *
   * <p>Ist der Agent an einer anderen Instanz verbunden, wird der Rollout dorthin
   * weitergereicht und ein erfolgreiches Ergebnis zurückgegeben.
   */
  public CommandResult applyBlocking(long serverId) {
    // The forwarded call's return value is ignored; the caller gets a bare success result without
    // apply details.
    Optional<AgentSession> fremd = routing.fremdeInstanz(serverId);
    if (fremd.isPresent()) {
      routing.rolloutWeiterreichen(fremd.get(), serverId, "blocking", null);
      return CommandResult.newBuilder().setSuccess(true).build();
    }
    return applyBlockingLokal(serverId);
  }

  /** Rollt lokal aus, unter der Sperre des Servers. */
  public CommandResult applyBlockingLokal(long serverId) {
    // The same lock object as ApplyExecutor's drain loop and commands, so a blocking rollout and a
    // running batch for one server never overlap on this instance.
    synchronized (executor.sperreFuer(serverId)) {
      return applyBlockingUnterRiegel(serverId);
    }
  }

  private CommandResult applyBlockingUnterRiegel(long serverId) {
    // The desired generation is raised in its own transaction before the state is built, inside
    // the lock, so no batch can interleave between the raise and the build.
    executor.bumpGeneration(serverId);
    String commandId = UUID.randomUUID().toString();
    NodeState state = builder.build(serverId);

    // Registered before send, so the reply always finds its future.
    CompletableFuture<CommandResult> f = registry.expect(serverId, commandId);
    CommandResult result;
    try {
      registry.send(
          serverId,
          ServerMessage.newBuilder()
              .setApplyState(
                  ApplyState.newBuilder().setCommandId(commandId).setState(state).setDryRun(false).build())
              .build());
      // Any exception while sending or waiting discards the registration and is rethrown
      // unchanged.
      result = registry.await(commandId, f, APPLY_TIMEOUT_SECONDS);
    } catch (RuntimeException e) {
      registry.verwerfen(commandId);
      throw e;
    }

    // A failed result becomes a KastraException with the mapped code, and markApplied is never
    // reached, so the generation stays unapplied.
    if (!result.getSuccess()) {
      var err = result.getError();
      throw KastraException.of(ApplyExecutor.codeOf(err.getCode()), err.getMessage())
          .hint(ApplyExecutor.emptyToNull(err.getHint()))
          .detail(ApplyExecutor.emptyToNull(err.getDetail()));
    }
    executor.markApplied(serverId, state.getGeneration());
    return result;
  }

  /** Führt einen bereits angelegten Rollout-Auftrag auf dieser Instanz aus. */
  public void ausfuehrenLokal(long jobId, long serverId) {
    // Skips job creation, the generation raise and the offline check; the given id is queued as a
    // real rollout.
    executor.run(jobId, serverId, false);
  }

  /** Probelauf des aktuellen Zustands; wird bei Bedarf an die zuständige Instanz weitergereicht. */
  @Transactional(readOnly = true)
  public CommandResult dryRun(long serverId) {
    // Unlike applyBlocking, the forwarded call's result is returned to the caller.
    Optional<AgentSession> fremd = routing.fremdeInstanz(serverId);
    if (fremd.isPresent()) {
      return routing.rolloutWeiterreichen(fremd.get(), serverId, "dryrun", null);
    }
    return dryRunLokal(serverId);
  }

  /** Lokaler Probelauf: schickt den Zustand mit {@code dryRun} und wartet auf die Antwort. */
  @Transactional(readOnly = true)
  public CommandResult dryRunLokal(long serverId) {
    // No lock and no generation raise, and an unsuccessful result is returned rather than thrown,
    // so the caller must check getSuccess.
    String commandId = UUID.randomUUID().toString();
    NodeState state = builder.build(serverId);

    CompletableFuture<CommandResult> f = registry.expect(serverId, commandId);
    try {
      registry.send(
          serverId,
          ServerMessage.newBuilder()
              .setApplyState(
                  ApplyState.newBuilder().setCommandId(commandId).setState(state).setDryRun(true).build())
              .build());
      return registry.await(commandId, f, APPLY_TIMEOUT_SECONDS);
    } catch (RuntimeException e) {
      registry.verwerfen(commandId);
      throw e;
    }
  }

  /**
   * Führt ein allgemeines Kommando synchron aus.
   *
   * @param timeout
   *          in Sekunden.
   * @return Das Ergebnis des Kommandos.
   */
  public CommandResult run(long serverId, CommandType type, Map<String, String> args, int timeout) {
    // ByteString.EMPTY stands for no payload; the last overload in the chain creates a commandId
    // if none is given.
    return run(serverId, type, args, ByteString.EMPTY, timeout);
  }

  /** Wie {@link #run(long, CommandType, Map, int)}, mit einem Payload für das Kommando. */
  public CommandResult run(
      long serverId,
      CommandType type,
      Map<String, String> args,
      ByteString payload,
      int timeout) {
    return run(serverId, type, args, payload, timeout, null);
  }

  /**
   * Wie {@link #run(long, CommandType, Map, ByteString, int)}, mit vorgegebener commandId.
   *
   * <p>Ist der Agent an einer anderen Instanz verbunden, wird das Kommando dorthin
   * weitergereicht.
   */
  public CommandResult run(
      long serverId,
      CommandType type,
      Map<String, String> args,
      ByteString payload,
      int timeout,
      String commandId) {

    // The optional commandId is passed on unchanged when forwarding.
    Optional<AgentSession> fremd = routing.fremdeInstanz(serverId);
    if (fremd.isPresent()) {
      return routing.weiterreichen(fremd.get(), serverId, type, args, payload, timeout, commandId);
    }
    return runLokal(serverId, type, args, payload, timeout, commandId);
  }

  /** Führt das Kommando auf dieser Instanz aus. */
  public CommandResult runLokal(long serverId, CommandType type, Map<String, String> args, int timeout) {
    return runLokal(serverId, type, args, ByteString.EMPTY, timeout);
  }

  /** Wie {@link #runLokal(long, CommandType, Map, int)}, mit einem Payload. */
  public CommandResult runLokal(
      long serverId,
      CommandType type,
      Map<String, String> args,
      ByteString payload,
      int timeout) {

    return runLokal(serverId, type, args, payload, timeout, null);
  }

  /**
   * Führt das Kommando auf dieser Instanz aus und wirft bei einem Fehlschlag.
   *
   * @param vorgabe
   *          Vorgegebene commandId; {@code null} oder leer erzeugt eine neue.
   */
  public CommandResult runLokal(
      long serverId,
      CommandType type,
      Map<String, String> args,
      ByteString payload,
      int timeout,
      String vorgabe) {
    // Example: null, "" or "  " all produce a new random UUID; any other value is used as given.
    String commandId = vorgabe != null && !vorgabe.isBlank() ? vorgabe : UUID.randomUUID().toString();
    CompletableFuture<CommandResult> f = registry.expect(serverId, commandId);
    CommandResult result;
    try {
      registry.send(
          serverId,
          ServerMessage.newBuilder()
              .setRunCommand(
                  RunCommand.newBuilder()
                      .setCommandId(commandId)
                      .setType(type)
                      .putAllArgs(args)
                      .setPayload(payload)
                      .setTimeoutSeconds(timeout)
                      .build())
              .build());
      // Waits ten seconds longer than the agent's own limit, leaving room for its reply. For
      // example, a timeout of 30 ends the wait after 40 seconds.
      result = registry.await(commandId, f, timeout + 10);
    } catch (RuntimeException e) {
      registry.verwerfen(commandId);
      throw e;
    }
    // Besides the code, hint and detail, the exception gets the source file and line; a line of 0
    // or less counts as unset and becomes null.
    if (!result.getSuccess()) {
      var err = result.getError();
      throw KastraException.of(ApplyExecutor.codeOf(err.getCode()), err.getMessage())
          .hint(ApplyExecutor.emptyToNull(err.getHint()))
          .detail(ApplyExecutor.emptyToNull(err.getDetail()))
          .source(
              ApplyExecutor.emptyToNull(err.getSourceFile()),
              err.getSourceLine() > 0 ? err.getSourceLine() : null);
    }
    return result;
  }

  /**
   * The local registry is asked first; routing is consulted only when the agent is not connected
   * locally.
   */
  public boolean verbunden(long serverId) {
    // Lokal oder an einer anderen Instanz des Clusters verbunden.
    return registry.isOnline(serverId) || routing.irgendwoVerbunden(serverId);
  }

  // ---- Reconcile beim Connect ------------------------------------------------------------

  /** Legt bei einer Rollout-Anforderung einen Auftrag an und rollt aus, wenn der Agent verbunden ist. */
  @EventListener
  @Async
  public void onApplyRequested(NodeStateBuilder.ApplyRequestedEvent event) {
    // An offline agent gets no job at all here, whereas applyAsync records a failed job.
    if (!verbunden(event.serverId())) {
      return;
    }
    // Runs on an async thread without afterCommit and without raising the generation; the job goes
    // straight into the executor's queue.
    Job job = jobs.create("APPLY_STATE", event.serverId(), null, null, Map.of("reason", "Agent verbunden"));
    executor.run(job.getId(), event.serverId(), false);
  }

  /** Führt die Aktion nach dem Commit aus, ohne aktive Transaktionssynchronisation sofort. */
  private static void afterCommit(Runnable action) {
    // With no active synchronization, for example outside a transaction, the action runs
    // immediately on the calling thread.
    if (!TransactionSynchronizationManager.isSynchronizationActive()) {
      action.run();
      return;
    }
    // A registered synchronization calls afterCommit only on commit, so after a rollback the
    // action never runs.
    TransactionSynchronizationManager.registerSynchronization(
        new TransactionSynchronization() {
          @Override
          public void afterCommit() {
            action.run();
          }
        });
  }
}
