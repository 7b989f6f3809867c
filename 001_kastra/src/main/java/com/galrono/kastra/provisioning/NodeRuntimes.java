/*
 * Reads which runtime versions a server offers from its facts JSON. `versionen` takes the
 * "runtimes" array, keeps entries whose "type" equals the requested kind, collects the non-blank
 * versions without duplicates, and sorts them newest first by a numeric key from
 * `sortierschluessel`. Stateless apart from one shared ObjectMapper.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.domain.Server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Welche Runtimes ein Server laut seinen Facts anbietet.
 */
public final class NodeRuntimes {

    /**
     * One shared mapper for all calls; it is only used for reading.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Runtime-Typ PHP. */
    public static final String PHP = "RUNTIME_PHP";

    /** Runtime-Typ Node. */
    public static final String NODE = "RUNTIME_NODE";

    private NodeRuntimes() {
    }

    /**
     * Die Versionen einer Runtime-Art laut den Facts des Servers, ohne Doppelte, neueste zuerst.
     * Leer, wenn es keine Facts gibt oder sie sich nicht lesen lassen.
     */
    public static List<String> versionen(Server server, String typ) {
        // LinkedHashSet drops duplicate versions and keeps them in first-seen order.
        Set<String> roh = new LinkedHashSet<>();
        if (server != null && server.getFacts() != null && !server.getFacts().isBlank()) {
            try {
                // A missing "runtimes" key gives a missing node; iterating it yields nothing, so
                // the result is an empty list.
                JsonNode runtimes = JSON.readTree(server.getFacts()).path("runtimes");
                for (JsonNode r : runtimes) {
                    // The type must match exactly, for example NODE ("RUNTIME_NODE"); an entry
                    // without a type reads as blank and is skipped.
                    if (!typ.equals(r.path("type").asText(""))) {
                        continue;
                    }
                    String version = r.path("version").asText("");
                    if (!version.isBlank()) {
                        roh.add(version);
                    }
                }
            } catch (Exception e) {
                // Unlesbare Facts: eben keine Auswahl.
                return List.of();
            }
            List<String> out = new ArrayList<>(roh);
            // The sort is stable, so versions with equal keys keep their first-seen order after
            // reversing.
            out.sort(Comparator.comparing(NodeRuntimes::sortierschluessel).reversed());
            return out;
        }
        return List.of();
    }

    /**
     * Numerischer Sortierschlüssel aus den führenden Ziffern der ersten drei Punktteile, damit
     * {@code "24.10.0"} höher zählt als {@code "24.4.1"}.
     */
    private static long sortierschluessel(String version) {
        long wert = 0;
        String[] teile = version.split("\\.", 3);
        for (int n = 0; n < 3; n++) {
            String teil = n < teile.length ? teile[n] : "";
            long zahl = 0;
            for (int i = 0; i < teil.length() && Character.isDigit(teil.charAt(i)); i++) {
                zahl = zahl * 10 + (teil.charAt(i) - '0');
            }
            // Each part takes six decimal places. "24.10.0" gives 24000010000000 and "24.4.1"
            // gives 24000004000001, so 24.10 sorts above 24.4.
            wert = wert * 1_000_000 + zahl;
        }
        return wert;
    }
}
