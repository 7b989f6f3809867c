/*
 * Plans, starts and cleans up the move of a subscription from its current provisioning node to
 * another node. preflight only reads: it gathers OK, WARN and ERROR results about both nodes,
 * running moves, shared backup storage, the backup policy, disk space, runtimes, databases and
 * mail. start repeats preflight in its own write transaction and refuses on any ERROR unless
 * forced. It then makes sure a backup policy with a repository password exists, saves a RUNNING
 * move and hands the move id and password to MoveExecutor only after commit. cleanupSource splits
 * its work into a read transaction, a remote command on the source node and a write transaction,
 * each called through the bean's own proxy.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.BackupPolicy;
import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.StorageTarget;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.SubscriptionMove;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.BackupPolicyRepository;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.StorageTargetRepository;
import com.galrono.kastra.repo.SubscriptionMoveRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Hashing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Verschiebt eine Subscription auf einen anderen Provisioning-Node.
 *
 * <p>Vor dem Start prueft {@link #preflight} alle Voraussetzungen; Fehler brechen den
 * Umzug ab, solange nicht {@code force} gesetzt ist.
 */
@Service
public class MoveService {

    /** Ein Pruefergebnis - {@code OK}, {@code WARN} (Warnung) oder {@code ERROR} (K.O.). */
    public record Check(String name, String severity, String message) {

        /**
         * Severity is a plain string, and start only filters for "ERROR", so OK and WARN results
         * never block a move.
         */
        public static Check ok(String name, String message) {

            return new Check(name, "OK", message);
        }

        public static Check warn(String name, String message) {

            return new Check(name, "WARN", message);
        }

        public static Check error(String name, String message) {

            return new Check(name, "ERROR", message);
        }
    }

    private final SubscriptionRepository subscriptions;
    private final ObjectProvider<MoveService> self;
    private final SubscriptionMoveRepository moves;
    private final ServerRepository servers;
    private final DbInstanceRepository databases;
    private final MailDomainRepository mailDomains;
    private final BackupPolicyRepository policies;
    private final StorageTargetRepository storageTargets;
    private final MoveExecutor executor;
    /**
     * Fetched anew on every preflight through getObject. Only its laufend() collection is used,
     * tested for the subscription id.
     */
    private final ObjectProvider<DomainMoveState> domainMoveState;
    private final ApplyService apply;

    private final AuditService audit;
    private final AccessScope scope;
    private final CurrentUser currentUser;

    /**
     * Used only to parse the JSON facts blob of a node in runtimesOf and servicesOf.
     */
    private final ObjectMapper json = new ObjectMapper();

    public MoveService(
            SubscriptionRepository subscriptions, SubscriptionMoveRepository moves,
            ServerRepository servers, DbInstanceRepository databases,
            MailDomainRepository mailDomains, BackupPolicyRepository policies,
            StorageTargetRepository storageTargets, MoveExecutor executor,
            ApplyService apply,
            AuditService audit, AccessScope scope, CurrentUser currentUser,
            ObjectProvider<MoveService> self, ObjectProvider<DomainMoveState> domainMoveState) {

        this.domainMoveState = domainMoveState;
        this.subscriptions = subscriptions;
        this.self = self;
        this.moves = moves;
        this.servers = servers;
        this.databases = databases;
        this.mailDomains = mailDomains;
        this.policies = policies;
        this.storageTargets = storageTargets;
        this.executor = executor;
        this.apply = apply;
        this.audit = audit;
        this.scope = scope;
        this.currentUser = currentUser;
    }

    /**
     * Prueft, ob ein Umzug gehen wuerde - ohne irgendetwas anzufassen.
     */
    @Transactional(readOnly = true)
    public List<Check> preflight(long subscriptionId, long targetServerId) {

        // A missing subscription throws NOT_FOUND before the access scope is checked.
        Subscription sub = require(subscriptionId);
        scope.require(sub);

        Server source = sub.getServer();
        // The target is resolved before the source is examined, so an unknown target id throws
        // even for a subscription without a node.
        Server target = servers.findById(targetServerId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Ziel-Node existiert nicht."));

        List<Check> checks = new ArrayList<>();

        // The two early returns give a single ERROR and skip every later check, since comparing or
        // probing nodes makes no sense here.
        if (source == null) {
            checks.add(Check.error("Quell-Node", "Die Subscription ist keinem Node zugewiesen. Es gibt nichts zu verschieben."));
            return checks;
        }

        // The ids are compared with equals because getId returns an object, not a primitive.
        if (source.getId().equals(target.getId())) {
            checks.add(Check.error("Ziel-Node", "Quelle und Ziel sind derselbe Node."));
            return checks;
        }

        // An offline node is recorded as an ERROR but does not return early, so the caller still
        // sees the full list of remaining problems.
        if (source.isOnline()) {
            checks.add(Check.ok("Quell-Node", source.getHostname() + " ist verbunden."));
        } else {
            checks.add(Check.error("Quell-Node",
                    source.getHostname() + " ist nicht verbunden. Ohne den Quell-Node gibt es keine Sicherung."));
        }

        if (target.isOnline()) {
            checks.add(Check.ok("Ziel-Node", target.getHostname() + " ist verbunden."));
        } else {
            checks.add(Check.error("Ziel-Node", target.getHostname() + " ist nicht verbunden."));
        }

        // Es darf nie ein zweiter Umzug parallel auf derselben Subscription laufen.
        moves.findFirstBySubscriptionIdAndStatusOrderByIdDesc(subscriptionId, "RUNNING")
                .ifPresent(m -> checks.add(Check.error("Laufender Umzug",
                        "Für diese Subscription läuft bereits ein Umzug (Nummer " + m.getId() + ").")));

        // Any id in this collection blocks with an ERROR, even when no subscription move is
        // running.
        if (domainMoveState.getObject().laufend().contains(subscriptionId)) {
            checks.add(Check.error("Laufender Domain-Umzug",
                    "Eine Domain zieht gerade in diese Subscription oder aus ihr heraus."));
        }

        // Each checker below adds exactly one result, except checkRuntimes, which adds one per
        // required version.
        checks.add(checkStorage(source, target));
        checks.add(checkBackup(sub));
        checks.add(checkDisk(sub, target));
        checks.addAll(checkRuntimes(sub, target));
        checks.add(checkDatabases(sub, target));
        checks.add(checkMail(sub, target));

        return checks;
    }

    /** Beide Nodes brauchen denselben Sicherungsspeicher eingebunden. */
    private Check checkStorage(Server source, Server target) {

        // Both lists must be non-empty, and at least one entry must point at the same share on
        // both sides.
        List<StorageTarget> sourceTargets = storageTargets.findByServerId(source.getId());
        List<StorageTarget> targetTargets = storageTargets.findByServerId(target.getId());

        if (sourceTargets.isEmpty()) {
            return Check.error("Sicherungsspeicher",
                    "Auf " + source.getHostname() + " ist kein Sicherungsspeicher eingerichtet.");
        }

        if (targetTargets.isEmpty()) {
            return Check.error("Sicherungsspeicher",
                    "Auf " + target.getHostname() + " ist kein Sicherungsspeicher eingerichtet. "
                            + "Der Umzug läuft über das Sicherungs-Repository; ohne eingebundenen Speicher "
                            + "kommt das Ziel nicht daran.");
        }

        // Any matching pair is enough, and the first match found is the one reported. Example:
        // source has an s3 target and an nfs share X, target has only X, so the result is OK
        // naming X.
        for (StorageTarget a : sourceTargets) {
            for (StorageTarget b : targetTargets) {
                if (sameShare(a, b)) {
                    return Check.ok("Sicherungsspeicher",
                            "Beide Nodes binden " + describe(a) + " ein.");
                }
            }
        }

        return Check.error("Sicherungsspeicher",
                "Die beiden Nodes binden verschiedene Speicher ein. "
                        + "Der Ziel-Node käme an das Repository der Subscription nicht heran.");
    }

    private boolean sameShare(StorageTarget a, StorageTarget b) {

        // The type must match exactly, case included, before any location field is compared.
        if (!a.getType().equals(b.getType())) {
            return false;
        }

        // s3 compares endpoint and bucket, local compares only the share path, and every other
        // type compares host and share path.
        return switch (a.getType()) {
            case "s3" -> eq(a.getS3Endpoint(), b.getS3Endpoint()) && eq(a.getS3Bucket(), b.getS3Bucket());
            case "local" -> eq(a.getSharePath(), b.getSharePath());
            default -> eq(a.getHost(), b.getHost()) && eq(a.getSharePath(), b.getSharePath());
        };
    }

    private String describe(StorageTarget t) {

        // Same split as sameShare: s3 shows endpoint/bucket, everything else host:path, with
        // missing parts shown empty.
        if ("s3".equals(t.getType())) {
            return t.getType() + " " + nz(t.getS3Endpoint()) + "/" + nz(t.getS3Bucket());
        }

        return t.getType() + " " + nz(t.getHost()) + ":" + nz(t.getSharePath());
    }

    private Check checkBackup(Subscription sub) {

        // Only whether a policy exists is checked, not whether it is enabled. A missing policy is
        // only a warning because start creates one.
        return policies.findBySubscriptionId(sub.getId())
                .map(p -> Check.ok("Sicherungsregel", "Das Repository der Subscription ist eingerichtet."))
                .orElseGet(() -> Check.warn("Sicherungsregel",
                        "Für diese Subscription ist keine Sicherung eingerichtet. "
                                + "Der Umzug legt das Repository beim Start an; die erste Übertragung "
                                + "geht dann vollständig über die Leitung."));
    }

    /** Vollquota plus 20% Reserve. */
    private Check checkDisk(Subscription sub, Server target) {

        // Null means the node has not reported yet, so the check can only warn.
        Long free = target.getDiskFreeBytes();

        if (free == null) {
            return Check.warn("Plattenplatz",
                    "Von " + target.getHostname() + " liegt noch kein Heartbeat vor; "
                            + "der freie Platz ist unbekannt.");
        }

        // A null quota and a quota of zero are treated the same, as an unknown need.
        long needed = sub.getDiskQuotaBytes() == null ? 0L : sub.getDiskQuotaBytes();

        if (needed == 0L) {
            return Check.warn("Plattenplatz",
                    "Die Subscription hat keine Quota; wie viel sie belegt, ist vorab nicht bestimmbar. "
                            + "Frei sind " + gib(free) + ".");
        }

        // The reserve uses integer division by five. Example: a 10 GiB quota (10737418240 bytes)
        // needs 12884901888 bytes, shown as 12,0 GiB. A quota below 5 bytes gets no reserve at
        // all.
        long withReserve = needed + needed / 5;

        // Free space exactly equal to the need counts as enough.
        if (free >= withReserve) {
            return Check.ok("Plattenplatz",
                    "Frei sind " + gib(free) + ", gebraucht werden " + gib(withReserve) + ".");
        }

        return Check.error("Plattenplatz",
                "Frei sind nur " + gib(free) + ", gebraucht werden " + gib(withReserve)
                        + " einschließlich Reserve für den Datenbankabzug.");
    }

    private List<Check> checkRuntimes(Subscription sub, Server target) {

        Set<String> wantedPhp = new LinkedHashSet<>();
        Set<String> wantedNode = new LinkedHashSet<>();

        for (Vhost v : sub.getVhosts()) {
            // PHP is required for any vhost with PHP settings whose runtime is not "static", while
            // Node is required only when the runtime is exactly "node". The linked sets drop
            // duplicate versions and keep first-seen order.
            if (v.getPhp() != null && !"static".equals(v.getRuntime())) {
                wantedPhp.add(v.getPhp().getVersion());
            }
            if (v.getNodeSettings() != null && "node".equals(v.getRuntime())) {
                wantedNode.add(v.getNodeSettings().getVersion());
            }
        }

        List<Check> checks = new ArrayList<>();
        Set<String> installed = runtimesOf(target);

        // The lookup key must match the TYPE:version format built in runtimesOf. The version
        // string is compared as is, without normalising.
        for (String version : wantedPhp) {
            checks.add(installed.contains("PHP:" + version)
                    ? Check.ok("PHP " + version, "Auf " + target.getHostname() + " vorhanden.")
                    : Check.error("PHP " + version,
                            "Auf " + target.getHostname() + " nicht installiert."));
        }

        for (String version : wantedNode) {
            checks.add(installed.contains("NODE:" + version)
                    ? Check.ok("Node " + version, "Auf " + target.getHostname() + " vorhanden.")
                    : Check.error("Node " + version,
                            "Auf " + target.getHostname() + " nicht installiert."));
        }

        // Only reached when no vhost required any runtime, so the check never returns an empty
        // list.
        if (checks.isEmpty()) {
            checks.add(Check.ok("Laufzeiten", "Die Subscription braucht keine Laufzeit."));
        }

        return checks;
    }

    /** {@code TYP:version} der installierten Laufzeiten, aus den Fakten des Nodes. */
    private Set<String> runtimesOf(Server server) {

        Set<String> out = new LinkedHashSet<>();

        try {
            // path returns a missing node when "runtimes" is absent, and iterating it yields
            // nothing, so the set just stays empty.
            JsonNode node = json.readTree(server.getFacts()).path("runtimes");
            for (JsonNode r : node) {
                String type = r.path("type").asText("");
                // The prefix is stripped before upper-casing. Example: type "RUNTIME_NODE" with
                // version "20" becomes "NODE:20".
                type = type.replace("RUNTIME_", "").toUpperCase(Locale.ROOT);
                out.add(type + ":" + r.path("version").asText(""));
            }
        } catch (Exception e) {
            // Kein lesbarer Fakten-Blob: leer heisst, jede geforderte Version ist ein K.O.
        }

        return out;
    }

    private Check checkDatabases(Subscription sub, Server target) {

        // With no database instances the check passes even when the target runs no database
        // service.
        List<DbInstance> list = databases.findBySubscriptionId(sub.getId());

        if (list.isEmpty()) {
            return Check.ok("Datenbanken", "Die Subscription hat keine Datenbank.");
        }

        Set<String> services = servicesOf(target);
        // Only the exact service name "mariadb" in the facts counts, whatever the individual
        // database instances are.
        if (services.contains("mariadb")) {
            return Check.ok("Datenbanken", list.size() + " Datenbanken ziehen mit um; "
                    + "MariaDB läuft auf " + target.getHostname() + ".");
        }

        return Check.error("Datenbanken",
                "Auf " + target.getHostname() + " läuft kein MariaDB, die Subscription hat aber "
                        + list.size() + " Datenbanken.");
    }

    private Check checkMail(Subscription sub, Server target) {

        List<MailDomain> domains = mailDomains.findBySubscriptionId(sub.getId());

        if (domains.isEmpty()) {
            return Check.ok("Mail", "Die Subscription hat keine Maildomain.");
        }

        // The check relies only on the target's mail flag. The domains themselves are only
        // counted.
        if (target.isMailEnabled()) {
            return Check.ok("Mail", domains.size() + " Maildomains ziehen mit um.");
        }

        return Check.error("Mail",
                "Auf " + target.getHostname() + " ist die Mail-Rolle nicht aktiv, "
                        + "die Subscription hat aber " + domains.size() + " Maildomains.");
    }

    private Set<String> servicesOf(Server server) {

        Set<String> out = new LinkedHashSet<>();

        try {
            // Each entry of the "services" array is taken as text; a non-text entry yields an
            // empty string and matches nothing.
            for (JsonNode s : json.readTree(server.getFacts()).path("services")) {
                out.add(s.asText());
            }
        } catch (Exception e) {
            // wie oben: leer wird zum K.O.
        }

        return out;
    }

    /**
     * Startet den Umzug.
     *
     * <p>Fehler aus der Vorpruefung brechen ab, bevor es einen Eintrag gibt - ausser
     * {@code force} ist gesetzt. Der Executor startet erst nach dem Commit.
     */
    @Transactional
    public SubscriptionMove start(long subscriptionId, long targetServerId, boolean force) {

        Subscription sub = require(subscriptionId);
        scope.require(sub);

        // This guard throws MOVE_IN_PROGRESS regardless of force, although preflight reports the
        // same situation as a forceable ERROR.
        if (moves.findFirstBySubscriptionIdAndStatusOrderByIdDesc(subscriptionId, "RUNNING").isPresent()) {
            throw KastraException.of(ErrorCode.MOVE_IN_PROGRESS);
        }

        // Called on this, not through the proxy, so preflight runs inside this write transaction
        // rather than its own read-only one.
        List<Check> checks = preflight(subscriptionId, targetServerId);
        // Each blocking item is rendered as "name: message", and the items are joined with
        // newlines into the exception detail.
        List<String> blocking = checks.stream()
                .filter(c -> "ERROR".equals(c.severity()))
                .map(c -> c.name() + ": " + c.message())
                .toList();

        // With force, blocking errors only show up as a count in the audit entry.
        if (!blocking.isEmpty() && !force) {
            throw KastraException.of(ErrorCode.MOVE_PREFLIGHT_FAILED)
                    .hint("Behebe die Punkte auf dem Ziel-Node und starte den Umzug erneut.")
                    .detail(String.join("\n", blocking));
        }

        // Ohne Sicherungsregel wird hier eine angelegt, damit der Umzug ein Repository-Passwort
        // hat. Die neue Regel bleibt ausgeschaltet.
        BackupPolicy policy = policies.findBySubscriptionId(subscriptionId).orElseGet(() -> {

            BackupPolicy fresh = new BackupPolicy();
            fresh.setSubscription(sub);
            // The policy is saved inside this transaction, so it rolls back together with the move
            // if anything later fails.
            fresh.setRepositoryPassword(Hashing.randomToken(32));
            fresh.setEnabled(false);

            return policies.save(fresh);
        });

        // Looked up again because preflight returns only check results. preflight has already
        // thrown if the id is unknown.
        Server target = servers.findById(targetServerId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Ziel-Node existiert nicht."));

        SubscriptionMove move = new SubscriptionMove();
        move.setSubscription(sub);
        move.setSourceServer(sub.getServer());
        move.setTargetServer(target);
        // RUNNING is the status both the guard above and preflight search for, so from commit on
        // it blocks further moves of this subscription.
        move.setStatus("RUNNING");
        move.setPhase("PREFLIGHT");
        move.setCreatedBy(currentUser.userIdOrNull());

        // Saved before auditing so the generated id exists for the executor.
        move = moves.save(move);

        // With force and open errors, the detail becomes e.g. "nach node2 trotz 2 offener Punkte";
        // otherwise just "nach node2".
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "SUBSCRIPTION_MOVE", "subscription", String.valueOf(subscriptionId),
                "OK", "nach " + target.getHostname()
                        + (force && !blocking.isEmpty() ? " trotz " + blocking.size() + " offener Punkte" : ""));

        // Plain values are captured so the callback does not touch the managed entity after the
        // transaction has ended.
        Long moveId = move.getId();
        String password = policy.getRepositoryPassword();
        // Deferred so the executor sees the committed move row; on rollback the executor never
        // starts.
        afterCommit(() -> executor.run(moveId, password));

        return move;
    }

    @Transactional(readOnly = true)
    public List<SubscriptionMove> history(long subscriptionId) {

        // Same lookup and scope check as preflight, followed by all moves of the subscription,
        // newest first.
        Subscription sub = require(subscriptionId);
        scope.require(sub);

        return moves.findBySubscriptionIdOrderByIdDesc(subscriptionId);
    }

    /**
     * Raeumt die Daten auf dem alten Node ab, nachdem der Umzug erfolgreich war. Ist bereits
     * aufgeraeumt, kommt der Umzug unveraendert zurueck.
     */
    public SubscriptionMove cleanupSource(long moveId) {

        // No transaction is open here, so the remote command below runs between two short
        // transactions instead of holding one open during the command.
        Aufraeumauftrag auftrag = self.getObject().aufraeumenVorbereiten(moveId);

        // Null means the source is already cleaned; the stored record is reloaded and returned
        // unchanged.
        if (auftrag == null) {
            return self.getObject().umzug(moveId);
        }

        // All paths travel as one comma-joined parameter of the cleanup command on the source
        // node; the 900 is passed through unchanged.
        apply.run(auftrag.sourceServerId(), CommandType.COMMAND_MOVE_CLEANUP,
                Map.of("paths", String.join(",", auftrag.paths())), 900);

        // Reached only if apply.run returned normally. If it throws, sourceCleaned stays false, so
        // the call can be repeated.
        return self.getObject().aufraeumenEintragen(auftrag);
    }

    /** Was gelöscht wird — vor der Ausführung festgehalten, nicht zwischen zwei Transaktionen neu geraten. */
    record Aufraeumauftrag(long moveId, long subscriptionId, long sourceServerId,
                           String sourceHostname, List<String> paths) {
    }

    /**
     * The order of the checks matters: existence, scope, SUCCEEDED status, already cleaned (null),
     * and only then a present source node.
     */
    @Transactional(readOnly = true)
    public Aufraeumauftrag aufraeumenVorbereiten(long moveId) {

        SubscriptionMove move = moves.findById(moveId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Umzug gibt es nicht."));

        Subscription sub = move.getSubscription();
        scope.require(sub);

        // Cleanup before a successful move is refused, since the source copy is then the only
        // complete one.
        if (!"SUCCEEDED".equals(move.getStatus())) {
            throw KastraException.of(ErrorCode.CONFLICT, "Der Umzug ist nicht erfolgreich abgeschlossen.")
                    .hint("Solange der Umzug nicht durchgelaufen ist, sind die Daten auf dem Quell-Node der einzige vollständige Stand.");
        }

        if (move.isSourceCleaned()) {
            return null;
        }

        Server source = move.getSourceServer();

        if (source == null) {
            throw KastraException.of(ErrorCode.NOT_FOUND, "Den Quell-Node gibt es nicht mehr.");
        }

        List<String> paths = new ArrayList<>();
        // The home directory plus one mail directory per mail domain, e.g. domain example.org
        // gives "/var/vmail/example.org".
        paths.add(sub.getHomeDir());
        for (MailDomain d : mailDomains.findBySubscriptionId(sub.getId())) {
            paths.add("/var/vmail/" + d.getName());
        }

        return new Aufraeumauftrag(moveId, sub.getId(), source.getId(),
                source.getHostname(), paths);
    }

    @Transactional
    public SubscriptionMove aufraeumenEintragen(Aufraeumauftrag auftrag) {

        // Reloaded in a fresh transaction. Status and scope are not checked again here;
        // aufraeumenVorbereiten checked them before the command ran.
        SubscriptionMove move = moves.findById(auftrag.moveId())
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Umzug gibt es nicht."));

        move.setSourceCleaned(true);

        // The audit entry uses the paths and hostname captured before the command, not values read
        // again now.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "SUBSCRIPTION_MOVE_CLEANUP", "subscription", String.valueOf(auftrag.subscriptionId()),
                "OK", "auf " + auftrag.sourceHostname() + ": "
                        + String.join(", ", auftrag.paths()));

        return moves.save(move);
    }

    @Transactional(readOnly = true)
    public SubscriptionMove umzug(long moveId) {

        // Plain lookup by id; it throws NOT_FOUND when the move is gone.
        return moves.findById(moveId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Umzug gibt es nicht."));
    }

    private static void afterCommit(Runnable action) {

        // Without active transaction synchronization there is no commit to wait for, so the action
        // runs at once.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            action.run();
            return;
        }

        // The callback fires only after a successful commit and is skipped on rollback.
        TransactionSynchronizationManager.registerSynchronization(
                new TransactionSynchronization() {

                    @Override
                    public void afterCommit() {

                        action.run();
                    }
                });
    }

    private Subscription require(long id) {

        return subscriptions.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Subscription existiert nicht."));
    }

    private static boolean eq(String a, String b) {

        // Null-safe and trimmed, so null, "" and "  " all count as equal.
        return nz(a).equals(nz(b));
    }

    private static String nz(String s) {

        return s == null ? "" : s.trim();
    }

    private static String gib(long bytes) {

        // Binary gigabytes with one decimal and a German decimal comma, e.g. 5368709120 bytes
        // gives "5,0 GiB".
        return String.format(Locale.GERMAN, "%.1f GiB", bytes / 1024.0 / 1024.0 / 1024.0);
    }
}
