/*
 * Der Zwischenstand, den der Agent zu einem Sicherungs- oder Wiederherstellungsbefehl meldet, landet
 * beim laufenden Umzugsauftrag dieses Befehls: nach Bytes, sonst nach Anzahl; andere Aufträge
 * bleiben unberührt. Ohne Umzugsauftrag geht er an den laufenden Sicherungslauf des Befehls, an einen
 * beendeten nicht mehr.
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.galrono.kastra.IntegrationsTest;
import com.galrono.kastra.job.JobService;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks how BackupService.fortschritt routes progress that is reported for a command id. Each job
 * gets a random command id and is started at progress 10. A move job's progress and message then
 * follow the report, while a job of another type keeps 10. When no job matches, only a backup_run
 * row with that command id that is still RUNNING is updated.
 */
class SicherungsfortschrittTest extends IntegrationsTest {

    @Autowired
    JobService jobs;

    @Autowired
    BackupService backups;

    private record Auftrag(long id, String befehl) {}

    /**
     * Creates a job of the given type, binds it to a fresh random command id and starts it at
     * progress 10, which the FILE_ARCHIVE check below expects to stay unchanged.
     */
    private Auftrag laufenderAuftrag(String typ) {
        Auftrag a = new Auftrag(jobs.create(typ, null, null, null, Map.of()).getId(), UUID.randomUUID().toString());
        jobs.start(a.id(), a.befehl(), "Sicherung", 10);
        return a;
    }

    @Test
    void fortschrittGehtAnDenUmzugsauftragDesBefehls() {
        Sitzung admin = admin();
        Auftrag umzug = laufenderAuftrag(DomainMoveExecutor.JOB_TYP);

        // Byte counts win over file counts: 512 MiB of 1 GiB gives 50 percent, and the message
        // shows the label and the GiB values with a decimal comma.
        backups.fortschritt(umzug.befehl(), 3, 10, 512L << 20, 1L << 30, "home");
        JsonNode job = admin.get("/api/v1/jobs/" + umzug.id()).body();
        assertEquals(50, job.path("progress").asInt());
        assertEquals("home: 0,5 GiB von 1,0 GiB", job.path("message").asText());

        // With both byte values at zero, it falls back to counts: 3 of 10 gives 30.
        backups.fortschritt(umzug.befehl(), 3, 10, 0, 0, "");
        job = admin.get("/api/v1/jobs/" + umzug.id()).body();
        assertEquals(30, job.path("progress").asInt());
        assertEquals("Übertragung: 3 von 10", job.path("message").asText());

        Auftrag anderer = laufenderAuftrag("FILE_ARCHIVE");
        // Counts of 9 of 10 would give 90, but the FILE_ARCHIVE job keeps its starting 10.
        backups.fortschritt(anderer.befehl(), 9, 10, 0, 0, "x");
        assertEquals(10, admin.get("/api/v1/jobs/" + anderer.id()).body().path("progress").asInt());

        UUID befehl = UUID.randomUUID();
        // Minimal backup_run rows with policy id 0; each insert returns its id.
        String sql = "INSERT INTO backup_run (policy_id, started_at, command_id, status, progress, files, bytes)"
                + " VALUES (0, now(), ?, ?, 0, 0, 0) RETURNING id";
        long laeuft = jdbc.queryForObject(sql, Long.class, befehl, "RUNNING");
        long fertig = jdbc.queryForObject(sql, Long.class, UUID.randomUUID(), "SUCCEEDED");
        backups.fortschritt(befehl.toString(), 1, 4, 0, 0, "");
        // The finished run's command id was generated inline, so it is read back as text.
        backups.fortschritt(jdbc.queryForObject("SELECT command_id::text FROM backup_run WHERE id = ?", String.class,
                fertig), 1, 4, 0, 0, "");
        String stand = "SELECT progress FROM backup_run WHERE id = ?";
        // A count of 1 of 4 gives 25 on the running row, while the finished row keeps 0.
        assertEquals(25, jdbc.queryForObject(stand, Integer.class, laeuft));
        assertEquals(0, jdbc.queryForObject(stand, Integer.class, fertig));
    }
}
