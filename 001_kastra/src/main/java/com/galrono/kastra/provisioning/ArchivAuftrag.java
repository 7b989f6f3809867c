/*
 * Runs the file manager's archive job in the background. packen gives the already created
 * FILE_ARCHIVE job a command id and marks it running before the command leaves, so the agent's
 * progress messages, which carry that command id, find the job through JobService.zwischenstand.
 * It then waits for the node and closes the job as succeeded or failed. zwischenstand turns the
 * byte counters of a progress message into a percentage and a short text.
 */
package com.galrono.kastra.provisioning;

import com.google.protobuf.ByteString;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.job.JobService;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/** Packt Dateien auf dem Node zu einem Archiv, als Auftrag im Hintergrund. */
@Component
public class ArchivAuftrag {

    private static final Logger log = LoggerFactory.getLogger(ArchivAuftrag.class);

    /** Wie lange das Packen auf dem Node höchstens dauern darf, in Sekunden. */
    private static final int TIMEOUT_SECONDS = 3600;

    private final ApplyService apply;
    private final JobService jobs;

    public ArchivAuftrag(ApplyService apply, JobService jobs) {
        this.apply = apply;
        this.jobs = jobs;
    }

    /** Ein Zwischenstand: Anteil in Prozent und Text für den Auftrag. */
    public record Stand(int anteil, String meldung) {}

    /**
     * Packt auf dem Node und führt den Auftrag nach.
     *
     * @param jobId    der angelegte {@code FILE_ARCHIVE}-Auftrag
     * @param serverId der Node der Dateien
     * @param args     die Argumente des Befehls (Pfade, Ziel, Home, Benutzer, Wurzel)
     * @param name     der Name des Archivs, nur für die Texte
     */
    @Async("nodeCommandExecutor")
    public void packen(long jobId, long serverId, Map<String, String> args, String name) {
        // The command id is stored on the job before the command is sent, so progress that
        // arrives right away already finds a RUNNING job with this id.
        String commandId = UUID.randomUUID().toString();
        jobs.start(jobId, commandId, "Packe " + name, 0);
        try {
            apply.run(serverId, CommandType.COMMAND_FILE_ARCHIVE, args, ByteString.EMPTY, TIMEOUT_SECONDS, commandId);
            jobs.succeed(jobId, "Das Archiv " + name + " ist fertig.", null);
        } catch (KastraException e) {
            jobs.fail(jobId, e.code(), e.getMessage(), e.hint(), e.detail());
        } catch (RuntimeException e) {
            log.error("Archiv {} auf Server {} fehlgeschlagen", name, serverId, e);
            jobs.fail(jobId, ErrorCode.INTERNAL_ERROR, "Das Packen von " + name + " ist unerwartet fehlgeschlagen.",
                    null, e.getMessage());
        }
    }

    /**
     * Der Zwischenstand aus den Bytezählern einer Fortschrittsmeldung; leer, wenn die Meldung
     * keine Gesamtgröße kennt. Der Anteil bleibt unter 100, bis der Auftrag abgeschlossen ist.
     */
    public static Optional<Stand> zwischenstand(long bytesDone, long bytesTotal) {
        if (bytesTotal <= 0) {
            return Optional.empty();
        }
        long fertig = Math.max(0, Math.min(bytesDone, bytesTotal));
        int anteil = (int) Math.min(99, fertig * 100 / bytesTotal);
        return Optional.of(new Stand(anteil, groesse(fertig) + " von " + groesse(bytesTotal) + " gepackt"));
    }

    /** Eine Bytezahl lesbar, etwa {@code 12,3 MB}. */
    private static String groesse(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] einheiten = {"KB", "MB", "GB", "TB"};
        double wert = bytes;
        int i = -1;
        while (wert >= 1024 && i < einheiten.length - 1) {
            wert /= 1024;
            i++;
        }
        return String.format(Locale.GERMANY, "%.1f %s", wert, einheiten[i]);
    }
}
