/*
 * Matches one node's inventory against the stored knowledge and yields its findings. dpkg packages
 * are grouped by source package and judged by the distribution's entries (bereich = codename), by
 * php.net for PHP packages with abgleich "php", or reported as not covered with abgleich "keiner".
 * Kernel packages are judged at the newest installed version; a fix that is installed but not
 * running gives a kernel finding. Packages with an ecosystem go to the Node.js feeds or to OSV.
 * The Node.js feeds file their entries under package "node" and source "nodejsfassungen"; the
 * findings name the package nodejs-<major> and the source nodejs, as the update plan expects.
 * End-of-life dates of the distribution, PHP branches and Node.js majors add lifecycle findings,
 * and every gap of the survey becomes a not-covered finding. One finding per key, first one wins.
 */
package com.galrono.kastra.schwachstelle;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Gleicht den Bestand eines Nodes gegen das Wissen ab.
 */
public final class Abgleich {

    private Abgleich() {}

    /**
     * Die Befunde dieses Nodes.
     *
     * @param updatesEnabled spielt der Node Sicherheitsupdates selbst ein, warten deren Befunde
     *     die Karenz ab ({@code automatisch})
     */
    public static List<Bestand.BefundNeu> abgleichen(Bestand.Node node, Bestand.Wissen wissen,
                                                     boolean updatesEnabled, LocalDate heute) {
        var out = new LinkedHashMap<String, Bestand.BefundNeu>();
        var jeQuelle = new TreeMap<String, List<Bestand.Paket>>();
        var jeName = new TreeMap<String, Bestand.Paket>();
        for (var p : node.pakete()) {
            if ("dpkg".equals(p.art())) jeName.put(p.name(), p);
        }
        for (var p : node.pakete()) {
            if (!p.oekosystem().isEmpty()) {
                fremd(p, wissen, jeName, heute, out);
            } else if ("dpkg".equals(p.art()) && !(node.imContainer() && "kernel".equals(p.gruppe()))) {
                // Im Container gehört der Kernel dem Wirt.
                jeQuelle.computeIfAbsent(p.quellpaket().isEmpty() ? p.name() : p.quellpaket(),
                        k -> new ArrayList<>()).add(p);
            }
        }
        for (var q : jeQuelle.entrySet()) {
            switch (q.getValue().get(0).abgleich()) {
                case "php" -> php(q.getKey(), q.getValue(), wissen, updatesEnabled, heute, out);
                case "keiner" -> nichtErfasst(q.getKey(), q.getValue(), out);
                case "", "distribution" -> distribution(node, q.getKey(), q.getValue(), wissen, updatesEnabled, out);
                default -> { }   // beurteilt über die Pakete eines Ökosystems
            }
        }
        wissen.lebensende(node.osId(), node.versionId())
                .filter(ende -> !ende.isAfter(heute))
                .ifPresent(ende -> hinzu(out, new Bestand.BefundNeu(Bestand.LEBENSENDE, "system",
                        node.osId() + " " + node.versionId(), "", node.versionId(), "", "", node.osId(), "hoch",
                        false, false, "Sicherheitsupdates für diese Fassung endeten am " + ende + ".", "")));
        for (var l : node.luecken()) {
            hinzu(out, new Bestand.BefundNeu(Bestand.NICHT_ERFASST, "system", l.pfad(), l.unit(), "", "", "", "",
                    "unbekannt", false, false, l.hinweis(), ""));
        }
        return new ArrayList<>(out.values());
    }

    /**
     * Der Name, unter dem die Quellen einen Kernel führen: bei Debian {@code linux}, bei Ubuntu
     * ohne die Vorsilben {@code signed}/{@code meta} ({@code linux-signed-hwe-6.8 → linux-hwe-6.8}).
     */
    public static String kernelQuelle(String quellpaket, String dist) {
        if ("debian".equals(dist)) {
            return quellpaket.matches("linux(-signed-.*)?") ? "linux" : quellpaket;
        }
        return quellpaket.replaceFirst("^linux-(signed|meta)(-|$)", "linux$2");
    }

    /** Die vergleichbare Fassung: bei dpkg-Paketen der Upstream-Teil. */
    static String fassung(String art, String fassung) {
        return "dpkg".equals(art) ? DpkgFassung.upstream(fassung) : fassung;
    }

    // --- Distribution ---

    private static void distribution(Bestand.Node node, String quellpaket, List<Bestand.Paket> pakete,
                                     Bestand.Wissen wissen, boolean updatesEnabled,
                                     Map<String, Bestand.BefundNeu> out) {
        boolean kernel = "kernel".equals(pakete.get(0).gruppe());
        String name = kernel ? kernelQuelle(quellpaket, node.osId()) : quellpaket;
        // Beim Kernel zählt die neueste installierte Fassung, sie startet beim nächsten Mal.
        String fassung = "";
        for (var p : pakete) {
            String f = kernel || p.quellfassung().isEmpty() ? p.fassung() : p.quellfassung();
            if (fassung.isEmpty() || DpkgFassung.aelter(fassung, f)) fassung = f;
        }
        String laufend = null;
        if (kernel) {
            for (var p : pakete) if (p.name().equals(node.kernelPaket())) laufend = p.fassung();
        }
        String gruppe = gruppe(pakete);
        String namen = namen(pakete);
        boolean neustart = false;
        for (Eintrag e : wissen.eintraege(node.codename(), name, List.of())) {
            String kategorie = switch (e.status()) {
                case Eintrag.BEHOBEN -> DpkgFassung.aelter(fassung, e.fixFassung()) ? Bestand.BEHEBBAR
                        : laufend != null && DpkgFassung.aelter(laufend, e.fixFassung()) ? Bestand.KERNEL : null;
                case Eintrag.PRO -> DpkgFassung.aelter(fassung, e.fixFassung()) ? Bestand.PRO : null;
                case Eintrag.OFFEN -> Bestand.OFFEN;
                case Eintrag.GERINGFUEGIG -> Bestand.GERINGFUEGIG;
                case Eintrag.LEBENSENDE -> Bestand.LEBENSENDE;
                default -> null;
            };
            if (kategorie == null) continue;
            if (Bestand.LEBENSENDE.equals(kategorie)) {
                hinzu(out, new Bestand.BefundNeu(kategorie, gruppe, name, namen, fassung, "", "", node.osId(),
                        "hoch", false, false, "Für dieses Paket liefert die Distribution keine Sicherheitsupdates mehr.",
                        e.verweis()));
                continue;
            }
            neustart |= Bestand.KERNEL.equals(kategorie);
            String hinweis = Bestand.BEHEBBAR.equals(kategorie) && pakete.stream().noneMatch(p ->
                    !p.kandidat().isEmpty() && !DpkgFassung.aelter(p.kandidat(), e.fixFassung()))
                    ? "Die Paketquelle bietet die Fassung " + e.fixFassung() + " noch nicht an." : "";
            hinzu(out, new Bestand.BefundNeu(kategorie, gruppe, name, namen,
                    Bestand.KERNEL.equals(kategorie) ? laufend : fassung, e.fixFassung(), e.kennung(), node.osId(),
                    e.dringlichkeit(), wissen.kev(e.kennung()), updatesEnabled && e.sicherheitsquelle(), hinweis,
                    e.verweis()));
        }
        // Ohne Lücke im laufenden Kernel bleibt ein Hinweis, dass ein neuerer Kernel bereitliegt.
        if (kernel && !neustart && node.neustartNoetig() && laufend != null && DpkgFassung.aelter(laufend, fassung)) {
            hinzu(out, new Bestand.BefundNeu(Bestand.KERNEL, "kernel", name, namen, laufend, fassung, "",
                    node.osId(), "unbekannt", false, false, "", ""));
        }
    }

    private static void nichtErfasst(String quellpaket, List<Bestand.Paket> pakete,
                                     Map<String, Bestand.BefundNeu> out) {
        var p = pakete.get(0);
        hinzu(out, new Bestand.BefundNeu(Bestand.NICHT_ERFASST, gruppe(pakete), quellpaket, namen(pakete),
                p.quellfassung().isEmpty() ? p.fassung() : p.quellfassung(), "", "", "", "unbekannt", false, false,
                "Keine Quelle erfasst Lücken in dieser Software (Herkunft " + p.herkunft() + ").", ""));
    }

    // --- PHP von php.net ---

    private static void php(String quellpaket, List<Bestand.Paket> pakete, Bestand.Wissen wissen,
                            boolean updatesEnabled, LocalDate heute, Map<String, Bestand.BefundNeu> out) {
        String zweig = quellpaket.substring(3);
        var p = pakete.get(0);
        String fassung = DpkgFassung.upstream(p.quellfassung().isEmpty() ? p.fassung() : p.quellfassung());
        for (Eintrag e : wissen.eintraege(zweig, quellpaket, List.of())) {
            if (!Eintrag.BEHOBEN.equals(e.status()) || Fassung.vergleiche(fassung, e.fixFassung()) >= 0) continue;
            hinzu(out, new Bestand.BefundNeu(Bestand.BEHEBBAR, "php", quellpaket, namen(pakete), fassung,
                    e.fixFassung(), e.kennung(), "php", e.dringlichkeit(), wissen.kev(e.kennung()),
                    updatesEnabled && e.sicherheitsquelle(), "", e.verweis()));
        }
        lebensende("php", zweig, "PHP " + zweig, quellpaket, "php", fassung, wissen, heute, out);
    }

    // --- Node.js und OSV ---

    private static void fremd(Bestand.Paket p, Bestand.Wissen wissen, Map<String, Bestand.Paket> jeName,
                              LocalDate heute, Map<String, Bestand.BefundNeu> out) {
        String oeko = p.oekosystem();
        String gruppe = p.gruppe().isEmpty() ? oeko : p.gruppe();
        if ("nodejs".equals(oeko)) {
            nodejs(p, wissen, heute, out);
            return;
        }
        String name = "packagist".equals(oeko) ? p.name().toLowerCase(Locale.ROOT) : p.name();
        String fassung = "maven".equals(oeko) ? Fassung.ohneMavenZusatz(p.fassung()) : p.fassung();
        // Ein Go-Modul wird unter dem Paket geführt, das es mitbringt: "modul (paket)".
        boolean go = "go".equals(oeko);
        String paket = go && p.mitgebracht() ? name + " (" + p.enthaltenIn() + ")" : name;
        var lieferant = go && p.mitgebracht() ? jeName.get(p.enthaltenIn()) : null;
        for (Eintrag e : wissen.eintraege(oeko, name, List.of())) {
            if (!Fassung.imBereich(fassung, e.betroffen())) continue;
            if (go && !p.enthaeltEines(e.importe())) continue;
            // Urteilt die Distribution über das mitbringende Paket, gilt ihr Urteil.
            if (lieferant != null && wissen.bekannt(lieferant.quellpaket(), e.kennung())) continue;
            String fix = "";
            for (String f : e.fixFassung().split(",")) {
                if (!f.isEmpty() && Fassung.vergleiche(fassung, Fassung.ohneMavenZusatz(f)) < 0) {
                    fix = f;
                    break;
                }
            }
            hinzu(out, new Bestand.BefundNeu(fix.isEmpty() ? Bestand.OFFEN : Bestand.BEHEBBAR, gruppe, paket,
                    p.pfad(), p.fassung(), fix, e.kennung(), oeko, e.dringlichkeit(), wissen.kev(e.kennung()),
                    false, "", e.verweis()));
        }
    }

    private static void nodejs(Bestand.Paket p, Bestand.Wissen wissen, LocalDate heute,
                               Map<String, Bestand.BefundNeu> out) {
        String fassung = fassung(p.art(), p.fassung());
        String major = Fassung.zweig(fassung, 1);
        String paket = "nodejs-" + major;
        // Die Security-WG nennt Bereiche über alle Zweige; der Fix ist die Alternative dieses Zweigs.
        for (Eintrag e : wissen.eintraege("nodejs", "node", List.of())) {
            if (!Fassung.imBereich(fassung, e.betroffen())) continue;
            String fix = "";
            for (String a : e.fixFassung().split("\\|\\|")) {
                String f = a.trim().replaceFirst("^[\\^~>=v\\s]+", "");
                if (Fassung.zweig(f, 1).equals(major)) fix = f;
            }
            hinzu(out, new Bestand.BefundNeu(fix.isEmpty() ? Bestand.OFFEN : Bestand.BEHEBBAR, "nodejs", paket,
                    p.name(), fassung, fix, e.kennung(), "nodejs", e.dringlichkeit(), wissen.kev(e.kennung()),
                    false, "", e.verweis()));
        }
        // Die Sicherheits-Freigaben von nodejs.org stehen unter dem Major-Zweig.
        for (Eintrag e : wissen.eintraege(major, "node", List.of())) {
            if (Fassung.vergleiche(fassung, e.fixFassung()) >= 0) continue;
            hinzu(out, new Bestand.BefundNeu(Bestand.BEHEBBAR, "nodejs", paket, p.name(), fassung,
                    e.fixFassung(), e.kennung(), "nodejs", e.dringlichkeit(), false, false,
                    e.betroffen().isEmpty() ? "" : "Mitgeliefert: " + e.betroffen() + ".", e.verweis()));
        }
        lebensende("nodejs", major, "Node.js " + major, paket, p.name(), fassung, wissen, heute, out);
    }

    private static void lebensende(String produkt, String zweig, String titel, String paket, String pakete,
                                   String fassung, Bestand.Wissen wissen, LocalDate heute,
                                   Map<String, Bestand.BefundNeu> out) {
        wissen.lebensende(produkt, zweig)
                .filter(ende -> !ende.isAfter(heute))
                .ifPresent(ende -> hinzu(out, new Bestand.BefundNeu(Bestand.LEBENSENDE, produkt, paket, pakete,
                        fassung, "", "", produkt, "hoch", false, false,
                        "Sicherheitsupdates für " + titel + " endeten am " + ende + ".", "")));
    }

    // --- Hilfen ---

    private static void hinzu(Map<String, Bestand.BefundNeu> out, Bestand.BefundNeu b) {
        out.putIfAbsent(b.schluessel(), b);
    }

    /** Die Gruppe eines Quellpakets: die erste genannte außer {@code system}. */
    private static String gruppe(List<Bestand.Paket> pakete) {
        for (var p : pakete) {
            if (!p.gruppe().isEmpty() && !"system".equals(p.gruppe())) return p.gruppe();
        }
        return "system";
    }

    private static String namen(List<Bestand.Paket> pakete) {
        var namen = new TreeSet<String>();
        for (var p : pakete) namen.add(p.name());
        return String.join(", ", namen);
    }
}
