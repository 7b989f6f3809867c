/*
 * Keeps the database side of a subscription move. `load` reads the move, its subscription, the
 * source and target servers, the mail domains and the vhost certificates in one read-only
 * transaction, and returns an immutable `MoveExecutor.Plan`. Every writing method is annotated
 * `REQUIRES_NEW`, so each step commits on its own and a later failure cannot roll back what an
 * earlier step already recorded. `rewriteDns` takes the plan as input, so it needs `load` first.
 * The bean holds only repositories; all move state lives in the database rows it reads and writes.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.DnsRecord;
import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.SubscriptionMove;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.CertificateRepository;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.DnsRecordRepository;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.SubscriptionMoveRepository;
import com.galrono.kastra.repo.SubscriptionRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Der Datenbank-Stand eines Umzugs — jeder Schritt in einer eigenen, kurzen Transaktion.
 *
 * <p>Geladen (das {@link MoveExecutor.Plan}) wird am Anfang, alles Weitere einzeln. Die
 * eigentlichen Schritte stehen beim {@link MoveExecutor}.
 */
@Component
public class MoveState {

    /** Wo die Postfächer liegen. */
    public static final String MAIL_ROOT = "/var/vmail";

    private final SubscriptionMoveRepository moves;
    private final SubscriptionRepository subscriptions;
    private final DbInstanceRepository databases;
    private final MailDomainRepository mailDomains;
    private final DnsZoneRepository dnsZones;
    private final DnsRecordRepository dnsRecords;
    private final CertificateRepository certificates;
    /**
     * Used only in `load`, to get the extra names sent along with each certificate task.
     */
    private final WwwName www;

    public MoveState(SubscriptionMoveRepository moves, SubscriptionRepository subscriptions,
            DbInstanceRepository databases,
            MailDomainRepository mailDomains, DnsZoneRepository dnsZones, DnsRecordRepository dnsRecords,
            CertificateRepository certificates, WwwName www) {
        this.moves = moves;
        this.subscriptions = subscriptions;
        this.databases = databases;
        this.mailDomains = mailDomains;
        this.dnsZones = dnsZones;
        this.dnsRecords = dnsRecords;
        this.certificates = certificates;
        this.www = www;
    }
    /**
     * Baut den Plan aus dem Ist — was es am Quell-Node gibt und wohin es soll.
     */
    @Transactional(readOnly = true)
    public MoveExecutor.Plan load(Long moveId) {
        // An unknown move id ends the load with NOT_FOUND before anything else is read.
        SubscriptionMove move = moves.findById(moveId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Umzug gibt es nicht."));
        Subscription sub = move.getSubscription();
        Server source = move.getSourceServer();
        Server target = move.getTargetServer();
        // The server links on the move can be null. Checking them here means the plan never
        // carries a missing server id or hostname.
        if (source == null || target == null) {
            throw KastraException.of(ErrorCode.NOT_FOUND, "Quell- oder Ziel-Node existiert nicht mehr.");
        }

        // One path per mail domain of the subscription, under MAIL_ROOT. For example, domain
        // "example.org" gives "/var/vmail/example.org".
        List<String> mailDirs = new ArrayList<>();
        for (MailDomain d : mailDomains.findBySubscriptionId(sub.getId())) {
            mailDirs.add(MAIL_ROOT + "/" + d.getName());
        }

        /* Nur vhosts, deren Zertifikat von Let's Encrypt stammt. */
        List<MoveExecutor.CertTask> certs = new ArrayList<>();
        for (Vhost v : sub.getVhosts()) {
            // Only a certificate with scope "vhost" and source "letsencrypt" counts. A vhost with
            // no such certificate maps to false and gets no certificate task.
            boolean letsencrypt = certificates.findByVhostIdAndScope(v.getId(), "vhost")
                    .map(c -> "letsencrypt".equals(c.getSource()))
                    .orElse(false);
            if (!letsencrypt) {
                continue;
            }
            certs.add(new MoveExecutor.CertTask(v.getHostname(), www.weitereNamen(v)));
        }
        // Each IP goes through `adressen`, so the plan holds lists rather than nullable strings
        // for both ends of the move.
        return new MoveExecutor.Plan(moveId, sub.getId(), sub.getUnixUser(), sub.getHomeDir(),
                source.getId(), source.getHostname(), target.getId(), target.getHostname(),
                adressen(source.getIpv4()), adressen(source.getIpv6()),
                adressen(target.getIpv4()), adressen(target.getIpv6()),
                mailDirs, certs);
    }

    /** Die Adressen als Liste; ohne Adresse leer. */
    private static List<String> adressen(String[] ips) {
        // Null or blank addresses are left out, so callers test with isEmpty instead of
        // checking for null.
        return ips == null ? List.of() : java.util.Arrays.stream(ips).filter(ip -> ip != null && !ip.isBlank()).toList();
    }

    /**
     * Hängt Abo, Datenbanken und Mail-Domains auf den Ziel-Node um. Eigene Transaktion.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void repoint(Long moveId, Long subscriptionId) {
        // The target is read fresh from the move row, not from the plan. If the move is gone, or
        // its target server is null, `map` yields an empty Optional and the call throws NOT_FOUND.
        Server target = moves.findById(moveId)
                .map(SubscriptionMove::getTargetServer)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Den Ziel-Node gibt es nicht mehr."));
        // A missing subscription is skipped without error. Databases and mail domains are still
        // repointed.
        subscriptions.findById(subscriptionId).ifPresent(s -> {
            s.setServer(target);
            subscriptions.save(s);
        });
        for (DbInstance db : databases.findBySubscriptionId(subscriptionId)) {
            db.setServer(target);
            databases.save(db);
        }
        for (MailDomain d : mailDomains.findBySubscriptionId(subscriptionId)) {
            d.setServer(target);
            mailDomains.save(d);
        }
    }

    /**
     * Schreibt die A- und AAAA-Records der Zonen dieser Abo von der Quell- auf die Ziel-IP um und
     * liefert die Änderungen. Eigene Transaktion.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<RecordChange> rewriteDns(MoveExecutor.Plan plan) {
        List<RecordChange> changes = new ArrayList<>();
        // Without any source IP no record can match, so an empty change list comes back and no
        // zone is read.
        if (plan.sourceIpv4().isEmpty() && plan.sourceIpv6().isEmpty()) {
            return changes; // ohne Quell-IP gibt es nichts umzuschreiben
        }
        // Every zone is scanned. Only zones whose subscription id equals the plan's are kept;
        // zones without a subscription are skipped.
        for (DnsZone zone : dnsZones.findAll()) {
            if (zone.getSubscription() == null
                    || !zone.getSubscription().getId().equals(plan.subscriptionId())) {
                continue;
            }
            // Records come sorted by name, then type, so the returned changes follow that order
            // within each zone.
            for (DnsRecord r : dnsRecords.findByZoneIdOrderByNameAscTypeAsc(zone.getId())) {
                String replacement = null;
                if ("A".equals(r.getType()) && plan.sourceIpv4().contains(r.getContent())
                        && !plan.targetIpv4().isEmpty()) {
                    replacement = plan.targetIpv4().get(0);
                } else if ("AAAA".equals(r.getType()) && plan.sourceIpv6().contains(r.getContent())
                        && !plan.targetIpv6().isEmpty()) {
                    replacement = plan.targetIpv6().get(0);
                }
                // Skips records with no match, and records already holding the new address (when
                // source and target IP are equal), so no no-op change is reported.
                if (replacement == null || replacement.equals(r.getContent())) {
                    continue;
                }
                changes.add(new RecordChange(zone.getId(),
                        zone.getServer() == null ? null : zone.getServer().getId(),
                        zone.getName(),
                        r.getName() + " " + r.getType() + ": " + r.getContent() + " -> " + replacement));
                // Records are changed inside this one new transaction, so all rewrites commit
                // together or none do if an exception escapes.
                r.setContent(replacement);
                dnsRecords.save(r);
            }
        }
        return changes;
    }

    /** Eine DNS-Zeile, die der Umzug umgeschrieben hat. */
    public record RecordChange(Long zoneId, Long zoneServerId, String zoneName, String description) {
    }

    /**
     * Sperrt die Abo während des Umzugs oder gibt sie wieder frei.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void setSuspended(Long subscriptionId, boolean suspended) {
        // An unknown subscription id is ignored without error; the same holds for an unknown move
        // id in the move setters below.
        subscriptions.findById(subscriptionId).ifPresent(s -> {
            s.setSuspended(suspended);
            subscriptions.save(s);
        });
    }

    /** Hält die aktuelle Phase des Umzugs fest. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void phase(Long moveId, String phase) {
        moves.findById(moveId).ifPresent(m -> {
            // The phase is a free-form string; only `finish` sets a fixed value ("DONE").
            m.setPhase(phase);
            moves.save(m);
        });
    }

    /** Merkt sich den OP-Auftrag, der den Umzug trägt. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void setJob(Long moveId, Long jobId) {
        moves.findById(moveId).ifPresent(m -> {
            m.setJobId(jobId);
            moves.save(m);
        });
    }

    /** Markiert den Umzug als erfolgreich abgeschlossen. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void finish(Long moveId, String snapshot, List<String> databaseNames) {
        // databaseNames must not be null, because toArray is called on it directly. status, phase
        // and finishedAt are set together in one save.
        moves.findById(moveId).ifPresent(m -> {
            m.setStatus("SUCCEEDED");
            m.setPhase("DONE");
            m.setSnapshotId(snapshot);
            m.setDatabases(databaseNames.toArray(String[]::new));
            m.setFinishedAt(Instant.now());
            moves.save(m);
        });
    }

    /**
     * Sets FAILED, the error text and the finish time, but leaves the phase unchanged, so the row
     * keeps the last phase set before the failure.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void failed(Long moveId, String error) {
        moves.findById(moveId).ifPresent(m -> {
            m.setStatus("FAILED");
            m.setError(error);
            m.setFinishedAt(Instant.now());
            moves.save(m);
        });
    }

    /** Name, Zeichensatz und Sortierung einer Datenbank der Abo. */
    public record DbInfo(String name, String charset, String collation) {
    }

    /**
     * Read-only; returns one entry per database row of the subscription, in repository order, and
     * an empty list if there are none.
     */
    @Transactional(readOnly = true)
    public List<DbInfo> databaseInfos(Long subscriptionId) {
        List<DbInfo> out = new ArrayList<>();
        for (DbInstance db : databases.findBySubscriptionId(subscriptionId)) {
            out.add(new DbInfo(db.getName(), db.getCharset(), db.getCollation()));
        }
        return out;
    }
}
