/*
 * Runs one call per entry from a map of node id to entries on a shared executor and collects one
 * result per key. A semaphore per node limits how many of that node's calls run at once, while
 * different nodes run in parallel. After all tasks are started, the results are collected against
 * one shared deadline. A call that fails or does not finish in time is replaced by the result of
 * the fehler function, so every key always gets a value.
 */
package com.galrono.kastra.api;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** Führt Aufrufe je Node mit begrenzter Breite aus und wartet auf alle mit einer gemeinsamen Frist. */
@Component
public class NodeAufrufe {

  private static final Logger log = LoggerFactory.getLogger(NodeAufrufe.class);

  /**
   * Tasks run on the executor bean named nodeCommandExecutor.
   */
  private final Executor executor;

  public NodeAufrufe(@Qualifier("nodeCommandExecutor") Executor executor) {
    this.executor = executor;
  }

  /**
   * Bildet {@code jeNode} je Node auf Ergebnisse je {@code schluessel} ab. Breite 1 heißt: die
   * Nodes werden nebeneinander bedient, ein Node nacheinander.
   */
  public <K, T, R> Map<K, R> ausfuehren(
      Map<Long, List<T>> jeNode,
      Function<T, K> schluessel,
      Function<T, R> aufruf,
      Function<Exception, R> fehler,
      int breiteJeNode,
      Duration frist) {
    // Keeps the order in which entries were started. If two entries produce the same key, the
    // later future replaces the earlier one, whose result is then never read.
    Map<K, CompletableFuture<R>> laufend = new LinkedHashMap<>();
    for (List<T> eintraege : jeNode.values()) {
      // One semaphore per node. A width of 0 or less is raised to 1, so for example width 2 with
      // five entries lets at most two of them run at once.
      Semaphore breite = new Semaphore(Math.max(1, breiteJeNode));
      for (T eintrag : eintraege) {
        laufend.put(
            schluessel.apply(eintrag),
            CompletableFuture.supplyAsync(
                () -> {
                  try {
                    // Waiting for the permit happens inside the task, so a waiting entry holds an
                    // executor thread.
                    breite.acquire();
                  } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return fehler.apply(interrupted);
                  }
                  try {
                    return aufruf.apply(eintrag);
                  } catch (RuntimeException failure) {
                    // Only runtime exceptions are turned into fehler results. The permit is
                    // released in every case, so the next entry of the same node can start.
                    return fehler.apply(failure);
                  } finally {
                    breite.release();
                  }
                },
                executor));
      }
    }
    // Eine gemeinsame Frist für alle Aufrufe.
    long ende = System.nanoTime() + frist.toNanos();
    Map<K, R> out = new LinkedHashMap<>();
    for (var e : laufend.entrySet()) {
      // Each get waits only for the time left. With a 10 s deadline and a first result after 8 s,
      // the next get waits at most 2 s. Once the deadline has passed, rest is 0 and only results
      // that are already finished are taken.
      long rest = Math.max(0, ende - System.nanoTime());
      try {
        out.put(e.getKey(), e.getValue().get(rest, TimeUnit.NANOSECONDS));
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        out.put(e.getKey(), fehler.apply(ie));
      } catch (Exception ex) {
        // Ein ausbleibender Node macht nicht die ganze Antwort ungültig.
        log.debug("Node-Aufruf fuer {} ohne Antwort in der Frist: {}", e.getKey(), ex.toString());
        // Timeouts and failures reach fehler with the caught exception. The late future is not
        // cancelled and keeps running in the executor.
        out.put(e.getKey(), fehler.apply(ex));
      }
    }
    return out;
  }
}
