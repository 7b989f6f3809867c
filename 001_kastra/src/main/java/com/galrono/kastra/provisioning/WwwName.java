package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostAlias;
import com.galrono.kastra.repo.VhostAliasRepository;
import com.galrono.kastra.repo.VhostRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Der optionale {@code www.}-Name einer Domain.
 *
 * <p>Er gilt nur für eine Domain ohne übergeordnete Domain, deren Schalter gesetzt ist und
 * deren Hostname nicht schon mit {@code www.} beginnt. Ist der Name bereits als Vhost oder
 * als Alias vergeben, gibt es keinen {@code www.}-Namen.
 */
@Service
public class WwwName {

    private final VhostRepository vhosts;
    private final VhostAliasRepository aliases;

    public WwwName(VhostRepository vhosts, VhostAliasRepository aliases) {
        this.vhosts = vhosts;
        this.aliases = aliases;
    }

    /**
     * Der {@code www.}-Name einer Domain, wenn sie einen hat und der Name nicht schon
     * vergeben ist. Sonst {@code null}.
     */
    @Transactional(readOnly = true)
    public String fuer(Vhost v) {
        // A null vhost, a switch that is off, or a parent returns null before any query runs.
        if (v == null || !v.isWwwAlias() || v.getParent() != null) {
            return null;
        }
        String hostname = v.getHostname();
        if (hostname == null || hostname.startsWith("www.")) {
            return null;
        }

        String name = "www." + hostname;
        // The name counts as taken when any vhost or any alias already has it, including an alias
        // of this same vhost.
        if (vhosts.existsByHostname(name)) return null;          // eigene Domain
        if (aliases.findByName(name).isPresent()) return null;   // Alias einer Domain

        return name;
    }

    /**
     * Alle weiteren Namen dieses Vhosts: der {@code www.}-Name und seine {@link VhostAlias}.
     *
     * <p>Reihenfolge: erst der {@code www.}-Name, dann die Aliase.
     */
    @Transactional(readOnly = true)
    public List<String> weitereNamen(Vhost v) {
        List<String> out = new java.util.ArrayList<>();
        String www = fuer(v);
        if (www != null) out.add(www);
        // Aliases follow in the order findByVhostId returns them. The returned list is mutable.
        aliases.findByVhostId(v.getId()).forEach(a -> out.add(a.getName()));
        return out;
    }

    // --- Listen: N+1 vermeiden ------------------------------------------

    /**
     * Die {@code www.}-Namen mehrerer Domains auf einmal, nach Id der Domain. Die Prüfung, ob
     * ein Name vergeben ist, geschieht mit je einer Abfrage für alle Namen.
     */
    @Transactional(readOnly = true)
    public Map<Long, String> fuerAlle(Collection<Vhost> domains) {
        Map<Long, String> kandidaten = new java.util.LinkedHashMap<>();
        for (Vhost v : domains) {
            // Same filter as in fuer, so both methods agree on which vhosts qualify.
            if (v == null || !v.isWwwAlias() || v.getParent() != null) continue;
            if (v.getHostname() == null || v.getHostname().startsWith("www.")) continue;
            kandidaten.put(v.getId(), "www." + v.getHostname());
        }
        // With no candidates no query runs, and the empty map is returned as it is.
        if (kandidaten.isEmpty()) return kandidaten;

        Set<String> vergeben = new HashSet<>(vhosts.vorhandeneHostnamen(kandidaten.values()));
        vergeben.addAll(aliases.vorhandeneNamen(kandidaten.values()));

        // removeIf on the values view removes whole entries from the map, so a vhost whose name is
        // taken drops out while the remaining entries keep their order.
        kandidaten.values().removeIf(vergeben::contains);
        return kandidaten;
    }

    /** Ob der Name der wirksame {@code www.}-Name einer vorhandenen Domain ist. */
    @Transactional(readOnly = true)
    public boolean istVergeben(String name) {
        if (name == null || !name.startsWith("www.")) return false;
        return vhosts.findByHostname(name.substring(4)).map(this::fuer).filter(name::equals).isPresent();
    }
}
