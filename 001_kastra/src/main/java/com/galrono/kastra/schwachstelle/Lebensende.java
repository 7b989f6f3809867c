/*
 * Looks up a fallback end-of-life date for a product branch in a fixed table keyed as
 * "product/branch". An unknown key gives null rather than an estimate. Map.ofEntries throws
 * IllegalArgumentException on a duplicate key while the class initialises, so a repeated entry
 * makes the whole class unusable.
 */
package com.galrono.kastra.schwachstelle;

import java.time.LocalDate;
import java.util.Map;

/**
 * Rückfalldaten zum Lebensende von Produktzweigen. Ein unbekannter Zweig liefert kein Datum.
 */
final class Lebensende {
    /** Zweig- und Produktende, ISO-Datum. */
    private static final Map<String, String> TABELLE = Map.ofEntries(
            // PHP
            Map.entry("php/7.0", "2019-01-10"),
            Map.entry("php/7.1", "2019-12-01"),
            Map.entry("php/7.2", "2020-11-30"),
            Map.entry("php/7.3", "2021-12-06"),
            Map.entry("php/7.4", "2022-11-28"),
            Map.entry("php/8.0", "2023-11-26"),
            Map.entry("php/8.1", "2025-12-31"),
            Map.entry("php/8.2", "2026-12-31"),
            Map.entry("php/8.3", "2027-12-31"),
            Map.entry("php/8.4", "2028-12-31"),
            // Node.js
            Map.entry("nodejs/16", "2023-09-11"),
            Map.entry("nodejs/18", "2025-04-30"),
            Map.entry("nodejs/20", "2026-04-30"),
            Map.entry("nodejs/22", "2027-04-30"),
            Map.entry("nodejs/24", "2028-04-30"),
            // Debian
            Map.entry("debian/11", "2026-08-31"),
            Map.entry("debian/12", "2028-06-30"),
            Map.entry("debian/13", "2030-06-30"),
            // Ubuntu
            Map.entry("ubuntu/20.04", "2025-05-31"),
            Map.entry("ubuntu/22.04", "2027-04-01"),
            Map.entry("ubuntu/24.04", "2029-04-25"));

    private Lebensende() {}

    /** Das Zweigende oder {@code null}, wenn der Zweig unbekannt ist. */
    static LocalDate rueckfall(String produkt, String zweig) {
        // The key must match exactly, case included: rueckfall("php", "8.1") finds "php/8.1",
        // while "PHP" or "8.1.2" give null. Keys use only the major version for nodejs,
        // major.minor for php, and two-part numbers such as 22.04 for ubuntu.
        String d = TABELLE.get(produkt + "/" + zweig);
        // LocalDate.parse expects ISO yyyy-MM-dd, and the stored text is parsed again on every
        // call.
        return d == null ? null : LocalDate.parse(d);
    }
}
