/*
 * Static helpers that read OOM-kill information from kernel log text and from a running kill
 * counter. neu turns two counter readings into the number of new kills. nurSubscription and
 * imSliceEinerSubscription decide from marker strings whether only a subscription's cgroup limit
 * was hit. prozess pulls out the killed process name.
 */
package com.galrono.kastra.alert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wertet OOM-Kills in den Kernel-Meldungen aus.
 */
public final class OomMeldung {

    /** {@code task=java}. */
    private static final Pattern TASK = Pattern.compile("task=([^,\\s]+)");
    /** {@code Killed process 4173 (java)}. */
    private static final Pattern KILLED = Pattern.compile("Killed process \\d+ \\(([^)]+)\\)");

    private OomMeldung() { }

    /**
     * Zaehlt nur Kills, die seit der letzten Pruefung hinzugekommen sind.
     *
     * <p>Ist der Zaehler nicht gestiegen, etwa weil er zurueckgesetzt wurde, ergibt das 0.
     *
     * @param vorher zuletzt gemeldeter Gesamtstand, {@code null} beim ersten Mal
     */
    public static long neu(Long vorher, long jetzt) {
        // Example: readings 3 then 5 give 2. The first call with null gives 0, so kills that
        // existed before the first check are never counted, and a counter that drops, say from 5
        // to 1, also gives 0.
        if (vorher == null || jetzt <= vorher) return 0;
        return jetzt - vorher;
    }

    /**
     * Traf der Kill nur die Cgroup einer Subscription, ohne globalen Speichermangel?
     */
    public static boolean nurSubscription(String zeilen) {
        if (zeilen == null) return false;
        // All checks search the whole text: the memcg constraint must appear, and any single
        // global marker anywhere makes the result false, even when the text mixes several kills.
        return zeilen.contains("CONSTRAINT_MEMCG")
            && !zeilen.contains("global_oom")
            && !zeilen.contains("CONSTRAINT_NONE")
            && !zeilen.contains("Out of memory");
    }

    /** Lag der beendete Prozess im Slice einer Subscription? */
    public static boolean imSliceEinerSubscription(String zeilen) {
        // Additionally needs the "kastra-sub" marker somewhere in the text; a null input stops at
        // nurSubscription.
        return nurSubscription(zeilen) && zeilen.contains("kastra-sub");
    }

    /** Welcher Prozess wurde beendet (falls erkennbar, sonst null). */
    public static String prozess(String zeilen) {
        if (zeilen == null || zeilen.isBlank()) return null;
        String treffer = null;
        // TASK is tried before KILLED, and within one pattern the last match wins, so the most
        // recent kill in the text is reported. KILLED is used only when no "task=" appears; with
        // both "task=php-fpm" and "Killed process 12 (java)", the result is "php-fpm".
        for (Pattern p : new Pattern[]{TASK, KILLED}) {
            Matcher m = p.matcher(zeilen);
            while (m.find()) treffer = m.group(1);
            if (treffer != null) break;
        }
        return treffer;
    }
}
