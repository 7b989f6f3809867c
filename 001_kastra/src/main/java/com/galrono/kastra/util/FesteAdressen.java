/*
 * Keeps a static table of fixed hostname-to-address entries and answers lookups from it. The
 * resolver provider calls fuer() for every name it is asked about, so entries installed by setzen
 * apply to later lookups. setzen parses every address through literal(), keys each entry by its
 * trimmed lowercase host, and swaps in an immutable copy, so readers see either the old table or
 * the new one, never a half-filled one. literal() and privat() also work on their own, on address
 * text.
 */
package com.galrono.kastra.util;

import java.net.InetAddress;
import java.security.Security;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Feste Hostname-Zuordnungen, die {@link FesteAdressenProvider} vor dem eingebauten Resolver befragt.
 *
 * <p>Bewusst schmal: eine feste Tabelle, die {@link #setzen} als Ganzes austauscht.
 */
public final class FesteAdressen {

    /** Literaladressen je kleingeschriebenem Hostnamen, roh als 4 oder 16 Byte. Volatil, weil
     *  {@link #setzen} die Tabelle zur Laufzeit austauscht. */
    private static volatile Map<String, byte[]> namen = Map.of();

    private FesteAdressen() {
    }

    /**
     * Übernimmt die feste Tabelle. Einträge ohne Hostnamen oder ohne gültiges Adressliteral fallen weg.
     */
    public static void setzen(Map<String, String> hostZuAdresse) {
        // The new table is built in a fresh map and published at the end with one volatile write,
        // so a lookup running meanwhile keeps using the previous table. Hosts that are equal after
        // lowercasing, such as "Host" and "host", keep whichever entry forEach visits last.
        Map<String, byte[]> neu = new HashMap<>();
        hostZuAdresse.forEach((host, adresse) -> {
            byte[] roh = literal(adresse);
            if (host != null && !host.isBlank() && roh != null) {
                neu.put(host.trim().toLowerCase(Locale.ROOT), roh);
            }
        });
        namen = Map.copyOf(neu);
    }

    /**
     * Die feste Adresse zu einem Hostnamen, null wenn die Tabelle ihn nicht kennt.
     */
    public static InetAddress fuer(String host) {
        if (host == null) {
            return null;
        }
        // Keys are normalized the same way as in setzen, so the case of the queried name and any
        // blanks around it do not matter.
        byte[] roh = namen.get(host.trim().toLowerCase(Locale.ROOT));
        if (roh == null) {
            return null;
        }
        try {
            // getByAddress keeps the queried host string as the address's name and makes no
            // network query.
            return InetAddress.getByAddress(host, roh);
        } catch (Exception e) {
            return null; // Unerreichbar bei gültigen 4/16-Byte-Längen, die literal() erzwingt
        }
    }

    /**
     * Fehlgeschlagene Auflösungen nicht zwischenspeichern. Gesetzt wird nur, wenn der Betrieb nicht selbst
     * {@code -Dsun.net.inetaddr.negative.ttl} vorgibt.
     */
    public static void fehlschlaegeNichtMerken() {
        // A negative-cache TTL of 0 makes the JVM retry each failed lookup instead of remembering
        // the failure. The security property is left alone when the system property is set, so the
        // operator's value wins.
        if (System.getProperty("sun.net.inetaddr.negative.ttl") == null) {
            Security.setProperty("networkaddress.cache.negative.ttl", "0");
        }
    }

    /** Anzahl eingetragener Namen. */
    public static int anzahl() {
        return namen.size();
    }

    /** Adressliteral als rohe 4- oder 16-Byte-Form, null wenn es keines ist. */
    public static byte[] literal(String adresse) {
        if (adresse == null) {
            return null;
        }
        String a = adresse.trim();
        if (a.startsWith("[") && a.endsWith("]")) {
            a = a.substring(1, a.length() - 1); // [2001:db8::1], die Schreibweise aus URLs
        }
        if (a.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            String[] teile = a.split("\\.");
            byte[] out = new byte[4];
            for (int i = 0; i < 4; i++) {
                int v = Integer.parseInt(teile[i]);
                if (v > 255) {
                    return null;
                }
                // The cast keeps the low eight bits, so 200 is stored as the signed byte -56;
                // privat() masks with 0xFF to read it back as 200.
                out[i] = (byte) v;
            }
            return out;
        }
        // Only text that contains a colon and consists of hex digits, colons and dots reaches
        // InetAddress, which parses a literal without a DNS query. A result that is not 16 bytes,
        // such as the 4-byte address the JDK returns for an IPv4-mapped form, is rejected.
        if (a.contains(":") && a.matches("[0-9A-Fa-f:.]+")) {
            try {
                byte[] roh = InetAddress.getByName(a).getAddress(); // Literal, keine Auflösung
                return roh.length == 16 ? roh : null;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** Privat-, CGNAT- oder Unique-Local-Adresse? */
    public static boolean privat(String adresse) {
        byte[] b = literal(adresse);
        if (b == null) {
            return false;
        }
        if (b.length == 4) {
            // The masks turn the signed Java bytes into values from 0 to 255 before the range
            // comparisons.
            int a0 = b[0] & 0xFF;
            int a1 = b[1] & 0xFF;
            return a0 == 10
                    || (a0 == 172 && a1 >= 16 && a1 <= 31)
                    || (a0 == 192 && a1 == 168)
                    || (a0 == 100 && a1 >= 64 && a1 <= 127); // CGNAT, 100.64.0.0/10
        }
        // Any byte array reaching this line has 16 bytes, so it is IPv6. The mask 0xFE keeps the
        // top seven bits, so first bytes 0xFC and 0xFD both count.
        return (b[0] & 0xFE) == 0xFC; // fc00::/7: unique local
    }

}
