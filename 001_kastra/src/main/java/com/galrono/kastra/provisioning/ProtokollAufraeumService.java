/*
 * Deletes aged rows from several log tables in bounded batches. aufraeumen walks every server,
 * turns its retention days into a cutoff instant and hands each table's DELETE to stapeln. stapeln
 * repeats einStapel until a batch comes back short, a call fails or the batch cap is hit. Each
 * batch runs in its own new transaction, obtained through the self provider, so a failure rolls
 * back only that batch. Per-table counts are summed into an insertion-ordered map returned to the
 * caller, and tables with nothing deleted never appear in it. naechtlich runs it each night on
 * the leader.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SettingRepository;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Raeumt alte Protokolleintraege aus der Datenbank: Firewall-Ban-Historie, Drift-Ereignisse und
 * Malware-Scans ohne Befund nach {@code logKeepDays}, Jobverlauf und Restore-Tests nach
 * {@code jobKeepDays} je Server, Benachrichtigungen und Backup-Laeufe nach der hoechsten je Server
 * gesetzten {@code jobKeepDays}-Frist sowie das Auditlog nach {@code audit.keepDays}. Eine Frist von
 * {@code 0} oder weniger heisst: nie loeschen.
 *
 * <p>Geloescht wird stapelweise ({@value #STAPEL} Zeilen je Anweisung), mit einer Obergrenze von
 * {@value #MAX_STAPEL} Stapeln je Anweisung und Lauf.
 */
@Service
public class ProtokollAufraeumService {

    private static final Logger log = LoggerFactory.getLogger(ProtokollAufraeumService.class);

    /** Groesse eines Loeschstapels. */
    private static final int STAPEL = 10_000;

    /** Deckel an Stapeln je Anweisung und Lauf. */
    private static final int MAX_STAPEL = 200;

    /** Einstellungsschluessel fuer die App-weite Audit-Aufbewahrung. */
    public static final String AUDIT_SCHLUESSEL = "audit.keepDays";

    private final EntityManager em;
    private final ServerRepository servers;
    private final SettingRepository settings;
    private final Leadership leadership;
    /**
     * Provider for this same bean's Spring proxy. stapeln fetches it for every batch so that the
     * call to einStapel passes through the transaction interceptor.
     */
    private final ObjectProvider<ProtokollAufraeumService> self;

    public ProtokollAufraeumService(EntityManager em, ServerRepository servers, SettingRepository settings,
                                    Leadership leadership, ObjectProvider<ProtokollAufraeumService> self) {
        this.em = em;
        this.leadership = leadership;
        this.servers = servers;
        this.settings = settings;
        this.self = self;
    }

    /** Jede Nacht um 03:40 auf der fuehrenden Instanz. */
    @Scheduled(cron = "0 40 3 * * *")
    public void naechtlich() {
        if (!leadership.istFuehrung()) return;
        log.info("Protokolle aufgeraeumt: {}", aufraeumen());
    }

    /** Raeumt einmal auf und meldet je betroffener Tabelle die Zahl der entfernten Zeilen. */
    public Map<String, Integer> aufraeumen() {
        // LinkedHashMap keeps the order in which tables were first counted: the per-server tables,
        // then alert_event, backup_run and audit_log.
        Map<String, Integer> weg = new LinkedHashMap<>();
        // The server list is loaded once, and the same list later yields the highest jobKeepDays
        // for the global tables.
        List<Server> alle = servers.findAll();
        for (Server s : alle) {
            long id = s.getId();
            // A logKeepDays of 0 or less yields null, and the three log tables are then left alone
            // for this server. For example, 30 gives the cutoff now minus 30 days.
            Instant logGrenze = grenze(s.getLogKeepDays());
            if (logGrenze != null) {
                // PostgreSQL DELETE has no LIMIT, so each statement selects up to STAPEL row ctids
                // in a subquery and the outer DELETE removes exactly those physical rows.
                zaehle(weg, "firewall_ban_log", stapeln(
                        "DELETE FROM firewall_ban_log WHERE ctid IN "
                                + "(SELECT ctid FROM firewall_ban_log WHERE server_id = ?1 "
                                + "AND banned_at < ?2 LIMIT " + STAPEL + ")",
                        id, logGrenze));
                zaehle(weg, "drift_event", stapeln(
                        "DELETE FROM drift_event WHERE ctid IN "
                                + "(SELECT ctid FROM drift_event WHERE server_id = ?1 "
                                + "AND detected_at < ?2 LIMIT " + STAPEL + ")",
                        id, logGrenze));
                // Nur Scans ohne Befund: ein Scan mit Befunden bleibt erhalten.
                zaehle(weg, "malware_scan", stapeln(
                        "DELETE FROM malware_scan WHERE ctid IN (SELECT ctid FROM malware_scan m"
                                + " WHERE m.server_id = ?1 AND m.started_at < ?2"
                                + " AND NOT EXISTS (SELECT 1 FROM malware_finding f WHERE f.scan_id = m.id)"
                                + " LIMIT " + STAPEL + ")",
                        id, logGrenze));
            }
            // jobKeepDays governs job logs, jobs and restore tests independently of logKeepDays. A
            // non-positive value skips all three.
            Instant jobGrenze = grenze(s.getJobKeepDays());
            if (jobGrenze != null) {
                // Jobprotokolle werden nach dem Alter ihres Jobs ausgewaehlt, vor den Jobs selbst.
                zaehle(weg, "job_log", stapeln(
                        "DELETE FROM job_log WHERE ctid IN (SELECT l.ctid FROM job_log l"
                                + " JOIN job j ON j.id = l.job_id"
                                + " WHERE j.server_id = ?1 AND j.created_at < ?2"
                                + " LIMIT " + STAPEL + ")",
                        id, jobGrenze));
                // Jobs are deleted only after their job_log rows. The job_log subquery finds logs
                // by joining job, so removing jobs first would leave their logs unreachable by
                // that query.
                zaehle(weg, "job", stapeln(
                        "DELETE FROM job WHERE ctid IN (SELECT ctid FROM job"
                                + " WHERE server_id = ?1 AND created_at < ?2 LIMIT " + STAPEL + ")",
                        id, jobGrenze));
                zaehle(weg, "restore_test", stapeln(
                        "DELETE FROM restore_test WHERE ctid IN (SELECT ctid FROM restore_test"
                                + " WHERE server_id = ?1 AND started_at < ?2 LIMIT " + STAPEL + ")",
                        id, jobGrenze));
            }
        }

        // Benachrichtigungen und Backup-Laeufe werden ohne Serverbezug geraeumt, nach der hoechsten je
        // Server gesetzten Frist.
        Instant weiteste = grenze(alle.stream().mapToInt(Server::getJobKeepDays)
                .filter(t -> t > 0).max().orElse(0));
        // The cutoff comes from the largest positive jobKeepDays. The largest number of days gives
        // the earliest cutoff, so no row still inside any server's window is removed. For example,
        // days 7, 0 and 30 give now minus 30 days. If no server has a positive value, orElse(0)
        // makes the cutoff null and both tables stay untouched.
        if (weiteste != null) {
            // A null serverId tells einStapel to bind the cutoff as parameter 1, matching the
            // single placeholder in these statements.
            zaehle(weg, "alert_event", stapeln(
                    "DELETE FROM alert_event WHERE ctid IN "
                            + "(SELECT ctid FROM alert_event"
                            + " WHERE created_at < ?1 LIMIT " + STAPEL + ")",
                    null, weiteste));
            zaehle(weg, "backup_run", stapeln(
                    "DELETE FROM backup_run WHERE ctid IN "
                            + "(SELECT ctid FROM backup_run"
                            + " WHERE started_at < ?1 LIMIT " + STAPEL + ")",
                    null, weiteste));
        }

        // The audit cutoff comes from the app-wide setting rather than from any server.
        Instant auditGrenze = grenze(auditKeepDays());
        if (auditGrenze != null) {
            // The flag true makes every batch of this statement set the session marker first.
            zaehle(weg, "audit_log", stapeln(
                    "DELETE FROM audit_log WHERE ctid IN "
                            + "(SELECT ctid FROM audit_log WHERE ts < ?1 LIMIT " + STAPEL + ")",
                    null, auditGrenze, true));
        }
        // An empty map means nothing was deleted anywhere, including when every retention is 0 or
        // less.
        return weg;
    }

    /** Audit-Aufbewahrung in Tagen; {@code 0} heisst: nie loeschen. */
    public int auditKeepDays() {
        // A missing setting and a value that is not a whole number both give 0, which grenze turns
        // into never deleting. Surrounding whitespace is trimmed first, so " 90 " reads as 90.
        return settings.findById(AUDIT_SCHLUESSEL)
                .map(s -> {
                    try {
                        return Integer.parseInt(s.getValue().trim());
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                })
                .orElse(0);
    }

    /**
     * Loescht stapelweise, bis ein Stapel nicht mehr ausgelastet ist oder der Deckel erreicht ist. Jeder
     * Stapel laeuft in einer eigenen Transaktion ({@link #einStapel}).
     */
    private int stapeln(String sql, Long serverId, Instant grenze) {
        return stapeln(sql, serverId, grenze, false);
    }

    /**
     * gesamt accumulates across batches and is returned in every exit case, including after a
     * failure.
     */
    private int stapeln(String sql, Long serverId, Instant grenze, boolean audit) {
        int gesamt = 0;
        // The cap limits one statement to 200 × 10,000 = 2,000,000 rows per run.
        for (int i = 0; i < MAX_STAPEL; i++) {
            int weg;
            try {
                // Ueber die Selbstreferenz, damit {@code @Transactional} greift (Aufruf am Proxy vorbei
                // wuerde die Transaktion sonst still ignorieren).
                weg = self.getObject().einStapel(sql, serverId, grenze, audit);
            } catch (RuntimeException e) {
                // Der Stapel ist zurueckgerollt; der Rest folgt im naechsten Lauf.
                log.warn("Aufraeumen abgebrochen: {}", e.toString());
                // Earlier batches already committed in their own transactions, so their rows stay
                // deleted and are reported.
                return gesamt;
            }
            gesamt += weg;
            // A batch below STAPEL means the subquery found fewer rows than its limit, so no older
            // rows remain. For example, 10,000 then 3,200 stops after two batches with 13,200. An
            // exact multiple costs one extra batch that returns 0.
            if (weg < STAPEL) {
                return gesamt;
            }
        }
        // Reached only when all 200 batches came back full, so matching rows may still remain.
        log.info("Aufraeumen: Deckel von {} Stapeln erreicht, der Rest folgt in der naechsten Nacht",
                MAX_STAPEL);
        return gesamt;
    }

    /**
     * Ein Loeschstapel in eigener Transaktion.
     *
     * <p>Fuer das Auditlog wird zuvor die Sitzungsmarke gesetzt, die seine Loeschsperre freischaltet.
     * {@code SET LOCAL} gilt nur fuer diese Transaktion, deshalb wird sie je Stapel gesetzt.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int einStapel(String sql, Long serverId, Instant grenze, boolean audit) {
        if (audit) {
            // The marker has to be set inside the same transaction as the DELETE, because
            // REQUIRES_NEW opens a fresh one for every call.
            em.createNativeQuery("SET LOCAL kastra.audit_delete = 'on'").executeUpdate();
        }
        var q = em.createNativeQuery(sql);
        // Per-server statements use ?1 for the server id and ?2 for the cutoff. Global ones use
        // only ?1 for the cutoff, and the null serverId selects that binding.
        if (serverId != null) {
            q.setParameter(1, serverId);
            q.setParameter(2, grenze);
        } else {
            q.setParameter(1, grenze);
        }
        // The returned row count is what stapeln compares against STAPEL to decide whether to
        // continue.
        return q.executeUpdate();
    }

    /**
     * Days are subtracted from the current instant as fixed 24-hour units. 0 or less returns null,
     * which every caller treats as "skip".
     */
    private static Instant grenze(int tage) {
        return tage <= 0 ? null : Instant.now().minus(tage, ChronoUnit.DAYS);
    }

    /**
     * Zero counts are dropped, so only tables that lost rows appear. merge adds the counts from
     * several servers into one entry per table.
     */
    private static void zaehle(Map<String, Integer> weg, String tabelle, int n) {
        if (n > 0) {
            weg.merge(tabelle, n, Integer::sum);
        }
    }
}
