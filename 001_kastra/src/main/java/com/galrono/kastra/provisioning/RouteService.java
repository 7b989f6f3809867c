/*
 * Validates a domain's requested proxy routes and writes them as route rows. speichern first
 * checks every request: context, target, upstream and Node settings. Only then does it delete the
 * routes no request claimed, and after that it updates or creates the rest. Container ports are
 * handed out and given back through PortService as a route gains or loses the container target.
 * Routes of the Node target get their port from the domain's Node settings, not from the row,
 * which effektiverPort and describe follow.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.NodeSettings;
import com.galrono.kastra.domain.PortAllocation;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.domain.VhostRoute;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.PortAllocationRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.repo.VhostRouteRepository;
import com.galrono.kastra.security.AccessScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Prüft und speichert die Routen einer Domain.
 */
@Service
public class RouteService {

    // ein Kontext beginnt mit "/" und trägt weder Leerzeichen noch Anführungszeichen
    private static final Pattern KONTEXT = Pattern.compile("^/[A-Za-z0-9._~/-]*$");
    /* Unter /.well-known liegt die Prüfdatei der Zertifikatserneuerung; eine Route dorthin
       würde die Ausstellung verhindern. */
    private static final String RESERVIERT = "/.well-known";

    private final VhostRouteRepository routes;
    /**
     * Allocates and releases container ports and the Node port; speichern and its helpers are the
     * only callers here.
     */
    private final PortService ports;
    private final VhostRepository vhosts;
    /**
     * Read only by eigenePorts to collect the ports of every domain in the subscription.
     */
    private final PortAllocationRepository portAllocations;
    private final AccessScope scope;

    public RouteService(VhostRouteRepository routes, PortService ports, VhostRepository vhosts,
                        PortAllocationRepository portAllocations, AccessScope scope) {
        this.routes = routes;
        this.ports = ports;
        this.vhosts = vhosts;
        this.portAllocations = portAllocations;
        this.scope = scope;
    }

    /**
     * Die Ports, die den Domains im selben Abo zugeteilt sind. Ohne Abo ist die Menge leer.
     */
    private Set<Integer> eigenePorts(Vhost vhost) {
        // A LinkedHashSet keeps the ports in the order the domains and their allocations were
        // read, and drops a port held twice.
        Set<Integer> offen = new LinkedHashSet<>();
        if (vhost.getSubscription() == null) return offen;
        // Each domain of the subscription costs one allocation query, so the number of queries
        // grows with the number of domains.
        for (Vhost v : vhosts.findBySubscriptionId(vhost.getSubscription().getId())) {
            for (PortAllocation a : portAllocations.findByVhostId(v.getId())) {
                offen.add(a.getPort());
            }
        }
        return offen;
    }

    /** Ein Wunsch, wie ihn die Oberfläche und das Skript übergeben. */
    public record Wunsch(Long id, String context, String targetKind, String upstream,
                         boolean stripPrefix, boolean websocket, Integer readTimeoutSeconds) {}

    public List<VhostRoute> liste(long vhostId) {
        return routes.findByVhostIdOrderByContextAsc(vhostId);
    }

    /**
     * Der Port, auf den eine Route wirklich zeigt. Eine Route für die Node-Anwendung nimmt den
     * Port aus den Node-Einstellungen.
     */
    public static Integer effektiverPort(VhostRoute r, Vhost vhost) {
        // A Node route ignores its own port column; with no Node settings the result is null, not
        // the row's port.
        if ("node".equals(r.getTargetKind())) {
            NodeSettings ns = vhost.getNodeSettings();
            return ns == null ? null : ns.getPort();
        }
        return r.getPort();
    }

    private static boolean istContainerDomain(Vhost vhost) {
        return "docker".equals(vhost.getRuntime());
    }

    public Map<String, Object> describe(VhostRoute r, Vhost vhost) {
        // nicht Map.of, die Werte können null sein
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.getId());
        m.put("context", r.getContext());
        m.put("targetKind", r.getTargetKind());
        // The effective port is reported, so a Node route shows the port from the Node settings.
        m.put("port", effektiverPort(r, vhost));
        m.put("upstream", r.getUpstream());
        m.put("stripPrefix", r.isStripPrefix());
        m.put("websocket", r.isWebsocket());
        m.put("readTimeoutSeconds", r.getReadTimeoutSeconds());
        return m;
    }

    /**
     * Bildet den Wunsch auf die Routen der Domain ab.
     *
     * Eine Route, deren Id mitkommt, bleibt dieselbe Zeile und behält ihren Port, solange das Ziel
     * gleich bleibt. Sonst wird sie über den Kontext gesucht. Bleibt die Liste auf einer
     * Container-Domain leer, entsteht eine Container-Route für "/". Was übrig bleibt, wird gelöscht.
     *
     * @param frischePorts nimmt jeden neu vergebenen Container-Port auf
     * @throws KastraException bei ungültigem Wunsch oder doppeltem Kontextpfad
     */
    public List<VhostRoute> speichern(Vhost vhost, List<Wunsch> wunsch, Set<Integer> frischePorts) {
        // The existing rows are read once and serve both for matching and for deciding what to
        // delete.
        List<VhostRoute> vorhanden = routes.findByVhostIdOrderByContextAsc(vhost.getId());
        // A null list with no existing routes goes on like an empty list. On a container domain
        // that creates the "/" route; elsewhere there is nothing to save.
        if (wunsch == null) {
            // Ein Aufruf ohne Liste lässt vorhandene Routen in Ruhe
            if (!vorhanden.isEmpty()) return vorhanden;
            wunsch = List.of();
        }
        // An empty list on a non-container domain reaches the delete loop with nothing kept, so
        // every existing route is removed.
        if (wunsch.isEmpty() && istContainerDomain(vhost)) {
            // Eine Container-Domain ohne Wunsch bekommt eine Route für die ganze Domain.
            wunsch = List.of(new Wunsch(null, "/", "container", null, false, false, null));
        }

        Map<Long, VhostRoute> nachId = new LinkedHashMap<>();
        Map<String, VhostRoute> nachKontext = new LinkedHashMap<>();
        for (VhostRoute r : vorhanden) {
            // Both maps index the same rows; the one used for a request depends on whether the
            // request carries an id.
            nachId.put(r.getId(), r);
            nachKontext.put(r.getContext(), r);
        }

        // Erst vollständig prüfen, dann erst etwas anfassen, damit ein einzelner Fehler nichts
        // halb geschrieben zurücklässt.
        List<Zuordnung> plan = new ArrayList<>();
        Set<String> gesehen = new LinkedHashSet<>();
        Set<Long> behalten = new LinkedHashSet<>();
        Set<Long> perId = new LinkedHashSet<>();
        for (Wunsch w : wunsch) {
            if (w.id() != null) perId.add(w.id());
        }
        for (Wunsch w : wunsch) {
            // A null or blank context becomes "/". Outside container domains this is then rejected
            // as the root path.
            String kontext = w.context() == null ? "" : w.context().trim();
            if (kontext.isEmpty()) kontext = "/";
            if (!KONTEXT.matcher(kontext).matches()) {
                throw KastraException.of(ErrorCode.ROUTE_CONTEXT_INVALID,
                        "Der Kontext \"" + kontext + "\" ist kein gültiger Pfad. Es wurde nichts gespeichert.")
                        .hint("Er beginnt mit \"/\" und enthält Buchstaben, Ziffern, Punkt, Bindestrich oder Unterstrich, zum Beispiel /api.");
            }
            if ("/".equals(kontext) && !istContainerDomain(vhost)) {
                /* Der Stammpfad gehört der Hauptanwendung; nur auf einer Container-Domain darf
                   eine Route ihn führen. */
                throw KastraException.of(ErrorCode.ROUTE_CONTEXT_ROOT,
                        "Der Pfad \"/\" gehört der Hauptanwendung der Domain. Es wurde nichts gespeichert.")
                        .hint("Trage einen Unterpfad wie /api ein. Soll die ganze Domain an eine Anwendung gehen, stelle die Laufzeitumgebung um.");
            }
            if (kontext.equals(RESERVIERT) || kontext.startsWith(RESERVIERT + "/")) {
                throw KastraException.of(ErrorCode.ROUTE_CONTEXT_RESERVED,
                        "Der Pfad \"" + kontext + "\" gehört Kastra. Es wurde nichts gespeichert.")
                        .hint("Unter /.well-known liegt die Prüfdatei für die Zertifikatserneuerung. Eine Route dorthin würde die Ausstellung verhindern.");
            }
            // Duplicates are compared after trimming, so " /api" and "/api" count as the same
            // path.
            if (!gesehen.add(kontext)) {
                throw KastraException.of(ErrorCode.ROUTE_CONTEXT_DUPLICATE,
                        "Der Kontext \"" + kontext + "\" ist zweimal vergeben. Es wurde nichts gespeichert.")
                        .hint("Zwei Routen auf denselben Pfad kann nginx nicht auseinanderhalten. Vergib je Pfad eine Route.");
            }

            String ziel = ziel(w, kontext);
            String upstream = null;
            if ("upstream".equals(ziel)) {
                // The upstream is normalised with the subscription's own ports and whether the
                // caller's scope sees everything; the normalised form is what gets stored.
                upstream = ProxyUpstream.normalize(w.upstream(), eigenePorts(vhost), scope.seesEverything());
                if (upstream.startsWith("unix:") && !w.stripPrefix()) {
                    throw KastraException.of(ErrorCode.PROXY_UPSTREAM_INVALID,
                            "Ein Unix-Socket als Ziel der Route " + kontext
                                    + " geht nur mit \"Präfix entfernen\". Es wurde nichts gespeichert.")
                            .hint("Schalte \"Präfix entfernen\" ein, oder gib das Ziel als Adresse mit Port an.");
                }
            }
            // Besides validating, this can allocate a Node port, so a later failure in this loop
            // can leave that allocation in place.
            if ("node".equals(ziel)) pruefeNode(vhost, kontext);

            // A request with an id matches only by id. If the id is unknown the result is null and
            // a new row is created, with no fallback to the context. Example: existing route 7 at
            // /api and request {id 7, "/v2"} renames route 7; request {null, "/api"} reuses route
            // 7 by its context only if no request claims route 7 by its id.
            VhostRoute bestand = w.id() != null ? nachId.get(w.id()) : nachKontext.get(kontext);
            if (w.id() == null && bestand != null && perId.contains(bestand.getId())) bestand = null;
            // Only matched rows survive; every row not listed here is deleted below.
            if (bestand != null) behalten.add(bestand.getId());
            plan.add(new Zuordnung(w, kontext, ziel, upstream, bestand));
        }

        // Entfallene Routen löschen; ein Container-Port geht dabei zurück.
        boolean geloescht = false;
        // Deletion runs after all checks, so a rejected request leaves every row untouched.
        for (VhostRoute weg : vorhanden) {
            if (!behalten.contains(weg.getId())) {
                // The container port is released before the row goes, while the row still holds
                // its target and port.
                gibPortZurueck(vhost, weg);
                routes.delete(weg);
                geloescht = true;
            }
        }
        // The deletes are written out before any save, so a surviving or new route can take over
        // the context of a removed one without meeting the old row.
        if (geloescht) routes.flush();

        List<VhostRoute> ergebnis = new ArrayList<>();
        for (Zuordnung z : plan) {
            VhostRoute route = z.bestand();
            if (route == null) {
                route = new VhostRoute();
                route.setVhostId(vhost.getId());
            } else if (!z.ziel().equals(route.getTargetKind())) {
                // Bei geändertem Ziel geht ein Container-Port zurück.
                gibPortZurueck(vhost, route);
                route.setPort(null);
            }
            route.setTargetKind(z.ziel());
            route.setUpstream(z.upstream());
            // New container rows, and rows that just switched to container, arrive here with a
            // null port and are allocated one. That port is also recorded in the caller's
            // frischePorts.
            if ("container".equals(z.ziel()) && route.getPort() == null) {
                route.setPort(ports.allocateContainerPort(vhost.getSubscription().getServer(), vhost));
                frischePorts.add(route.getPort());
            }
            // Node and upstream rows never keep a port column; the Node port lives in the Node
            // settings.
            if (!"container".equals(z.ziel())) route.setPort(null);
            route.setContext(z.kontext());
            route.setStripPrefix(z.wunsch().stripPrefix());
            route.setWebsocket(z.wunsch().websocket());
            // A missing, zero or negative timeout becomes 60; for example 0 gives 60 and 30 stays
            // 30.
            route.setReadTimeoutSeconds(z.wunsch().readTimeoutSeconds() != null
                    && z.wunsch().readTimeoutSeconds() > 0 ? z.wunsch().readTimeoutSeconds() : 60);
            ergebnis.add(routes.save(route));
        }
        /* Der Flush bringt eine Kollision der Kontextpfade hier zutage, damit sie als
           verständlicher Fehler gemeldet wird. */
        try {
            // This flush is where a context clash the loop could not see shows up. An example is
            // two existing routes swapping paths by id, where the first update meets the other row
            // still holding that path.
            routes.flush();
        } catch (DataIntegrityViolationException e) {
            throw KastraException.of(ErrorCode.ROUTE_CONTEXT_DUPLICATE,
                    "Zwei Routen zeigen auf denselben Kontextpfad. Es wurde nichts gespeichert.")
                    .hint("Wenn zwei Routen ihre Pfade tauschen sollen, speichere in zwei Schritten.")
                    .detail(e.getMostSpecificCause().getMessage());
        }
        return ergebnis;
    }

    private static String ziel(Wunsch w, String kontext) {
        // A null or blank target means container.
        String ziel = w.targetKind() == null || w.targetKind().isBlank()
                ? "container" : w.targetKind().trim();
        if (!"container".equals(ziel) && !"node".equals(ziel) && !"upstream".equals(ziel)) {
            throw KastraException.of(ErrorCode.ROUTE_TARGET_INVALID,
                    "Die Route " + kontext + " hat kein bekanntes Ziel (\"" + ziel + "\"). Es wurde nichts gespeichert.")
                    .hint("Möglich sind container, node und upstream.");
        }
        return ziel;
    }

    /**
     * Eine Route für die Node-Anwendung braucht deren Einstellungen. Fehlt dort der Port, vergibt
     * Kastra einen.
     */
    private void pruefeNode(Vhost vhost, String kontext) {
        NodeSettings ns = vhost.getNodeSettings();
        if (ns == null) {
            throw KastraException.of(ErrorCode.ROUTE_NODE_MISSING,
                    "Für " + vhost.getHostname() + " ist keine Node.js-Anwendung eingerichtet. Die Route "
                            + kontext + " wurde nicht gespeichert.")
                    .hint("Richte die Anwendung zuerst im Bereich \"Anwendung\" ein; den Port vergibt Kastra dabei selbst.");
        }
        // A missing port is allocated and written into the Node settings object, which every later
        // effektiverPort call reads.
        if (ns.getPort() == null) {
            ns.setPort(ports.allocate(vhost.getSubscription().getServer(), vhost, "node"));
        }
    }

    private void gibPortZurueck(Vhost vhost, VhostRoute route) {
        // Only container routes own a port here; a Node route's port belongs to the Node settings
        // and is never released by this method.
        if ("container".equals(route.getTargetKind()) && route.getPort() != null) {
            ports.releaseContainerPort(vhost.getId(), route.getPort());
        }
    }

}
