/*
 * Die nächtliche Aufräumung löscht nach den Fristen des Nodes und der Audit-Einstellung nur, was
 * älter ist; das Auditlog lässt sich außerhalb der Aufräumung nicht löschen.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galrono.kastra.IntegrationsTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;

/**
 * IntegrationsTest supplies jdbc and node(). The cleanup service itself is injected by Spring.
 */
class ProtokollAufraeumTest extends IntegrationsTest {

    @Autowired
    ProtokollAufraeumService aufraeumung;

    /**
     * Wraps count queries; the varargs fill the placeholders in order.
     */
    private int zahl(String sql, Object... werte) {
        return jdbc.queryForObject(sql, Integer.class, werte);
    }

    @Test
    void loeschtNurUeberFaelliges() throws Exception {
        long id = node().serverId;
        // Sets 7-day retention for logs and jobs on the shared node.
        jdbc.update("UPDATE server SET log_keep_days = 7, job_keep_days = 7 WHERE id = ?", id);
        // An upsert, so the audit retention is 30 days no matter what an earlier run left behind.
        jdbc.update("INSERT INTO setting (key, value) VALUES ('audit.keepDays', '30')"
                + " ON CONFLICT (key) DO UPDATE SET value = excluded.value");
        // One drift event is 8 days old, beyond the 7-day limit; the other is current and must
        // survive.
        jdbc.update("INSERT INTO drift_event (server_id, path, missing, unmanaged, corrected, detected_at)"
                + " VALUES (?, '/aufraeum-alt', false, false, false, now() - interval '8 days'),"
                + " (?, '/aufraeum-neu', false, false, false, now())", id, id);
        // RETURNING id gives the old job's id so its deletion and its log lines can be checked.
        long altJob = jdbc.queryForObject("INSERT INTO job (type, status, server_id, progress, warnungen, created_at)"
                + " VALUES ('AUFRAEUM_TEST', 'SUCCEEDED', ?, 0, 0, now() - interval '8 days') RETURNING id", Long.class, id);
        // This log line belongs to the old job and is expected to go with it.
        jdbc.update("INSERT INTO job_log (job_id, severity, text) VALUES (?, 'INFO', 'alt')", altJob);
        // 31 days is one day past the 30-day audit limit; the current row must stay.
        jdbc.update("INSERT INTO audit_log (action, result, ts) VALUES ('AUFRAEUM_ALT', 'OK', now() - interval '31 days'),"
                + " ('AUFRAEUM_NEU', 'OK', now())");

        // Even a brand-new audit row cannot be deleted with plain SQL; the database raises an
        // error that Spring translates into a DataAccessException.
        assertThrows(DataAccessException.class, () -> jdbc.update("DELETE FROM audit_log WHERE action = 'AUFRAEUM_NEU'"));

        try {
            aufraeumung.aufraeumen();
        } finally {
            // The finally block sets the node's limits back to 0 even if cleanup throws, so later
            // tests on the shared node do not run with 7 days.
            jdbc.update("UPDATE server SET log_keep_days = 0, job_keep_days = 0 WHERE id = ?", id);
        }

        assertEquals(0, zahl("SELECT count(*) FROM drift_event WHERE path = '/aufraeum-alt'"));
        assertEquals(1, zahl("SELECT count(*) FROM drift_event WHERE path = '/aufraeum-neu'"));
        // The old job and its job_log rows are both gone.
        assertEquals(0, zahl("SELECT count(*) FROM job WHERE id = ?", altJob));
        assertEquals(0, zahl("SELECT count(*) FROM job_log WHERE job_id = ?", altJob));
        assertEquals(0, zahl("SELECT count(*) FROM audit_log WHERE action = 'AUFRAEUM_ALT'"));
        assertEquals(1, zahl("SELECT count(*) FROM audit_log WHERE action = 'AUFRAEUM_NEU'"));
    }
}
