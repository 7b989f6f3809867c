/*
 * Derives the names of a subscription's resources (Unix user, slice, home directory, FPM pool and
 * vhost file) from its numeric id by plain string concatenation, and validates the hostnames that
 * go into vhost file names. None of the builders checks its string arguments, so a hostname has to
 * go through requireHostname before managedVhostFile uses it.
 */
package com.galrono.kastra.util;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Naming conventions. Every subscription has a system user, home directory,
 * cgroup slice, FPM pool and vhost file, all derived from the subscription id.
 *
 * <p>This class also owns hostname validation: a hostname becomes part of a
 * file name, so it must be validated against a strict pattern before it is
 * ever used there.
 */
public final class Names {

    private Names() {
    }

    /**
     * For example, id 42 gives "sub42".
     */
    public static String unixUser(long subscriptionId) {
        return "sub" + subscriptionId;
    }

    public static String slice(long subscriptionId) {
        return "kastra-sub" + subscriptionId + ".slice";
    }

    public static String homeDir(String wwwRoot, long subscriptionId) {
        // Separators are not handled: a wwwRoot ending in a slash gives a double slash, so
        // "/srv/www/" yields "/srv/www//sub-7".
        return wwwRoot + "/sub-" + subscriptionId;
    }

    /**
     * For example, subscription 7, vhost 3 and PHP "8.2" give "sub7-3-82". Including the vhost id
     * keeps apart the pools of two vhosts in one subscription that use the same PHP version.
     */
    public static String fpmPool(long subscriptionId, String phpVersion, long vhostId) {
        // PHP version without dots for a tidy, unique pool name
        return "sub" + subscriptionId + "-" + vhostId + "-" + phpVersion.replace(".", "");
    }

    /**
     * The vhost <em>file name</em> of a subscription's vhost, in the shape
     * {@code <subscription_id>-<hostname>.conf}, so several vhosts of the same
     * subscription get distinct files.
     *
     * <p>The hostname should only be passed in after {@link #requireHostname} validation.
     */
    public static String managedVhostFile(long subscriptionId, String hostname) {
        // The hostname is inserted verbatim; for example, id 7 with "shop.example.com" gives
        // "7-shop.example.com.conf".
        return subscriptionId + "-" + hostname + ".conf";
    }

    /**
     * Validates and normalizes a hostname before its result is ever used
     * in a file name. Accepts plain DNS host names only (lowercase letters,
     * digits, hyphens, dots), rejects path separators, shell metacharacters and
     * empty/over-long input, and returns the lowercased hostname on success.
     * A failure is a user-facing {@link KastraException} with an actionable hint.
     */
    public static String requireHostname(String raw) {
        if (raw == null) {
            throw KastraException.of(ErrorCode.HOSTNAME_INVALID,
                    "Es wurde kein Hostname angegeben. Es wurde nichts gespeichert.");
        }
        // Lowercasing before matching means "Shop.Example.COM" is accepted and returned as
        // "shop.example.com".
        String name = raw.trim().toLowerCase(Locale.ROOT);
        // Tolerate a single trailing dot (absolute FQDN), but nothing else
        if (name.endsWith(".")) {
            // Only one trailing dot is removed, so "example.com.." keeps a dot and then fails the
            // pattern.
            name = name.substring(0, name.length() - 1);
        }
        if (!HOSTNAME.matcher(name).matches()) {
            throw KastraException.of(ErrorCode.HOSTNAME_INVALID,
                    "Der Hostname \"" + raw + "\" ist nicht gültig. Es wurde nichts gespeichert.")
                    .hint("Erlaubt sind Kleinbuchstaben, Ziffern, Bindestriche und Punkte, z. B. example.com oder shop.example.com.")
                    .field("hostname", "Ungültiger Hostname");
        }
        return name;
    }

    /**
     * Conservative DNS host-name pattern: one or more DNS labels joined by dots,
     * TLD alphabetic and ≥ 2 chars. Each label is 1–63 chars of [a-z0-9-] and
     * neither starts nor ends with a hyphen (no empty label, no whitespace).
     * Length is bounded to 253. Path separators, "..", slashes, newlines and
     * shell metacharacters cannot match.
     */
    private static final Pattern HOSTNAME = Pattern.compile(
            "^(?=.{1,253}$)(?!-)[a-z0-9-]{1,63}(?<!-)(\\.(?!-)[a-z0-9-]{1,63}(?<!-))*\\.[a-z]{2,63}$");
}
