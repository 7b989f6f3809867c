/*
 * Records failed panel logins per client address and bans an address on every server once it
 * reaches SCHWELLE failures within FENSTER. fehlversuch appends a timestamp to the address's
 * deque, drops entries that have left the window and counts the rest. When the threshold is
 * reached, the address is removed from the table and then banned through FirewallController on
 * each server from the repository. aufraeumen keeps the table bounded and only runs once the map
 * has grown past MAX_ADRESSEN.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.api.FirewallController;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.ServerRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Sperrt eine Adresse von selbst, die das Panel immer wieder mit falschen Anmeldedaten probiert.
 *
 * Ab {@link #SCHWELLE} Fehlschlaegen innerhalb von {@link #FENSTER} setzt Kastra die Sperre auf allen Nodes.
 *
 * Die Tabelle der Fehlversuche ist auf {@link #MAX_ADRESSEN} Adressen begrenzt. Wird sie ueberschritten, werden
 * zuerst abgelaufene Eintraege verworfen, danach die aeltesten; das wird als Warnung protokolliert.
 */
@Service
public class PanelBan {

    private static final Logger log = LoggerFactory.getLogger(PanelBan.class);

    /** Fehlversuche, ab denen gesperrt wird. */
    private static final int SCHWELLE = 5;
    /** Zeitraum, in dem die Fehlversuche zaehlen. */
    private static final Duration FENSTER = Duration.ofMinutes(15);
    /** Hoechstzahl gefuehrter Adressen. */
    private static final int MAX_ADRESSEN = 10_000;

    /**
     * Maps each address to its failure times, oldest first. Each deque is guarded by synchronizing
     * on itself, because ArrayDeque is not thread-safe.
     */
    private final Map<String, Deque<Instant>> versuche = new ConcurrentHashMap<>();
    private final FirewallController firewall;
    private final ServerRepository servers;

    public PanelBan(FirewallController firewall, ServerRepository servers) {
        this.firewall = firewall;
        this.servers = servers;
    }

    /**
     * Verbucht eine abgelehnte Anmeldung fuer die Adresse der Anfrage und sperrt sie, sobald die Schwelle erreicht ist.
     */
    public void fehlversuch(HttpServletRequest request, String username) {
        String adresse = ClientAdresse.von(request);
        if (adresse == null || adresse.isBlank()) return;
        Instant jetzt = Instant.now();

        Deque<Instant> fenster = versuche.computeIfAbsent(adresse, k -> new ArrayDeque<>());
        int anzahl;
        synchronized (fenster) {
            fenster.addLast(jetzt);
            var it = fenster.iterator();
            while (it.hasNext() && it.next().isBefore(jetzt.minus(FENSTER))) it.remove();
            anzahl = fenster.size();
        }

        if (versuche.size() > MAX_ADRESSEN) aufraeumen(jetzt);

        if (anzahl < SCHWELLE) return;
        // Removing the entry restarts the count at zero, so the next ban attempt for this address
        // needs SCHWELLE new failures.
        versuche.remove(adresse);

        String zeile = anzahl + " fehlgeschlagene Anmeldungen am Panel in " + FENSTER.toMinutes()
                + " Minuten, zuletzt für den Benutzernamen \"" + (username == null ? "" : username) + "\"";
        int gesperrt = 0;
        // Each server is tried on its own. A failure is logged and the loop goes on, so one node
        // that cannot be reached does not stop the ban on the others.
        for (Server server : servers.findAll()) {
            try {
                firewall.banAutomatically(server.getId(), adresse, "panel", "Panel-Anmeldung fehlgeschlagen", zeile);
                gesperrt++;
            } catch (RuntimeException e) {
                log.warn("Sperre fuer {} auf Node {} fehlgeschlagen: {}", adresse, server.getId(), e.getMessage());
            }
        }
        if (gesperrt == 0) {
            log.error("Adresse {} konnte auf keinem Node gesperrt werden. Der Schutz gegen wiederholte Anmeldeversuche greift nicht.", adresse);
        }
    }

    /**
     * Vergisst, was aelter als das Fenster ist, und haelt die Tabelle unter {@link #MAX_ADRESSEN}.
     *
     * <p>Reicht das Verwerfen abgelaufener Eintraege nicht, werden die Adressen mit dem aeltesten letzten Versuch
     * verworfen, bis die Haelfte von {@link #MAX_ADRESSEN} uebrig ist.
     */
    private void aufraeumen(Instant jetzt) {
        Instant grenze = jetzt.minus(FENSTER);
        // First pass: drop addresses whose newest failure is older than the window, and any with
        // an empty deque.
        versuche.entrySet().removeIf(e -> {
            Deque<Instant> d = e.getValue();
            synchronized (d) {
                return d.isEmpty() || d.peekLast().isBefore(grenze);
            }
        });
        if (versuche.size() <= MAX_ADRESSEN) return;

        // Reicht nicht: aelteste raus.
        versuche.entrySet().stream()
                .sorted(Comparator.comparing(e -> {
                    Deque<Instant> d = e.getValue();
                    synchronized (d) {
                        return d.isEmpty() ? Instant.EPOCH : d.peekLast();
                    }
                }))
                .limit(versuche.size() - MAX_ADRESSEN / 2L)
                .map(java.util.Map.Entry::getKey)
                .toList()
                .forEach(versuche::remove);
        log.warn("Mehr als {} Adressen mit Fehlversuchen: die aeltesten wurden verworfen. Das sieht nach einem "
                + "verteilten Rateversuch aus.", MAX_ADRESSEN);
    }
}
