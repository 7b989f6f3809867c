/*
 * Decides from the current user's roles and assignments which customers, subscriptions and vhosts
 * they may see, and throws FORBIDDEN or QUOTA_EXCEEDED when a check fails. The instance methods
 * look up the user through CurrentUser each time they run, while the static and two-argument
 * variants take the user explicitly. Role order matters: ADMIN wins over RESELLER, which wins over
 * the own-customer link, so a user holding both ADMIN and RESELLER is treated as an administrator.
 * Visibility is inherited downward: a vhost through its subscription, and a subscription through
 * its customer.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.domain.Customer;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import org.springframework.stereotype.Component;

/**
 * Liest, welche Datensätze der angemeldete Benutzer sehen darf.
 *
 * <p>Es gibt drei Sichten: Administrator, Reseller und Einzelkunde.
 * Administratoren sehen alles, Reseller die Kunden, die ihnen zugeordnet
 * sind, und Einzelkunden nur ihren eigenen Kunden.
 */
@Component
public class AccessScope {

    /** Rollen-Schreibweise, einmal hier statt in Strings verstreut. */
    public static final String ADMIN = "ADMIN";
    public static final String RESELLER = "RESELLER";
    public static final String CUSTOMER = "CUSTOMER";
    /** Rolle mit reinem Lesezugriff. */
    public static final String READONLY = "READONLY";

    /**
     * This is the only source of the signed-in user. Nothing is cached between calls.
     */
    private final CurrentUser currentUser;

    public AccessScope(CurrentUser currentUser) {
        this.currentUser = currentUser;
    }

    /** {@code true}, wenn der angemeldete Benutzer Administrator ist. */
    public boolean seesEverything() {
        // Without a signed-in user the result is false.
        return seesEverything(currentUser.find().orElse(null));
    }

    /** Was der angemeldete Benutzer sehen darf, einmal aufgelöst. */
    public record Sicht(boolean admin, Long resellerId, Long customerId) {}

    /**
     * Resolves the view with a single user lookup. At most one of admin, resellerId and customerId
     * is set.
     */
    public Sicht sicht() {
        AppUser user = currentUser.find().orElse(null);
        // A request without a signed-in user sees nothing: all fields are false or null.
        if (user == null) return new Sicht(false, null, null);
        if (user.getRoles().contains(ADMIN)) return new Sicht(true, null, null);
        // A reseller is identified by their own user id, which is compared with the customer's
        // reseller user.
        if (user.getRoles().contains(RESELLER)) return new Sicht(false, user.getId(), null);
        Customer eigener = user.getCustomer();
        // Ohne eigenen Kunden bleibt customerId null.
        return new Sicht(false, null, eigener == null ? null : eigener.getId());
    }

    /**
     * Sieht der Benutzer alles?
     *
     * <p><b>Genau der Administrator.</b>
     */
    public static boolean seesEverything(AppUser user) {
        // A null user is never an administrator.
        return user != null && user.getRoles().contains(ADMIN);
    }

    /** Ob der Benutzer diesen Kunden sehen darf. */
    public boolean maySee(AppUser user, Customer customer) {
        // The admin check comes before the null check, so an administrator gets true even for a
        // null customer.
        if (seesEverything(user)) return true;
        if (user == null || customer == null) return false;
        if (user.getRoles().contains(RESELLER)) {
            // A customer without a reseller is visible to no reseller.
            return customer.getResellerUser() != null
                    && user.getId().equals(customer.getResellerUser().getId());
        }
        // Every user who is neither admin nor reseller lands here, READONLY included. They see
        // only the customer linked to their own account.
        return user.getCustomer() != null && user.getCustomer().getId().equals(customer.getId());
    }

    /** Ob der Benutzer diese Subscription sehen darf. */
    public boolean maySee(AppUser user, Subscription subscription) {
        // For non-admins, a null subscription leads to a null customer and therefore to false.
        return maySee(user, subscription == null ? null : subscription.getCustomer());
    }

    /**
     * Die Id des Resellers, wenn der Benutzer Reseller und kein Administrator
     * ist — sonst leer.
     */
    public java.util.Optional<Long> resellerId() {
        // The result is empty when nobody is signed in, when the user is an administrator, or when
        // the user lacks the RESELLER role.
        return currentUser.find()
                .filter(u -> !u.getRoles().contains(ADMIN))
                .filter(u -> u.getRoles().contains(RESELLER))
                .map(AppUser::getId);
    }

    /** Der eigene Kunde, sofern das Konto weder Administrator noch Reseller ist und einem Kunden zugeordnet ist. */
    public java.util.Optional<Long> customerId() {
        // The result is empty when the account has no customer, because mapping the null customer
        // ends the Optional.
        return currentUser.find()
                .filter(u -> !u.getRoles().contains(ADMIN) && !u.getRoles().contains(RESELLER))
                .map(AppUser::getCustomer)
                .map(Customer::getId);
    }

    /** Ob der angemeldete Benutzer diesen Kunden sehen darf. */
    public boolean maySee(Customer customer) {
        // Each helper looks up the user again, so this check reads CurrentUser up to three times.
        if (seesEverything()) return true;
        if (customer == null) return false;
        java.util.Optional<Long> reseller = resellerId();
        if (reseller.isPresent()) {
            return customer.getResellerUser() != null
                    && reseller.get().equals(customer.getResellerUser().getId());
        }
        // The result is false when the account has no own customer.
        return customerId().map(id -> id.equals(customer.getId())).orElse(false);
    }

    /** Ob der angemeldete Benutzer diese Subscription sehen darf. */
    public boolean maySee(Subscription subscription) {
        return maySee(subscription == null ? null : subscription.getCustomer());
    }

    /** Ob der angemeldete Benutzer diesen vhost sehen darf. */
    public boolean maySee(Vhost vhost) {
        // A vhost without a subscription, or a subscription without a customer, is hidden from
        // everyone except administrators.
        return maySee(vhost == null ? null : vhost.getSubscription());
    }

    /** Wirft {@code FORBIDDEN}, wenn der Benutzer diesen Kunden nicht sehen darf. */
    public void require(Customer customer) {
        // This is the guard form of maySee: it returns normally or throws FORBIDDEN, and never
        // returns false.
        if (!maySee(customer)) throw forbidden();
    }

    public void require(Subscription subscription) {
        if (!maySee(subscription)) throw forbidden();
    }

    public void require(Vhost vhost) {
        if (!maySee(vhost)) throw forbidden();
    }

    /**
     * Prüft, ob ein weiterer Datensatz innerhalb der Grenzen des Kontos bleibt
     * (Anzahl der Subscriptions und Speicher); eine Grenze von 0 bedeutet keine Grenze.
     */
    public void requireWithinLimits(long currentSubscriptions, long currentDiskBytes, long additionalDiskBytes) {
        AppUser user = currentUser.find().orElse(null);
        if (user == null || user.getRoles().contains(ADMIN)) {
            return; // ohne Anmeldung und für Administratoren gelten keine Grenzen
        }
        // The check counts existing subscriptions before adding one. With a limit of 5, a current
        // count of 4 passes and 5 throws.
        if (user.getMaxSubscriptions() > 0 && currentSubscriptions >= user.getMaxSubscriptions()) {
            throw KastraException.of(ErrorCode.QUOTA_EXCEEDED,
                            "Die Grenze von " + user.getMaxSubscriptions()
                                    + " Subscriptions ist erreicht. Es wurde nichts angelegt.")
                    .hint("Wende dich an einen Administrator, um die Grenze zu erhöhen.");
        }
        // The new size must fit within the limit, and the limit itself is allowed. With a limit of
        // 1000, 900 plus 150 throws, while 900 plus 100 passes.
        if (user.getMaxDiskBytes() > 0 && currentDiskBytes + additionalDiskBytes > user.getMaxDiskBytes()) {
            throw KastraException.of(ErrorCode.QUOTA_EXCEEDED,
                            "Der verfügbare Speicher reicht nicht. Es wurde nichts angelegt.")
                    .hint("Wähle einen kleineren Tarif oder wende dich an einen Administrator.");
        }
    }

    /**
     * Only builds the exception. The require methods throw it.
     */
    private static KastraException forbidden() {
        return KastraException.of(ErrorCode.FORBIDDEN,
                        "Für diesen Zugriff fehlt die Berechtigung.")
                .hint("Sichtbar ist nur, was dem eigenen Konto zugeordnet ist.");
    }
}
