/*
 * Collects the network sources that should reach a server's database instances on PORT. hosts
 * reads every instance of the server and adds its allowed sources according to its access mode. It
 * adds the instance's container networks in every mode. At the end it collapses the set to
 * UEBERALL alone if any instance allows everything, and the TreeSet yields a sorted,
 * duplicate-free result.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.DbUserRepository;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Berechnet die Quellen, aus denen die Datenbankinstanzen eines Servers von aussen erreichbar sein sollen.
 *
 * <p>Steht eine Instanz auf "ueberall", ersetzt die offene Quelle {@link #UEBERALL} alle anderen.
 */
public final class RemoteDbAccess {

    /** Port der Remote-Erreichbarkeit. */
    public static final int PORT = 3306;

    /** Offene Quelle fuer "ueberall"; sie ersetzt alle anderen Quellen. */
    public static final String UEBERALL = "0.0.0.0/0";

    private RemoteDbAccess() {
    }

    /**
     * Berechnet die sortierten, deduplizierten Quellen aller Instanzen des Servers, einschliesslich der
     * Container-Netze jeder Instanz.
     */
    public static SortedSet<String> hosts(DbInstanceRepository databases,
                                               DbUserRepository dbUsers, Long serverId) {
        SortedSet<String> out = new TreeSet<>();
        // No server id yields an empty set without querying the repository.
        if (serverId == null) {
            return out;
        }
        for (DbInstance db : databases.findByServerId(serverId)) {
            switch (db.getAccessMode()) {
                case "ueberall" -> out.add(UEBERALL);
                case "adressen" -> {
                    // Leere und lokale Quellen werden uebersprungen.
                    for (String quelle : db.getAllowedSources()) {
                        String h = quelle == null ? "" : quelle.trim();
                        if (!h.isEmpty() && !DbAccess.istLokal(h)) {
                            out.add(h);
                        }
                    }
                }
                // Any other mode string adds no sources of its own, but the container networks
                // below still apply.
                default -> { /* sonst: keine Remote-Quelle */ }
            }
            // Container-Netze kommen unabhaengig vom Zugriffsmodus hinzu.
            for (String netz : DbAccess.containerNetze(db)) {
                if (!netz.isEmpty()) {
                    out.add(netz);
                }
            }
        }
        if (out.contains(UEBERALL)) {
            out.clear();
            out.add(UEBERALL);
        }
        return out;
    }
}
