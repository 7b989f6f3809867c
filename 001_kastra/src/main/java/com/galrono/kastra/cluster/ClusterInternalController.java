/*
 * Receives requests from other replicas and runs them on this one. Both endpoints work in the same
 * order: the X-Kastra-Cluster value is checked through ClusterRouting and rejected with 403, then
 * required fields are checked and rejected with 400, and only then is the work delegated to the
 * local methods of ApplyService. A KastraException from that work is not an HTTP error: the reply
 * is 200 with an error object. A successful reply carries a Base64 payload.
 */
package com.galrono.kastra.cluster;

import com.google.protobuf.ByteString;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Innere Schnittstelle zwischen Replikaten.
 *
 * Jede Anfrage muss das gemeinsame Geheimnis im Header {@code X-Kastra-Cluster} tragen.
 *
 * <ul>
 *   <li>{@code /command} fuehrt ein Agentenkommando lokal aus und antwortet mit dem Ergebnis;</li>
 *   <li>{@code /apply} fuehrt einen Rollout lokal aus (dryrun, blocking oder async).</li>
 * </ul>
 */
@RestController
@RequestMapping("/internal/cluster")
public class ClusterInternalController {

    private static final Logger log = LoggerFactory.getLogger(ClusterInternalController.class);

    /**
     * In this controller, routing is used only to check the shared secret.
     */
    private final ClusterRouting routing;
    private final ApplyService apply;

    public ClusterInternalController(ClusterRouting routing, ApplyService apply) {
        this.routing = routing;
        this.apply = apply;
    }

    /** Ein Agentenkommando, das der besitzende Replikat ausfuehren soll. */
    public record CommandRequest(Long serverId, String type, java.util.Map<String, String> args,
            String payload, Integer timeoutSeconds, String commandId) {
    }

    /** Ein Rollout-Start: Modus + Server (+ der bereits erzeugte Job fuer "async"). */
    public record ApplyRequest(Long serverId, String mode, Long jobId) {
    }

    @PostMapping("/command")
    public ResponseEntity<Map<String, Object>> command(
            @RequestHeader(value = "X-Kastra-Cluster", required = false) String geheimnis,
            @RequestBody CommandRequest body) {
        // The secret check runs before any field is read, so a wrong secret always gets 403, even
        // when the body is incomplete.
        if (!routing.geheimnisStimmt(geheimnis)) {
            log.warn("Interne Anfrage ohne gueltiges Geheimnis abgewiesen");
            return ResponseEntity.status(403).body(Map.of("error", Map.of("message", "Kein gültiges gemeinsames Geheimnis.")));
        }
        if (body.serverId() == null || body.type() == null) {
            return ResponseEntity.badRequest().body(Map.of("error", Map.of("message", "serverId und type sind Pflicht.")));
        }
        Map<String, Object> antwort = new LinkedHashMap<>();
        // Exceptions other than the two caught below are not handled here and propagate to Spring.
        try {
            // An unknown name makes valueOf throw IllegalArgumentException, which the first catch
            // turns into a 400 that names the type.
            CommandType type = CommandType.valueOf(body.type());
            // A null or empty payload becomes ByteString.EMPTY; otherwise the text is
            // Base64-decoded, matching the encoding used in the reply.
            ByteString nutzdaten = body.payload() == null || body.payload().isEmpty()
                    ? ByteString.EMPTY
                    : ByteString.copyFrom(Base64.getDecoder().decode(body.payload()));
            // Missing args become an empty map and a missing timeout becomes 120 seconds;
            // commandId is passed through as received, possibly null.
            CommandResult result = apply.runLokal(body.serverId(), type,
                    body.args() == null ? Map.of() : body.args(), nutzdaten,
                    body.timeoutSeconds() == null ? 120 : body.timeoutSeconds(), body.commandId());
            antwort.put("commandId", result.getCommandId());
            antwort.put("success", result.getSuccess());
            // Binaernutzdaten gehen Base64 hin und zurueck; ohne Nutzdaten bleibt ein leerer String.
            antwort.put("payload", Base64.getEncoder().encodeToString(result.getPayload().toByteArray()));
            return ResponseEntity.ok(antwort);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("error", Map.of("message", "Unbekannter Kommandotyp " + body.type())));
        } catch (KastraException e) {
            // A failed command still gets a 200. Null code, message or detail values are replaced
            // by the INTERNAL_ERROR name or by empty strings, because Map.of rejects null values.
            // Since the puts above run only after runLokal returns, the reply then holds only the
            // error entry.
            antwort.put("error", Map.of(
                    "code", e.code() == null ? ErrorCode.INTERNAL_ERROR.name() : e.code().name(),
                    "message", e.getMessage() == null ? "" : e.getMessage(),
                    "detail", e.detail() == null ? "" : e.detail()));
            return ResponseEntity.ok(antwort);
        }
    }

    @PostMapping("/apply")
    public ResponseEntity<Map<String, Object>> apply(
            @RequestHeader(value = "X-Kastra-Cluster", required = false) String geheimnis,
            @RequestBody ApplyRequest body) {
        if (!routing.geheimnisStimmt(geheimnis)) {
            log.warn("Interner Rollout ohne gueltiges Geheimnis abgewiesen");
            return ResponseEntity.status(403).body(Map.of("error", Map.of("message", "Kein gültiges gemeinsames Geheimnis.")));
        }
        if (body.serverId() == null || body.mode() == null) {
            return ResponseEntity.badRequest().body(Map.of("error", Map.of("message", "serverId und mode sind Pflicht.")));
        }
        Map<String, Object> antwort = new LinkedHashMap<>();
        try {
            // mode is matched exactly and case-sensitively against the three names; anything else
            // falls to the default branch and gets a 400.
            switch (body.mode()) {
                case "dryrun" -> {
                    // Only the dry run returns data, and its payload is Base64-encoded into the
                    // reply.
                    CommandResult r = apply.dryRunLokal(body.serverId());
                    antwort.put("payload", Base64.getEncoder().encodeToString(r.getPayload().toByteArray()));
                }
                // blocking puts nothing into the reply, so success shows only as a 200 with the
                // empty payload added below.
                case "blocking" -> apply.applyBlockingLokal(body.serverId());
                case "async" -> {
                    // async runs against a job the caller has already created, so a missing jobId
                    // is rejected before anything starts.
                    if (body.jobId() == null) {
                        return ResponseEntity.badRequest().body(Map.of("error", Map.of("message", "Für async fehlt die jobId.")));
                    }
                    apply.ausfuehrenLokal(body.jobId(), body.serverId());
                }
                default -> {
                    return ResponseEntity.badRequest().body(Map.of("error", Map.of("message", "Unbekannter Modus " + body.mode())));
                }
            }
            // putIfAbsent keeps the dry-run payload and gives the other modes an empty string, so
            // every successful reply has the same keys.
            antwort.putIfAbsent("payload", "");
            return ResponseEntity.ok(antwort);
        } catch (KastraException e) {
            // Errors are reported as in command: a 200 with an error object free of nulls. A
            // failed dry run leaves no payload entry.
            antwort.put("error", Map.of(
                    "code", e.code() == null ? ErrorCode.INTERNAL_ERROR.name() : e.code().name(),
                    "message", e.getMessage() == null ? "" : e.getMessage(),
                    "detail", e.detail() == null ? "" : e.detail()));
            return ResponseEntity.ok(antwort);
        }
    }
}
