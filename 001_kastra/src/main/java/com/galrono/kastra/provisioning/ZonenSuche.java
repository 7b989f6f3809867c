/*
 * Maps hostnames and vhosts to the deepest DnsZone stored for them and, in reverse, lists the
 * vhosts a zone serves. kandidaten produces the suffixes, and zoneFuer queries them one at a time
 * from longest to shortest. betroffene calls zoneFuer again for each vhost under a zone's name and
 * keeps only those no deeper zone claims. fremde and eigner build on these results to relate
 * vhosts and zones across subscriptions.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.DnsZone;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.VhostRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Findet zu einem Namen die Zone, die ihn verwaltet.
 *
 * <p>Gefragt wird vom vollen Namen aufwärts: jeder Endabschnitt des Namens mit mindestens
 * einem Punkt ist ein Kandidat, die tiefste vorhandene Zone gewinnt. Wird keine gefunden,
 * antwortet die Suche mit {@link Optional#empty()}.
 */
@Component
public class ZonenSuche {

    private final DnsZoneRepository zones;
    private final VhostRepository vhosts;

    public ZonenSuche(DnsZoneRepository zones, VhostRepository vhosts) {
        this.zones = zones;
        this.vhosts = vhosts;
    }

    /** Die Zone, die {@code hostname} verwaltet, oder {@link Optional#empty()}. */
    @Transactional(readOnly = true)
    public Optional<DnsZone> zoneFuer(String hostname) {
        // One repository query per candidate until the first hit. The longest suffix comes first,
        // so the deepest zone wins.
        for (String name : kandidaten(hostname)) {
            Optional<DnsZone> z = zones.findByName(name);
            if (z.isPresent()) return z;
        }
        return Optional.empty();
    }

    /** Die Zone, die den Hostnamen der Domain verwaltet; ohne Domain {@link Optional#empty()}. */
    @Transactional(readOnly = true)
    public Optional<DnsZone> zoneFuer(Vhost v) {
        return v == null ? Optional.empty() : zoneFuer(v.getHostname());
    }

    /** Die Domain, der die Zone gehört. Ohne eine solche die übergeordnete Domain oder die Domain selbst. */
    @Transactional(readOnly = true)
    public Vhost eigner(Vhost v, DnsZone zone) {
        if (zone != null && zone.getVhost() != null) {
            return zone.getVhost();
        }
        // Without a zone or a zone owner, the vhost's parent is returned, or the vhost itself when
        // it has no parent.
        return v.getParent() == null ? v : v.getParent();
    }

    /**
     * Alle Domains, deren Name von dieser Zone verwaltet wird: die Zonendomain selbst und jede
     * Domain darunter, für die keine tiefere Zone zuständig ist. Nach Hostname sortiert.
     */
    @Transactional(readOnly = true)
    public List<Vhost> betroffene(DnsZone zone) {
        String zonenName = DnsService.trimDot(zone.getName());

        List<Vhost> kandidaten = new ArrayList<>();
        vhosts.findByHostname(zonenName).ifPresent(kandidaten::add);
        // Matching on "." plus the zone name excludes names that only end in the same letters,
        // such as notexample.org for zone example.org.
        kandidaten.addAll(vhosts.findByHostnameEndingWith("." + zonenName));

        List<Vhost> out = new ArrayList<>();
        for (Vhost v : kandidaten) {
            // A vhost under a deeper zone is dropped. With zones example.org and shop.example.org,
            // a.shop.example.org resolves to the latter and is not listed for example.org.
            Optional<DnsZone> z = zoneFuer(v.getHostname());
            if (z.isPresent() && z.get().getId().equals(zone.getId())) {
                out.add(v);
            }
        }
        out.sort(Comparator.comparing(Vhost::getHostname));
        return out;
    }

    /** Die Betroffenen, die einer anderen Domain-Gruppe als die Zone angehören. */
    @Transactional(readOnly = true)
    public List<Vhost> fremde(DnsZone zone) {
        // When the zone has no subscription, eigene is null and every affected vhost with a
        // subscription counts as foreign. Vhosts without a subscription never do.
        Long eigene = zone.getSubscription() == null ? null : zone.getSubscription().getId();
        return betroffene(zone).stream()
                .filter(v -> v.getSubscription() != null && !v.getSubscription().getId().equals(eigene))
                .toList();
    }

    /**
     * Alle Endabschnitte mit mindestens einem Punkt, die als Zone infrage kommen, der längste zuerst.
     */
    static List<String> kandidaten(String hostname) {
        List<String> out = new ArrayList<>();
        String name = DnsService.trimDot(hostname);
        // Example: "a.b.example.org" yields a.b.example.org, b.example.org and example.org. The
        // single label org has no dot and is not a candidate, so an empty or single-label name
        // yields an empty list.
        while (!name.isEmpty() && name.contains(".")) {
            out.add(DnsService.canonical(name));
            name = name.substring(name.indexOf('.') + 1);
        }
        return out;
    }
}
