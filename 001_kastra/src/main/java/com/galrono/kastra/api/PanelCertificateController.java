/*
 * Manages the HTTPS certificate of the panel itself, kept as one certificate row with scope
 * "panel", while the certificate and key files are handled only by the agent on the node that
 * serves the panel. The GET endpoint merges the stored row, the list of nodes and a live status
 * query to the agent. Issuing is split into short transactions called through the self proxy:
 * prepare the row, read the target id, run the slow agent command outside any transaction, then
 * record success or failure in a fresh transaction. Upload and internal-CA install run in one
 * transaction that installs through the agent first and writes the row afterwards. The target node
 * is chosen in a fixed order shared by all endpoints.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.Pki;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.pki.CaService;
import com.galrono.kastra.provisioning.CertificateUpload;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Das Zertifikat des Panels selbst — die HTTPS-Haltung der Verwaltungsoberfläche.
 *
 * <p>Alles, was Zertifikat und Schlüssel auf dem Rechner berührt, läuft über den Agenten des Node,
 * der das Panel ausliefert. Die Oberfläche reicht Befehle durch, speichert Zustand und zeigt an.</p>
 */
@RestController
@RequestMapping("/api/v1/panel/certificate")
@PreAuthorize("hasRole('ADMIN')")
public class PanelCertificateController {

    private static final Logger log = LoggerFactory.getLogger(PanelCertificateController.class);

    /** Wert der Spalte {@code certificate.scope} für das Zertifikat des Panels. */
    static final String SCOPE = "panel";

    /**
     * Shared parser for the agent's JSON payloads, used by the status query, the status transfer
     * into the row and the response builder.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final CertificateRepository certificates;
    private final ServerRepository servers;
    /**
     * Selbstaufruf über die Spring-Proxy-Grenze. Der Befehl an den Agenten — bis zu 180 Sekunden
     * — läuft außerhalb der kurzen Transaktionen, die die Zeile lesen und schreiben.
     */
    private final ObjectProvider<PanelCertificateController> self;
    /**
     * Runs a command on a node's agent with a timeout in seconds. The result's payload is decoded
     * as UTF-8 text and parsed as JSON in this class.
     */
    private final ApplyService apply;
    private final AgentRegistry registry;
    private final CaService ca;
    private final KastraProperties props;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public PanelCertificateController(CertificateRepository certificates, ServerRepository servers,
                                      ApplyService apply, AgentRegistry registry, CaService ca,
                                      KastraProperties props, AuditService audit, CurrentUser currentUser,
                                      ObjectProvider<PanelCertificateController> self) {
        this.certificates = certificates;
        this.servers = servers;
        this.self = self;
        this.apply = apply;
        this.registry = registry;
        this.ca = ca;
        this.props = props;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    /**
     * Übersicht: der gespeicherte Zustand, der Node und der Zustand dort aus einem Blick.
     */
    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> uebersicht() {
        // Without a row, every row-based field below falls back to null, false or an empty list.
        Certificate zeile = zeile().orElse(null);
        // Uses the non-throwing lookup, so the overview still answers when no node can be
        // determined or the node is offline.
        Server ziel = zielOhneFehler(zeile);

        Map<String, Object> antwort = new LinkedHashMap<>();
        antwort.put("hostname", panelHostname());
        antwort.put("serverId", ziel == null ? null : ziel.getId());
        antwort.put("serverHostname", ziel == null ? null : ziel.getHostname());
        // Only true when a target was found and its agent is currently registered as online.
        antwort.put("connected", ziel != null && registry.isOnline(ziel.getId()));
        antwort.put("source", zeile == null ? null : zeile.getSource());
        antwort.put("staging", zeile != null && zeile.isUseStaging());
        antwort.put("issuer", zeile == null ? null : zeile.getIssuer());
        antwort.put("notBefore", zeile == null ? null : zeile.getNotBefore());
        antwort.put("notAfter", zeile == null ? null : zeile.getNotAfter());
        antwort.put("sans", zeile == null ? List.of() : List.of(zeile.getSans()));
        antwort.put("lastAttempt", zeile == null ? null : zeile.getLastAttempt());
        antwort.put("lastError", zeile == null ? null : zeile.getLastError());
        // Zur Auswahl, wo das Panel läuft
        antwort.put("nodes", servers.findAll().stream().map(s -> {
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("id", s.getId());
            n.put("hostname", s.getHostname());
            n.put("label", s.getLabel());
            n.put("connected", registry.isOnline(s.getId()));
            return n;
        }).toList());
        // May send a status command with a 30-second timeout. Its result is null when there is no
        // target, the target is offline or the command fails.
        antwort.put("aufDemNode", aufDemNode(ziel));
        return antwort;
    }

    /** Liest den Zustand des Panel-Zertifikats auf dem Node. */
    private JsonNode aufDemNode(Server ziel) {
        // Returns early without sending a command, so an offline node does not stall the overview.
        if (ziel == null || !registry.isOnline(ziel.getId())) {
            return null;
        }
        try {
            String out = apply.run(ziel.getId(), CommandType.COMMAND_PANEL_CERT_STATUS,
                    Map.of(), 30).getPayload().toString(StandardCharsets.UTF_8);
            return JSON.readTree(out);
        } catch (Exception e) {
            // Schlägt der Befehl fehl, zeigt die Übersicht den Rest trotzdem an.
            log.debug("Zertifikat des Panels auf Node {} nicht lesbar: {}", ziel.getId(), e.getMessage());
            // A failed or unreadable status query leaves "aufDemNode" null instead of failing the
            // whole overview.
            return null;
        }
    }

    // --- Ausstellen ------------------------------------------------------------------------

    /** Wunsch für einen Ausstellungslauf. */
    public record IssueRequest(Boolean staging, String email, Long serverId, List<String> sans) {}

    /**
     * Stellt das Zertifikat des Panels über Let's Encrypt aus, per {@code COMMAND_PANEL_CERT_ISSUE}
     * auf dem Agenten.
     *
     * <p>Die Zertifikatsspalten des Panels werden nur bei Erfolg geschrieben. Eine misslungene
     * Anfrage setzt nur {@code last_attempt}/{@code last_error}.</p>
     */
    @PostMapping("/issue")
    public Map<String, Object> issue(@RequestBody(required = false) IssueRequest q) {
        // Kurze Transaktion: Ziel ermitteln und die Zeile speichern. Das Ergebnis reist als
        // ID hinaus, damit die langsame Ausstellung außerhalb jeder Transaktion läuft.
        long certId = self.getObject().zeileVorbereiten(q == null ? null : q.serverId());

        // Das Ziel in eigener Lesetransaktion holen; der Befehl an den Agenten kann bis zu
        // 180 Sekunden dauern.
        long zielId = self.getObject().zielId(certId);

        // Staging is used only when the body explicitly sends true. A missing body or a null flag
        // means a production issue.
        boolean staging = q != null && Boolean.TRUE.equals(q.staging());
        List<String> sans = q == null || q.sans() == null ? List.of() : q.sans();
        String hostname = panelHostname();

        String payload;
        try {
            // All arguments are passed as strings. The SANs are joined with commas, so
            // ["a.example","b.example"] becomes "a.example,b.example" and an empty list becomes
            // "". A missing email is sent as "", because Map.of does not accept null values.
            payload = apply.run(zielId, CommandType.COMMAND_PANEL_CERT_ISSUE, Map.of(
                    "hostname", hostname,
                    "sans", String.join(",", sans),
                    "email", q == null || q.email() == null ? "" : q.email(),
                    "staging", String.valueOf(staging)
            ), 180).getPayload().toString(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // Den Fehler in eigener Transaktion festhalten, dann weiterwerfen.
            self.getObject().fehlerEintragen(certId, e);
            // Rethrown after the failure has been stored, so the caller receives the agent's
            // original error.
            throw e;
        }

        // The success is written in its own transaction through the proxy, which reloads the row
        // by id.
        return self.getObject().ausstellungEintragen(certId, hostname, sans, staging, payload);
    }

    /**
     * Ermittelt das Ziel und trägt es in die Zeile ein. Erzeugt die Zeile, wenn es sie noch
     * nicht gibt.
     */
    @Transactional
    public long zeileVorbereiten(Long gewuenschtesZiel) {
        // A new row is not yet saved here. It is saved only after a target has been found below.
        Certificate zeile = zeileZumSchreiben();
        // Throws if no node can be determined or it is offline. Because this happens before the
        // save and inside the transaction, a failed check creates or changes no row.
        Server ziel = ziel(zeile, gewuenschtesZiel);
        zeile.setServer(ziel);
        // Only the id leaves the transaction. Later steps reload the row instead of holding a
        // managed entity across the long agent call.
        return certificates.save(zeile).getId();
    }

    /** Das Ziel, das {@link #zeileVorbereiten} eingetragen hat, in eigener Lesetransaktion gelesen. */
    @Transactional(readOnly = true)
    public long zielId(long certId) {
        // Reads the server that the preparation step stored. If the row has been deleted in the
        // meantime, issuing stops with NOT_FOUND before the agent is contacted.
        return certificates.findById(certId)
                .map(c -> c.getServer().getId())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Zeile des Panel-Zertifikats ist verschwunden."));
    }

    /**
     * Merkt sich die gescheiterte Anfrage in einer eigenen kurzen Transaktion.
     */
    @Transactional
    public void fehlerEintragen(long certId, RuntimeException e) {
        // If the row is gone, nothing is recorded, but the original exception still propagates
        // from the issue call.
        certificates.findById(certId).ifPresent(zeile -> merkeFehler(zeile, zeile.getServer(), e));
    }

    /** Spiegelt eine gelungene Ausstellung in die Zeile des Panels. */
    @Transactional
    public Map<String, Object> ausstellungEintragen(long certId, String hostname, List<String> sans, boolean staging,
                                                    String payload) {
        Certificate zeile = certificates.findById(certId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Zeile des Panel-Zertifikats ist verschwunden."));
        // The target comes from the row that the preparation step wrote, not from the request.
        Server ziel = zeile.getServer();
        // Inhalt bewusst nicht hier — er liegt auf dem Node
        List<String> namen = new java.util.ArrayList<>();
        namen.add(hostname);
        namen.addAll(sans);
        zeile.setSource("letsencrypt");
        zeile.setUseStaging(staging);
        zeile.setSans(namen.toArray(String[]::new));
        // Clears any PEMs left from an earlier upload, so the row holds no stale certificate or
        // key.
        zeile.setCertificatePem(null);
        zeile.setPrivateKeyPem(null);
        zeile.setChainPem(null);
        // Runs after setSans, so a non-empty "namen" array in the agent's answer replaces the
        // names built above.
        uebernehmeZustand(zeile, payload);
        certificates.save(zeile);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "PANEL_CERT_ISSUE", "server", String.valueOf(ziel.getId()),
                "OK", hostname + (staging ? " (Staging)" : ""));
        return antwort(zeile, ziel, payload);
    }

    // --- Einspielen: Upload und interne CA -------------------------------------------------

    /** Upload eines vorhandenen Zertifikats. Die drei Teile reisen durch; geprüft wird vor dem Speichern. */
    public record UploadRequest(String certificatePem, String privateKeyPem, String chainPem, Long serverId) {}

    /**
     * Lädt ein vorhandenes Zertifikat hoch. Geprüft wird <em>vor</em> dem Befehl an den Agenten;
     * abgelehnt wird, was nicht passt.
     */
    // A failed install rethrows after merkeFehler stored it; the row must survive that rethrow.
    @Transactional(noRollbackFor = KastraException.class)
    @PostMapping("/upload")
    public Map<String, Object> upload(@RequestBody UploadRequest q) {
        // Loads or creates the row inside this request's transaction. The row is saved only after
        // the install succeeds.
        Certificate zeile = zeileZumSchreiben();
        // Resolves the target and confirms that it is online before the upload is checked or sent.
        Server ziel = ziel(zeile, q.serverId());
        String hostname = panelHostname();

        // Zertifikat, Schlüssel und Kette gegen den Panel-Hostnamen prüfen, bevor irgendetwas
        // den Agenten erreicht.
        CertificateUpload.Geprueft geprueft = CertificateUpload.pruefen(
                q.certificatePem(), q.privateKeyPem(), q.chainPem(), hostname, List.of());

        // Reached only if the check above did not throw. A command failure is recorded on the row
        // and rethrown.
        String payload = einspielen(ziel, zeile, q.certificatePem(), q.privateKeyPem(), q.chainPem());

        zeile.setServer(ziel);
        zeile.setSource("upload");
        zeile.setUseStaging(false);
        // The stored names come from the parsed certificate, not from the request.
        zeile.setSans(geprueft.namen().toArray(String[]::new));
        // Unlike issuing and the internal CA, an upload keeps the three PEM parts in the row.
        zeile.setCertificatePem(q.certificatePem());
        zeile.setPrivateKeyPem(q.privateKeyPem());
        zeile.setChainPem(q.chainPem());
        zeile.setIssuer(geprueft.issuer());
        zeile.setSerial(geprueft.serial());
        zeile.setNotBefore(geprueft.notBefore());
        zeile.setNotAfter(geprueft.notAfter());
        // Marks a successful attempt and clears the error from any earlier failure.
        zeile.setLastAttempt(Instant.now());
        zeile.setLastError(null);
        certificates.save(zeile);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "PANEL_CERT_UPLOAD", "server", String.valueOf(ziel.getId()),
                "OK", hostname + ", gültig bis " + geprueft.notAfter());
        return antwort(zeile, ziel, payload);
    }

    /** Nur das Ziel — die Daten kommen von der internen CA. */
    public record InternRequest(Long serverId) {}

    /**
     * Spielt das Serverzertifikat der internen CA samt Schlüssel und CA-Zertifikat für das Panel ein.
     */
    @Transactional(noRollbackFor = KastraException.class)
    @PostMapping("/intern")
    public Map<String, Object> intern(@RequestBody(required = false) InternRequest q) {
        Certificate zeile = zeileZumSchreiben();
        Server ziel = ziel(zeile, q == null ? null : q.serverId());

        // Takes the server certificate and key of the current internal CA. The CA certificate is
        // sent as the chain.
        Pki pki = ca.current();
        String payload = einspielen(ziel, zeile, pki.getServerCertPem(), pki.getServerKeyPem(), pki.getCaCertPem());

        zeile.setServer(ziel);
        zeile.setSource("intern");
        zeile.setUseStaging(false);
        // No PEMs are stored and the names are reset. uebernehmeZustand may then fill the names
        // from the agent's answer.
        zeile.setCertificatePem(null);
        zeile.setPrivateKeyPem(null);
        zeile.setChainPem(null);
        zeile.setSans(new String[0]);
        uebernehmeZustand(zeile, payload);
        certificates.save(zeile);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "PANEL_CERT_INTERN", "server", String.valueOf(ziel.getId()),
                "OK", panelHostname());
        return antwort(zeile, ziel, payload);
    }

    // --- Hilfen ---------------------------------------------------------------------------

    /**
     * Hostname des Panels — keine eigene Einstellung, sondern die ID der WebAuthn-Relying-Party.
     */
    private String panelHostname() {
        // Every hostname in this class comes from here: the issue request, the upload check, the
        // lookup by name, the hints and the audit details. Changing the relying-party ID therefore
        // changes all of them.
        return props.getWebauthn().getRpId();
    }

    /** Die Zeile des Panel-Zertifikats, falls es sie gibt. */
    private Optional<Certificate> zeile() {
        // If several rows carry the panel scope, the first one the repository returns is used.
        return certificates.findByScope(SCOPE).stream().findFirst();
    }

    /** Die vorhandene Zeile oder eine neue mit dem Scope des Panels. */
    private Certificate zeileZumSchreiben() {
        // The new row is returned unsaved. Each caller saves it only after its own checks pass.
        return zeile().orElseGet(() -> {
            Certificate c = new Certificate();
            c.setScope(SCOPE);
            return c;
        });
    }

    /**
     * Bestimmt den Node, dessen Agent Zertifikat und Schlüssel anfasst. Ohne Treffer oder bei
     * getrenntem Node scheitert es mit Hinweis.
     */
    private Server ziel(Certificate zeile, Long gewuenscht) {
        Server ziel = zielOhneFehler(zeile, gewuenscht);
        if (ziel == null) {
            // No node could be found, usually on a multi-node setup where no node carries the
            // panel hostname. The hint tells the user how to resolve it.
            throw KastraException.of(ErrorCode.PANEL_HOST_UNKNOWN).hint(
                    "Melde den Node, der das Panel ausliefert, unter dem Namen " + panelHostname()
                    + " an, oder wähle ihn hier ausdrücklich aus.");
        }
        // A node that is known but not connected is rejected here, before any row is written or
        // any command is sent.
        if (!registry.isOnline(ziel.getId())) {
            throw KastraException.of(ErrorCode.AGENT_OFFLINE).hint(
                    "Der Node " + ziel.getHostname() + " ist nicht verbunden. Das Zertifikat bleibt unverändert.");
        }
        return ziel;
    }

    private Server zielOhneFehler(Certificate zeile) {
        // Used by the overview, which passes no explicit choice, so the NOT_FOUND case for an
        // unknown id cannot occur there.
        return zielOhneFehler(zeile, null);
    }

    /**
     * Reihenfolge: ausdrücklich gewählt, sonst der gespeicherte, sonst der Node mit dem Panel-Namen,
     * sonst der einzige Node.
     */
    private Server zielOhneFehler(Certificate zeile, Long gewuenscht) {
        // An explicitly requested id that does not exist fails with NOT_FOUND instead of falling
        // back to the other rules.
        if (gewuenscht != null) {
            return servers.findById(gewuenscht).orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND));
        }
        // A stored server wins over the lookup by name, so once chosen, a node stays the target
        // until another is chosen explicitly.
        if (zeile != null && zeile.getServer() != null) {
            return zeile.getServer();
        }
        Optional<Server> nachName = servers.findByHostname(panelHostname());
        if (nachName.isPresent()) {
            return nachName.get();
        }
        // Auf einem Einzelknoten ist die Frage leicht beantwortet; auf mehreren nicht.
        List<Server> alle = servers.findAll();
        // One node: that node. Three nodes with none named like the panel: null, which makes ziel
        // throw PANEL_HOST_UNKNOWN.
        return alle.size() == 1 ? alle.get(0) : null;
    }

    /** Spielt die drei PEM-Stücke ein; scheitert der Befehl, wird der Fehler festgehalten. */
    private String einspielen(Server ziel, Certificate zeile, String certificatePem, String privateKeyPem, String chainPem) {
        try {
            // Installs within a 120-second timeout. Null PEM parts are sent as empty strings,
            // because Map.of does not accept null values.
            return apply.run(ziel.getId(), CommandType.COMMAND_PANEL_CERT_INSTALL, Map.of(
                    "certificatePem", certificatePem == null ? "" : certificatePem,
                    "privateKeyPem", privateKeyPem == null ? "" : privateKeyPem,
                    "chainPem", chainPem == null ? "" : chainPem
            ), 120).getPayload().toString(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // Records the failure on the row, with the target and an audit entry, before
            // rethrowing.
            merkeFehler(zeile, ziel, e);
            throw e;
        }
    }

    /** Übernimmt die Kennzeichnung des Zertifikats aus der Antwort des Agenten. */
    private void uebernehmeZustand(Certificate zeile, String payload) {
        // The attempt time is set and the error cleared even if the payload cannot be parsed
        // below.
        zeile.setLastAttempt(Instant.now());
        zeile.setLastError(null);
        try {
            JsonNode n = JSON.readTree(payload);
            // Fields missing from the answer keep their previous values in the row.
            if (n.hasNonNull("issuer")) {
                zeile.setIssuer(n.get("issuer").asText());
            }
            if (n.hasNonNull("serial")) {
                zeile.setSerial(n.get("serial").asText());
            }
            if (n.hasNonNull("notBefore")) {
                // Instant.parse expects an ISO-8601 instant in UTC. If parsing fails, the catch
                // block skips the remaining fields, while the fields already set stay set.
                zeile.setNotBefore(Instant.parse(n.get("notBefore").asText()));
            }
            if (n.hasNonNull("notAfter")) {
                zeile.setNotAfter(Instant.parse(n.get("notAfter").asText()));
            }
            // Only a non-empty array replaces the names, so an empty or missing "namen" keeps the
            // names set by the caller.
            if (n.has("namen") && n.get("namen").isArray() && !n.get("namen").isEmpty()) {
                List<String> namen = new java.util.ArrayList<>();
                n.get("namen").forEach(v -> namen.add(v.asText()));
                zeile.setSans(namen.toArray(String[]::new));
            }
        } catch (Exception e) {
            // Die Kennzeichnung dient nur der Anzeige; eine unlesbare Antwort ist kein Fehler.
            log.debug("Antwort des Nodes nicht lesbar: {}", e.getMessage());
        }
    }

    /**
     * Used for both issue and install failures. In both cases it stores the error message and
     * writes a FAILED audit entry with the action PANEL_CERT_ISSUE.
     */
    private void merkeFehler(Certificate zeile, Server ziel, RuntimeException e) {
        zeile.setServer(ziel);
        zeile.setLastAttempt(Instant.now());
        zeile.setLastError(e.getMessage());
        certificates.save(zeile);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "PANEL_CERT_ISSUE", "server", String.valueOf(ziel.getId()), "FAILED", e.getMessage());
    }

    /**
     * Shorter than the overview: only hostname, node, source, expiry and the agent's parsed
     * answer. An unreadable answer gives null for "aufDemNode".
     */
    private Map<String, Object> antwort(Certificate zeile, Server ziel, String payload) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hostname", panelHostname());
        m.put("serverId", ziel.getId());
        m.put("source", zeile.getSource());
        m.put("notAfter", zeile.getNotAfter());
        try {
            m.put("aufDemNode", JSON.readTree(payload));
        } catch (Exception e) {
            m.put("aufDemNode", null);
        }
        return m;
    }
}
