/*
 * Collects the log of an update rollout into stored rows from two sources: lines the plan writes
 * itself and lines tailed from a file on the node. Node lines reach the service through a TailLog
 * subscription on the agent registry. Each chunk is stored in a batch, then the file offset is
 * saved on the rollout node row. abonniere, sicherstellen and nachholen all resume from that
 * offset. Writes go through the Spring proxy in fresh transactions, so log rows commit
 * independently of whatever the caller does. A per-subscription map remembers which connection a
 * following subscription runs on, so sicherstellen can tell when a reconnect needs a new one.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.domain.UpdateRolloutNode;
import com.galrono.kastra.domain.UpdateRolloutZeile;
import com.galrono.kastra.grpc.v1.LogChunk;
import com.galrono.kastra.grpc.v1.LogLine;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.galrono.kastra.grpc.v1.TailLog;
import com.galrono.kastra.repo.UpdateRolloutNodeRepository;
import com.galrono.kastra.repo.UpdateRolloutZeileRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Das Protokoll eines Update-Rollouts.
 *
 * <p>Die Zeilen kommen aus zwei Quellen und landen in einem Strom: Quelle
 * {@code plane} schreibt der Plan selbst, Quelle {@code node} sind die
 * Zeilen der Node-Datei ({@value #LOGPFAD}), die per {@code TailLog}
 * abonniert und ab dem gemerkten Versatz gelesen werden.</p>
 */
@Service
public class UpdateProtokoll {

    private static final Logger log = LoggerFactory.getLogger(UpdateProtokoll.class);

    /** Pfad des Update-Protokolls auf dem Node. */
    public static final String LOGPFAD = "/var/log/kastra-selfupdate.log";

    /** Höchstzahl gespeicherter Zeilen je Rollout; danach wird gekürzt. */
    private static final long GRENZE = 20_000;

    private final UpdateRolloutZeileRepository zeilen;
    private final UpdateRolloutNodeRepository knoten;
    private final AgentRegistry registry;
    /**
     * The service's own proxy; internal calls through it keep the REQUIRES_NEW transactions, which
     * a plain this-call would bypass.
     */
    private final ObjectProvider<UpdateProtokoll> self;

    /** Über welche Verbindung ein folgendes Abo eingerichtet wurde. */
    private final Map<String, Object> aboVerbindung = new ConcurrentHashMap<>();

    public UpdateProtokoll(UpdateRolloutZeileRepository zeilen,
                           UpdateRolloutNodeRepository knoten,
                           AgentRegistry registry,
                           ObjectProvider<UpdateProtokoll> self) {
        this.zeilen = zeilen;
        this.knoten = knoten;
        this.registry = registry;
        this.self = self;
    }

    /**
     * Eine Zeile der Quelle {@code plane} mit Schwere {@code INFO}.
     * {@code REQUIRES_NEW}: Das Protokoll schreibt in eigener Transaktion.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void schreibe(long rolloutId, Long serverId, String text) {
        // Plan-written line; blank text is dropped by the overload below.
        schreibe(rolloutId, serverId, "plane", "INFO", text);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void schreibe(long rolloutId, Long serverId, String quelle, String schwere, String text) {
        if (text == null || text.isBlank()) return;
        schreibeStapel(rolloutId, serverId, quelle, List.of(new Zeile(schwere, text)));
    }

    /**
     * One incoming line; a blank severity is stored as INFO, and blank text is skipped.
     */
    public record Zeile(String schwere, String text) {}

    /** Viele Zeilen, ein Commit. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void schreibeStapel(long rolloutId, Long serverId, String quelle, List<Zeile> eingang) {
        if (eingang.isEmpty()) return;
        // The limit is checked against rows already stored, so it holds across batches.
        long bisher = zeilen.countByRolloutId(rolloutId);
        if (bisher > GRENZE) return;

        Instant jetzt = Instant.now();
        List<UpdateRolloutZeile> stapel = new ArrayList<>(eingang.size());
        for (Zeile eintrag : eingang) {
            if (eintrag.text() == null || eintrag.text().isBlank()) continue;
            // At most GRENZE normal rows plus one notice are kept. Example: with 19,999 stored and
            // three lines arriving, the first is stored, the second becomes the notice, and the
            // third is dropped.
            if (bisher > GRENZE) break;
            UpdateRolloutZeile z = new UpdateRolloutZeile();
            z.setRolloutId(rolloutId);
            z.setServerId(serverId);
            z.setQuelle(quelle);
            z.setSchwere(eintrag.schwere() == null || eintrag.schwere().isBlank() ? "INFO"
                    : eintrag.schwere());
            // All rows of a batch share one timestamp; their ids keep their order.
            z.setZeit(jetzt);
            // The row at position GRENZE is replaced by the notice pointing to the node file; its
            // severity is forced to WARNING.
            if (bisher == GRENZE) {
                z.setText("… gekürzt. Das vollständige Protokoll liegt auf dem Node unter " + LOGPFAD + ".");
                z.setSchwere("WARNING");
            } else {
                // Texts longer than 4000 characters are cut to 4000 and marked with " …".
                z.setText(eintrag.text().length() > 4000 ? eintrag.text().substring(0, 4000) + " …"
                        : eintrag.text());
            }
            stapel.add(z);
            bisher++;
        }
        if (!stapel.isEmpty()) zeilen.saveAll(stapel);
    }

    /** Zeilen nach der Id {@code abId}, höchstens 2000 auf einmal. */
    @Transactional(readOnly = true)
    public List<UpdateRolloutZeile> ab(long rolloutId, long abId, int max) {
        // The count is clamped to 1..2000: 0 or a negative value reads one row, 5000 reads 2000.
        return zeilen.findByRolloutIdAndIdGreaterThanOrderByIdAsc(rolloutId, abId,
                Limit.of(Math.max(1, Math.min(max, 2000))));
    }

    /** Der Zeitstempel der zuletzt gespeicherten Zeile, oder {@code null}. */
    @Transactional(readOnly = true)
    public Instant letzteZeile(long rolloutId) {
        return zeilen.findFirstByRolloutIdOrderByIdDesc(rolloutId)
                .map(UpdateRolloutZeile::getZeit)
                .orElse(null);
    }

    // ─────────────────────────────────────────── Das Fenster zum Node ───────────────────────────────────────────

    /**
     * Abonniert die Node-Datei für diesen Lauf: ab dem gemerkten Versatz,
     * danach folgend.
     */
    public void abonniere(long rolloutId, long serverId) {
        UpdateRolloutNode n = knoten.findByRolloutIdAndServerId(rolloutId, serverId).orElse(null);
        // Without a node row the file is read from its start.
        long ab = n == null ? 0 : n.getLogOffset();
        sende(rolloutId, serverId, ab, true);
    }

    /**
     * Richtet das Abo neu ein, wenn der Agent verbunden ist und das Abo
     * nicht schon über dieselbe Verbindung läuft.
     *
     * @return {@code true}, wenn die Abo-Anfrage gesendet wurde.
     */
    public synchronized boolean sicherstellen(long rolloutId, long serverId) {
        // Not connected: nothing is sent and no subscription is registered.
        Object jetzt = registry.connection(serverId).orElse(null);
        if (jetzt == null) return false;
        // Das Abo läuft schon über diese Verbindung.
        if (aboVerbindung.get(aboId(rolloutId, serverId)) == jetzt) return false;
        UpdateRolloutNode n = knoten.findByRolloutIdAndServerId(rolloutId, serverId).orElse(null);
        // A new connection object fails the identity check above, so a reconnected agent gets a
        // new subscription from the saved offset.
        return sende(rolloutId, serverId, n == null ? 0 : n.getLogOffset(), true);
    }

    /** Holt den Rest ab dem gemerkten Versatz einmalig nach, ohne zu folgen. */
    public void nachholen(long rolloutId, long serverId) {
        UpdateRolloutNode n = knoten.findByRolloutIdAndServerId(rolloutId, serverId).orElse(null);
        // Not following, so the connection is not recorded and a later sicherstellen still
        // subscribes again.
        sende(rolloutId, serverId, n == null ? 0 : n.getLogOffset(), false);
    }

    /** Beendet das Abo auf dem Node und hier. */
    public void beende(long rolloutId, long serverId) {
        // A failed stop message is only logged; the local listener and connection entry are
        // removed anyway.
        try {
            registry.send(serverId, ServerMessage.newBuilder()
                    .setTailLog(TailLog.newBuilder()
                            .setSubscriptionId(aboId(rolloutId, serverId)).setStop(true).build())
                    .build());
        } catch (RuntimeException e) {
            log.debug("Abo {} liess sich nicht beenden: {}", aboId(rolloutId, serverId), e.getMessage());
        }
        registry.unsubscribeLog(aboId(rolloutId, serverId));
        aboVerbindung.remove(aboId(rolloutId, serverId));
    }

    private boolean sende(long rolloutId, long serverId, long ab, boolean folgen) {
        String abo = aboId(rolloutId, serverId);
        // The connection is read before sending, so the recorded entry matches the connection the
        // request went out on.
        Object verbindung = registry.connection(serverId).orElse(null);
        // The listener is registered before the request is sent, so chunks answered right away
        // already have a receiver.
        registry.subscribeLog(abo, serverId, chunk -> nimmAuf(rolloutId, serverId, chunk));
        try {
            registry.send(serverId, ServerMessage.newBuilder()
                    .setTailLog(TailLog.newBuilder()
                            .setSubscriptionId(abo)
                            .setPath(LOGPFAD)
                            .setFollow(folgen)
                            .setFromOffset(ab)
                            .build())
                    .build());
            // Only following subscriptions are recorded, and only when a connection was known.
            if (folgen && verbindung != null) aboVerbindung.put(abo, verbindung);
            return true;
        } catch (RuntimeException e) {
            // Senden gescheitert: das Abo wieder lösen.
            log.debug("Protokoll von Node {} nicht abonnierbar: {}", serverId, e.getMessage());
            // Without this, a failed send would leave a listener for a subscription the node never
            // started.
            registry.unsubscribeLog(abo);
            aboVerbindung.remove(abo);
            return false;
        }
    }

    private void nimmAuf(long rolloutId, long serverId, LogChunk chunk) {
        List<Zeile> stapel = new ArrayList<>(chunk.getLinesCount());
        for (LogLine zeile : chunk.getLinesList()) {
            // The severity enum's constant name without its prefix becomes the stored severity,
            // e.g. SEVERITY_WARNING becomes WARNING.
            stapel.add(new Zeile(zeile.getSeverity().name().replace("SEVERITY_", ""), zeile.getText()));
        }
        // Über den Proxy, damit REQUIRES_NEW greift.
        self.getObject().schreibeStapel(rolloutId, serverId, "node", stapel);
        // The offset is saved only after the lines are stored, and only when the chunk reports a
        // positive next offset; otherwise the previous offset stays.
        if (chunk.getNextOffset() > 0) {
            self.getObject().merkeVersatz(rolloutId, serverId, chunk.getNextOffset());
        }
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void merkeVersatz(long rolloutId, long serverId, long versatz) {
        // Without a node row for the pair, the offset is not stored and the next subscription
        // starts at 0.
        knoten.findByRolloutIdAndServerId(rolloutId, serverId).ifPresent(n -> {
            n.setLogOffset(versatz);
            knoten.save(n);
        });
    }

    /**
     * One id per rollout and server, e.g. rollout 7 on server 3 gives "update-7-3"; a repeated
     * subscription reuses the same id.
     */
    private static String aboId(long rolloutId, long serverId) {
        return "update-" + rolloutId + "-" + serverId;
    }
}
