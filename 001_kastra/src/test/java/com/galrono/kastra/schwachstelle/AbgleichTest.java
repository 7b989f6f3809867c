/*
 * Die Regeln des Abgleichs ohne Datenbank: ein Bestand gegen ein Wissen aus einer Liste von
 * Einträgen, wie die Leser sie schreiben. Kernel (neueste installierte gegen laufende Fassung, im
 * Container gar nicht), Node.js (Paket nodejs-<Major>, Fix des eigenen Zweigs), Go-Module (nur mit
 * genutztem Import, nicht gegen das Urteil der Distribution), PHP und Lebensenden.
 */
package com.galrono.kastra.schwachstelle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AbgleichTest {

    private static final LocalDate HEUTE = LocalDate.of(2026, 6, 1);

    @Test
    void kernelZaehltDieNeuesteFassungUndDerLaufendeBrauchtDenNeustart() {
        // A single fixed entry for source package linux in bookworm, fixed in 6.1.82-1; the KEV
        // set and the end-of-life map are empty, so only the kernel rule can produce findings.
        var w = wissen(List.of(new Eintrag("bookworm", "linux", "CVE-K", "behoben", "6.1.82-1", "", "hoch", true, "")),
                Set.of(), Map.of());
        // Two images of the same source are installed: the older 6.1.76-1, whose image name
        // matches the running kernel that debian() reports, and the newer 6.1.82-1, which already
        // reaches the fixed version.
        var pakete = List.of(
                dpkg("linux-image-6.1.0-18-amd64", "6.1.76-1", "linux-signed-amd64", "kernel", "distribution"),
                dpkg("linux-image-6.1.0-20-amd64", "6.1.82-1", "linux-signed-amd64", "kernel", "distribution"));

        // The third argument true and the reference day are passed the same way in every call of
        // this class, so only the node and the knowledge differ between cases.
        var b = Abgleich.abgleichen(debian(false, pakete), w, true, HEUTE);
        // The expected single kernel finding names the older running version 6.1.76-1, not the
        // newer installed one, while fixFassung shows 6.1.82-1. That is, the newest installed
        // image counts as the fixed version, and the finding stands only until the node runs it.
        assertEquals(List.of("kernel linux CVE-K 6.1.76-1"), kurz(b));
        assertEquals("6.1.82-1", b.get(0).fixFassung());

        // Im Container gehört der Kernel dem Wirt.
        assertEquals(List.of(), kurz(Abgleich.abgleichen(debian(true, pakete), w, true, HEUTE)));
        // Läuft schon der neue: nichts.
        var neu = new Bestand.Node(1, "debian", "12", "bookworm", "6.1.0-20-amd64", "linux-image-6.1.0-20-amd64",
                false, false, pakete, List.of());
        // Here the running kernel is 6.1.0-20-amd64, the image that already carries 6.1.82-1, so
        // the test expects an empty result.
        assertEquals(List.of(), kurz(Abgleich.abgleichen(neu, w, true, HEUTE)));
    }

    @Test
    void distributionUnterscheidetBehobenOffenUndSicherheitsquelle() {
        // CVE-A is fixed above the installed 3.0.11 and is the only one in the KEV set and the
        // only one with the boolean flag set. CVE-B was fixed at 3.0.9-1, below the installed
        // version. CVE-C is still open. CVE-D belongs to trixie, while the node reports bookworm.
        var w = wissen(List.of(
                new Eintrag("bookworm", "openssl", "CVE-A", "behoben", "3.0.13-1~deb12u1", "", "hoch", true, ""),
                new Eintrag("bookworm", "openssl", "CVE-B", "behoben", "3.0.9-1", "", "hoch", false, ""),
                new Eintrag("bookworm", "openssl", "CVE-C", "offen", "", "", "niedrig", false, ""),
                new Eintrag("trixie", "openssl", "CVE-D", "offen", "", "", "hoch", false, "")),
                Set.of("CVE-A"), Map.of());
        var pakete = List.of(dpkg("libssl3", "3.0.11-1~deb12u2", "openssl", "openssl", "distribution"));

        var b = Abgleich.abgleichen(debian(false, pakete), w, true, HEUTE);
        // CVE-B is expected to drop because its fixed version is older than the installed one, and
        // CVE-D because of the other codename. The reported fassung is the installed version of
        // libssl3, while the package column shows the source package openssl.
        assertEquals(List.of("behebbar openssl CVE-A 3.0.11-1~deb12u2", "offen openssl CVE-C 3.0.11-1~deb12u2"), kurz(b));
        assertTrue(b.get(0).kev());
        // Nur aus der Sicherheitsquelle und mit eingeschalteten Updates spielt der Node den Fix selbst ein.
        assertTrue(b.get(0).automatisch());
        // Only the third argument of abgleichen changes here, and automatisch follows it for the
        // same flagged entry.
        assertEquals(false, Abgleich.abgleichen(debian(false, pakete), w, false, HEUTE).get(0).automatisch());
        // Der Kandidat 3.0.11 erreicht den Fix nicht.
        assertTrue(b.get(0).hinweis().contains("noch nicht an"), b.get(0).hinweis());
    }

    @Test
    void nodejsBefundeTragenDenMajorZweig() {
        // The generic nodejs entry carries alternatives per major line ("^18.19.1 || ^20.11.1")
        // plus an affected range. The entries under "20" and "18" hold the release notes of each
        // branch. The end-of-life of nodejs/20 falls on the reference day itself.
        var w = wissen(List.of(
                new Eintrag("nodejs", "node", "CVE-N", "behoben", "^18.19.1 || ^20.11.1",
                        "<18.19.1 || >=20.0.0 <20.11.1", "hoch", false, ""),
                new Eintrag("20", "node", "NODE-20.11.1", "behoben", "20.11.1", "OpenSSL 3.0.13", "hoch", false, ""),
                new Eintrag("18", "node", "NODE-18.19.1", "behoben", "18.19.1", "", "hoch", false, "")),
                Set.of(), Map.of("nodejs/20", HEUTE));
        // The package has no source package, group nodejs and ecosystem nodejs, and its version
        // carries a packaging suffix after the upstream 20.11.0.
        var p = paket("dpkg", "nodejs", "20.11.0-1nodesource1", "nodejs", "nodejs", "", null);

        var b = Abgleich.abgleichen(debian(false, List.of(p)), w, true, HEUTE);
        // The package is expected as nodejs-20 with the version cut to 20.11.0. The "18" branch
        // entry yields nothing for this node. The lebensende finding has an empty kennung, which
        // leaves a double space in the kurz string.
        assertEquals(List.of("behebbar nodejs-20 CVE-N 20.11.0", "behebbar nodejs-20 NODE-20.11.1 20.11.0",
                "lebensende nodejs-20  20.11.0"), kurz(b));
        // Of the two alternatives in "^18.19.1 || ^20.11.1", the fixed version reported is the one
        // for the installed major 20.
        assertEquals("20.11.1", b.get(0).fixFassung());
        assertEquals("nodejs", b.get(0).quelle());
    }

    @Test
    void goModulNurMitGenutztemImportUndOhneUrteilDerDistribution() {
        // The extra last argument names the affected Go package golang.org/x/net/http2. The usage
        // test below depends on this field.
        var eintrag = new Eintrag("go", "golang.org/x/net", "CVE-G", "behoben", "0.23.0", "<0.23.0", "hoch", false, "",
                "golang.org/x/net/http2");
        // The distribution package crowdsec has abgleich "go" and is listed next to the module in
        // both inventories below.
        var crowdsec = dpkg("crowdsec", "1.6.0", "crowdsec", "crowdsec", "go");

        // The module is embedded in crowdsec (enthaltenIn) and reports http2 as an imported
        // package, matching the entry. Its version keeps the "v" prefix.
        var genutzt = paket("go", "golang.org/x/net", "v0.17.0", "crowdsec", "go", "crowdsec", "golang.org/x/net/http2");
        var b = Abgleich.abgleichen(debian(false, List.of(crowdsec, genutzt)), wissen(List.of(eintrag), Set.of(), Map.of()),
                true, HEUTE);
        // The finding names the module with its host binary in parentheses. It shows the module
        // version v0.17.0, while fixFassung is "0.23.0" without the prefix.
        assertEquals(List.of("behebbar golang.org/x/net (crowdsec) CVE-G v0.17.0"), kurz(b));
        assertEquals("0.23.0", b.get(0).fixFassung());

        // Same module and version, but only idna is imported, so no affected package is used and
        // the test expects no finding.
        var ungenutzt = paket("go", "golang.org/x/net", "v0.17.0", "crowdsec", "go", "crowdsec", "golang.org/x/net/idna");
        assertEquals(List.of(), kurz(Abgleich.abgleichen(debian(false, List.of(crowdsec, ungenutzt)),
                wissen(List.of(eintrag), Set.of(), Map.of()), true, HEUTE)));

        // Die Distribution urteilt über crowdsec: ihr Urteil gilt, der Go-Befund entfällt.
        var mitUrteil = wissen(List.of(eintrag,
                new Eintrag("bookworm", "crowdsec", "CVE-G", "behoben", "1.6.0", "", "hoch", true, "")), Set.of(), Map.of());
        assertEquals(List.of(), kurz(Abgleich.abgleichen(debian(false, List.of(crowdsec, genutzt)), mitUrteil, true, HEUTE)));
    }

    @Test
    void phpNurUnterDerFixfassungUndLebensendeAbDemTag() {
        // Two entries on branch 8.3: the installed 8.3.6 is below 8.3.9 but equal to 8.3.6, so
        // only PHP-8.3.9 may match. End-of-life falls on the reference day for php/8.3 and one day
        // later for debian/12.
        var w = wissen(List.of(
                new Eintrag("8.3", "php8.3", "PHP-8.3.9", "behoben", "8.3.9", "", "hoch", false, ""),
                new Eintrag("8.3", "php8.3", "PHP-8.3.6", "behoben", "8.3.6", "", "hoch", false, "")),
                Set.of(), Map.of("php/8.3", HEUTE, "debian/12", HEUTE.plusDays(1)));
        // The packaged version carries a long build suffix, yet the expected fassung is 8.3.6, so
        // only the upstream part enters the comparison and the output.
        var pakete = List.of(dpkg("php8.3-fpm", "8.3.6-1+0~20240412.22+debian12~1.gbp1b2b6d", "php8.3", "php", "php"));

        // End-of-life on exactly the comparison day already counts, so the lebensende finding
        // appears on the reference day itself.
        assertEquals(List.of("behebbar php8.3 PHP-8.3.9 8.3.6", "lebensende php8.3  8.3.6"),
                kurz(Abgleich.abgleichen(debian(false, pakete), w, true, HEUTE)));
        // Am Tag davor noch kein Lebensende; das System endet erst morgen.
        assertEquals(List.of("behebbar php8.3 PHP-8.3.9 8.3.6"),
                kurz(Abgleich.abgleichen(debian(false, pakete), w, true, HEUTE.minusDays(1))));
        // On the following day debian/12 is reached too. Its finding uses "debian 12" as package,
        // an empty kennung and "12" as fassung.
        assertEquals(List.of("behebbar php8.3 PHP-8.3.9 8.3.6", "lebensende php8.3  8.3.6", "lebensende debian 12  12"),
                kurz(Abgleich.abgleichen(debian(false, pakete), w, true, HEUTE.plusDays(1))));
    }

    @Test
    void kernelQuelleWieDieQuellenIhnFuehren() {
        // kernelQuelle maps the binary source name to the source the feeds use. Here debian's
        // "linux-signed-amd64" becomes "linux".
        assertEquals("linux", Abgleich.kernelQuelle("linux-signed-amd64", "debian"));
        assertEquals("linux", Abgleich.kernelQuelle("linux", "debian"));
        // On ubuntu, "-signed" is removed but the hwe flavour and its version are kept.
        assertEquals("linux-hwe-6.8", Abgleich.kernelQuelle("linux-signed-hwe-6.8", "ubuntu"));
        // "linux-meta" collapses to "linux", while a flavour such as linux-aws passes unchanged,
        // as the next case shows.
        assertEquals("linux", Abgleich.kernelQuelle("linux-meta", "ubuntu"));
        assertEquals("linux-aws", Abgleich.kernelQuelle("linux-aws", "ubuntu"));
    }

    // --- Hilfen ---

    private static Bestand.Node debian(boolean container, List<Bestand.Paket> pakete) {
        // The running kernel 6.1.0-18-amd64 and its image name match the older package in the
        // kernel test. The container flag is the only variable besides the package list.
        return new Bestand.Node(1, "debian", "12", "bookworm", "6.1.0-18-amd64", "linux-image-6.1.0-18-amd64",
                container, false, pakete, List.of());
    }

    private static Bestand.Paket dpkg(String name, String fassung, String quellpaket, String gruppe, String abgleich) {
        // The same version string fills all three version fields. Origin and codename are fixed to
        // debian and bookworm, so each package compares against the bookworm entries.
        return new Bestand.Paket("dpkg", name, "amd64", "", fassung, quellpaket, fassung, "debian", "bookworm", false,
                abgleich, fassung, gruppe, "");
    }

    private static Bestand.Paket paket(String art, String name, String fassung, String gruppe, String oekosystem,
                                       String enthaltenIn, String goPakete) {
        // These packages have a path, no architecture and no distribution data. art chooses
        // between a dpkg and a go package, and goPakete lists the imported Go packages.
        return new Bestand.Paket(art, name, "", "/usr/bin/x", fassung, "", "", "", "", false, "", "", gruppe,
                oekosystem, enthaltenIn, goPakete);
    }

    /** "kategorie paket kennung fassung" je Befund, in der Reihenfolge des Abgleichs. */
    private static List<String> kurz(List<Bestand.BefundNeu> befunde) {
        // An empty kennung or paket still contributes its separating space, which is why some
        // expected strings contain two spaces.
        return befunde.stream().map(b -> b.kategorie() + " " + b.paket() + " " + b.kennung() + " " + b.fassung()).toList();
    }

    private static Bestand.Wissen wissen(List<Eintrag> eintraege, Set<String> kev, Map<String, LocalDate> enden) {
        // eintraege filters only by bereich and paket and ignores the kennungen argument. The
        // end-of-life lookup uses keys shaped "oekosystem/fassung", such as "nodejs/20" or
        // "debian/12".
        return new Bestand.Wissen() {
            @Override
            public List<Eintrag> eintraege(String bereich, String paket, Collection<String> kennungen) {
                return eintraege.stream().filter(e -> e.bereich().equals(bereich) && e.paket().equals(paket)).toList();
            }

            @Override
            public boolean bekannt(String paket, String kennung) {
                return eintraege.stream().anyMatch(e -> e.paket().equals(paket) && e.kennung().equals(kennung));
            }

            @Override
            public boolean kev(String kennung) {
                return kev.contains(kennung);
            }

            @Override
            public Optional<LocalDate> lebensende(String oekosystem, String fassung) {
                return Optional.ofNullable(enden.get(oekosystem + "/" + fassung));
            }
        };
    }
}
