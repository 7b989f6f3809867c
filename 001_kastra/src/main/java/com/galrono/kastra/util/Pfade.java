/*
 * Normalizes a user-supplied relative path and returns it together with a reason when it has to be
 * refused; callers use the path only when istGut() is true.
 */
package com.galrono.kastra.util;

/**
 * <b>Pfadvalidierung</b> für relative Pfade: Backslashes werden zu Schrägstrichen, führende, abschließende
 * und mehrfache Schrägstriche fallen weg. Abgewiesen werden Steuerzeichen sowie die Bestandteile
 * <code>.</code> und <code>..</code> und leere Bestandteile, jeweils nur als ganzer Bestandteil.
 */
public final class Pfade {

    private Pfade() {
    }

    /** {@code problem == null}: der bereinigte Pfad ist zu verwenden. */
    public record Befund(String pfad, String problem) {
        public boolean istGut() {
            return problem == null;
        }
    }

    public static Befund relativ(String eingabe) {
        // A null input is treated as empty and, like input made only of slashes, yields a good
        // empty path.
        String p = eingabe == null ? "" : eingabe.trim().replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        // Runs after the outer slashes are trimmed; for example, "a//b\\c/" becomes "a/b/c".
        p = p.replaceAll("/{2,}", "/");
        // The check runs on the normalized text, so a refused Befund still carries the cleaned
        // path for messages.
        if (p.chars().anyMatch(Character::isISOControl)) {
            return new Befund(p, "Steuerzeichen im Pfad");
        }
        if (p.isEmpty()) {
            return new Befund("", null);
        }
        for (String teil : p.split("/")) {
            // isBlank also refuses parts made only of spaces, as in "a/ /b", while parts like
            // "..." or ".hidden" are allowed.
            if (teil.equals(".") || teil.equals("..") || teil.isBlank()) {
                return new Befund(p, "Unzulässiger Pfadbestandteil: " + teil);
            }
        }
        return new Befund(p, null);
    }
}
