/*
 * Builds one map per node listed by KomponentenController, keyed by the server ID as a string.
 * Connected nodes are queried through NodeAufrufe and their inventory is reduced by a selection
 * function, while other nodes get an empty map. alle keeps the whole inventory, and widersprueche
 * keeps only that entry.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * Je verbundenem Node der gemeldete Bestand, parallel über {@link NodeAufrufe}
 * mit fester Frist abgefragt. Unverbundene Nodes werden nicht abgefragt und
 * erscheinen mit leerer Map.
 */
@Component
public class BestandJeNode {

    /** Zweites Argument an {@code bestandVon} je Knoten. */
    private static final int ZEITLIMIT = 8;

    /** Frist der Knoten-Aufrufe. */
    private static final Duration FRIST = Duration.ofSeconds(20);

    /** Breite je Knoten, an NodeAufrufe übergeben. */
    private static final int BREITE_JE_NODE = 1;

    private final KomponentenController komponenten;
    private final ApplyService apply;
    private final NodeAufrufe nodeAufrufe;

    public BestandJeNode(KomponentenController komponenten, ApplyService apply,
                         NodeAufrufe nodeAufrufe) {
        this.komponenten = komponenten;
        this.apply = apply;
        this.nodeAufrufe = nodeAufrufe;
    }

    /**
     * Bestand jedes Node, Schlüssel ist die Server-ID als String.
     * Unverbundene oder fehlerhafte Knoten → {@code {}}.
     */
    public Map<String, Map<String, Object>> alle() {
        return sammeln(bestand -> bestand);
    }

    /**
     * Je Knoten nur der Eintrag {@code widersprueche}, sofern vorhanden.
     */
    public Map<String, Map<String, Object>> widersprueche() {
        return sammeln(bestand -> {
            Object liste = bestand.get("widersprueche");
            // A node whose inventory has no widersprueche entry yields an empty map rather than
            // being left out.
            if (liste == null) return Map.of();
            Map<String, Object> teil = new LinkedHashMap<>();
            teil.put("widersprueche", liste);
            return teil;
        });
    }

    /**
     * Gemeinsamer Kern: je verbundenem Knoten eine
     * {@link KomponentenController.Nodedaten}, eine Bestandsabfrage und die Auswahl.
     */
    private Map<String, Map<String, Object>> sammeln(
            Function<Map<String, Object>, Map<String, Object>> auswahl) {
        Map<Long, List<KomponentenController.Nodedaten>> jeNode = new LinkedHashMap<>();
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        // Each Nodedaten goes into its own singleton list, and a second entry with the same
        // serverId would replace the first in jeNode.
        for (KomponentenController.Nodedaten n : komponenten.alleNodedaten()) {
            if (!apply.verbunden(n.serverId())) {
                // Unconnected nodes still appear in the result with an empty map, so callers see
                // every listed node.
                out.put(String.valueOf(n.serverId()), Map.of());
                continue;
            }
            jeNode.put(n.serverId(), List.of(n));
        }
        // Anfragen je Node parallel, mit Frist FRIST.
        Map<String, Map<String, Object>> ergebnis = nodeAufrufe.ausfuehren(jeNode,
                n -> String.valueOf(n.serverId()),
                n -> {
                    Map<String, Object> bestand = komponenten.bestandVon(n, ZEITLIMIT);
                    // A result containing nodeFehler becomes an empty map before the selection
                    // runs, so auswahl only ever sees successful inventories.
                    return bestand.containsKey("nodeFehler")
                            ? Map.of() // Abruf gescheitert
                            : auswahl.apply(bestand);
                },
                e -> Map.of(), BREITE_JE_NODE, FRIST);
        // Query results are added after the unconnected entries. The exception handler passed
        // above also yields an empty map, so a failing node looks the same as an unconnected one.
        out.putAll(ergebnis);
        return out;
    }
}
