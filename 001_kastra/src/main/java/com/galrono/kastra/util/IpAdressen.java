/*
 * Checks and ranks IPv4 and IPv6 addresses given as text, without DNS. brauchbar filters out
 * loopback, link-local and unspecified addresses, oeffentlich narrows further to routable unicast,
 * and veroeffentlicht combines both to pick one address to publish. gueltig validates literal
 * syntax by hand; gueltigMitPraefix and deckt build on it for network entries, and deckt compares
 * the leading bits of the byte forms. A scope suffix after '%' is cut off before every check.
 */
package com.galrono.kastra.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Prüfung und Auswahl von IPv4- und IPv6-Adressen in Textform.
 */
public final class IpAdressen {


    private IpAdressen() {
    }

    /**
     * Brauchbare Adressen aus einer rohen Meldung: ungeeignete (Loopback, Linklocal, Unspecified) und leere
     * fallen weg, der Rest bleibt in gemeldeter Reihenfolge, ohne Duplikate.
     */
    public static List<String> brauchbar(String[] adressen) {
        List<String> out = new ArrayList<>();
        if (adressen == null) {
            return out;
        }
        for (String a : adressen) {
            // Null and blank entries become "" and are skipped. Duplicates are found by exact
            // trimmed text, so two spellings of one IPv6 address that differ only in case are both
            // kept.
            String wert = a == null ? "" : a.trim();
            if (!wert.isEmpty() && brauchbar(wert) && !out.contains(wert)) {
                out.add(wert);
            }
        }
        return out;
    }

    /**
     * Weder leer noch Loopback, Linklocal oder Unspecified?
     */
    public static boolean brauchbar(String adresse) {
        if (adresse == null || adresse.isBlank()) {
            return false;
        }
        // Only the loopback, link-local and unspecified forms are tested here; syntax is not
        // checked, so any other text returns true.
        String a = adresse.trim().toLowerCase(Locale.ROOT);
        int prozent = a.indexOf('%');
        if (prozent >= 0) {
            a = a.substring(0, prozent); // Scope-Angabe (fe80::...%eth0)
        }
        if (a.contains(":")) {
            return !a.equals("::1") && !a.equals("::") && !istLinkLocalV6(a);
        }
        // The IPv4 test works on text: "127." covers all of 127/8 and "169.254." covers the
        // link-local block.
        return !a.startsWith("127.") && !a.startsWith("169.254.") && !a.equals("0.0.0.0");
    }

    /**
     * Streng gültiges IPv4- oder IPv6-Literal, optional mit Scope-Angabe. Kurzformen wie „1.2.3“ und
     * führende Nullen fallen durch.
     */
    public static boolean gueltig(String adresse) {
        if (adresse == null || adresse.isBlank()) {
            return false;
        }
        String a = adresse.trim().toLowerCase(Locale.ROOT);
        int prozent = a.indexOf('%');
        if (prozent >= 0) {
            a = a.substring(0, prozent);
        }
        return a.contains(":") ? gueltigV6(a) : oktette(a) != null;
    }

    /** Dezimalform ohne führende Null, vier Oktette. Rückgabe nur bei Erfolg. */
    private static int[] oktette(String a) {
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
        // rejected instead of passing as four.
        String[] teile = a.split("\\.", -1);
        if (teile.length != 4) {
            return null;
        }
        int[] out = new int[4];
        for (int i = 0; i < 4; i++) {
            String t = teile[i];
            // Rejects empty parts, parts longer than three digits and leading zeros, so "01" fails
            // while "0" passes. The digit loop below keeps signs such as "+1" away from parseInt.
            if (t.isEmpty() || t.length() > 3 || (t.length() > 1 && t.charAt(0) == '0')) {
                return null;
            }
            for (int k = 0; k < t.length(); k++) {
                if (t.charAt(k) < '0' || t.charAt(k) > '9') {
                    return null;
                }
            }
            out[i] = Integer.parseInt(t);
            if (out[i] > 255) {
                return null;
            }
        }
        return out;
    }

    /** IPv6-Form voll oder mit genau einer Verkürzung `::`. Eingebettetes IPv4 nur
     *  als letzte Gruppe. */
    private static boolean gueltigV6(String a) {
        // Splits at the single allowed "::" into the text before it and the text after it. A
        // second "::" anywhere later, including the overlap in ":::", rejects the input.
        int kurz = a.indexOf("::");
        if (kurz >= 0 && a.indexOf("::", kurz + 1) >= 0) {
            return false;
        }
        String vorn = kurz < 0 ? a : a.substring(0, kurz);
        String hinten = kurz < 0 ? "" : a.substring(kurz + 2);
        int gruppen = 0;
        for (int seite = 0; seite < 2; seite++) {
            String teil = seite == 0 ? vorn : hinten;
            if (teil.isEmpty()) {
                continue;
            }
            // The -1 limit keeps empty pieces, so a stray single colon, as in "1:2::3:", produces
            // an empty group and is rejected.
            String[] stuecke = teil.split(":", -1);
            for (int i = 0; i < stuecke.length; i++) {
                String g = stuecke[i];
                if (g.indexOf('.') >= 0) {
                    // eingebettetes IPv4 belegt zwei Gruppen, nur ganz hinten erlaubt
                    boolean amEnde = i == stuecke.length - 1 && (kurz < 0 || seite == 1);
                    if (!amEnde || oktette(g) == null) {
                        return false;
                    }
                    gruppen += 2;
                    continue;
                }
                if (g.isEmpty() || g.length() > 4) {
                    return false;
                }
                for (int k = 0; k < g.length(); k++) {
                    char c = g.charAt(k);
                    if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                        return false;
                    }
                }
                gruppen++;
            }
        }
        // Without "::", exactly eight groups are needed. With it, the gap must stand for at least
        // one group, so at most seven groups may be written. For example, "1::" counts one group
        // and passes, while "1:2:3:4:5:6:7::8" counts eight and fails.
        return kurz < 0 ? gruppen == 8 : gruppen < 8;
    }

    /**
     * Im Internet routbarer Unicast? Brauchbar, aber nicht RFC 1918 (10/8, 172.16/12, 192.168/16),
     * Carrier-Grade NAT (100.64/10), der Nullblock, Multicast oder höher; bei IPv6 weder ULA noch Multicast.
     */
    public static boolean oeffentlich(String adresse) {
        // Anything not usable is also not public, so loopback and link-local need no second check
        // below.
        if (!brauchbar(adresse)) {
            return false;
        }
        String a = adresse.trim().toLowerCase(Locale.ROOT);
        int prozent = a.indexOf('%');
        if (prozent >= 0) {
            a = a.substring(0, prozent);
        }
        if (a.contains(":")) {
            return oeffentlichV6(a);
        }
        return oeffentlichV4(a);
    }

    private static boolean oeffentlichV4(String a) {
        // Invalid text, such as short or zero-padded forms, yields null and counts as not public.
        int[] o = oktette(a);
        if (o == null) {
            return false;
        }
        // Nicht routbar: Nullblock, RFC 1918, CGNAT, Multicast und darüber
        return !(o[0] == 10 || o[0] == 0
                || (o[0] == 172 && o[1] >= 16 && o[1] <= 31)
                || (o[0] == 192 && o[1] == 168)
                || (o[0] == 100 && o[1] >= 64 && o[1] <= 127)
                || o[0] >= 224);
    }

    /**
     * This is a test on the first characters of the lowercased text, with no syntax check, so any
     * text with a colon that does not start with "fc", "fd" or "ff" returns true.
     */
    private static boolean oeffentlichV6(String a) {
        // fc00::/7 (ULA) und ff00::/8 (Multicast); Linklocal fängt schon brauchbar ab
        return !(a.startsWith("fc") || a.startsWith("fd") || a.startsWith("ff"));
    }

    /**
     * Die zu veröffentlichende Adresse: die ausdrückliche Wahl, sonst die erste öffentliche der gemeldeten,
     * sonst die erste brauchbare, sonst keine.
     */
    public static List<String> veroeffentlicht(String wahl, String[] gemeldet) {
        // An explicit choice wins as given: it is only trimmed and lowercased, not validated or
        // filtered. The result always holds zero or one entry.
        if (wahl != null && !wahl.isBlank()) {
            return List.of(wahl.trim().toLowerCase(Locale.ROOT));
        }
        List<String> alle = brauchbar(gemeldet);
        for (String a : alle) {
            if (oeffentlich(a)) {
                return List.of(a);
            }
        }
        return alle.isEmpty() ? List.of() : List.of(alle.get(0));
    }

    /** fe80::/10: auf „fe“ folgt 8 bis b. */
    private static boolean istLinkLocalV6(String a) {
        if (!a.startsWith("fe")) {
            return false;
        }
        // A bare "fe" has no third character; the blank placeholder fails the range test, so it is
        // not link-local.
        char drittes = a.length() > 2 ? a.charAt(2) : ' ';
        return drittes >= '8' && drittes <= 'b';
    }

    /**
     * Netz- oder Einzeladresse: gültige Adresse nach {@link #gueltig}, optional `/präfix`, bei IPv6 bis
     * {@code /128}, bei IPv4 bis {@code /32}.
     */
    public static boolean gueltigMitPraefix(String wert) {
        if (wert == null) {
            return false;
        }
        String w = wert.trim();
        // Only the first '/' splits the value; a second slash ends up in the prefix text and fails
        // the digit check.
        int slash = w.indexOf('/');
        if (slash < 0) {
            return gueltig(w);
        }
        String basis = w.substring(0, slash);
        if (!gueltig(basis)) {
            return false;
        }
        String praefixText = w.substring(slash + 1);
        // Allowing at most three digits keeps parseInt far from overflow. Leading zeros are
        // accepted, so "/024" is read as 24.
        if (praefixText.isEmpty() || praefixText.length() > 3) {
            return false;
        }
        for (int i = 0; i < praefixText.length(); i++) {
            if (praefixText.charAt(i) < '0' || praefixText.charAt(i) > '9') {
                return false;
            }
        }
        int praefix = Integer.parseInt(praefixText);
        // The family comes from the base: a colon means IPv6 with up to 128 bits, otherwise IPv4
        // with up to 32. For example, "/33" fails on an IPv4 base but passes on an IPv6 one.
        int maxBits = basis.toLowerCase(Locale.ROOT).contains(":") ? 128 : 32;
        return praefix <= maxBits;
    }

    /**
     * Deckt das Netz (Adresse mit optionalem `/präfix`) oder die Einzeladresse die gegebene Adresse ab?
     * Beide müssen gültig und von derselben Adressfamilie sein; ohne Präfix zählt die ganze Adresse.
     */
    public static boolean deckt(String netzOderAdresse, String adresse) {
        if (netzOderAdresse == null || adresse == null) {
            return false;
        }
        String eintrag = netzOderAdresse.trim();
        String ziel = adresse.trim();
        int slash = eintrag.indexOf('/');
        String netzText = slash < 0 ? eintrag : eintrag.substring(0, slash);
        // Both sides pass gueltig first, so getByName below only sees literals and makes no DNS
        // query. The prefix is not checked here: non-digits raise NumberFormatException, and
        // out-of-range values are rejected by praefixPasst.
        if (!gueltig(netzText) || !gueltig(ziel)) {
            return false;
        }
        try {
            byte[] netz = InetAddress.getByName(netzText).getAddress();
            byte[] zielBytes = InetAddress.getByName(ziel).getAddress();
            // A mixed pair, such as an IPv4 network against an IPv6 address, gives 4 against 16
            // bytes and never matches.
            if (netz.length != zielBytes.length) {
                return false;
            }
            // Without a prefix all bits must match: 32 for IPv4 and 128 for IPv6.
            int praefix = slash < 0 ? netz.length * 8 : Integer.parseInt(eintrag.substring(slash + 1));
            return praefixPasst(netz, zielBytes, praefix);
        } catch (UnknownHostException | NumberFormatException e) {
            return false;
        }
    }

    /** Stimmen die ersten {@code bits} Bit beider Adressen überein? */
    private static boolean praefixPasst(byte[] a, byte[] b, int bits) {
        // Negative values, for example from "/-1", are rejected here.
        if (bits < 0 || bits > a.length * 8) {
            return false;
        }
        // For example, with 20 bits the first two bytes must be equal. The remainder of 4 then
        // gives the mask (255 << 4) & 0xff = 0xF0, so the high four bits of the third byte decide.
        int volleBytes = bits / 8;
        for (int i = 0; i < volleBytes; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        int rest = bits % 8;
        if (rest == 0) {
            return true;
        }
        int maske = (255 << (8 - rest)) & 0xff;
        return (a[volleBytes] & maske) == (b[volleBytes] & maske);
    }

}
