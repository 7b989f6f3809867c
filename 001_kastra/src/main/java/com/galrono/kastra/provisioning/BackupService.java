/*
 * The backup pieces the moves rely on. speicherVon names the backup storage a node mounts, in the
 * same way the node's state picks it (the storage target with the lowest id), reduced to a
 * comparable Speicher record: two nodes with equal records reach the same repositories.
 * uebertragungsRepository refuses a transfer repository on a node without storage before a domain
 * move is stored. fortschritt takes the progress the agent streams for a backup or restore command
 * and hands it to the running move job bound to that command id.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.StorageTarget;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.job.JobService;
import com.galrono.kastra.repo.StorageTargetRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sicherungsspeicher der Nodes und Fortschritt laufender Sicherungen.
 */
@Service
public class BackupService {

    /** Die Auftragsarten, deren Befehle über das Sicherungs-Repository laufen. */
    private static final List<String> AUFTRAGSARTEN = List.of(MoveExecutor.JOB_TYP, DomainMoveExecutor.JOB_TYP);

    private final StorageTargetRepository storageTargets;
    private final JobService jobs;

    public BackupService(StorageTargetRepository storageTargets, JobService jobs) {
        this.storageTargets = storageTargets;
        this.jobs = jobs;
    }

    /**
     * Ein eingebundener Sicherungsspeicher: Art und Ort. Gleiche Records heissen: derselbe
     * Speicher, also dieselben Repositories.
     */
    public record Speicher(String typ, String ort) {

        public String beschreibung() {
            return typ + " " + ort;
        }
    }

    /** Der Sicherungsspeicher des Nodes; leer, wenn er keinen einbindet. */
    @Transactional(readOnly = true)
    public Optional<Speicher> speicherVon(long serverId) {
        // Same choice as the node state: with several targets, the one with the lowest id counts.
        return storageTargets.findByServerId(serverId).stream()
                .min(Comparator.comparing(StorageTarget::getId))
                .map(BackupService::speicher);
    }

    /**
     * The location is normalised per type as MoveService compares shares: s3 by endpoint and
     * bucket, local by path, every other type by host and path, each trimmed.
     */
    private static Speicher speicher(StorageTarget t) {
        String ort = switch (t.getType()) {
            case "s3" -> nz(t.getS3Endpoint()) + "/" + nz(t.getS3Bucket());
            case "local" -> nz(t.getSharePath());
            default -> nz(t.getHost()) + ":" + nz(t.getSharePath());
        };
        return new Speicher(t.getType(), ort);
    }

    /**
     * Prüft, dass der Node ein Übertragungs-Repository anlegen kann. Angelegt wird es mit der
     * ersten Sicherung, die das Passwort mitbringt.
     */
    public void uebertragungsRepository(long serverId, String name) {
        if (speicherVon(serverId).isEmpty()) {
            throw KastraException.of(ErrorCode.CONFLICT,
                    "Auf dem Quell-Node ist kein Sicherungsspeicher eingerichtet. Das Repository "
                            + name + " hätte keinen Ort. Es wurde nichts verschoben.")
                    .hint("Richte auf beiden Nodes denselben Sicherungsspeicher ein.");
        }
    }

    /**
     * Zwischenstand eines Sicherungs- oder Wiederherstellungsbefehls. Er geht an den laufenden
     * Umzugsauftrag, der gerade auf diesen Befehl wartet; gibt es keinen, verfällt er.
     */
    public void fortschritt(String commandId, long done, long total, long bytesDone, long bytesTotal,
            String current) {
        // Bytes are the better measure; item counts are used only when no byte total is known.
        int anteil = bytesTotal > 0 ? anteil(bytesDone, bytesTotal) : total > 0 ? anteil(done, total) : 0;
        StringBuilder meldung = new StringBuilder(current == null || current.isBlank() ? "Übertragung" : current);
        if (bytesTotal > 0) {
            meldung.append(": ").append(gib(bytesDone)).append(" von ").append(gib(bytesTotal));
        } else if (total > 0) {
            meldung.append(": ").append(done).append(" von ").append(total);
        }
        for (String art : AUFTRAGSARTEN) {
            if (jobs.zwischenstand(commandId, art, anteil, meldung.toString())) {
                return;
            }
        }
    }

    private static int anteil(long teil, long ganz) {
        return (int) Math.max(0, Math.min(100, teil * 100 / ganz));
    }

    private static String gib(long bytes) {
        return String.format(Locale.GERMAN, "%.1f GiB", bytes / 1024.0 / 1024.0 / 1024.0);
    }

    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }
}
