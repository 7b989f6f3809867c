package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.repo.VhostRepository;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Die weiteren Namen (SANs), für die das Zertifikat einer Domain angefragt wird.
 *
 * <p>Das sind der {@code www.}-Name und die Aliase der Domain. Der {@code www.}-Name fällt
 * heraus, wenn er laut DNS nicht auf eine Adresse des Nodes zeigt.
 */
@Service
public class Zertifikatsnamen {

    private static final Logger log = LoggerFactory.getLogger(Zertifikatsnamen.class);

    private final WwwName www;
    private final DnsBefundService dnsBefund;
    private final VhostRepository vhosts;

    public Zertifikatsnamen(WwwName www, DnsBefundService dnsBefund,
                            VhostRepository vhosts) {
        this.www = www;
        this.dnsBefund = dnsBefund;
        this.vhosts = vhosts;
    }

    /** Die angefragten Namen und die Namen, die herausgefallen sind. */
    public record Auswahl(List<String> sans, List<String> ausgelassen) {

        /** Die Namen als kommagetrennter Text. */
        public String sansAlsText() {
            return String.join(",", sans);
        }
    }

    /**
     * Die weiteren Namen der Domain. Der {@code www.}-Name wird ausgelassen, wenn er nicht auf
     * den Node der Domain zeigt.
     */
    @Transactional(readOnly = true)
    public Auswahl fuer(Vhost v) {
        List<String> sans = new ArrayList<>(www.weitereNamen(v));
        List<String> ausgelassen = new ArrayList<>();

        String name = www.fuer(v);
        if (name != null && !zeigtAufNode(name, node(v))) {
            sans.remove(name);
            ausgelassen.add(name);
        }

        return new Auswahl(sans, ausgelassen);
    }

    /** Der Node, zu dem die Domain gehört, oder {@code null}. Die Domain wird dafür neu gelesen, sofern sie eine Id hat. */
    private Server node(Vhost v) {
        // A vhost without an id, or one the repository no longer finds, is used as passed.
        Vhost frisch = v.getId() == null ? v : vhosts.findById(v.getId()).orElse(v);
        return frisch.getSubscription() == null ? null : frisch.getSubscription().getServer();
    }

    /**
     * Zeigt {@code name} auf diesen Node?
     *
     * <p>Ohne Node, ohne Adressen des Nodes oder wenn beide DNS-Abfragen gestört oder
     * unerreichbar sind, gilt die Antwort als ja.
     */
    private boolean zeigtAufNode(String name, Server node) {
        if (node == null) return true;

        // The first list is compared with A answers and the second with AAAA answers.
        List<String> v4 = VhostService.addressesOf(node, null, true);
        List<String> v6 = VhostService.addressesOf(node, null, false);
        if (v4.isEmpty() && v6.isEmpty()) return true;

        DnsBefundService.Auskunft a = dnsBefund.abfrage(name, "A");
        DnsBefundService.Auskunft aaaa = dnsBefund.abfrage(name, "AAAA");
        // Only when both lookups fail does the name count as pointing here. If one lookup
        // succeeds, its values alone decide: an unreachable AAAA lookup plus an A answer with a
        // foreign address gives false.
        if (gestoert(a) && gestoert(aaaa)) return true;

        // A values are matched only against v4 and AAAA values only against v6.
        boolean trifft = trifft(a.werte(), v4) || trifft(aaaa.werte(), v6);
        if (!trifft) {
            log.info("{} zeigt nicht auf den Node ({} / {}); der Name bleibt aus der Zertifikatsanfrage",
                    name, a.werte(), aaaa.werte());
        }
        return trifft;
    }

    private static boolean gestoert(DnsBefundService.Auskunft a) {
        return a.stand() == DnsBefundService.Stand.GESTOERT || a.stand() == DnsBefundService.Stand.UNERREICHBAR;
    }

    /** Trifft eine Adresse des Namens auf eine Adresse des Nodes? */
    private static boolean trifft(List<String> werte, List<String> soll) {
        List<String> sollNorm = soll.stream().map(Zertifikatsnamen::normalisiere).toList();
        return werte.stream().map(Zertifikatsnamen::normalisiere)
                .anyMatch(w -> !w.isEmpty() && sollNorm.contains(w));
    }

    /** Eine Adresse in eine vergleichbare Form bringen, {@code 2001:DB8::01} wie {@code 2001:db8::1}. */
    private static String normalisiere(String wert) {
        if (wert == null || wert.isBlank()) return "";
        String v = wert.trim();
        try {
            // Both sides pass through getHostAddress, so differing spellings of one literal end up
            // as the same string. On UnknownHostException the trimmed, lowercased text is compared
            // instead.
            return InetAddress.getByName(v).getHostAddress();
        } catch (UnknownHostException e) {
            return v.toLowerCase(Locale.ROOT);
        }
    }

}
