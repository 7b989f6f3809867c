/*
 * Manages the lifecycle of hosting subscriptions: creation, node assignment, suspension and
 * deletion, each inside a Spring transaction. Every change first resolves its target through
 * requireVisible or scope.require, so the AccessScope of the logged-in user gates all writes. It
 * then persists through the repository, writes one audit record and, when a server is involved,
 * hands the node over to ApplyService.applyAsync. Creation also checks reseller limits before
 * anything is stored. Deletion works through a fixed order of databases, GitHub-account audit
 * entries and ACME-DNS entries before the row itself goes.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.config.Betrieb;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.Customer;
import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.GitAccount;
import com.galrono.kastra.domain.Plan;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.CustomerRepository;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.GitAccountRepository;
import com.galrono.kastra.repo.PlanRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Names;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Subscriptions: Anlegen, Node-Zuweisung, Sperren und Löschen.
 */
@Service
public class SubscriptionService {

    private final SubscriptionRepository subscriptions;
    /**
     * Provides the default customer that create falls back to when no customer ID is given.
     */
    private final Betrieb betrieb;
    private final CustomerRepository customers;
    private final PlanRepository plans;
    private final ServerRepository servers;
    /**
     * Supplies the web root under which create derives each home directory.
     */
    private final KastraProperties props;
    /**
     * Triggers node runs; every change that touches a server ends with an asynchronous call here,
     * after the database work and the audit record.
     */
    private final ApplyService apply;
    private final AuditService audit;
    /**
     * Supplies the user ID and user name written into every audit record of this service.
     */
    private final CurrentUser currentUser;
    /** Geltungsbereich des angemeldeten Benutzers: Sichtbarkeit und Reseller-Limits. */
    private final AccessScope scope;

    /**
     * Beim Löschen mit abgeräumt: Datenbanken und ACME-DNS-Einträge der Subscription.
     */
    private final DbInstanceRepository databases;
    private final DatabaseService dbService;
    private final AcmeDnsService acmeDns;

    /** Die GitHub-Konten der Subscription; beim Löschen protokolliert. */
    private final GitAccountRepository githubKonten;

    /** Beim Löschen geleert, bevor die Zeile geht; ihre Domains entfernt die Datenbank mit ihr. */
    private final EntityManager em;

    public SubscriptionService(SubscriptionRepository subscriptions, CustomerRepository customers,
                               PlanRepository plans, ServerRepository servers, KastraProperties props,
                               ApplyService apply, AuditService audit, CurrentUser currentUser, AccessScope scope,
                               Betrieb betrieb,
                               DbInstanceRepository databases, DatabaseService dbService,
                               GitAccountRepository githubKonten, AcmeDnsService acmeDns, EntityManager em) {
        this.em = em;
        this.betrieb = betrieb;
        this.databases = databases;
        this.dbService = dbService;
        this.githubKonten = githubKonten;
        this.acmeDns = acmeDns;
        this.subscriptions = subscriptions;
        this.customers = customers;
        this.plans = plans;
        this.servers = servers;
        this.props = props;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
    }

    /**
     * Prüft die Limits des Resellers (Anzahl und Plattenplatz) gegen alle für ihn sichtbaren
     * Subscriptions zuzüglich des neuen Pakets; ohne Reseller wird nichts geprüft.
     */
    private void requireWithinResellerLimits(Plan plan) {
        Optional<Long> reseller = scope.resellerId();
        if (reseller.isEmpty()) {
            return;
        }
        long subscriptionCount = 0;
        long blockedBytes = 0;
        // Walks every subscription in the repository and keeps only those the scope may see, so
        // the totals reflect the reseller's current usage; a null disk quota counts as zero bytes.
        // Example: visible quotas of 10 GB, null and 5 GB give a count of 3 and 15 GB blocked.
        for (Subscription existing : subscriptions.findAll()) {
            if (scope.maySee(existing)) {
                subscriptionCount++;
                blockedBytes += existing.getDiskQuotaBytes() == null ? 0 : existing.getDiskQuotaBytes();
            }
        }
        // The new plan's quota is passed separately, as zero when no plan was found, so
        // requireWithinLimits can judge the current totals together with the addition.
        scope.requireWithinLimits(subscriptionCount, blockedBytes, plan == null ? 0 : plan.getDiskQuotaBytes());
    }

    /**
     * Legt eine Subscription an: schreibt die Datenbankzeile, leitet aus der ID Unix-User und
     * Home-Verzeichnis ab, übernimmt die Ressourcengrenzen aus dem Paket und stößt bei zugewiesenem
     * Server einen Node-Lauf an.
     *
     * @param name       Anzeigename der Subscription
     * @param customerId optional; ohne Angabe landet sie beim Standardkunden
     * @param planId     optional; das Paket liefert die Ressourcengrenzen
     * @param serverId   optional; ohne Angabe wird kein Node-Lauf angestoßen
     * @return die angelegte Subscription
     * @throws KastraException {@code VALIDATION_FAILED} bei leerem Namen
     * @throws KastraException {@code NOT_FOUND} wenn Kunde oder Node nicht existieren
     */
    @Transactional
    public Subscription create(String name, Long customerId, Long planId, Long serverId) {
        if (name == null || name.isBlank()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Der Name der Subscription fehlt. Es wurde nichts angelegt.")
                    .field("name", "Pflichtfeld");
        }
        // Ohne Kunden-ID fällt die Subscription dem Standardkunden zu.
        Customer customer = (customerId == null ? betrieb.standardKunde() : customers.findById(customerId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Kunde existiert nicht.")));
        // The caller must be allowed to act on the chosen customer before the plan or server is
        // looked up or anything is written.
        scope.require(customer);
        // An unknown plan ID yields null rather than NOT_FOUND, so the subscription is then
        // created without plan limits, unlike an unknown customer or server.
        var plan = planId == null ? null : plans.findById(planId).orElse(null);
        // Limits are checked before the server lookup and before any insert, so a rejected request
        // stores no row.
        requireWithinResellerLimits(plan);
        Server server = serverId == null ? null : servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));

        var sub = new Subscription();
        sub.setCustomer(customer);
        sub.setPlan(plan);
        sub.setServer(server);
        sub.setName(name.trim());
        // Platzhalter, bis Home und Unix-User aus der vergebenen ID abgeleitet werden können.
        sub.setUnixUser("pending-" + System.nanoTime());
        sub.setHomeDir("pending");
        // saveAndFlush forces the insert now so the generated ID exists for the derived names
        // below; the second save then stores those names and the plan limits.
        sub = subscriptions.saveAndFlush(sub);
        // Unix user and home directory both come from the ID via Names, the home under the
        // configured web root, replacing the placeholders.
        sub.setUnixUser(Names.unixUser(sub.getId()));
        sub.setHomeDir(Names.homeDir(props.getPaths().getWwwRoot(), sub.getId()));
        // Plan limits are copied as values at creation time; the subscription keeps them in its
        // own fields.
        if (plan != null) {
            sub.setDiskQuotaBytes(plan.getDiskQuotaBytes());
            sub.setMemoryMax(plan.getMemoryMax());
            sub.setCpuQuota(plan.getCpuQuota());
            sub.setIoWeight(plan.getIoWeight());
            sub.setTasksMax(plan.getTasksMax());
        }
        sub = subscriptions.save(sub);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SUBSCRIPTION_CREATE", "subscription",
                String.valueOf(sub.getId()), "OK", "Unix-User " + sub.getUnixUser() + ", Home " + sub.getHomeDir());
        // Without a server the subscription exists only in the database and no node run is
        // started; assignServer starts one later.
        if (server != null) {
            apply.applyAsync(server.getId(), sub.getId(), null, "Subscription angelegt");
        }
        return sub;
    }

    /**
     * Weist der Subscription einen Node zu und stößt sofort einen Node-Lauf auf dem Ziel an.
     *
     * @param subscriptionId wen
     * @param serverId       wohin (muss existieren und die Rolle {@code web} tragen)
     * @return die geänderte Subscription
     * @throws KastraException {@code NOT_FOUND} wenn der Node nicht existiert
     * @throws KastraException {@code VALIDATION_FAILED} wenn der Node nicht Rolle {@code web} hat
     */
    @Transactional
    public Subscription assignServer(long subscriptionId, long serverId) {
        var sub = requireVisible(subscriptionId);
        var server = servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
        // Roles are matched by the exact string web, and the check runs before any write, so a
        // rejected node leaves the subscription unchanged.
        if (!server.getRoles().contains("web")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Node " + server.getHostname() + " hat nicht die Rolle \"web\". Es wurde nichts geändert.")
                    .hint("Aktiviere die Rolle in der Node-Verwaltung.");
        }
        sub.setServer(server);
        subscriptions.save(sub);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SUBSCRIPTION_ASSIGN_SERVER", "subscription",
                String.valueOf(sub.getId()), "OK", "Node " + server.getHostname());
        // Sofort auf dem Ziel-Node ausrollen.
        apply.applyAsync(serverId, subscriptionId, null, "Node zugewiesen");
        return sub;
    }

    /**
     * Sperrt oder entsperrt die Subscription und stößt bei zugewiesenem Node einen Node-Lauf an.
     *
     * @param subscriptionId wen
     * @param suspended      {@code true} sperren, {@code false} entsperren
     * @return die geänderte Subscription
     */
    @Transactional
    public Subscription setSuspended(long subscriptionId, boolean suspended) {
        var sub = requireVisible(subscriptionId);
        // The flag is stored even without a server; in that case no node run follows.
        sub.setSuspended(suspended);
        subscriptions.save(sub);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                suspended ? "SUBSCRIPTION_SUSPEND" : "SUBSCRIPTION_RESUME", "subscription",
                String.valueOf(sub.getId()), "OK", null);
        if (sub.getServer() != null) {
            apply.applyAsync(sub.getServer().getId(), sub.getId(), null,
                    suspended ? "Subscription gesperrt" : "Subscription entsperrt");
        }
        return sub;
    }

    /**
     * Löscht die Subscription samt ihrer Datenbanken und ACME-DNS-Einträge und stößt danach bei
     * zugewiesenem Node einen Node-Lauf an. Hat sie Datenbanken, aber keinen Node, wird nichts
     * gelöscht.
     */
    @Transactional
    public void delete(long subscriptionId) {
        var sub = requireVisible(subscriptionId);
        // The server ID is captured here because the node run at the end happens after the
        // subscription row is deleted.
        var serverId = sub.getServer() == null ? null : sub.getServer().getId();
        List<DbInstance> eigene = databases.findBySubscriptionId(subscriptionId);
        // This guard runs before any deletion, so a refusal leaves everything intact. Example: two
        // databases and no node give NO_SERVER_ASSIGNED with 2 in the message; no databases and no
        // node pass.
        if (!eigene.isEmpty() && serverId == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                    "Zu dieser Subscription gehören noch " + eigene.size()
                            + " Datenbank(en), aber kein Node. Es wurde nichts gelöscht.")
                    .hint("Lösche die Datenbanken einzeln oder weise einen Node zu.");
        }
        // Datenbanken einzeln über den DatabaseService löschen.
        for (var db : eigene) {
            dbService.delete(db.getId());
        }
        // Für jedes GitHub-Konto der Subscription einen Löscheintrag protokollieren.
        for (GitAccount konto : githubKonten.findBySubscriptionIdOrderByLogin(subscriptionId)) {
            // Only audit entries are written here; this method does not delete the accounts
            // themselves.
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "GITHUB_ACCOUNT_DELETE",
                    "github_account", String.valueOf(konto.getId()), "OK",
                    konto.getLogin() + " -- mit der Subscription " + sub.getUnixUser());
        }
        // ACME-DNS cleanup runs before the subscription row is deleted.
        acmeDns.subscriptionEntfaellt(subscriptionId);
        // The clean-up above loads the domains; still managed, they would point at the removed
        // row and fail the flush. The database deletes them with the subscription (on delete
        // cascade), so the context is written and cleared before the row goes.
        em.flush();
        em.clear();
        subscriptions.deleteById(subscriptionId);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(), "SUBSCRIPTION_DELETE", "subscription",
                String.valueOf(subscriptionId), "OK", "Unix-User " + sub.getUnixUser());
        if (serverId != null) {
            // The run passes null as subscription ID since the subscription no longer exists; the
            // node gets a run for its server as a whole.
            apply.applyAsync(serverId, null, null, "Subscription gelöscht");
        }
    }

    /**
     * Lädt eine Subscription oder wirft {@code NOT_FOUND}, wenn sie nicht existiert. Ohne
     * Sichtbarkeitsprüfung; dafür {@link #requireVisible}.
     */
    @Transactional(readOnly = true)
    public Subscription require(long id) {
        return subscriptions.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Subscription existiert nicht."));
    }

    /**
     * Wie {@link #require}, prüft zusätzlich den Geltungsbereich des angemeldeten Benutzers.
     */
    @Transactional(readOnly = true)
    public Subscription requireVisible(long id) {
        var sub = require(id);
        scope.require(sub);
        return sub;
    }

}
