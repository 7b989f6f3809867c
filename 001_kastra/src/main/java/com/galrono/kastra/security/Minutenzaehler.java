/*
 * Counts hits per key in one-minute buckets and answers whether a key is still under its limit for
 * the current minute; netz turns a client address into such a key. All state is one concurrent map
 * from key to bucket, plus the minute of the last sweep, so erlaubt drops stale buckets at most
 * once per minute before it counts.
 */
package com.galrono.kastra.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Zaehlt Treffer je Schluessel innerhalb der laufenden Minute.
 *
 * Je Schluessel wird nur die aktuelle Minute aufgehoben; Eintraege aus vergangenen Minuten werden beim ersten
 * Aufruf einer neuen Minute verworfen.
 */
public final class Minutenzaehler {

    private record Fenster(long minute, AtomicInteger zaehler) {}

    /** Hoechstzahl gleichzeitig gefuehrter Schluessel. */
    private final int maxSchluessel;

    private final Map<String, Fenster> fenster = new ConcurrentHashMap<>();
    /**
     * Minute number of the last sweep. The compare-and-set on it lets only the first caller of a
     * new minute run removeIf.
     */
    private final AtomicLong aufgeraeumt = new AtomicLong();

    public Minutenzaehler(int maxSchluessel) {
        this.maxSchluessel = maxSchluessel;
    }

    /**
     * Zaehlt einen Treffer je Schluessel. Eine Grenze von null oder weniger heisst: nicht zaehlen, nie begrenzen.
     *
     * <p>Ist die Tabelle voll und der Schluessel neu, wird ohne {@code neuTrotzVoll} abgelehnt; mit
     * {@code neuTrotzVoll} wird der neue Schluessel trotzdem aufgenommen.
     */
    public boolean erlaubt(String schluessel, int grenze, boolean neuTrotzVoll) {
        if (grenze <= 0) return true;
        // Whole minutes since the epoch, e.g. 125_000 ms gives minute 2; any bucket with another
        // number is stale.
        long minute = System.currentTimeMillis() / 60_000;

        // Der Aufraeum-Schritt. Nur einer je neuer Minute, nur einer gleichzeitig.
        long zuletzt = aufgeraeumt.get();
        if (zuletzt != minute && aufgeraeumt.compareAndSet(zuletzt, minute)) {
            fenster.entrySet().removeIf(e -> e.getValue().minute() < minute);
        }

        // Volle Tabelle: neue Schluessel werden abgelehnt, bekannte zaehlen weiter.
        if (!neuTrotzVoll && fenster.size() >= maxSchluessel && !fenster.containsKey(schluessel)) {
            return false;
        }

        // compute swaps a bucket from an older minute for a fresh one atomically per key, so
        // concurrent calls for one key share one counter.
        Fenster aktuell = fenster.compute(schluessel, (k, alt) ->
                (alt == null || alt.minute() != minute) ? new Fenster(minute, new AtomicInteger()) : alt);
        // Refused calls still raise the counter. With grenze 3 the fourth call in a minute returns
        // false, and so does every later call until the minute changes.
        return aktuell.zaehler().incrementAndGet() <= grenze;
    }

    /**
     * Welches Netz zaehlt fuer eine Adresse?
     *
     * IPv4 jede Adresse fuer sich. IPv6 zusammengefasst auf die ersten vier Gruppen (/64).
     */
    public static String netz(String adresse) {
        if (adresse == null || adresse.isBlank()) return "?";
        if (!adresse.contains(":")) return adresse;
        // Die ersten vier Gruppen (/64). Loest keine ::-Verkuerzungen auf: an der ersten leeren Gruppe wird abgebrochen.
        String[] teile = adresse.split(":", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = 0; i < teile.length && n < 4 && !teile[i].isEmpty(); i++, n++) {
            sb.append(teile[i]).append(':');
        }
        // E.g. "2001:db8:1:2:3:4:5:6" gives "2001:db8:1:2:/64", while "fe80::1" stops at the empty
        // group and gives "fe80:/64".
        return sb.append("/64").toString();
    }
}
