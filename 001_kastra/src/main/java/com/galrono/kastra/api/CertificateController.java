/*
 * Serves the REST endpoints for certificates. They list the certificates the caller may see,
 * report those close to expiry, and change the certificate behind one domain: issued on the node,
 * uploaded by the user, or self-signed. Every write first resolves the domain through
 * VhostService.requireVisible and needs a server on its subscription. It then finds or creates the
 * domain's row with scope "vhost", saves it, writes an audit entry and queues an asynchronous
 * apply, so the node picks up the new certificate. All list responses are plain maps built by
 * describe.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostAlias;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.provisioning.CertificateUpload;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.provisioning.Zertifikatsantwort;
import com.galrono.kastra.provisioning.Zertifikatsnamen;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.VhostAliasRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/certificates")
public class CertificateController {

    private final CertificateRepository certificates;
    private final VhostRepository vhosts;
    private final VhostService vhostService;
    private final AccessScope scope;
    private final Zertifikatsnamen namen;
    private final VhostAliasRepository aliases;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public CertificateController(CertificateRepository certificates, VhostRepository vhosts,
                                 VhostService vhostService, AccessScope scope,
                                 Zertifikatsnamen namen, VhostAliasRepository aliases,
                                 ApplyService apply, AuditService audit, CurrentUser currentUser) {
        this.certificates = certificates;
        this.vhosts = vhosts;
        this.vhostService = vhostService;
        this.scope = scope;
        this.namen = namen;
        this.aliases = aliases;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    /** Alle Zertifikate im eigenen Bereich – optional auf eine Domain eingegrenzt. */
    @Transactional(readOnly = true)
    @GetMapping
    public List<Map<String, Object>> list(@RequestParam(required = false) Long vhostId,
                                          @RequestParam(defaultValue = "0") int page,
                                          @RequestParam(defaultValue = "500") int size) {
        // With a vhostId the visibility check runs on that one domain, and every certificate of
        // that domain is returned; page and size are ignored on this path.
        if (vhostId != null) {
            Vhost vhost = vhostService.requireVisible(vhostId);
            return certificates.findByVhostId(vhost.getId()).stream()
                    .map(CertificateController::describe).toList();
        }
        // Without a vhostId the visibility rules go into the query itself: the admin flag,
        // reseller id and customer id from the current view filter the rows. VhostController.seite
        // turns page and size into the page request, which defaults to page 0 with 500 entries.
        AccessScope.Sicht sicht = scope.sicht();
        return certificates
                .findSichtbar(sicht.admin(), sicht.resellerId(), sicht.customerId(),
                        VhostController.seite(page, size))
                .getContent().stream().map(CertificateController::describe).toList();
    }

    /** Was läuft bald ab? */
    @Transactional(readOnly = true)
    @GetMapping("/expiring")
    public List<Map<String, Object>> expiring(@RequestParam(defaultValue = "30") int days) {
        // The multiplication uses a long (86_400L), so large day counts cannot overflow int. For
        // example, 30 days gives 2,592,000 seconds from now, and a negative value moves the cutoff
        // into the past.
        Instant cutoff = Instant.now().plusSeconds(days * 86_400L);
        // The repository query is not scoped. It loads every certificate that expires before the
        // cutoff, and visibility is filtered in memory afterwards.
        return certificates.findByNotAfterBefore(cutoff).stream()
                .filter(c -> scope.maySee(c.getVhost()))
                .map(c -> {
                    Map<String, Object> m = new LinkedHashMap<>(describe(c));
                    // Days are rounded down. A certificate that expires in 36 hours gives 1, and
                    // one that expired 12 hours ago gives -1, so it counts as expired. A
                    // missing notAfter is reported as -1.
                    long left = c.getNotAfter() == null ? -1
                            : Math.floorDiv(Duration.between(Instant.now(), c.getNotAfter()).getSeconds(), 86_400L);
                    m.put("daysLeft", left);
                    // Negative values map to "abgelaufen", 0 to 14 to "warnung", and anything
                    // higher to "hinweis". For example, 10 days gives "warnung" and 20 gives
                    // "hinweis", while a missing notAfter (-1) counts as "abgelaufen".
                    m.put("severity", left < 0 ? "abgelaufen" : left <= 14 ? "warnung" : "hinweis");
                    return m;
                })
                .toList();
    }

    /** Request-Body für die Ausstellung. {@code staging} nutzt die Let's-Encrypt-Testinstanz. */
    public record IssueRequest(Boolean staging, String email) {}

    /**
     * Stellt ein Let's-Encrypt-Zertifikat für eine Domain aus. Die Namen kommen aus der
     * Domain; der Node führt die Ausstellung aus. Danach wird die Domain auf dem Node neu
     * angewendet.
     */
    @PostMapping("/domains/{vhostId}/issue")
    public Map<String, Object> issue(@PathVariable long vhostId,
                                     @RequestBody(required = false) IssueRequest body) {
        // Visibility is checked before the server. Without an assigned server, no command ever
        // reaches a node.
        return ausstellen(vhostService.requireVisible(vhostId), body);
    }

    /**
     * Die Schritte der Ausstellung ohne Sichtprüfung; die tägliche Erneuerung ruft sie ohne
     * angemeldeten Benutzer, in einer Transaktion.
     */
    public Map<String, Object> ausstellen(Vhost vhost, IssueRequest body) {
        long vhostId = vhost.getId();
        Server server = vhost.getSubscription().getServer();
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        // namen.fuer decides which names the certificate covers. The names in ausgelassen() are
        // passed back in the response, so the caller can see what was not included.
        Zertifikatsnamen.Auswahl auswahl = namen.fuer(vhost);
        List<String> sans = auswahl.sans();
        // Staging is true only when a body exists and staging is exactly TRUE; a missing body or a
        // null flag means production. The blocking run below waits up to 180 seconds. email falls
        // back to an empty string because Map.of rejects null values. If run throws, nothing after
        // it executes, so no row is changed or audited.
        boolean staging = body != null && Boolean.TRUE.equals(body.staging());

        // Die Ausstellung läuft auf dem Node und kann dauern.
        String payload = apply.run(server.getId(), CommandType.COMMAND_CERT_ISSUE, Map.of(
                "hostname", vhost.getHostname(),
                "sans", auswahl.sansAlsText(),
                "email", body == null || body.email() == null ? "" : body.email(),
                "staging", String.valueOf(staging)), 180).getPayload().toString(StandardCharsets.UTF_8);

        // Erst nach einer erfolgreichen Ausstellung wird sie in der Datenbank vermerkt.
        Certificate cert = certificates.findByVhostIdAndScope(vhostId, "vhost")
                .orElseGet(() -> {
                    // A domain that has no row yet gets a new one bound to it with scope "vhost".
                    // This is the same lookup that certificateOf performs.
                    Certificate fresh = new Certificate();
                    fresh.setVhost(vhost);
                    fresh.setScope("vhost");
                    return fresh;
                });
        // These fields are set only after the node call returned, so a failed issuance leaves the
        // stored row as it was. A successful one stamps lastAttempt and clears lastError.
        cert.setSource("letsencrypt");
        cert.setUseStaging(staging);
        cert.setSans(sans.toArray(String[]::new));
        // The certificate now lives on the node; PEMs of an earlier upload would reach the node
        // beside the source letsencrypt and stand in for the issued one.
        cert.setCertificatePem(null);
        cert.setPrivateKeyPem(null);
        cert.setChainPem(null);
        cert.setLastAttempt(Instant.now());
        cert.setLastError(null);
        // Zertifikatsantwort.uebernehmen applies the node's payload to the entity. It runs after
        // the setters above, so anything it sets from the payload overrides them.
        Zertifikatsantwort.uebernehmen(cert, payload);
        certificates.save(cert);

        // For a staging issuance the audit detail is the hostname followed by " (Staging)".
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "CERT_ISSUE", "vhost", String.valueOf(vhostId), "OK",
                vhost.getHostname() + (staging ? " (Staging)" : ""));

        // Die Domain wird neu angewendet, damit das frische Zertifikat greift.
        apply.applyAsync(server.getId(), vhost.getSubscription().getId(), vhostId,
                "Zertifikat für " + vhost.getHostname() + " ausgestellt");

        // The raw node payload is returned as "result", next to the names that were used and those
        // that were left out.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hostname", vhost.getHostname());
        m.put("staging", staging);
        m.put("sans", sans);
        m.put("ausgelassen", auswahl.ausgelassen());
        m.put("result", payload);
        return m;
    }

    /** Request-Body für den Upload. */
    public record UploadRequest(String certificatePem, String privateKeyPem, String chainPem) {}

    /**
     * Nimmt ein eigenes Zertifikat an und spielt es auf den Node. Das Paar wird vorher
     * geprüft – was die Prüfung nicht besteht, landet gar nicht erst in der Datenbank.
     */
    @Transactional
    @PostMapping("/domains/{vhostId}/upload")
    public Map<String, Object> upload(@PathVariable long vhostId, @RequestBody UploadRequest body) {
        // Same preconditions as issue: the domain must be visible and have a server.
        Vhost vhost = vhostService.requireVisible(vhostId);
        Server server = vhost.getSubscription().getServer();
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }

        // The domain's alias names, together with its hostname, go to CertificateUpload.pruefen,
        // which checks the uploaded pair against them. If pruefen throws, nothing is saved,
        // audited or applied.
        List<String> weitere = new ArrayList<>();
        for (VhostAlias alias : aliases.findByVhostId(vhostId)) {
            weitere.add(alias.getName());
        }
        CertificateUpload.Geprueft geprueft = CertificateUpload.pruefen(
                body.certificatePem(), body.privateKeyPem(), body.chainPem(),
                vhost.getHostname(), weitere);

        // certificateOf reuses the existing "vhost" row, so an upload replaces a certificate that
        // was issued earlier or a self-signed one.
        Certificate cert = certificateOf(vhost);
        cert.setSource("upload");
        cert.setUseStaging(false);
        // wildcard is set when any name from the checked certificate starts with "*.", as in
        // "*.shop.test".
        cert.setWildcard(geprueft.namen().stream().anyMatch(n -> n.startsWith("*.")));
        cert.setSans(geprueft.namen().toArray(String[]::new));
        // The three PEM texts are stored exactly as received. Issuer, serial and validity are
        // taken from the checked result, not from the request.
        cert.setCertificatePem(body.certificatePem());
        cert.setPrivateKeyPem(body.privateKeyPem());
        cert.setChainPem(body.chainPem());
        cert.setIssuer(geprueft.issuer());
        cert.setSerial(geprueft.serial());
        cert.setNotBefore(geprueft.notBefore());
        cert.setNotAfter(geprueft.notAfter());
        cert.setLastAttempt(Instant.now());
        cert.setLastError(null);
        certificates.save(cert);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "CERT_UPLOAD", "vhost", String.valueOf(vhostId), "OK",
                vhost.getHostname() + ", gültig bis " + geprueft.notAfter());

        apply.applyAsync(server.getId(), vhost.getSubscription().getId(), vhostId,
                "Eigenes Zertifikat für " + vhost.getHostname());

        // The response never includes the private key; it only echoes values from the check.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hostname", vhost.getHostname());
        m.put("issuer", geprueft.issuer());
        m.put("notAfter", geprueft.notAfter());
        m.put("sans", geprueft.namen());
        return m;
    }

    /**
     * Stellt eine Domain auf ein selbstsigniertes Zertifikat um. Gespeicherte Zertifikatsdaten
     * werden verworfen, danach wird die Domain auf dem Node neu angewendet.
     */
    @Transactional
    @PostMapping("/domains/{vhostId}/selfsigned")
    public Map<String, Object> selfsigned(@PathVariable long vhostId) {
        // Same preconditions as issue and upload.
        Vhost vhost = vhostService.requireVisible(vhostId);
        Server server = vhost.getSubscription().getServer();
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }

        // All PEM material, issuer, serial and validity dates are cleared. sans and wildcard are
        // not touched here and keep their previous values.
        Certificate cert = certificateOf(vhost);
        cert.setSource("selfsigned");
        cert.setUseStaging(false);
        cert.setCertificatePem(null);
        cert.setPrivateKeyPem(null);
        cert.setChainPem(null);
        cert.setIssuer(null);
        cert.setSerial(null);
        cert.setNotBefore(null);
        cert.setNotAfter(null);
        cert.setLastAttempt(Instant.now());
        cert.setLastError(null);
        certificates.save(cert);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "CERT_SELFSIGNED", "vhost", String.valueOf(vhostId), "OK", vhost.getHostname());

        apply.applyAsync(server.getId(), vhost.getSubscription().getId(), vhostId,
                "Selbstsigniertes Zertifikat für " + vhost.getHostname());

        return Map.of("hostname", vhost.getHostname(), "source", "selfsigned");
    }

    /**
     * Returns the domain's "vhost" row, or a new unsaved entity bound to the domain. Callers must
     * save the result themselves.
     */
    private Certificate certificateOf(Vhost vhost) {
        return certificates.findByVhostIdAndScope(vhost.getId(), "vhost")
                .orElseGet(() -> {
                    Certificate fresh = new Certificate();
                    fresh.setVhost(vhost);
                    fresh.setScope("vhost");
                    return fresh;
                });
    }

    /** Live: welche Zertifikate liegen auf einem Node? */
    @PreAuthorize("hasRole('ADMIN')")
    @GetMapping("/nodes/{serverId}")
    public String onNode(@PathVariable long serverId) {
        // Admin only. It forwards the node's raw answer as text after a blocking wait of up to 30
        // seconds, and it neither reads nor writes the database.
        return apply.run(serverId, CommandType.COMMAND_CERT_LIST, Map.of(), 30)
                .getPayload().toString(StandardCharsets.UTF_8);
    }

    // Der private Schlüssel ist bewusst nicht in der Ausgabe.
    private static Map<String, Object> describe(Certificate c) {
        // A certificate without a vhost yields null for vhostId and hostname, and null sans become
        // an empty list. The private key and the PEM texts are never copied into the map.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.getId());
        m.put("vhostId", c.getVhost() == null ? null : c.getVhost().getId());
        m.put("hostname", c.getVhost() == null ? null : c.getVhost().getHostname());
        m.put("scope", c.getScope());
        m.put("source", c.getSource());
        m.put("staging", c.isUseStaging());
        m.put("sans", c.getSans() == null ? List.of() : List.of(c.getSans()));
        m.put("wildcard", c.isWildcard());
        m.put("notBefore", c.getNotBefore());
        m.put("notAfter", c.getNotAfter());
        m.put("lastAttempt", c.getLastAttempt());
        m.put("lastError", c.getLastError());
        return m;
    }
}
