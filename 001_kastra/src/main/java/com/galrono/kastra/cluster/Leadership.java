/*
 * Elects one instance to run the scheduled jobs by holding a PostgreSQL advisory lock on a
 * dedicated pool of exactly one connection. It also keeps a row per instance in the instance
 * table. At startup and every 20 s after, bewerben checks that the held lock connection still
 * answers or else tries to take the lock; losing the database drops leadership. After each attempt
 * anmelden writes hostname, version, last-seen time and leader state, which lebende reads back.
 * istFuehrung is the gate for scheduled work and is always true when the election is disabled.
 */
package com.galrono.kastra.cluster;

import com.galrono.kastra.domain.ControlPlaneInstance;
import com.galrono.kastra.repo.ControlPlaneInstanceRepository;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.jdbc.autoconfigure.DataSourceProperties;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Wählt die Instanz, die die Zeitpläne fährt.
 *
 * <p>Wir holen uns dafür einen PostgreSQL-Advisory-Lock. Den gibt es ohne eigene Tabelle, und er geht selbst weg,
 * wenn die Verbindung stirbt. Es bleibt also nie ein Lock stehen, den niemand mehr freigibt.
 *
 * <p>Die Verbindung mit dem Lock kommt aus einem eigenen Pool mit genau einer Verbindung.
 */
@Component
public class Leadership {

    private static final Logger log = LoggerFactory.getLogger(Leadership.class);

    /** Schlüssel des Advisory-Locks. */
    private static final long LOCK_KEY = 7737592578771582977L;

    private final HikariDataSource fuehrungsPool;
    private final ControlPlaneInstanceRepository instances;
    private final ObjectProvider<BuildProperties> buildInfo;
    /**
     * Drawn anew at every start, so a restarted process is a new instance; ClusterRouting compares
     * session rows against this value.
     */
    private final String instanceId;
    private final String hostname;

    /**
     * The lock state is volatile so threads calling istFuehrung or fuehrungSeit see what the
     * scheduled check last wrote.
     */
    private volatile Connection lockConnection;
    private volatile boolean leader;
    private volatile Instant leaderSince;

    @Value("${kastra.cluster.leadership-enabled:true}")
    private boolean enabled;

    public Leadership(DataSourceProperties datenbank,
                      ControlPlaneInstanceRepository instances,
                      ObjectProvider<BuildProperties> buildInfo) {
        // Built from the same database settings as the main datasource but as a separate pool, so
        // the permanently borrowed lock connection takes no connection from elsewhere.
        HikariDataSource pool = datenbank.initializeDataSourceBuilder()
                .type(HikariDataSource.class)
                .build();
        pool.setPoolName("kastra-fuehrung");
        // EINE Verbindung, die den Lock hält. Ohne Mindestzahl an freien Verbindungen.
        pool.setMaximumPoolSize(1);
        pool.setMinimumIdle(0);
        // Leak-Detection aus: die Lock-Verbindung bleibt absichtlich dauerhaft ausgeliehen.
        pool.setLeakDetectionThreshold(0L);
        fuehrungsPool = pool;
        this.instances = instances;
        this.buildInfo = buildInfo;
        // The first 12 characters of the UUID string: eight hex digits, a hyphen and three more
        // hex digits.
        this.instanceId = UUID.randomUUID().toString().substring(0, 12);
        this.hostname = ermittleHostname();
    }

    /**
     * Erst in der Instanzliste anmelden, dann um die Führung bewerben.
     */
    @PostConstruct
    void start() {
        // Registering first means a row exists even if the lock attempt fails; bewerben registers
        // again afterwards with the resulting leader state.
        anmelden();
        bewerben();
    }

    /**
     * Zeitpläne nur, wenn wir führen.
     */
    public boolean istFuehrung() {
        // Ist die Wahl abgeschaltet, führt jede Instanz.
        if (!enabled) return true;
        // A plain read of the last check's result, so a lost lock can go unnoticed for up to one
        // 20 s interval.
        return leader;
    }

    public String instanceId() {
        return instanceId;
    }

    public Instant fuehrungSeit() {
        return leaderSince;
    }

    /**
     * Klopft ab.
     */
    @Scheduled(fixedDelay = 20_000, initialDelay = 20_000)
    public void bewerben() {
        // With the election disabled no lock is ever taken, but the instance still registers.
        if (enabled) {
            try {
                pruefeSperre();
            } catch (SQLException e) {
                // Die Datenbank ist weg. Dann dürfen wir auf keinen Fall länger führen.
                loesen();
                log.warn("Fuehrung nicht pruefbar: {}", e.getMessage());
            }
        }
        // Runs even after a failed check, so the row reflects leader false right away.
        anmelden();
    }

    private void pruefeSperre() throws SQLException {
        // Erst prüfen, ob die Verbindung mit dem Lock noch lebt.
        Connection con = lockConnection;
        // The advisory lock belongs to the database session, so if this connection still answers a
        // query the lock is still held.
        if (con != null && !con.isClosed()) {
            try {
                try (PreparedStatement ps = con.prepareStatement("SELECT 1")) {
                    ps.executeQuery().close();
                }
                return; // wir halten die Sperre noch
            } catch (SQLException e) {
                // Die Verbindung ist hin. Die Sperre ist damit auch weg.
                loesen();
            }
        }

        // The pool has a single connection, so this succeeds only once any earlier lock connection
        // has been handed back.
        Connection neu = fuehrungsPool.getConnection();
        boolean bekommen = false;
        // pg_try_advisory_lock answers at once with true or false instead of waiting for the
        // current holder.
        try (PreparedStatement ps = neu.prepareStatement("SELECT pg_try_advisory_lock(?)")) {
            ps.setLong(1, LOCK_KEY);
            try (ResultSet rs = ps.executeQuery()) {
                bekommen = rs.next() && rs.getBoolean(1);
            }
        } catch (SQLException e) {
            // Die einzige Verbindung des Pools nicht verlieren.
            try {
                neu.close();
            } catch (SQLException ignored) {
            }
            throw e;
        }

        if (!bekommen) {
            // Eine andere Instanz hält die Sperre.
            neu.close();
            // Logged only on the change from leader to follower, not on every failed attempt.
            if (leader) log.info("Fuehrung abgegeben");
            leader = false;
            leaderSince = null;
            return;
        }

        // Die Verbindung nicht schließen, sonst ist die Sperre sofort wieder weg.
        lockConnection = neu;
        // leaderSince is set only on the change to leader; later checks return early while the
        // connection answers.
        if (!leader) {
            leaderSince = Instant.now();
            log.info("Diese Instanz ({}) fuehrt die Zeitplaene", instanceId);
        }
        leader = true;
    }

    /**
     * State is cleared before the connection is closed, so istFuehrung reports false even if
     * closing fails.
     */
    private void loesen() {
        Connection con = lockConnection;
        lockConnection = null;
        leader = false;
        leaderSince = null;
        if (con != null) {
            try {
                con.close();
            } catch (SQLException ignored) {
                // Ist die Verbindung weg, ist die Sperre so oder so frei.
            }
        }
    }

    /**
     * Sauber rauskommen: Sperre lösen, aus der Instanzliste austragen, Pool schließen.
     */
    @PreDestroy
    void stop() {
        // The pool is closed last, after the lock connection and the instance row are dealt with.
        loesen();
        try {
            instances.deleteById(instanceId);
        } catch (RuntimeException ignored) {
            // Der Eintrag verfällt sonst von selbst.
        }
        fuehrungsPool.close();
    }

    // ─── die Instanzenliste ───

    @Transactional
    public void anmelden() {
        try {
            // startedAt is set only when the row is created, so lebende's ordering reflects the
            // first registration.
            ControlPlaneInstance eintrag = instances.findById(instanceId).orElseGet(() -> {
                ControlPlaneInstance neu = new ControlPlaneInstance();
                neu.setId(instanceId);
                neu.setStartedAt(Instant.now());
                return neu;
            });
            eintrag.setHostname(hostname);
            // Version stays null when no build information bean exists.
            eintrag.setVersion(buildInfo.getIfAvailable() == null ? null :
                    buildInfo.getObject().getVersion());
            eintrag.setLastSeenAt(Instant.now());
            // Uses istFuehrung, so with the election disabled every instance's row says leader.
            eintrag.setLeader(istFuehrung());
            eintrag.setLeaderSince(leaderSince);
            instances.save(eintrag);
        } catch (RuntimeException e) {
            // Darf den Zeitplan nicht ausfallen lassen, nur weil die Instanzliste spinnt.
            log.debug("Instanz nicht angemeldet: {}", e.getMessage());
        }
    }

    /**
     * Die Instanzen, die eben noch lebten.
     */
    @Transactional(readOnly = true)
    public List<ControlPlaneInstance> lebende() {
        // Rows are refreshed every 20 s, so an instance drops out of this list after missing about
        // six checks.
        return instances.findByLastSeenAtAfterOrderByStartedAtAsc(Instant.now().minus(Duration.ofMinutes(2)));
    }

    /**
     * Räumt Instanzen auf, die seit über einer Stunde nicht mehr da waren.
     */
    @Scheduled(cron = "0 25 * * * *")
    @Transactional
    public void aufraeumen() {
        // Nur die führende Instanz räumt auf.
        if (!istFuehrung()) return;
        // Runs at minute 25 of each hour: at 11:25 the cutoff is 10:25, so a row last seen at
        // 10:00 is deleted.
        Instant grenze = Instant.now().minus(Duration.ofHours(1));
        for (ControlPlaneInstance i : instances.findAll()) {
            if (i.getLastSeenAt().isBefore(grenze)) instances.delete(i);
        }
    }

    private static String ermittleHostname() {
        try {
            // Falls back to "unbekannt" if the local host name cannot be resolved.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "unbekannt";
        }
    }
}
