/*
 * Builds filesystem paths for a domain's log directory below WURZEL from the subscription's Unix
 * user and the vhost hostname.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.Vhost;

/**
 * Wo die Protokolle einer Domain auf der Maschine liegen: unter {@link #WURZEL}, je Unix-Benutzer der
 * Subscription und Hostname.
 */
public final class Protokollpfad {

    /** Wurzel aller Protokolle. */
    public static final String WURZEL = "/var/log/kastra/subscriptions";

    private Protokollpfad() {
    }

    /** Verzeichnis der Domain. */
    public static String verzeichnis(Vhost vhost) {
        // For example, user web1 and host example.org give
        // /var/log/kastra/subscriptions/web1/example.org.
        return WURZEL + "/" + vhost.getSubscription().getUnixUser() + "/" + vhost.getHostname();
    }

    /** Voller Pfad einer Datei im Verzeichnis der Domain. */
    public static String datei(Vhost vhost, String name) {
        // The name is appended after one slash, unchanged.
        return verzeichnis(vhost) + "/" + name;
    }
}
