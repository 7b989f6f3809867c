/*
 * Serves the admin endpoints that set limits for each reseller and assign customers to resellers,
 * plus a read view that compares each reseller's limits with current usage. Every reseller
 * response comes from describe, which counts the customers that point to the user and adds up the
 * subscriptions and disk quotas of those customers. The write endpoints first call
 * betrieb.require("reseller"), then resolve the target user through require, change the entity,
 * save it and record an audit entry. The read endpoints run in read-only transactions and change
 * nothing.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.config.Betrieb;
import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.domain.Customer;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.AppUserRepository;
import com.galrono.kastra.repo.CustomerRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die Reseller-Kontingente: Grenzen je Reseller, die Zuweisung von Kunden an Reseller und der
 * Ueberblick ueber den tatsaechlichen Verbrauch.
 */
@RestController
@RequestMapping("/api/v1/resellers")
public class ResellerController {

    private final Betrieb betrieb;
    private final AppUserRepository users;
    private final CustomerRepository customers;
    private final SubscriptionRepository subscriptions;
    private final AccessScope scope;
    private final AuditService audit;
    private final CurrentUser currentUser;

    public ResellerController(AppUserRepository users, CustomerRepository customers,
                              SubscriptionRepository subscriptions, AccessScope scope,
                              AuditService audit, CurrentUser currentUser, Betrieb betrieb) {
        this.betrieb = betrieb;
        this.users = users;
        this.customers = customers;
        this.subscriptions = subscriptions;
        this.scope = scope;
        this.audit = audit;
        this.currentUser = currentUser;
    }

    /** Alle Reseller mit ihrer Grenze und dem tatsaechlichen Verbrauch. Nur Admin. */
    @Transactional(readOnly = true)
    @GetMapping
    @PreAuthorize("hasRole('ADMIN')")
    public List<Map<String, Object>> list() {
        // Keeps only users whose roles contain RESELLER and builds one describe map for each. With
        // no resellers the result is an empty list.
        return users.findAll().stream()
                .filter(u -> u.getRoles().contains("RESELLER"))
                .map(this::describe)
                .toList();
    }

    /**
     * Der eigene Stand, fuer den Reseller selbst: seine Grenzen und wie viel davon schon genutzt
     * ist. Wer kein Reseller ist, bekommt nur isReseller = false.
     */
    @Transactional(readOnly = true)
    @GetMapping("/self")
    public Map<String, Object> self() {
        var user = currentUser.require();
        // A user without the role gets a fixed, immutable map with only the flag. A reseller gets
        // the describe map, which is a LinkedHashMap, so the flag can be appended after the usage
        // fields.
        if (!user.getRoles().contains("RESELLER")) {
            return Map.of("isReseller", false);
        }
        var m = describe(user);
        m.put("isReseller", true);
        return m;
    }

    /** Die neuen Grenzen eines Resellers; null laesst den Wert unveraendert, 0 bedeutet keine Grenze. */
    public record LimitsRequest(Integer maxSubscriptions, Long maxDiskBytes) {}

    /**
     * Each limit is checked and applied on its own, and a null field is skipped. For example,
     * {maxSubscriptions: 10, maxDiskBytes: null} changes only the subscription limit. A negative
     * value throws VALIDATION_FAILED. The exception is unchecked and the method is transactional,
     * so a rejected maxDiskBytes also rolls back a maxSubscriptions already set on the entity in
     * the same call.
     */
    @Transactional
    @PutMapping("/{userId}/limits")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> setLimits(@PathVariable long userId, @RequestBody LimitsRequest body) {
        betrieb.require("reseller");
        var user = require(userId);
        if (body.maxSubscriptions() != null) {
            if (body.maxSubscriptions() < 0) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Eine negative Grenze ergibt keinen Sinn.")
                        .hint("0 bedeutet: keine Grenze.");
            }
            user.setMaxSubscriptions(body.maxSubscriptions());
        }
        if (body.maxDiskBytes() != null) {
            if (body.maxDiskBytes() < 0) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                        "Eine negative Grenze ergibt keinen Sinn.")
                        .hint("0 bedeutet: keine Grenze.");
            }
            user.setMaxDiskBytes(body.maxDiskBytes());
        }
        users.save(user);
        // The audit detail reports the values after the change, so a field sent as null shows its
        // unchanged old value.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RESELLER_LIMITS", "app_user", String.valueOf(userId), "OK",
                user.getUsername() + ": " + user.getMaxSubscriptions() + " Subscriptions, "
                        + user.getMaxDiskBytes() + " Bytes");
        return describe(user);
    }

    /** Weist einen Kunden einem Reseller zu oder loest die Zuweisung mit resellerUserId = null. */
    public record AssignRequest(Long resellerUserId) {}

    @Transactional
    @PutMapping("/customers/{customerId}")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Object> assign(@PathVariable long customerId, @RequestBody AssignRequest body) {
        betrieb.require("reseller");
        // An unknown customer fails with NOT_FOUND before any reseller is looked up. A non-null
        // resellerUserId must then pass require, and a null one clears the assignment. An existing
        // assignment is overwritten without comparison.
        Customer customer = customers.findById(customerId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Kunde existiert nicht."));
        AppUser reseller = null;
        if (body.resellerUserId() != null) {
            reseller = require(body.resellerUserId());
        }
        customer.setResellerUser(reseller);
        customers.save(customer);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "RESELLER_ASSIGN", "customer", String.valueOf(customerId), "OK",
                customer.getName() + " -> " + (reseller == null ? "keinem Reseller" : reseller.getUsername()));
        // Map.of verbietet null-Werte; beim Loesen der Zuweisung ist resellerUserId null.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("customerId", customerId);
        m.put("resellerUserId", reseller == null ? null : reseller.getId());
        return m;
    }

    /** Ein Nutzer ohne die Rolle RESELLER wird abgewiesen. */
    private AppUser require(long userId) {
        // Fails with NOT_FOUND for an unknown id, and with VALIDATION_FAILED plus a hint for a
        // user without the RESELLER role. This keeps limits and customer assignments on resellers
        // only, because both setLimits and assign go through this check.
        AppUser user = users.findById(userId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Benutzer gibt es nicht."));
        if (!user.getRoles().contains("RESELLER")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Benutzer " + user.getUsername() + " ist kein Reseller.")
                    .hint("Gib ihm zuerst die Rolle RESELLER.");
        }
        return user;
    }

    /** Grenze und tatsaechlicher Verbrauch eines Resellers, samt Auslastung in Prozent. */
    private Map<String, Object> describe(AppUser user) {
        // Matches customers by their reseller's id. The ids are compared with equals rather than
        // ==, and customers without a reseller are skipped.
        long ownCustomers = customers.findAll().stream()
                .filter(c -> c.getResellerUser() != null
                        && c.getResellerUser().getId().equals(user.getId()))
                .count();
        long ownSubscriptions = 0;
        long usedDisk = 0;
        // A subscription counts toward the reseller of its customer. Subscriptions without a
        // customer, or whose customer has no reseller, are skipped. usedDisk adds up the
        // configured quotas, and a null quota counts as 0.
        for (Subscription sub : subscriptions.findAll()) {
            var c = sub.getCustomer();
            if (c != null && c.getResellerUser() != null
                    && c.getResellerUser().getId().equals(user.getId())) {
                ownSubscriptions++;
                usedDisk += sub.getDiskQuotaBytes() == null ? 0 : sub.getDiskQuotaBytes();
            }
        }
        var m = new LinkedHashMap<String, Object>();
        m.put("userId", user.getId());
        m.put("username", user.getUsername());
        m.put("displayName", user.getDisplayName());
        m.put("maxSubscriptions", user.getMaxSubscriptions());
        m.put("maxDiskBytes", user.getMaxDiskBytes());
        m.put("customers", ownCustomers);
        m.put("subscriptions", ownSubscriptions);
        m.put("usedDiskBytes", usedDisk);
        // The percentages are rounded to one decimal. For example, 3 subscriptions with a limit of
        // 8 give 3 * 1000.0 / 8 = 375.0, which rounds to 375, and 375 / 10.0 = 37.5. A limit of 0
        // means no limit, and in that case the percentage is null instead of a division by zero.
        m.put("subscriptionPercent", user.getMaxSubscriptions() > 0
                ? Math.round(ownSubscriptions * 1000.0 / user.getMaxSubscriptions()) / 10.0 : null);
        m.put("diskPercent", user.getMaxDiskBytes() > 0
                ? Math.round(usedDisk * 1000.0 / user.getMaxDiskBytes()) / 10.0 : null);
        return m;
    }
}
