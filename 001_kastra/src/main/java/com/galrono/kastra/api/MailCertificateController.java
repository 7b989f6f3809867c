/*
 * REST endpoints for a node's own mail-server certificate, which is kept as one Certificate row
 * per server under the scope "mail". Reading the state merges that row, naming suggestions from
 * the node's active mail domains and, when the agent is online, the node's live report. Issuing is
 * split into steps called through the Spring proxy in `self`: resolve the hostname, refuse the
 * panel's name, prepare the row, run the remote command outside any transaction, then record
 * either the error or the result. Each success or fallback ends with an asynchronous re-apply of
 * the node's configuration.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.MailserverName;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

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
 * Das eigene TLS-Zertifikat des Mailservers (Postfix und Dovecot) eines Nodes, statt des
 * Zertifikats des Panels. Ausstellen und Zurueckfallen auf das Panel werden protokolliert.
 */
@RestController
@RequestMapping("/api/v1/mail/nodes/{serverId}/certificate")
@PreAuthorize("hasRole('ADMIN')")
public class MailCertificateController {

    private static final Logger log = LoggerFactory.getLogger(MailCertificateController.class);
    /**
     * Package-visible scope key; every lookup, and every row created here, uses it, so each server
     * has at most the one row that findByScopeAndServerId returns.
     */
    static final String SCOPE = "mail";
    /**
     * One shared mapper, used only for reading agent payloads into trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final CertificateRepository certificates;
    private final ServerRepository servers;
    private final MailDomainRepository mailDomains;
    private final ObjectProvider<MailCertificateController> self;
    private final ApplyService apply;
    private final AgentRegistry registry;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final KastraProperties props;

    public MailCertificateController(CertificateRepository certificates, ServerRepository servers,
                                     MailDomainRepository mailDomains, ApplyService apply,
                                     AgentRegistry registry, AuditService audit,
                                     CurrentUser currentUser, KastraProperties props,
                                     ObjectProvider<MailCertificateController> self) {
        this.certificates = certificates;
        this.servers = servers;
        this.mailDomains = mailDomains;
        this.apply = apply;
        this.registry = registry;
        this.audit = audit;
        this.currentUser = currentUser;
        this.props = props;
        this.self = self;
    }

    /** Name, Herkunft, Laufzeit und Vorschlaege des Mail-Zertifikats eines Nodes. */
    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> uebersicht(@PathVariable long serverId) {
        Server server = server(serverId);
        Certificate cert = zeile(serverId).orElse(null);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serverId", serverId);
        m.put("hostname", mailHostname(server));
        // True when the mail hostname matches the panel's WebAuthn RP id, which is the case
        // nichtWiePanel refuses to issue for.
        m.put("wiePanel", MailserverName.gleich(mailHostname(server), props.getWebauthn().getRpId()));
        m.put("namensVorschlag", MailserverName.vorschlag(props.getWebauthn().getRpId()));
        m.put("connected", registry.isOnline(serverId));

        // "eigenes Zertifikat" = per Let's Encrypt ausgestellt, mit Namen und Ablaufdatum.
        boolean eigenes = cert != null
                && "letsencrypt".equals(cert.getSource())
                && cert.getSans().length > 0
                && cert.getNotAfter() != null;
        m.put("eigenes", eigenes);
        m.put("staging", cert != null && cert.isUseStaging());
        m.put("issuer", cert == null ? null : cert.getIssuer());
        m.put("notBefore", cert == null ? null : cert.getNotBefore());
        m.put("notAfter", cert == null ? null : cert.getNotAfter());
        // Copies the stored array into an immutable list; with no row the answer still carries an
        // empty list rather than null.
        m.put("sans", cert == null ? List.of() : List.of(cert.getSans()));
        m.put("lastAttempt", cert == null ? null : cert.getLastAttempt());
        m.put("lastError", cert == null ? null : cert.getLastError());

        m.put("vorschlaege", vorschlaege(server));

        // Was der Node selbst meldet; ist er nicht verbunden oder antwortet nicht, bleibt es leer.
        m.put("aufDemNode", aufDemNode(serverId));
        return m;
    }

    /** Fuellt nur, wenn der Agent verbunden ist; faellt ruhig aus, wenn der Node nicht antwortet. */
    private JsonNode aufDemNode(long serverId) {
        // An offline node is not asked at all, so the overview answers without waiting on the
        // agent.
        if (!registry.isOnline(serverId)) {
            return null;
        }
        // Any failure, whether a timeout, an agent error or a payload that is not JSON, turns into
        // a null "aufDemNode" and only a debug log, so the overview never fails because of the
        // node.
        try {
            String payload = apply.run(serverId, CommandType.COMMAND_MAIL_CERT_STATUS, Map.of(), 30)
                    .getPayload().toString(StandardCharsets.UTF_8);
            return JSON.readTree(payload);
        } catch (Exception e) {
            log.debug("Zertifikat des Mailservers auf Node {} nicht lesbar: {}", serverId, e.getMessage());
            return null;
        }
    }

    /** Vorschlaege "mail.<domain>" aus den aktiven Mail-Domains des Nodes. */
    private List<String> vorschlaege(Server server) {
        // The ordered set drops duplicate names and keeps repository order; e.g. active domains
        // "Example.org" and "example.org" yield the single suggestion "mail.example.org".
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (MailDomain d : mailDomains.findByServerId(server.getId())) {
            if (d.isActive()) {
                out.add("mail." + d.getName().toLowerCase(Locale.ROOT));
            }
        }
        // Was schon auf dem Server steht, ist kein Vorschlag.
        out.remove(mailHostname(server));
        return List.copyOf(out);
    }

    /**
     * Every field may be missing: null staging counts as false, null sans as none, null email is
     * sent as an empty string.
     */
    public record IssueRequest(Boolean staging, String email, List<String> sans) {}

    /** Laesst den Node ein Zertifikat fuer den Mailserver ausstellen und haelt das Ergebnis fest. */
    @PostMapping("/issue")
    public Map<String, Object> issue(@PathVariable long serverId, @RequestBody(required = false) IssueRequest body) {
        // Die Schritte laufen ueber den Proxy, damit ihre eigenen Transaktionen greifen.
        String hostname = self.getObject().hostnameVon(serverId);
        // Checked before zeileVorbereiten, so a refused name neither creates a row nor touches an
        // existing one.
        nichtWiePanel(hostname);
        // The row is saved before the remote call so that a failure has an id to record its error
        // against.
        long certId = self.getObject().zeileVorbereiten(serverId);
        boolean staging = body != null && Boolean.TRUE.equals(body.staging());
        // The extra names go to the agent comma-joined; an empty list sends an empty string.
        List<String> sans = body != null && body.sans() != null ? body.sans() : List.of();

        String payload;
        try {
            payload = apply.run(serverId, CommandType.COMMAND_MAIL_CERT_ISSUE, Map.of(
                            "hostname", hostname,
                            "sans", String.join(",", sans),
                            "email", body != null && body.email() != null ? body.email() : "",
                            "staging", String.valueOf(staging)),
                    180).getPayload().toString(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // Stamps the error on the row and audits FAILED in its own transaction, then rethrows
            // the original exception unchanged to the caller.
            self.getObject().fehlerEintragen(certId, serverId, e);
            throw e;
        }
        Map<String, Object> antwort = self.getObject().ausstellungEintragen(certId, hostname, sans, staging, payload);
        // Konfiguration asynchron neu anwenden; die Antwort steht schon.
        apply.applyAsync(serverId, null, null, "Zertifikat des Mailservers ausgestellt");
        return antwort;
    }

    @Transactional
    public long zeileVorbereiten(long serverId) {
        Server server = server(serverId);
        // Offline is rejected here, inside the transaction, before any row exists, so a
        // never-issued node stays without a row.
        if (!registry.isOnline(serverId)) {
            throw KastraException.of(ErrorCode.AGENT_OFFLINE)
                    .hint("Der Node " + server.getHostname() + " ist nicht verbunden. "
                            + "Das Zertifikat bleibt unverändert.");
        }
        // Reuses the existing row of this server, keeping its earlier fields until
        // ausstellungEintragen overwrites them; only a new row gets the scope set.
        Certificate cert = zeile(serverId).orElseGet(() -> {
            Certificate fresh = new Certificate();
            fresh.setScope(SCOPE);
            return fresh;
        });
        cert.setServer(server);
        return certificates.save(cert).getId();
    }

    @Transactional(readOnly = true)
    public String hostnameVon(long serverId) {
        return mailHostname(server(serverId));
    }

    @Transactional
    public void fehlerEintragen(long certId, long serverId, RuntimeException e) {
        // If the row has been deleted meanwhile, for example by a parallel fallback to the panel,
        // only the audit entry is written.
        certificates.findById(certId).ifPresent(cert -> {
            cert.setLastAttempt(Instant.now());
            cert.setLastError(e.getMessage());
            certificates.save(cert);
        });
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAIL_CERT_ISSUE", "server", String.valueOf(serverId), "FAILED", e.getMessage());
    }

    @Transactional
    public Map<String, Object> ausstellungEintragen(long certId, String hostname, List<String> sans,
                                                     boolean staging, String payload) {
        // The row can vanish between preparation and recording; that surfaces as NOT_FOUND
        // although the node already issued.
        Certificate cert = certificates.findById(certId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Die Zeile des Mail-Zertifikats ist verschwunden."));
        // The hostname always comes first and antwort reads it back as sans[0]; e.g. hostname
        // "mail.example.org" with sans ["smtp.example.org"] stores ["mail.example.org",
        // "smtp.example.org"]. Repeated names are kept as given.
        List<String> namen = new ArrayList<>();
        namen.add(hostname);
        namen.addAll(sans);
        cert.setSource("letsencrypt");
        cert.setUseStaging(staging);
        cert.setSans(namen.toArray(String[]::new));
        // Setting source and names together with the dates is what makes uebersicht report
        // "eigenes" later; without a notAfter in the payload that flag stays false there.
        uebernehmeZustand(cert, payload);
        certificates.save(cert);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAIL_CERT_ISSUE", "server", String.valueOf(cert.getServer().getId()), "OK",
                hostname + (staging ? " (Staging)" : ""));
        return antwort(cert, payload);
    }

    /** Entfernt das eigene Zertifikat; der Mailserver nimmt wieder das des Panels. */
    @PostMapping("/panel")
    public Map<String, Object> zurueckAufPanel(@PathVariable long serverId) {
        // Runs through the proxy so the delete and its audit entry commit before the re-apply
        // starts and before the read below.
        self.getObject().zeileEntfernen(serverId);
        apply.applyAsync(serverId, null, null, "Mailserver zurück auf das Zertifikat des Panels");
        // Goes through the proxy so the read-only transaction applies; the answer reflects the
        // deleted row and may already include the node's live status.
        return self.getObject().uebersicht(serverId);
    }

    @Transactional
    public void zeileEntfernen(long serverId) {
        // Loaded first so an unknown node fails with NOT_FOUND; a known node without a row still
        // gets a MAIL_CERT_PANEL audit entry.
        Server server = server(serverId);
        zeile(serverId).ifPresent(certificates::delete);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "MAIL_CERT_PANEL", "server", String.valueOf(serverId), "OK", server.getHostname());
    }

    private Server server(long serverId) {
        return servers.findById(serverId).orElseThrow(() ->
                KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
    }

    /** Der Mailserver stellt kein Zertifikat auf den Namen des Panels aus. */
    private void nichtWiePanel(String hostname) {
        String panel = props.getWebauthn().getRpId();
        // Equality is decided by MailserverName.gleich, not by plain string comparison.
        if (!MailserverName.gleich(hostname, panel)) {
            return;
        }
        throw KastraException.of(ErrorCode.MAIL_NAME_WIE_PANEL,
                "Für " + hostname + " stellt der Mailserver kein eigenes Zertifikat aus: es ist der Name "
                        + "des Panels. Postfix und Dovecot zeigen weiter das bisherige Zertifikat vor.")
                .hint("Trage unter „Name im SMTP-Gruß“ einen eigenen Namen ein, etwa "
                        + MailserverName.vorschlag(panel) + ", lass ihn öffentlich auf diesen Node zeigen "
                        + "und stelle danach aus. Panel und Mailserver legen ihr Zertifikat unter dem Namen ab, "
                        + "auf den es lautet — mit demselben Namen nähme jede Erneuerung des einen dem anderen "
                        + "seine weiteren Namen.");
    }

    /** Der eigene Mail-Hostname des Servers, sonst sein Hostname. */
    private static String mailHostname(Server server) {
        // A null or blank mail hostname falls back to the server hostname, so every caller gets a
        // name to issue for or compare against.
        return server.getMailHostname() != null && !server.getMailHostname().isBlank()
                ? server.getMailHostname() : server.getHostname();
    }

    private Optional<Certificate> zeile(long serverId) {
        return certificates.findByScopeAndServerId(SCOPE, serverId);
    }

    private void uebernehmeZustand(Certificate cert, String payload) {
        // Attempt time and the cleared error are set before parsing, so a successful issue never
        // keeps an older error even if the payload cannot be read.
        cert.setLastAttempt(Instant.now());
        cert.setLastError(null);
        try {
            // Fields are taken one by one and only when present; an absent field keeps the row's
            // previous value. A parse failure, including an Instant.parse on a malformed date,
            // stops at that field and keeps those already set.
            JsonNode n = JSON.readTree(payload);
            if (n.hasNonNull("issuer")) cert.setIssuer(n.get("issuer").asText());
            if (n.hasNonNull("serial")) cert.setSerial(n.get("serial").asText());
            if (n.hasNonNull("notBefore")) cert.setNotBefore(Instant.parse(n.get("notBefore").asText()));
            if (n.hasNonNull("notAfter")) cert.setNotAfter(Instant.parse(n.get("notAfter").asText()));
        } catch (Exception e) {
            log.debug("Antwort des Nodes nicht lesbar: {}", e.getMessage());
        }
    }

    private Map<String, Object> antwort(Certificate cert, String payload) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serverId", cert.getServer().getId());
        // Guards an empty array, although after ausstellungEintragen it always holds at least the
        // hostname.
        m.put("hostname", cert.getSans().length == 0 ? null : cert.getSans()[0]);
        // Fixed to true, unlike the overview, which recomputes it from source, names and notAfter.
        m.put("eigenes", true);
        m.put("staging", cert.isUseStaging());
        m.put("issuer", cert.getIssuer());
        m.put("notAfter", cert.getNotAfter());
        m.put("sans", List.of(cert.getSans()));
        try {
            // The raw agent payload is passed through as a tree; if it is not JSON the key is
            // still present with null.
            m.put("ausgestellt", JSON.readTree(payload));
        } catch (Exception e) {
            m.put("ausgestellt", null);
        }
        return m;
    }
}
