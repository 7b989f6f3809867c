/*
 * Decides whether reported panel node records describe the machine this code runs on. lesen
 * collects the local host names and interface addresses into an Eigen. istNode and istDieserHost
 * then match candidates against it, passing names through normal and addresses through adresse so
 * that both sides are compared in the same form. istNode also accepts a match on the short name
 * before the first dot, istDieserHost does not.
 */
package com.galrono.kastra.schwachstelle;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Welche Panel-Knoten gehören zu diesem Host?
 *
 * <p>Die Zuordnung erfolgt auf Host-Ebene: Hostname oder irgendeine Systemadresse genügt.
 */
public final class PanelHost {

    private PanelHost() {}

    /** Namen und Adressen dieses Hosts. */
    public record Eigen(String name, Set<String> namen, Set<String> adressen) {}

    /** Die Host-Kennungen eines Knotens. */
    public record Kandidat(String hostname, String[] ipv4, String[] ipv6) {}

    /** Liest diesen Host: Hostnamen und Systemadressen. Fehler beim Lesen werden übergangen. */
    public static Eigen lesen() {
        Set<String> namen = new TreeSet<>();
        Set<String> adressen = new TreeSet<>();
        String name = "";
        try {
            InetAddress lokal = InetAddress.getLocalHost();
            name = lokal.getHostName();
            // The sets hold normalised names, while name keeps the raw host name. The canonical
            // name is added too, since it can be a longer form of the same host.
            namen.add(normal(lokal.getHostName()));
            namen.add(normal(lokal.getCanonicalHostName()));
        } catch (Exception ignoriert) {
            // ohne Namen bleibt der Adressabgleich
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    // Loopback- und link-lokale Adressen sehen auf jedem Host gleich aus
                    if (a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
                    // Local addresses go through adresse exactly like the candidates do, so an
                    // IPv6 address reads the same on both sides.
                    adressen.add(adresse(a.getHostAddress()));
                }
            }
        } catch (Exception ignoriert) {
            // ohne Adressen bleibt der Namensabgleich
        }
        // Either set may be empty when its lookup failed, and an empty set simply never matches.
        return new Eigen(name, namen, adressen);
    }

    /** Gehört einer der gemeldeten Knoten zu diesem Host? Vergleicht volle Namen, Kurznamen und Adressen. */
    public static boolean istNode(Eigen eigen, List<Kandidat> nodes) {
        Set<String> kurz = new TreeSet<>();
        // Short names cut at the first dot: "web1.example.org" becomes "web1", so a node reported
        // as "web1.intern" still matches.
        for (String n : eigen.namen()) kurz.add(n.contains(".") ? n.substring(0, n.indexOf('.')) : n);
        for (Kandidat k : nodes) {
            String h = normal(k.hostname());
            // An empty host name is skipped, so a node without a name can only match by address.
            if (!h.isEmpty()) {
                if (eigen.namen().contains(h)) return true;
                if (kurz.contains(h.contains(".") ? h.substring(0, h.indexOf('.')) : h)) return true;
            }
            for (String[] liste : new String[][]{k.ipv4(), k.ipv6()}) {
                if (liste == null) continue;
                for (String a : liste) {
                    // Null and blank entries are skipped before calling adresse, which would fail
                    // on null.
                    if (a != null && !a.isBlank() && eigen.adressen().contains(adresse(a))) return true;
                }
            }
        }
        return false;
    }

    /** Ist dieser Knoten genau dieser Host? Vergleicht den vollen Namen und die Adressen, ohne Kurznamen. */
    public static boolean istDieserHost(Eigen eigen, Kandidat node) {
        String h = normal(node.hostname());
        if (!h.isEmpty() && eigen.namen().contains(h)) return true;
        for (String[] liste : new String[][]{node.ipv4(), node.ipv6()}) {
            if (liste == null) continue;
            for (String a : liste) {
                if (a != null && !a.isBlank() && eigen.adressen().contains(adresse(a))) return true;
            }
        }
        return false;
    }

    private static String normal(String name) {
        // Example: " Web1.Example.org. " becomes "web1.example.org". Only one trailing dot is
        // removed.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replaceFirst("\\.$", "");
    }

    /** Bringt eine Adresse in eine vergleichbare Form: ohne Zonenkennung und Präfixlänge, IPv6 kanonisch und klein. */
    static String adresse(String roh) {
        String a = roh.trim();
        int prozent = a.indexOf('%');
        if (prozent >= 0) a = a.substring(0, prozent);      // die Zonenkennung ist kein Host
        int schraeg = a.indexOf('/');
        if (schraeg >= 0) a = a.substring(0, schraeg);
        // IPv6 hat mehrere Schreibweisen; erst nach dem Parsen sind sie vergleichbar.
        if (a.contains(":")) {
            // Java prints IPv6 in full, uncompressed form, so "2001:DB8::1" and "2001:db8:0::1"
            // both become "2001:db8:0:0:0:0:0:1". Text that fails to parse is only lowercased.
            try { return InetAddress.getByName(a).getHostAddress().toLowerCase(Locale.ROOT); }
            catch (Exception ignoriert) { return a.toLowerCase(Locale.ROOT); }
        }
        return a;
    }
}
