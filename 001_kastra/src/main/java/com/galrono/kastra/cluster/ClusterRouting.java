/*
 * Records which control-plane instance currently holds each node and forwards commands and
 * rollouts over HTTP to the holding instance when that is not this one. The holder writes its rows
 * through belegen, freigeben and auffrischen, each in its own transaction and with failures only
 * logged. fremdeInstanz and irgendwoVerbunden read those rows and trust only entries last seen
 * within two minutes. Both report nothing when this instance has no base URL. The forwarding
 * methods POST JSON with the shared secret in a header, and geheimnisStimmt compares a presented
 * header value against that secret. Instance identity comes from Leadership.
 */
package com.galrono.kastra.cluster;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.galrono.kastra.domain.AgentSession;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.AgentSessionRepository;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Belegung der Nodes je Instanz. Wir merken uns, welche Instanz welchen Node gerade hält.
 *
 * <p>Hängt ein Node an einer anderen Instanz, reichen wir Kommandos und Rollouts per HTTP an diese weiter.
 * Das ist ein interner Aufruf von Instanz zu Instanz, abgesichert mit dem gemeinsamen Verbund-Geheimnis.
 */
@Component
public class ClusterRouting {

    private static final Logger log = LoggerFactory.getLogger(ClusterRouting.class);

    /** Wie alt ein Lebenszeichen höchstens sein darf, damit wir ihm noch trauen. */
    private static final Duration VERFALL = Duration.ofMinutes(2);

    private final AgentSessionRepository sessions;
    private final Leadership leadership;
    /**
     * One mapper serves both forwarding methods, for writing request bodies and for parsing
     * responses.
     */
    private final ObjectMapper json = new ObjectMapper();

    /** Die Adresse, unter der andere Instanzen diese erreichen. Leer heißt: kein Verbund. */
    @Value("${kastra.cluster.base-url:}")
    private String baseUrl;

    /** Das gemeinsame Geheimnis. Stimmt es nicht überein, gibt es keinen Weg an den Agenten. */
    @Value("${kastra.cluster.secret:}")
    private String secret;

    public ClusterRouting(AgentSessionRepository sessions, Leadership leadership) {
        this.sessions = sessions;
        this.leadership = leadership;
    }

    /** Warnt laut, wenn die eigene Adresse kein https ist, denn das Geheimnis geht mit jedem Aufruf mit. */
    @PostConstruct
    void adresseWarnen() {
        if (baseUrl != null && !baseUrl.isBlank() && !baseUrl.trim().toLowerCase(Locale.ROOT).startsWith("https://")) {
            log.error("KASTRA_CLUSTER_BASE_URL ist {} und damit kein https. Das Verbund-Geheimnis geht bei jedem weitergereichten Kommando im Klartext ueber das Netz. Stelle die Adresse auf https um.",
                    baseUrl);
        }
    }

    /**
     * Diese Instanz hat den Host bekommen. In einer EIGENEN Transaktion, damit ein Fehler hier den Aufrufer nicht mitreißt.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void belegen(long serverId) {
        try {
            // A missing row is created fresh; its instance id is null, so the comparison below
            // fails and since gets set.
            AgentSession s = sessions.findById(serverId).orElseGet(AgentSession::new);
            s.setServerId(serverId);
            // `since` ist, seit wann DIESE Instanz den Host hält. Nur beim Wechsel der Instanz neu setzen.
            if (!leadership.instanceId().equals(s.getInstanceId())) s.setSince(Instant.now());
            s.setInstanceId(leadership.instanceId());
            // Other instances use this URL to reach this one; storing "" instead of null lets
            // fremdeInstanz's blank check drop such rows.
            s.setBaseUrl(baseUrl == null ? "" : baseUrl);
            s.setLastSeenAt(Instant.now());
            sessions.save(s);
        } catch (RuntimeException e) {
            // Die Belegung ist eine Hilfe für das Weiterreichen, kein Grund, den ganzen Zugriff zu verweigern.
            log.debug("Belegung fuer Node {} nicht gespeichert: {}", serverId, e.getMessage());
        }
    }

    /** Der Host ist weg. Der Eintrag verfällt ohnehin, aber sauber ist sauber. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void freigeben(long serverId) {
        try {
            // Deletes only if this instance is still the recorded holder, so a row already taken
            // over by another instance survives.
            sessions.findById(serverId)
                    .filter(s -> leadership.instanceId().equals(s.getInstanceId()))
                    .ifPresent(sessions::delete);
        } catch (RuntimeException e) {
            log.debug("Belegung fuer Node {} nicht entfernt: {}", serverId, e.getMessage());
        }
    }

    /**
     * Frischt die Einträge dieser Instanz auf. Was sie nicht mehr hält, fliegt raus.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void auffrischen(Set<Long> eigene) {
        try {
            Instant jetzt = Instant.now();
            // Only rows owned by this instance are touched. For example, with rows {1,2,3} and
            // eigene {2,3,4}, rows 2 and 3 get a fresh lastSeenAt, row 1 is deleted, and 4 gets no
            // row here; that is belegen's job.
            for (AgentSession s : sessions.findByInstanceId(leadership.instanceId())) {
                if (eigene.contains(s.getServerId())) {
                    s.setLastSeenAt(jetzt);
                    sessions.save(s);
                    continue;
                }
                sessions.delete(s);
            }
        } catch (RuntimeException e) {
            log.debug("Belegungen nicht aufgefrischt: {}", e.getMessage());
        }
    }

    /**
     * Die andere, noch lebende Instanz, die diesen Node hält, falls es eine gibt.
     */
    @Transactional(readOnly = true)
    public Optional<AgentSession> fremdeInstanz(long serverId) {
        // Without its own URL this instance is not in a cluster, so callers handle every node
        // locally.
        if (baseUrl == null || baseUrl.isBlank()) return Optional.empty();
        return sessions.findById(serverId)
                .filter(s -> !leadership.instanceId().equals(s.getInstanceId()))
                .filter(s -> s.getLastSeenAt().isAfter(Instant.now().minus(VERFALL)))
                .filter(s -> s.getBaseUrl() != null && !s.getBaseUrl().isBlank());
    }

    /**
     * Wird dieser Node GERADE von irgendeiner Instanz gehalten? Egal welcher, auch dieser.
     *
     * <p>Ohne Verbund immer {@code false}.
     */
    @Transactional(readOnly = true)
    public boolean irgendwoVerbunden(long serverId) {
        if (baseUrl == null || baseUrl.isBlank()) return false;     // ohne Verbund belegt nur DIESE Instanz, und deren Sessions sieht sie selbst
        // Unlike fremdeInstanz, this instance's own rows also count here.
        return sessions.findById(serverId)
                .filter(s -> s.getLastSeenAt().isAfter(Instant.now().minus(VERFALL)))
                .isPresent();
    }

    /**
     * Wie unten, ohne Kommando-Id.
     */
    public CommandResult weiterreichen(AgentSession ziel, long serverId, CommandType type,
                                       Map<String, String> args, ByteString payload, int timeoutSeconds) {
        // A null command id is sent as an empty string.
        return weiterreichen(ziel, serverId, type, args, payload, timeoutSeconds, null);
    }

    /**
     * Reicht einen Befehl an die Instanz weiter, die den Agenten hält.
     */
    public CommandResult weiterreichen(AgentSession ziel, long serverId, CommandType type,
                                       Map<String, String> args, ByteString payload, int timeoutSeconds,
                                       String commandId) {
        // Checked before anything is serialised or sent, so without a secret no request leaves
        // this instance.
        if (secret == null || secret.isBlank()) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                    "Der Node hängt an einer anderen Instanz, aber es ist kein gemeinsames Geheimnis eingerichtet. Es wurde nichts ausgeführt.")
                    .hint("Setze KASTRA_CLUSTER_SECRET auf allen Instanzen auf denselben Wert.");
        }
        String rumpf;
        try {
            // Map.of rejects null values, which is why commandId is mapped to "" here; the payload
            // bytes travel as Base64 text.
            rumpf = json.writeValueAsString(Map.of(
                    "serverId", serverId,
                    "type", type.name(),
                    "args", args,
                    "payload", Base64.getEncoder().encodeToString(payload.toByteArray()),
                    "timeoutSeconds", timeoutSeconds,
                    "commandId", commandId == null ? "" : commandId));
        } catch (Exception e) {
            // Any serialisation failure becomes an internal error carrying only the exception
            // message.
            throw KastraException.of(ErrorCode.INTERNAL_ERROR).detail(e.getMessage());
        }

        try {
            URI uri = URI.create(ziel.getBaseUrl().replaceAll("/+$", "") + "/internal/cluster/command");
            HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // The read timeout below adds 30 s to the command's own limit, so timeoutSeconds 60
            // gives 90,000 ms.
            con.setConnectTimeout(10_000);
            // Der eigentliche Lauf des Befehls dauert. Großzügig, aber nicht endlos.
            con.setReadTimeout((timeoutSeconds + 30) * 1000);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The receiving instance is expected to check this header value against its own
            // secret.
            con.setRequestProperty("X-Kastra-Cluster", secret);

            try (OutputStream out = con.getOutputStream()) {
                out.write(rumpf.getBytes(StandardCharsets.UTF_8));
            }

            // This sends the request and waits for the status; lesen then reads the error stream
            // for codes of 400 and above.
            int code = con.getResponseCode();
            String antwort = lesen(con);

            // Every status other than exactly 200 is a rejection, and the raw response body is
            // attached as detail.
            if (code != 200) {
                // Die andere Instanz hat es abgelehnt oder ist kaputt.
                throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                                "Die Instanz " + ziel.getInstanceId() + " hat das Kommando abgelehnt. "
                                        + "Es wurde nichts ausgeführt.")
                        .detail("HTTP " + code + ": " + antwort);
            }

            // A 200 response can still carry an error object; its message and detail are passed on
            // under CLUSTER_FORWARD_FAILED.
            JsonNode node = json.readTree(antwort);
            if (node.path("error").isObject()) {
                JsonNode err = node.path("error");
                throw KastraException.of(ErrorCode.CLUSTER_FORWARD_FAILED,
                                err.path("message").asText("Das Kommando ist fehlgeschlagen."))
                        .detail(err.path("detail").asText(""));
            }

            // Missing fields fall back to an empty command id, success true and an empty payload.
            return CommandResult.newBuilder()
                    .setCommandId(node.path("commandId").asText(""))
                    .setSuccess(node.path("success").asBoolean(true))
                    .setPayload(ByteString.copyFrom(Base64.getDecoder()
                            .decode(node.path("payload").asText(""))))
                    .build();

        } catch (KastraException e) {
            // Rethrown as is so the specific errors above are not rewrapped as "unreachable" by
            // the generic catch below.
            throw e;
        } catch (Exception e) {
            // This catch also receives connection failures, an invalid URI, unparsable JSON and
            // invalid Base64.
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                            "Die Instanz " + ziel.getInstanceId() + " ist nicht erreichbar. "
                                    + "Es wurde nichts ausgeführt.")
                    .detail(e.getMessage());
        }
    }

    /**
     * Dasselbe für einen Rollout.
     */
    public CommandResult rolloutWeiterreichen(AgentSession ziel, long serverId,
                                              String modus, Long jobId) {
        // Same precondition as for commands: without a secret nothing is sent.
        if (secret == null || secret.isBlank()) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                            "Der Node hängt an einer anderen Instanz, aber es ist kein gemeinsames Geheimnis eingerichtet. "
                                    + "Es wurde nichts ausgerollt.")
                    .hint("Setze KASTRA_CLUSTER_SECRET auf allen Instanzen auf denselben Wert.");
        }

        // An insertion-ordered map instead of Map.of lets jobId be left out entirely when it is
        // null.
        Map<String, Object> auftrag = new LinkedHashMap<>();
        auftrag.put("serverId", serverId);
        auftrag.put("mode", modus);
        if (jobId != null) auftrag.put("jobId", jobId);

        try {
            String rumpf = json.writeValueAsString(auftrag);

            URI uri = URI.create(ziel.getBaseUrl().replaceAll("/+$", "") + "/internal/cluster/apply");
            HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(10_000);
            // A rollout has no caller-given limit, so a fixed read timeout of 300,000 ms, or five
            // minutes, applies.
            con.setReadTimeout(300_000);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("X-Kastra-Cluster", secret);

            try (OutputStream out = con.getOutputStream()) {
                out.write(rumpf.getBytes(StandardCharsets.UTF_8));
            }

            int code = con.getResponseCode();
            String antwort = lesen(con);

            if (code != 200) {
                throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                                "Die Instanz " + ziel.getInstanceId() + " hat den Rollout abgelehnt.")
                        .detail("HTTP " + code + ": " + antwort);
            }

            JsonNode node = json.readTree(antwort);
            if (node.path("error").isObject()) {
                throw KastraException.of(ErrorCode.CLUSTER_FORWARD_FAILED,
                                node.path("error").path("message").asText("Der Rollout ist fehlgeschlagen."))
                        .detail(node.path("error").path("detail").asText(""));
            }

            // Success is always true and no command id is set; a failure only ever arrives as one
            // of the exceptions above.
            return CommandResult.newBuilder()
                    .setSuccess(true)
                    .setPayload(ByteString.copyFrom(Base64.getDecoder()
                            .decode(node.path("payload").asText(""))))
                    .build();

        } catch (KastraException e) {
            throw e;
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                            "Die Instanz " + ziel.getInstanceId() + " ist nicht erreichbar. Es wurde nichts ausgerollt.")
                    .detail(e.getMessage());
        }
    }

    /**
     * Never throws: it returns the body of the error stream for statuses of 400 and above,
     * otherwise of the normal stream, and returns "" when the stream is null or reading fails.
     */
    private static String lesen(HttpURLConnection con) {
        try {
            try (InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream()) {
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stimmt das Geheimnis? Zeitkonstant verglichen.
     */
    public boolean geheimnisStimmt(String uebergeben) {
        // An instance with a blank secret rejects every value, so it can never accept a request.
        if (secret == null || secret.isBlank() || uebergeben == null) return false;
        // Verglichen wird der UTF-8-Byte-Inhalt, zeitkonstant über MessageDigest.isEqual.
        byte[] a = secret.getBytes(StandardCharsets.UTF_8);
        byte[] b = uebergeben.getBytes(StandardCharsets.UTF_8);
        // Byte arrays of different length compare as unequal.
        return MessageDigest.isEqual(a, b);
    }

    /**
     * Ist ein Verbund überhaupt eingerichtet? Ohne eigene Adresse weiß kein Eintrag, an wen man weiterreichen müsste.
     */
    public boolean imVerbund() {
        // Same test as the early exits in fremdeInstanz and irgendwoVerbunden.
        return baseUrl != null && !baseUrl.isBlank();
    }

    /**
     * Nur für die Ansicht: welche Instanz belegt welchen Node? Alte Einträge fallen unter den Tisch.
     */
    @Transactional(readOnly = true)
    public List<AgentSession> belegungen() {
        // Returns fresh rows of all instances, this one included.
        return sessions.findByLastSeenAtAfter(Instant.now().minus(VERFALL));
    }

}
