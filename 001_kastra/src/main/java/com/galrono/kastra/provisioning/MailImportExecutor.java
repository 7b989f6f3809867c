/*
 * Runs one mail import in the background. It reads the source account through MailImportState,
 * marks the import and its job as running, and sends a mail-import command to the domain's node.
 * It then turns the node's JSON answer into a short summary. Every status change goes through
 * MailImportState, whose methods each commit in their own transaction, so the import row shows
 * running, succeeded or failed even while this thread is still busy. Failures are written both to
 * the import row and to the job and are not rethrown.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.job.JobService;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Führt eine Übernahme im Hintergrund aus.
 */
@Component
public class MailImportExecutor {

    private static final Logger log = LoggerFactory.getLogger(MailImportExecutor.class);

    /** Sechs Stunden als Obergrenze für den Lauf auf dem Node. */
    private static final int TIMEOUT_SECONDS = 6 * 60 * 60;

    private final MailImportState state;
    private final ApplyService apply;
    private final JobService jobs;
    /**
     * Per-instance mapper, used only to parse the node's reply.
     */
    private final ObjectMapper json = new ObjectMapper();

    public MailImportExecutor(MailImportState state, ApplyService apply, JobService jobs) {
        this.state = state;
        this.apply = apply;
        this.jobs = jobs;
    }

    @Async
    public void run(long importId, Long jobId) {
        MailImportState.Zugang z;
        try {
            // lesen throws a KastraException for an unknown import or a domain without node. It is
            // caught here so the job is closed as failed before anything is marked running.
            z = state.lesen(importId);
        } catch (RuntimeException e) {
            log.error("Der Quellzugang {} liess sich nicht lesen", importId, e);
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null on.
            state.gescheitert(importId, String.valueOf(e.getMessage()));
            jobs.fail(jobId, ErrorCode.MAIL_IMPORT_FAILED,
                    "Der Quellzugang ließ sich nicht lesen.", null, String.valueOf(e.getMessage()));
            return;
        }

        // RUNNING is committed before the long node call, so other readers see the run in
        // progress.
        state.laeuft(importId, jobId);
        jobs.start(jobId, null, "Das Postfach " + z.postfach() + " wird von " + z.host() + " geholt.");
        jobs.append(jobId, "INFO",
                "Beim bisherigen Anbieter wird nichts verändert. Der Lauf macht das Postfach zum "
                + "Abbild der Quelle: er holt nichts doppelt, räumt aber weg, was hier seit dem "
                + "letzten Lauf zugestellt wurde. Der letzte Lauf gehört deshalb vor die Umstellung "
                + "des MX-Eintrags.");

        try {
            // Blocks this background thread until the node answers or TIMEOUT_SECONDS pass.
            CommandResult result = apply.run(z.serverId(), CommandType.COMMAND_MAIL_IMPORT,
                    args(z), TIMEOUT_SECONDS);
            // An unparsable payload makes readTree throw, which lands in the generic catch below,
            // not in the KastraException branch.
            JsonNode antwort = json.readTree(result.getPayload().toString(StandardCharsets.UTF_8));

            // A missing or non-numeric count becomes -1, which bilanz and the null mapping below
            // treat as unknown.
            final int vorher = antwort.path("before").asInt(-1);
            final int nachher = antwort.path("after").asInt(-1);
            final String meldung = bilanz(vorher, nachher);
            final String ausgabe = antwort.path("output").asText("");

            if (!ausgabe.isBlank()) {
                jobs.append(jobId, "INFO", ausgabe);
            }
            // A negative after-count is stored as null, so an unknown count leaves no number in
            // the record.
            state.fertig(importId, nachher < 0 ? null : nachher, meldung);
            jobs.succeed(jobId, meldung, null);
        } catch (KastraException e) {
            state.gescheitert(importId, e.getMessage());
            jobs.fail(jobId, e.code(), e.getMessage(), e.hint(), e.detail());
        } catch (Exception e) {
            log.error("Uebernahme {} fehlgeschlagen", importId, e);
            state.gescheitert(importId, String.valueOf(e.getMessage()));
            jobs.fail(jobId, ErrorCode.MAIL_IMPORT_FAILED,
                    "Die Übernahme ist unerwartet abgebrochen.",
                    "Was bis dahin geholt wurde, liegt im Postfach. Ein erneuter Lauf setzt dort fort.",
                    String.valueOf(e.getMessage()));
        }
    }

    /** Die Argumente für den Importbefehl auf dem Node. */
    static Map<String, String> args(MailImportState.Zugang z) {
        // Map.of throws NullPointerException on null values, so every field except the prefix must
        // be non-null. A null prefix is sent as an empty string.
        return Map.of(
                "mailbox", z.postfach(),
                "host", z.host(),
                "port", String.valueOf(z.port()),
                "security", z.sicherheit(),
                "remoteUser", z.benutzer(),
                "remotePassword", z.passwort(),
                "verifyCert", String.valueOf(z.zertPruefen()),
                "remotePrefix", z.praefix() == null ? "" : z.praefix());
    }

    /**
     * Fasst den Lauf aus den Zählständen vor und nach der Übernahme zusammen.
     * Negative Werte bedeuten, dass der Stand unbekannt ist.
     */
    static String bilanz(int vorher, int nachher) {
        // If either count is unknown, the summary carries no numbers.
        if (vorher < 0 || nachher < 0) {
            return "Die Übernahme ist durchgelaufen. Wie viele Nachrichten im Postfach liegen, ließ sich nicht ermitteln.";
        }
        // Example: vorher 40, nachher 45 gives 5 fetched. A shrinking count, such as 45 to 40,
        // gives -5 and falls into the nothing-new text with 40 messages.
        final int neu = nachher - vorher;
        if (neu <= 0) {
            return "Die Übernahme ist durchgelaufen. Es lag nichts Neues vor; im Postfach liegen "
                    + nachher + " Nachrichten.";
        }
        return "Die Übernahme ist durchgelaufen. " + neu + " Nachricht(en) geholt, im Postfach liegen jetzt "
                + nachher + ".";
    }
}
