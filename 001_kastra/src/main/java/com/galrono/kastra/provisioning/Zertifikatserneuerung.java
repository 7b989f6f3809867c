/*
 * Renews the Let's Encrypt certificates once a day on the leading instance: each certificate of a
 * domain, of the panel, of a node's mail server and of its FTP server that expires within 30 days
 * is issued again through the steps of its issue endpoint, with the stored staging flag and names.
 * A failure raises the alert kind of its scope for that certificate; the next success clears it.
 * Uploaded, self-signed and internal certificates are left as they are.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.alert.AlertService;
import com.galrono.kastra.api.CertificateController;
import com.galrono.kastra.api.FtpCertificateController;
import com.galrono.kastra.api.MailCertificateController;
import com.galrono.kastra.api.PanelCertificateController;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.Certificate;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.VhostRepository;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Erneuert die Let's-Encrypt-Zertifikate, die binnen 30 Tagen ablaufen. */
@Service
public class Zertifikatserneuerung {

    /** Die Alarmart je Scope der Zertifikatszeile; andere Scopes werden nicht erneuert. */
    private static final Map<String, String> ARTEN = Map.of("vhost", "CERT_RENEW_FAILED",
            "panel", "PANEL_CERT_RENEW_FAILED", "mail", "MAIL_CERT_RENEW_FAILED", "ftp", "FTP_CERT_RENEW_FAILED");

    private final CertificateRepository certificates;
    private final VhostRepository vhosts;
    private final CertificateController domains;
    private final PanelCertificateController panel;
    private final MailCertificateController mail;
    private final FtpCertificateController ftp;
    private final AlertService alerts;
    private final Leadership leadership;
    private final ObjectProvider<Zertifikatserneuerung> self;

    public Zertifikatserneuerung(CertificateRepository certificates, VhostRepository vhosts,
                                 CertificateController domains, PanelCertificateController panel,
                                 MailCertificateController mail, FtpCertificateController ftp,
                                 AlertService alerts, Leadership leadership,
                                 ObjectProvider<Zertifikatserneuerung> self) {
        this.certificates = certificates;
        this.vhosts = vhosts;
        this.domains = domains;
        this.panel = panel;
        this.mail = mail;
        this.ftp = ftp;
        this.alerts = alerts;
        this.leadership = leadership;
        this.self = self;
    }

    /** Ein fälliges Zertifikat, ohne Entitäten; {@code weitere} sind die Namen nach dem ersten. */
    public record Faellig(long id, String scope, boolean staging, Long vhostId, Long serverId, String name,
                          List<String> weitere) { }

    /**
     * Jede Nacht auf der führenden Instanz. Die Ausstellungsschritte von Panel, Mail- und FTP-Server
     * verlangen die Rolle ADMIN: der Lauf handelt als System ohne Benutzer, das Audit nennt "system".
     */
    @Scheduled(cron = "0 15 3 * * *")
    public void erneuern() {
        if (!leadership.istFuehrung()) {
            return;
        }
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
                "system", null, List.of(new SimpleGrantedAuthority("ROLE_ADMIN"))));
        try {
            for (Faellig f : self.getObject().faellige()) {
                erneuern(f);
            }
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    /** Die Let's-Encrypt-Zertifikate, die binnen 30 Tagen ablaufen, wie GET /certificates/expiring. */
    @Transactional(readOnly = true)
    public List<Faellig> faellige() {
        return certificates.findByNotAfterBefore(Instant.now().plusSeconds(30 * 86_400L)).stream()
                .filter(c -> "letsencrypt".equals(c.getSource()) && ARTEN.containsKey(c.getScope()))
                .map(c -> {
                    List<String> namen = Arrays.asList(c.getSans());
                    return new Faellig(c.getId(), c.getScope(), c.isUseStaging(),
                            c.getVhost() == null ? null : c.getVhost().getId(),
                            c.getServer() == null ? null : c.getServer().getId(),
                            c.getVhost() != null ? c.getVhost().getHostname() : namen.isEmpty() ? c.getScope() : namen.get(0),
                            namen.isEmpty() ? List.of() : namen.subList(1, namen.size()));
                })
                .toList();
    }

    private void erneuern(Faellig f) {
        String art = ARTEN.get(f.scope());
        String key = art + ":" + f.id();
        try {
            switch (f.scope()) {
                case "panel" -> panel.issue(new PanelCertificateController.IssueRequest(
                        f.staging(), null, f.serverId(), f.weitere()));
                case "mail" -> mail.issue(f.serverId(), new MailCertificateController.IssueRequest(
                        f.staging(), null, f.weitere()));
                case "ftp" -> ftp.issue(f.serverId(), new FtpCertificateController.IssueRequest(
                        f.name(), f.weitere(), f.staging(), null));
                default -> self.getObject().domainAusstellen(f.vhostId(), f.staging());
            }
            alerts.entwarnung(art, key, "Zertifikat für " + f.name() + " ist erneuert");
        } catch (RuntimeException e) {
            alerts.alarm(art, AlertService.WARNING, key, "Zertifikat für " + f.name() + " nicht erneuert",
                    MoveExecutor.text(e));
        }
    }

    /** Die Domain in einer Transaktion, damit ihre Subscription und ihr Node nachgeladen werden. */
    @Transactional
    public void domainAusstellen(long vhostId, boolean staging) {
        domains.ausstellen(vhosts.findById(vhostId).orElseThrow(), new CertificateController.IssueRequest(staging, null));
    }
}
