/*
 * Groups the immutable records of a load assessment. Kennzahl holds one metric with its two
 * thresholds and its level, Tag holds one period of the history and Vorschau holds one forecast
 * sentence. Node is the full result for a single server, and Gesamt is the overall report that
 * nests the Node list. The records only carry values; the one piece of logic is Stufe.schlechtere,
 * which combines two levels into the worse one, so a level can be folded from several metrics.
 */
package com.galrono.kastra.auslastung;

import java.util.List;

/**
 * Datentypen der Auslastungs-Bewertung: Kennzahlen, Tagesverlauf, Vorschau,
 * Bewertung je Node und im Ganzen.
 */
public final class Befund {

    /**
     * The private constructor keeps the holder class from being instantiated; only its nested
     * types are used.
     */
    private Befund() {
    }

    /** Stufe einer Kennzahl. */
    public enum Stufe {
        /**
         * Declaration order is the severity order that schlechtere relies on: AUSREICHEND is
         * lowest and ENG highest. UNBEKANNT sits last but is handled separately, so reordering
         * these constants changes every comparison.
         */
        AUSREICHEND, BEOBACHTEN, ENG, UNBEKANNT;

        /** Die schlechtere der beiden Stufen; {@code UNBEKANNT} weicht jeder bekannten Stufe. */
        public Stufe schlechtere(Stufe andere) {
            // UNBEKANNT is checked first because its ordinal is the largest and would otherwise
            // win every comparison. BEOBACHTEN.schlechtere(UNBEKANNT) therefore stays BEOBACHTEN,
            // and UNBEKANNT results only when both sides are UNBEKANNT.
            if (this == UNBEKANNT) {
                return andere;
            }
            // This mirrors the check above, so the result does not depend on which side is
            // unknown: ENG.schlechtere(UNBEKANNT) is ENG.
            if (andere == UNBEKANNT) {
                return this;
            }
            // Equal levels return this; otherwise the higher ordinal wins, so
            // BEOBACHTEN.schlechtere(ENG) and ENG.schlechtere(BEOBACHTEN) both give ENG.
            return ordinal() >= andere.ordinal() ? this : andere;
        }
    }

    /**
     * Eine messbare Kennzahl, auf der die Empfehlung ruht.
     *
     * @param schluessel   stabiler Maschinenname
     * @param name         die Kennzahl auf Deutsch
     * @param wert         Kennzahl in {@code einheit}
     * @param einheit      Einheit des Werts
     * @param beobachtenAb Schwelle zur Stufe Beobachten
     * @param engAb        Schwelle zur Stufe Eng
     * @param stufe        die Stufe der Kennzahl
     * @param text         der Satz fuer den Bericht
     */
    public record Kennzahl(String schluessel, String name, double wert, String einheit,
            double beobachtenAb, double engAb, Stufe stufe, String text) {
    }

    /**
     * Ein Eintrag des Verlaufs.
     *
     * @param tag          Kennung des Zeitabschnitts
     * @param cpuMittel    Mittel der CPU-Auslastung
     * @param cpuSpitze    Spitze der CPU-Auslastung
     * @param lastSpitze   hoechste Last pro Kern
     * @param ramSpitze    hoechste Speicherauslastung
     * @param iowaitMittel IO-Wait im Mittel
     * @param swapBytes    belegter Swap
     * @param platteSpitze hoechste Plattenauslastung
     * @param anfragen     Anfragen in diesem Abschnitt
     * @param bytes        Antwort-Bytes in diesem Abschnitt
     */
    public record Tag(String tag, double cpuMittel, double cpuSpitze, double lastSpitze,
            double ramSpitze, double iowaitMittel, long swapBytes, double platteSpitze, long anfragen, long bytes) {
    }

    /**
     * Der Blick voraus.
     *
     * @param tage Abstand zu heute in Kalendertagen
     * @param text der Satz fuer den Bericht
     */
    public record Vorschau(int tage, String text) {
    }

    /**
     * Die Bewertung eines einzelnen Node.
     *
     * @param serverId      der Node
     * @param status        Status des Node
     * @param platteBytes   Plattenvolumen des Node
     * @param stunden       belegte Stundentoepfe im Fenster
     * @param stufe         die Stufe dieses Node
     * @param begruendung   Saetze fuer den Befund
     * @param kennzahlen    die Kennzahlen des Node
     * @param verlauf       der Verlauf dieses Node
     * @param vorschau      der Blick voraus fuer diesen Node
     * @param anfragen      HTTP-Anfragen dieses Node
     * @param anfragenTrend relativer Anfragen-Trend (0,25 = +25 %)
     */
    public record Node(long serverId, String hostname, String label, String status, int kerne, long ramBytes,
            long platteBytes, int stunden, Stufe stufe, List<String> begruendung,
            List<Kennzahl> kennzahlen, List<Tag> verlauf, List<Vorschau> vorschau,
            long anfragen, double anfragenTrend) {
    }

    /**
     * Der Bericht im Ganzen.
     *
     * @param von            Beginn des Zeitraums
     * @param bis            Ende des Zeitraums
     * @param tage           Laenge des Zeitraums in Tagen
     * @param nodeAnzahl     Anzahl der bewerteten Nodes
     * @param kerne          Kerne der bewerteten Nodes
     * @param ramBytes       Speicher dieser Nodes
     * @param platteBytes    Plattenvolumen dieser Nodes
     * @param stufe          die Gesamtstufe
     * @param empfehlung     der Empfehlungssatz
     * @param begruendung    Saetze der Begruendung
     * @param kennzahlen     die Kennzahlen im Ganzen
     * @param verlauf        der Verlauf im Ganzen
     * @param anfragen       HTTP-Anfragen im Ganzen
     * @param anfragenTrend  relativer Anfragen-Trend (0,25 = +25 %, -0,1 = -10 %)
     * @param ausfallreserve Reserve bei Ausfall eines Node, oder {@code null}
     * @param ausfallNode    zugehoeriger Node-Hinweis
     * @param nodes          die Bewertungen je Node
     */
    public record Gesamt(String von, String bis, int tage, int nodeAnzahl, int kerne,
            long ramBytes, long platteBytes, Stufe stufe, String empfehlung, List<String> begruendung,
            List<Kennzahl> kennzahlen, List<Tag> verlauf, long anfragen, double anfragenTrend,
            Double ausfallreserve, String ausfallNode, List<Node> nodes) {
    }
}
