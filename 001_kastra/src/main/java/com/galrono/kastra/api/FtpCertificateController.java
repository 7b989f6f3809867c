/*
 * Manages a node's own TLS certificate for its FTP service, kept as one certificate row looked up
 * by scope and server id. GET merges that row, the server's flags, its connection state, a
 * suggested hostname and the node's live report. Issuing validates every name first. It then
 * prepares the row in one transaction, sends the issue command to the node, and records either the
 * error or the result in a second transaction before asking the node to reapply its configuration.
 * Reset deletes the row. The transactional steps go through the self proxy, so each runs in its
 * own transaction.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Eigenes TLS-Zertifikat für den FTP-Dienst eines Nodes.
 *
 * <p>Die Ausstellung läuft auf dem Node; das Panel hält dazu eine Zeile mit Scope
 * <code>ftp</code>. Wer zurück auf das Zertifikat des Panels will, löscht diese Zeile über
 * <code>POST /panel</code>.</p>
 *
 * <p>Ist der Node nicht verbunden, wird nichts angelegt.</p>
 */
@RestController
@RequestMapping("/api/v1/nodes/{serverId}/ftp-certificate")
@PreAuthorize("hasRole('ADMIN')")
public class FtpCertificateController {

    private static final Logger log = LoggerFactory.getLogger(FtpCertificateController.class);

    /**
     * Combined with the server id, this selects the row that is read, created and deleted here,
     * through an Optional lookup.
     */
    static final String SCOPE = "ftp";

    /**
     * Accepts 1 to 253 characters of lowercase letters, digits, dots and hyphens, starting and
     * ending with a letter or digit. "ftp.example.com" passes, while "*.example.com", "-ftp" and
     * "FTP.x" fail. Callers lowercase input first.
     */
    private static final Pattern HOSTNAME =
            Pattern.compile("^[a-z0-9]([a-z0-9.-]{0,251}[a-z0-9])?$");

    /**
     * Used only to read JSON trees, which Jackson allows from several threads on one shared
     * instance.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final CertificateRepository certificates;
    private final ServerRepository servers;
    private final ObjectProvider<FtpCertificateController> self;
    private final ApplyService apply;
    private final AgentRegistry registry;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public FtpCertificateController(CertificateRepository certificates, ServerRepository servers,
                                    ApplyService apply, AgentRegistry registry, AuditService audit,
                                    CurrentUser currentUser,
                                    ObjectProvider<FtpCertificateController> self) {
        this.certificates = certificates;
        this.servers = servers;
        this.apply = apply;
        this.registry = registry;
        this.audit = audit;
        this.currentUser = currentUser;
        this.self = self;
    }

    /**
     * Stand für den Assistenten: steht das eigene Zertifikat noch, wann läuft es ab, womit
     * ist es ausgestellt — und was liegt tatsächlich auf dem Node.
     */
    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> uebersicht(@PathVariable long serverId) {
        // Throws NOT_FOUND for an unknown node before any other field is built.
        Server server = server(serverId);
        Certificate cert = zeile(serverId).orElse(null);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serverId", serverId);
        m.put("ftpEnabled", server.isFtpEnabled());
        m.put("connected", registry.isOnline(serverId));
        // Eigenes Zertifikat nur, wenn die Zeile echte Daten trägt.
        boolean eigenes = cert != null
                && "letsencrypt".equals(cert.getSource())
                && cert.getSans().length > 0
                && cert.getNotAfter() != null;
        m.put("eigenes", eigenes);
        // Index 0 holds the hostname, because ausstellungEintragen always stores it before the
        // extra SANs.
        m.put("hostname", eigenes ? cert.getSans()[0] : null);
        m.put("staging", cert != null && cert.isUseStaging());
        m.put("issuer", cert == null ? null : cert.getIssuer());
        m.put("notBefore", cert == null ? null : cert.getNotBefore());
        m.put("notAfter", cert == null ? null : cert.getNotAfter());
        m.put("sans", cert == null ? List.of() : List.of(cert.getSans()));
        m.put("lastAttempt", cert == null ? null : cert.getLastAttempt());
        m.put("lastError", cert == null ? null : cert.getLastError());
        m.put("vorschlag", vorschlag(server));
        // Asks the node live, so an online node makes this read wait for the status command.
        m.put("aufDemNode", aufDemNode(serverId));
        return m;
    }

    /**
     * Was der Node selbst über sein FTP-Zertifikat meldet. Ohne Verbindung oder bei einem
     * Fehler bleibt das Feld leer statt zu scheitern.
     */
    private JsonNode aufDemNode(long serverId) {
        // Skips the command entirely when the node is offline, rather than waiting for the command
        // to fail.
        if (!registry.isOnline(serverId)) {
            return null;
        }
        try {
            // Decodes the reply bytes as UTF-8 and parses them as JSON. Any failure, including
            // unparsable text, is logged at debug level and yields null.
            String payload = apply.run(serverId, CommandType.COMMAND_FTP_CERT_STATUS, Map.of(), 30)
                    .getPayload().toString(StandardCharsets.UTF_8);
            return JSON.readTree(payload);
        } catch (Exception e) {
            log.debug("Zertifikat des FTP-Dienstes auf Node {} nicht lesbar: {}", serverId, e.getMessage());
            return null;
        }
    }

    /**
     * Vorgeschlagener Hostname: <code>ftp.</code> vor der Domain des Node-Namens.
     */
    private static String vorschlag(Server server) {
        // "node1.example.com" becomes "ftp.example.com". A name without a dot, such as "node1", or
        // with a dot at index 0 or at the end, is returned unchanged. A null hostname gives "".
        // The result is not checked against HOSTNAME.
        String host = server.getHostname() == null ? "" : server.getHostname().toLowerCase(Locale.ROOT);
        int punkt = host.indexOf('.');
        if (punkt > 0 && punkt + 1 < host.length()) {
            return "ftp." + host.substring(punkt + 1);
        }
        return host;
    }

    /** Anfrage zur Ausstellung. */
    public record IssueRequest(String hostname, List<String> sans, Boolean staging, String email) {
    }

    /**
     * Not transactional itself, so no database transaction stays open while the node works on the
     * issuance.
     */
    @PostMapping("/issue")
    public Map<String, Object> issue(@PathVariable long serverId, @RequestBody IssueRequest body) {
        // Normalisieren und prüfen, bevor etwas den Node erreicht.
        String hostname = normalize(body == null ? null : body.hostname());
        List<String> sans = new ArrayList<>();
        if (body != null && body.sans() != null) {
            for (String s : body.sans()) {
                String name = normalize(s);
                // Order is kept while duplicates and repeats of the hostname are dropped. For
                // example, hostname "ftp.a.de" with sans ["FTP.a.de.", "b.a.de", "b.a.de"] gives
                // ["b.a.de"]. One invalid SAN rejects the whole request before the node is
                // contacted.
                if (!name.equals(hostname) && !sans.contains(name)) {
                    sans.add(name);
                }
            }
        }
        // Zeile in eigener Transaktion vorbereiten, bevor der Node angesprochen wird.
        long certId = self.getObject().zeileVorbereiten(serverId);

        boolean staging = body != null && Boolean.TRUE.equals(body.staging());
        String payload;
        try {
            // All parameters are strings. SANs are joined with commas, and a missing email or an
            // empty SAN list is sent as "".
            payload = apply.run(serverId, CommandType.COMMAND_FTP_CERT_ISSUE, Map.of(
                            "hostname", hostname,
                            "sans", String.join(",", sans),
                            "email", body == null || body.email() == null ? "" : body.email(),
                            "staging", String.valueOf(staging)), 180)
                    .getPayload().toString(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // Only RuntimeExceptions are recorded, in their own transaction, so the error survives
            // the rethrow. The prepared row keeps lastError.
            self.getObject().fehlerEintragen(certId, serverId, e);
            throw e;                                      // der Aufrufer soll den Fehler sehen
        }

        // Reloads the row by id in a fresh transaction and stores the node's reply.
        Map<String, Object> antwort = self.getObject().ausstellungEintragen(certId, hostname, sans, staging, payload);

        // Den Node die Konfiguration neu anwenden lassen.
        apply.applyAsync(serverId, null, null, "Zertifikat für FTPS ausgestellt");
        return antwort;
    }

    // Nicht `private`: `@Transactional` greift nur über den Spring-Proxy, den der
    // ObjectProvider liefert. Ein direkter Aufruf liefe außerhalb der Transaktion.

    @Transactional
    public long zeileVorbereiten(long serverId) {
        // The offline check comes before any save, so a disconnected node never gets a new row.
        Server server = server(serverId);
        if (!registry.isOnline(serverId)) {
            throw KastraException.of(ErrorCode.AGENT_OFFLINE)
                    .hint("Der Node " + server.getHostname() + " ist nicht verbunden. "
                            + "Das Zertifikat bleibt unverändert.");
        }
        // Reuses an existing row, which keeps its earlier issuer and dates until they are
        // overwritten. Otherwise a new row with the ftp scope is created.
        Certificate cert = zeile(serverId).orElseGet(() -> {
            Certificate fresh = new Certificate();
            fresh.setScope(SCOPE);
            return fresh;
        });
        cert.setServer(server);
        // Only the id is returned, because later steps run in other transactions and reload the
        // row themselves.
        return certificates.save(cert).getId();
    }

    /**
     * If the row was deleted in the meantime, only the audit entry is written.
     */
    @Transactional
    public void fehlerEintragen(long certId, long serverId, RuntimeException e) {
        certificates.findById(certId).ifPresent(cert -> {
            cert.setLastAttempt(Instant.now());
            cert.setLastError(e.getMessage());
            certificates.save(cert);
        });
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "FTP_CERT_ISSUE",
                "server", String.valueOf(serverId), "FAILED", e.getMessage());
    }

    @Transactional
    public Map<String, Object> ausstellungEintragen(long certId, String hostname, List<String> sans,
                                                    boolean staging, String payload) {
        // The row can vanish between transactions, for example through a concurrent reset. In that
        // case NOT_FOUND is thrown even though the node has already issued the certificate.
        Certificate cert = certificates.findById(certId).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Die Zeile des FTP-Zertifikats ist verschwunden."));
        // The hostname comes first so that readers can take index 0 as the hostname.
        List<String> namen = new ArrayList<>();
        namen.add(hostname);
        namen.addAll(sans);
        cert.setSource("letsencrypt");
        cert.setUseStaging(staging);
        cert.setSans(namen.toArray(String[]::new));
        uebernehmeZustand(cert, payload);
        certificates.save(cert);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "FTP_CERT_ISSUE", "server",
                String.valueOf(cert.getServer().getId()), "OK", hostname + (staging ? " (Staging)" : ""));
        return antwort(cert, payload);
    }

    /**
     * Zurück auf das Panel-Zertifikat. Löscht die eigene Zeile.
     */
    @PostMapping("/panel")
    public Map<String, Object> zurueckAufPanel(@PathVariable long serverId) {
        // Deletes the row in its own transaction and commits before the asynchronous reapply is
        // triggered.
        self.getObject().zeileEntfernen(serverId);
        // Den Node die Konfiguration neu anwenden lassen.
        apply.applyAsync(serverId, null, null, "FTP-Dienst zurück auf das Zertifikat des Panels");
        // Den neuen Stand direkt zurückgeben.
        return self.getObject().uebersicht(serverId);
    }

    @Transactional
    public void zeileEntfernen(long serverId) {
        var server = server(serverId);
        // A missing row deletes nothing, but the audit entry is still written.
        zeile(serverId).ifPresent(certificates::delete);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "FTP_CERT_PANEL", "server",
                String.valueOf(serverId), "OK", server.getHostname());
    }

    private Server server(long serverId) {
        return servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
    }

    private Optional<Certificate> zeile(long serverId) {
        return certificates.findByScopeAndServerId(SCOPE, serverId);
    }

    private static String normalize(String roh) {
        String name = roh == null ? "" : roh.trim().toLowerCase(Locale.ROOT);
        // Strips the trailing dots of an absolute name, so "ftp.example.com." becomes
        // "ftp.example.com". Input made only of dots becomes "" and fails the check.
        while (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);       // absoluter DNS-Name
        }
        // The message quotes the raw input so the user sees exactly what was rejected.
        if (!HOSTNAME.matcher(name).matches()) {
            throw KastraException.of(ErrorCode.HOSTNAME_INVALID,
                            "Der Name \"" + roh + "\" ist kein gültiger Hostname. Es wurde nichts ausgestellt.")
                    .hint("Erwartet wird ein Name wie ftp.example.com — kleingeschrieben, ohne Platzhalter und ohne Protokoll davor.");
        }
        return name;
    }

    private void uebernehmeZustand(Certificate cert, String payload) {
        // These are set even when the reply cannot be parsed. Fields missing from the reply keep
        // their previous values.
        cert.setLastAttempt(Instant.now());
        cert.setLastError(null);
        try {
            // Instant.parse expects an ISO-8601 instant such as "2030-01-01T00:00:00Z". A bad
            // notBefore stops parsing there, so issuer and serial are already set but notAfter is
            // not.
            JsonNode n = JSON.readTree(payload);
            if (n.hasNonNull("issuer")) {
                cert.setIssuer(n.get("issuer").asText());
            }
            if (n.hasNonNull("serial")) {
                cert.setSerial(n.get("serial").asText());
            }
            if (n.hasNonNull("notBefore")) {
                cert.setNotBefore(Instant.parse(n.get("notBefore").asText()));
            }
            if (n.hasNonNull("notAfter")) {
                cert.setNotAfter(Instant.parse(n.get("notAfter").asText()));
            }
        } catch (Exception e) {
            log.debug("Antwort des Nodes nicht lesbar: {}", e.getMessage());
        }
    }

    /**
     * Builds the success response from the saved row. eigenes is always true here, and
     * "ausgestellt" carries the node's raw JSON, or null if it cannot be parsed.
     */
    private Map<String, Object> antwort(Certificate cert, String payload) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serverId", cert.getServer().getId());
        m.put("hostname", cert.getSans().length == 0 ? null : cert.getSans()[0]);
        m.put("eigenes", true);
        m.put("staging", cert.isUseStaging());
        m.put("issuer", cert.getIssuer());
        m.put("notAfter", cert.getNotAfter());
        m.put("sans", List.of(cert.getSans()));
        try {
            m.put("ausgestellt", JSON.readTree(payload));
        } catch (Exception e) {
            m.put("ausgestellt", null);
        }
        return m;
    }
}
