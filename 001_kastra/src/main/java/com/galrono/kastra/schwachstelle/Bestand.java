/*
 * Shared vocabulary of the vulnerability code: category constants for findings, the inventory of
 * packages and gaps a node reports, newly computed findings, and the Wissen interface for querying
 * knowledge about vulnerabilities and lifecycle ends. Aktualisierung and AlarmRegel read Paket
 * records when matching findings to installed dpkg packages. The shorter Paket constructors fill
 * enthaltenIn with an empty string and goPakete with null, meaning not shipped by another package
 * and Go imports unknown. GRUPPEN_TITEL supplies the display names in notification subjects and
 * headers, and callers fall back to the raw key for groups missing from it.
 */
package com.galrono.kastra.schwachstelle;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Die Begriffe für die Sicherheitslage eines Nodes: was er installiert hat und welche
 * Befunde dazu gehören.
 */
public final class Bestand {

    // ── Kategorien der Befunde ───────────────────────────────────────────

    /** Ein Sicherheitsupdate liegt bereit. */
    public static final String BEHEBBAR = "behebbar";

    /** Für die Lücke gibt es noch keinen Fix. */
    public static final String OFFEN = "offen";

    /** Den Fix gibt es nur mit Ubuntu Pro. */
    public static final String PRO = "pro";

    /** Von der Quelle als geringfügig eingestuft. */
    public static final String GERINGFUEGIG = "geringfuegig";

    /** Für diese Fassung gibt es keine Updates mehr. */
    public static final String LEBENSENDE = "lebensende";

    /**
     * Excluded, like GERINGFUEGIG, from the KEV alarm in AlarmRegel.bewerten, so such findings
     * never set kritisch.
     */
    public static final String NICHT_ERFASST = "nicht_erfasst";

    /** Der Fix ist installiert; es fehlt ein Neustart. */
    public static final String KERNEL = "kernel";

    /**
     * Holds only constants and nested types; the private constructor rules out instances.
     */
    private Bestand() {}

    /**
     * Ein Paket, wie es der Node meldet.
     *
     * @param kandidat die Fassung, die apt anbietet
     * @param enthaltenIn das Paket, das dieses mitbringt; leer, wenn keines
     * @param goPakete die Go-Importe, durch Leerzeichen getrennt; null, wenn unbekannt
     */
    public record Paket(
            String art,
            String name,
            String arch,
            String pfad,
            String fassung,
            String quellpaket,
            String quellfassung,
            String herkunft,
            String archiv,
            boolean herkunftGeschaetzt,
            String abgleich,
            String kandidat,
            String gruppe,
            String oekosystem,
            String enthaltenIn,
            String goPakete) {
        /**
         * Leaves goPakete null, which enthaeltEines reads as unknown and therefore as matching any
         * import list.
         */
        public Paket(
                String art,
                String name,
                String arch,
                String pfad,
                String fassung,
                String quellpaket,
                String quellfassung,
                String herkunft,
                String archiv,
                boolean herkunftGeschaetzt,
                String abgleich,
                String kandidat,
                String gruppe,
                String oekosystem,
                String enthaltenIn) {
            this(
                    art,
                    name,
                    arch,
                    pfad,
                    fassung,
                    quellpaket,
                    quellfassung,
                    herkunft,
                    archiv,
                    herkunftGeschaetzt,
                    abgleich,
                    kandidat,
                    gruppe,
                    oekosystem,
                    enthaltenIn,
                    null);
        }

        /**
         * Sets enthaltenIn to empty, so mitgebracht is false. Through the 15-argument constructor,
         * goPakete also stays null.
         */
        public Paket(
                String art,
                String name,
                String arch,
                String pfad,
                String fassung,
                String quellpaket,
                String quellfassung,
                String herkunft,
                String archiv,
                boolean herkunftGeschaetzt,
                String abgleich,
                String kandidat,
                String gruppe,
                String oekosystem) {
            this(
                    art,
                    name,
                    arch,
                    pfad,
                    fassung,
                    quellpaket,
                    quellfassung,
                    herkunft,
                    archiv,
                    herkunftGeschaetzt,
                    abgleich,
                    kandidat,
                    gruppe,
                    oekosystem,
                    "");
        }

        /**
         * Null and empty enthaltenIn both count as "not shipped by another package".
         */
        public boolean mitgebracht() {
            return enthaltenIn != null && !enthaltenIn.isEmpty();
        }

        /**
         * Enthält das Paket einen der Importe? Sind die Go-Pakete oder die Importe
         * unbekannt, gilt das als ja.
         */
        public boolean enthaeltEines(String importe) {
            // Missing detail errs towards yes: null goPakete or null or blank importe match, so a
            // finding is never dropped for lack of data.
            if (goPakete == null || importe == null || importe.isBlank()) {
                return true;
            }
            // A blank goPakete is a known empty list and matches nothing. Set.of rejects
            // duplicates, so each import must appear once, with single spaces between imports.
            var drin = Set.of(goPakete.isBlank() ? new String[0] : goPakete.split(" "));
            // One shared entry is enough: goPakete "a b" and importe "c b" give true.
            for (String i : importe.split(" ")) {
                if (drin.contains(i)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Was ein Lauf am Node nicht prüfen konnte, mit Hinweis für die Ansicht. */
    public record Luecke(String pfad, String art, String unit, String hinweis) {}

    /** Stand eines Nodes: System, Kernel, installierte Pakete und Lücken der Erhebung. */
    public record Node(
            long serverId,
            String osId,
            String versionId,
            String codename,
            String kernelLaufend,
            String kernelPaket,
            boolean imContainer,
            boolean neustartNoetig,
            List<Paket> pakete,
            List<Luecke> luecken) {}

    /** Ein neu erhobener Befund; der Schlüssel fasst Kategorie, Paket und Kennung zusammen. */
    public record BefundNeu(
            String kategorie,
            String gruppe,
            String paket,
            String pakete,
            String fassung,
            String fixFassung,
            String kennung,
            String quelle,
            String dringlichkeit,
            boolean kev,
            boolean automatisch,
            String hinweis,
            String verweis) {
        /**
         * NUL separates the parts, so triples whose fields contain no NUL cannot collide. Findings
         * with equal category, package and identifier share one key.
         */
        public String schluessel() {
            return kategorie + "\0" + paket + "\0" + kennung;
        }
    }

    /** Das Wissen über Lücken und Lebensenden, gegen das der Bestand geprüft wird. */
    public interface Wissen {
        List<Eintrag> eintraege(String codename, String paket, Collection<String> kennungen);

        /** Hat die Quelle zu diesem Paket/Kennungspaar überhaupt ein Urteil? */
        boolean bekannt(String paket, String kennung);

        /** Steht die Kennung im KEV-Katalog? */
        boolean kev(String kennung);

        /** Das Lebensende dieser Fassung, falls bekannt. */
        Optional<LocalDate> lebensende(String oekosystem, String fassung);
    }

    /** Anzeigenamen der Gruppen. */
    public static final Map<String, String> GRUPPEN_TITEL = Map.ofEntries(
            Map.entry("nginx", "nginx"),
            Map.entry("apache", "Apache"),
            Map.entry("php", "PHP"),
            Map.entry("nodejs", "Node.js"),
            Map.entry("mariadb", "MariaDB"),
            Map.entry("postgresql", "PostgreSQL"),
            Map.entry("redis", "Redis"),
            Map.entry("podman", "Podman"),
            Map.entry("wildfly", "WildFly"),
            Map.entry("powerdns", "PowerDNS"),
            Map.entry("postfix", "Postfix"),
            Map.entry("dovecot", "Dovecot"),
            Map.entry("rspamd", "Rspamd"),
            Map.entry("nftables", "nftables"),
            Map.entry("crowdsec", "CrowdSec"),
            Map.entry("modsecurity", "ModSecurity"),
            Map.entry("apparmor", "AppArmor"),
            Map.entry("clamav", "ClamAV"),
            Map.entry("ftp", "FTP"),
            Map.entry("sshd", "OpenSSH"),
            Map.entry("systemd", "systemd"),
            Map.entry("apt", "apt"),
            Map.entry("restic", "restic"),
            Map.entry("wireguard", "WireGuard"),
            Map.entry("phpmyadmin", "phpMyAdmin"),
            Map.entry("roundcube", "Roundcube"),
            Map.entry("composer", "Composer"),
            Map.entry("wpcli", "WP-CLI"),
            Map.entry("kernel", "Kernel"),
            Map.entry("openssl", "OpenSSL"),
            Map.entry("java", "Java"),
            Map.entry("kastra", "Kastra"),
            Map.entry("system", "Basissystem"));
}
