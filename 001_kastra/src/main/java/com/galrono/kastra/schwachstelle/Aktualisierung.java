/*
 * Turns vulnerability findings into an update plan: apt packages to upgrade, Node.js versions to
 * install, and skipped findings with a reason for display. planen walks every finding. Go findings
 * are resolved through lieferant and lieferung to the installed dpkg package that ships the Go
 * code. All other findings go through aktualisierbar and then become either a Node.js version or
 * the installed dpkg packages matched by source package or, for kernel findings, by group.
 * aktualisierbar takes the inventory through a Supplier, so only the go and php sources ever call
 * it. All methods are static and keep no state.
 */
package com.galrono.kastra.schwachstelle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * Aktualisieren nur der Pakete, die eine behebbare Lücke tragen, und nur, wenn die
 * Paketquelle eine neuere Fassung anbietet.
 */
public final class Aktualisierung {

    /** Quellen, die {@code apt} selbst bedient. */
    private static final Set<String> APT = Set.of("debian", "ubuntu", "php");

    /**
     * Origin value that ohnePaketquelle treats as "installed without a package source".
     */
    private static final String LOKAL = "lokal";

    private Aktualisierung() {}

    /** Ein übersprungener Befund mit dem Grund für die Seite. */
    public record Uebersprungen(long id, String paket, String grund) {}

    /** Was die Aktualisierung tut: die Ziele und, was sie nicht anfasst, mit Grund. */
    public record Plan(List<String> pakete, List<String> nodejs, List<Uebersprungen> uebersprungen) {
        /**
         * Only the install targets count, so a plan holding nothing but skipped findings is still
         * empty.
         */
        public boolean leer() {
            return pakete.isEmpty() && nodejs.isEmpty();
        }
    }

    /**
     * Das installierte Paket, das einen Go-Befund mitbringt, und seine Pakete mit neuerer
     * Fassung in der Paketquelle.
     */
    public record Lieferung(String name, Bestand.Paket paket, List<String> pakete) {

        /** Der Grund für die Seite, wenn die Paketquelle nichts liefert; sonst null. */
        public String grund() {
            // No installed dpkg package matched. An empty name means the finding had no
            // "(package)" suffix; otherwise the package has been removed since.
            if (paket == null) {
                return name.isEmpty()
                        ? "Hier gibt es nichts zu aktualisieren."
                        : "Das Paket " + name + " ist auf dem Node nicht mehr installiert.";
            }
            // At least one instance has a newer candidate, and a null reason signals that the
            // delivery can go ahead.
            if (!pakete.isEmpty()) {
                return null;
            }
            return "Die Paketquelle von " + name + " bietet keine neuere Fassung als "
                    + paket.fassung() + " an; der Fix kommt mit einer neuen Fassung dieses Pakets.";
        }
    }

    /**
     * Darf die Aktualisierung diesen Befund anfassen? Der Bestand wird nur geholt, wenn
     * die Quelle ihn braucht.
     */
    public static boolean aktualisierbar(SchwachstellenDaten.Befund b, Supplier<List<Bestand.Paket>> bestand) {
        // Any category other than behebbar is rejected before the inventory is fetched.
        if (!"behebbar".equals(b.kategorie())) {
            return false;
        }
        // A Go finding such as "modul (foo)" is updatable exactly when installed dpkg package foo
        // has a newer candidate.
        if ("go".equals(b.quelle())) {
            return lieferung(lieferant(b.paket()), bestand.get()).grund() == null;
        }
        if ("php".equals(b.quelle())) {
            // Ohne Paketquelle hat apt nichts einzuspielen.
            return !ohnePaketquelle(b.paket(), bestand.get());
        }
        // Debian and Ubuntu findings are left to apt. Node.js findings count only with the nodejs-
        // prefix that planen strips to get the version; && binds tighter than ||.
        return APT.contains(b.quelle())
                || "nodejs".equals(b.quelle()) && b.paket().startsWith("nodejs-");
    }

    /** Stammen alle installierten Pakete dieses Quellpakets aus lokaler Herkunft (und gibt es welche)? */
    public static boolean ohnePaketquelle(String quellpaket, List<Bestand.Paket> bestand) {
        // Stays false when no dpkg package of this source package is installed, so an absent
        // package is not reported as lacking a source.
        boolean gefunden = false;
        for (Bestand.Paket p : bestand) {
            if (!"dpkg".equals(p.art()) || !quellpaket.equals(p.quellpaket())) {
                continue;
            }
            // A single instance of any other origin means apt can still deliver, so the answer is
            // no at once.
            if (!LOKAL.equals(p.herkunft())) {
                return false;
            }
            gefunden = true;
        }
        // True only if at least one matching package existed and all of them had the local origin.
        return gefunden;
    }

    /**
     * Übersetzt die Befunde in Pakete für apt und Node.js-Fassungen; was nicht geht,
     * landet mit Grund unter den Übersprungenen.
     */
    public static Plan planen(List<SchwachstellenDaten.Befund> befunde, List<Bestand.Paket> bestand) {
        // TreeSets drop packages named by several findings and keep the plan sorted; two CVEs on
        // one source package add its binaries once.
        Set<String> pakete = new TreeSet<>();
        Set<String> nodejs = new TreeSet<>();
        List<Uebersprungen> uebersprungen = new ArrayList<>();
        for (SchwachstellenDaten.Befund b : befunde) {
            // Go findings skip aktualisierbar because lieferung yields the skip reason and the
            // packages in one pass. Go findings of other categories fall through and are rejected
            // below.
            if ("behebbar".equals(b.kategorie()) && "go".equals(b.quelle())) {
                // Aktualisiert wird das Paket, das den Go-Code mitbringt.
                var l = lieferung(lieferant(b.paket()), bestand);
                if (l.grund() != null) {
                    uebersprungen.add(new Uebersprungen(b.id(), b.paket(), l.grund()));
                }
                // Harmless when a reason was recorded, because the package list is then empty.
                pakete.addAll(l.pakete());
                continue;
            }
            if (!aktualisierbar(b, () -> bestand)) {
                uebersprungen.add(new Uebersprungen(b.id(), b.paket(), grund(b)));
                continue;
            }
            if ("nodejs".equals(b.quelle())) {
                // For example, "nodejs-20" becomes "20"; aktualisierbar has already ensured the
                // prefix.
                nodejs.add(b.paket().substring("nodejs-".length()));
                continue;
            }
            // A kernel finding matches every installed dpkg package of group kernel, whatever its
            // source package, so all kernel packages are upgraded together.
            boolean kernel = "kernel".equals(b.gruppe());
            Set<String> eigene = new TreeSet<>();
            for (Bestand.Paket p : bestand) {
                if ("dpkg".equals(p.art())
                        && (kernel
                                ? "kernel".equals(p.gruppe())
                                : b.paket().equals(p.quellpaket()))) {
                    eigene.add(mitArchitektur(p));
                }
            }
            // The finding is recorded as skipped, and nothing enters the plan for it.
            if (eigene.isEmpty()) {
                uebersprungen.add(new Uebersprungen(b.id(), b.paket(), "Zu diesem Quellpaket ist auf dem Node kein Paket mehr installiert."));
            }
            pakete.addAll(eigene);
        }
        return new Plan(new ArrayList<>(pakete), new ArrayList<>(nodejs), uebersprungen);
    }

    /**
     * Sucht die dpkg-Pakete dieses Namens: das erste gefundene und alle, für die die
     * Paketquelle eine neuere Fassung anbietet.
     */
    public static Lieferung lieferung(String name, List<Bestand.Paket> bestand) {
        // The first match is kept even without a newer candidate, so the reason can name the
        // installed version.
        Bestand.Paket erstes = null;
        List<String> pakete = new ArrayList<>();
        for (Bestand.Paket p : bestand) {
            // An empty name matches nothing, which leaves erstes null and the list empty.
            if (name.isEmpty() || !"dpkg".equals(p.art()) || !name.equals(p.name())) {
                continue;
            }
            if (erstes == null) {
                erstes = p;
            }
            if (neuere(p)) {
                pakete.add(mitArchitektur(p));
            }
        }
        return new Lieferung(name, erstes, pakete);
    }

    /** Bietet die Paketquelle eine andere Fassung als die installierte an? */
    static boolean neuere(Bestand.Paket p) {
        String k = p.kandidat();
        // Any non-empty candidate that differs from the installed version counts, not only a
        // higher one.
        return k != null && !k.isEmpty() && !k.equals(p.fassung());
    }

    /**
     * Der Name in der letzten Klammer am Ende, etwa "modul (paket)" ergibt {@code paket};
     * ohne solche Klammer leer.
     */
    public static String lieferant(String paket) {
        // Takes the last " (" so parentheses inside the module part stay there: "a (b) (c)" gives
        // "c".
        int i = paket == null ? -1 : paket.lastIndexOf(" (");
        // Null, a string without " (", or one not ending in ")" yields the empty name, which
        // lieferung matches to nothing.
        return i >= 0 && paket.endsWith(")") ? paket.substring(i + 2, paket.length() - 1) : "";
    }

    /** Paketname mit Architektur, außer bei leerer Architektur oder {@code all}. */
    static String mitArchitektur(Bestand.Paket p) {
        // Names the exact multiarch instance for apt: libc6 with arch amd64 becomes libc6:amd64,
        // while arch all stays libc6.
        return p.arch().isEmpty() || "all".equals(p.arch()) ? p.name() : p.name() + ":" + p.arch();
    }

    /** Der Grund, warum ein Befund nicht aktualisiert wird. */
    static String grund(SchwachstellenDaten.Befund b) {
        // Source-specific reasons are checked first because they take precedence over the category
        // text.
        if ("packagist".equals(b.quelle())) {
            return "Kastra legt diese Fassung fest; der Fix kommt mit einem Kastra-Update.";
        }
        if ("maven".equals(b.quelle()) && "behebbar".equals(b.kategorie())) {
            return "Der Fix kommt mit einer WildFly-Fassung, die ihn enthält; sie wird unter Laufzeiten › WildFly gewählt.";
        }
        if ("php".equals(b.quelle()) && "behebbar".equals(b.kategorie())) {
            return "Die Paketquelle für PHP fehlt auf dem Node; apt hat nichts einzuspielen. "
                    + "Unter Laufzeiten › PHP wird sie mit Paketquelle einrichten "
                    + "wieder angelegt.";
        }
        // Any category not listed, including behebbar from a source not handled above, gets the
        // generic reason.
        return switch (b.kategorie()) {
            case "kernel" -> "Der Fix ist installiert; es fehlt ein Neustart des Nodes.";
            case "lebensende" -> "Für diese Fassung gibt es keine Updates mehr, nur einen Wechsel der Fassung.";
            case "offen" -> "Für diese Lücke gibt es noch keinen Fix.";
            case "pro" -> "Den Fix gibt es nur mit Ubuntu Pro.";
            default -> "Hier gibt es nichts zu aktualisieren.";
        };
    }
}
