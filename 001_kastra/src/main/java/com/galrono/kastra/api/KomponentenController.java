/*
 * Admin-only endpoints that read, install and control software components on one node. Reading
 * sends COMMAND_COMPONENT_STATUS to the node, parses its JSON reply, and compares every component
 * that is not running with the panel's intent (assigned roles and service switches), producing
 * readable contradictions. Node lookups run in short read-only transactions through the self
 * proxy, which copies the entity into the Nodedaten record. The slow node calls then run outside
 * any transaction. Installing queues an install job followed by a full apply, and control runs
 * synchronously and returns the node's answer.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// Self-Injection (ObjectProvider), damit @Transactional der eigenen Methoden greift.
@RestController
@RequestMapping("/api/v1/nodes/{serverId}/komponenten")
@PreAuthorize("hasRole('ADMIN')")
public class KomponentenController {

    /**
     * Time limit for status reads, passed to apply.run, whose parameter is the limit in seconds.
     */
    private static final int LESEN_TIMEOUT = 120;
    private static final int STEUERN_TIMEOUT = 300;
    /**
     * Time limit handed to the asynchronous install command.
     */
    private static final int EINRICHTEN_TIMEOUT = 1800;

    private final ServerRepository servers;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final ObjectProvider<KomponentenController> self;
    /**
     * Parses the node's JSON replies into plain maps and lists.
     */
    private final ObjectMapper json = new ObjectMapper();

    public KomponentenController(ServerRepository servers, ApplyService apply, AuditService audit,
                                 CurrentUser currentUser, ObjectProvider<KomponentenController> self) {
        this.servers = servers;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.self = self;
    }

    /** Die Panel-Daten eines Nodes (Rollen und Dienst-Schalter), losgeloest von der Entity. */
    public record Nodedaten(long serverId, String hostname, Set<String> rollen,
                            boolean firewall, boolean clamav, boolean ftp, boolean crowdsec, boolean mail) {}

    /** Transaktionaler Node-Lookup - liefert reine Daten; der Node selbst wird danach ausserhalb der Transaktion gefragt. */
    @Transactional(readOnly = true)
    public Nodedaten vorbereiten(long serverId) {
        // Throws NOT_FOUND for an unknown id; null roles become an empty set, and the roles are
        // copied while the transaction is still open.
        Server s = server(serverId);
        return new Nodedaten(serverId, s.getHostname(),
                s.getRoles() == null ? Set.of() : Set.copyOf(s.getRoles()),
                s.isFirewallEnabled(), s.isAvEnabled(), s.isFtpEnabled(), s.isCrowdsecEnabled(), s.isMailEnabled());
    }

    @GetMapping
    public Map<String, Object> bestand(@PathVariable long serverId) {
        // The lookup runs in its own transaction; the node query in bestandVon runs after it has
        // ended.
        return bestandVon(self.getObject().vorbereiten(serverId));
    }

    // Zustand der Komponenten plus Widersprueche ("gewuenscht, aber nicht da")
    // gegen das Panel-Soll (Rolle, Dienst-Schalter).
    public Map<String, Object> bestandVon(Nodedaten node) {
        // Uses the standard read limit of LESEN_TIMEOUT seconds.
        return bestandVon(node, LESEN_TIMEOUT);
    }

    /** Die Panel-Daten aller Nodes - transaktional, damit die Rollen geladen werden koennen. */
    @Transactional(readOnly = true)
    public List<Nodedaten> alleNodedaten() {
        List<Nodedaten> out = new ArrayList<>();
        for (var s : servers.findAll()) {
            // Each server is converted inside the transaction, so the roles collection can still
            // be loaded.
            out.add(new Nodedaten(s.getId(), s.getHostname(),
                    s.getRoles() == null ? Set.of() : Set.copyOf(s.getRoles()),
                    s.isFirewallEnabled(), s.isAvEnabled(), s.isFtpEnabled(), s.isCrowdsecEnabled(), s.isMailEnabled()));
        }
        return out;
    }

    /** Wie {@link #bestandVon(Nodedaten)}, aber mit eigenem Zeitlimit fuer die Abfrage des Nodes. */
    public Map<String, Object> bestandVon(Nodedaten node, int zeitlimitSekunden) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("serverId", node.serverId());
        out.put("hostname", node.hostname());
        // Converts the role set to a list for the response; the set's order is kept as it is.
        out.put("rollen", List.copyOf(node.rollen()));

        Map<String, Object> antwort;
        try {
            // A blank payload is treated as {} so an empty answer yields no components rather than
            // a parse error.
            String payload = apply.run(node.serverId(), CommandType.COMMAND_COMPONENT_STATUS, Map.of(),
                    zeitlimitSekunden).getPayload().toString(StandardCharsets.UTF_8);
            // Any failure of the call or the parse lands in the catch below.
            antwort = json.readValue(payload.isBlank() ? "{}" : payload, Map.class);
        } catch (Exception e) {
            // Node nicht lesbar: nur der Fehler, keine Komponenten und keine Widersprueche.
            out.put("nodeFehler", ServerController.nodeFehler(e));
            // Both lists are still present, so the response has the same keys whether or not the
            // node answered.
            out.put("komponenten", List.of());
            out.put("widersprueche", List.of());
            return out;
        }

        // A missing komponenten key yields an empty list, and then there are no contradictions
        // either.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> komponenten = (List<Map<String, Object>>)
                antwort.getOrDefault("komponenten", List.of());
        out.put("komponenten", komponenten);
        out.put("widersprueche", widersprueche(node, komponenten));
        return out;
    }

    /**
     * Richtet eine Komponente ein: {@code COMMAND_COMPONENT_INSTALL} auf dem
     * Node, anschliessend ein Gesamt-Apply. Namen, die der Node nicht kennt,
     * werden vorher mit Hinweis abgewiesen; liefert der Node seinen Status
     * gerade nicht, entfaellt diese Gegenprobe.
     */
    @Transactional
    @PostMapping("/{name}")
    public Map<String, Object> einrichten(@PathVariable long serverId, @PathVariable String name) {
        // The node is loaded first, so an unknown node fails with NOT_FOUND before the name is
        // checked.
        Server server = server(serverId);
        // Normalised before validation: " Nginx " becomes "nginx", while "php_fpm" is rejected
        // because of the underscore.
        String komponente = name.trim().toLowerCase();
        if (komponente.isEmpty() || !komponente.matches("[a-z0-9-]{1,32}")) {
            throw KastraException.of(ErrorCode.COMPONENT_UNKNOWN, "Der Name \""
                    + name + "\" ist keine Komponente.")
                    .hint("Die Namen stehen in der Liste auf dieser Seite.");
        }
        // Runs before the audit entry, so a rejected name leaves no audit record.
        pruefeBekannt(serverId, komponente);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "COMPONENT_INSTALL", "server", String.valueOf(serverId), "OK", komponente);
        // The returned job id is the only id in the response; the apply started afterwards is not
        // reported.
        long jobId = apply.commandAsync(serverId, CommandType.COMMAND_COMPONENT_INSTALL,
                Map.of("component", komponente), EINRICHTEN_TIMEOUT,
                komponente + " auf " + server.getHostname() + " einrichten");
        // Der Gesamt-Apply kommt hinterher.
        apply.applyAsync(serverId, null, null, komponente + " eingerichtet");
        var m = new LinkedHashMap<String, Object>();
        m.put("jobId", jobId);
        m.put("meldung", komponente + " wird eingerichtet.");
        return m;
    }

    /** Weist Namen ab, die der Node in seinem Komponentenstatus nicht meldet. */
    private void pruefeBekannt(long serverId, String komponente) {
        List<String> bekannt;
        try {
            // Same status read as bestandVon, here used only to collect known names.
            String payload = apply.run(serverId, CommandType.COMMAND_COMPONENT_STATUS, Map.of(),
                    LESEN_TIMEOUT).getPayload().toString(StandardCharsets.UTF_8);
            @SuppressWarnings("unchecked")
            Map<String, Object> antwort = json.readValue(payload.isBlank() ? "{}" : payload, Map.class);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> liste = (List<Map<String, Object>>)
                    antwort.getOrDefault("komponenten", List.of());
            // Entries without a name become the string "null" through String.valueOf and are
            // dropped; the list is sorted for the hint.
            bekannt = liste.stream().map(k -> String.valueOf(k.get("name")))
                    .filter(n -> !n.equals("null")).sorted().toList();
        } catch (Exception e) {
            return;   // Status nicht lesbar: keine Gegenprobe
        }
        // An empty list skips the check. Example: known nginx and php with "redis" requested
        // throws, hinting "Bekannt sind: nginx, php."
        if (!bekannt.isEmpty() && !bekannt.contains(komponente)) {
            throw KastraException.of(ErrorCode.COMPONENT_UNKNOWN, "Die Komponente \""
                    + komponente + "\" kennt dieser Node nicht. Es wurde nichts eingerichtet.")
                    .hint("Bekannt sind: " + String.join(", ", bekannt) + ".");
        }
    }

    public record SteuerungRequest(String aktion) {}

    /**
     * Steuert eine Komponente ueber {@code COMMAND_COMPONENT_CONTROL}:
     * nur start, stop oder restart.
     */
    @PostMapping("/{name}/steuerung")
    public Map<String, Object> steuern(@PathVariable long serverId, @PathVariable String name,
                                       @RequestBody SteuerungRequest body) {
        // Prueft, dass der Node existiert.
        self.getObject().vorbereiten(serverId);
        // Same normalisation and pattern as in einrichten, but without asking the node whether the
        // name is known.
        String komponente = name.trim().toLowerCase();
        if (komponente.isEmpty() || !komponente.matches("[a-z0-9-]{1,32}")) {
            throw KastraException.of(ErrorCode.COMPONENT_UNKNOWN, "Der Name \""
                    + name + "\" ist keine Komponente.")
                    .hint("Die Namen stehen in der Liste auf dieser Seite.");
        }

        // A missing body or aktion becomes "" and is rejected below; the value is trimmed but not
        // lowercased, so "Start" is refused.
        String aktion = body == null || body.aktion() == null ? "" : body.aktion().trim();
        if (!aktion.equals("start") && !aktion.equals("stop") && !aktion.equals("restart")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Möglich sind start, stop und restart. "
                    + "Es wurde nichts getan.");
        }

        // The audit entry is written before the command is sent, and failures of apply.run are not
        // caught in this method.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "COMPONENT_CONTROL", "server", String.valueOf(serverId), "OK", komponente + " " + aktion);
        String payload = apply.run(serverId, CommandType.COMMAND_COMPONENT_CONTROL,
                Map.of("component", komponente, "aktion", aktion),
                STEUERN_TIMEOUT).getPayload().toString(StandardCharsets.UTF_8);
        Map<String, Object> antwort = new LinkedHashMap<>();
        try {
            // A reply that is not a JSON object fails to parse and is returned verbatim under
            // protokoll.
            antwort.putAll(json.readValue(payload.isBlank() ? "{}" : payload, Map.class));
        } catch (Exception e) {
            antwort.put("protokoll", payload);
        }
        return antwort;
    }

    /**
     * Komponenten, die nicht laufen, obwohl eine vergebene Rolle oder ein
     * Panel-Schalter sie verlangt - je als lesbarer Satz mit Komponente und Lage.
     */
    private List<Map<String, Object>> widersprueche(Nodedaten server, List<Map<String, Object>> komponenten) {
        // A component counts as a contradiction only if it is not in zustand "laeuft" and at least
        // one reason wants it, either an assigned role or an enabled panel switch.
        List<Map<String, Object>> out = new ArrayList<>();
        Set<String> rollen = server.rollen();
        for (Map<String, Object> k : komponenten) {
            // Missing name or zustand become "", and a missing title falls back to the name.
            String name = String.valueOf(k.getOrDefault("name", ""));
            String titel = String.valueOf(k.getOrDefault("titel", name));
            String zustand = String.valueOf(k.getOrDefault("zustand", ""));
            String befund = String.valueOf(k.getOrDefault("befund", ""));
            if ("laeuft".equals(zustand)) {
                continue;
            }
            List<String> gruende = new ArrayList<>();

            // Zuteilung: eine vergebene Rolle verlangt die Komponente.
            @SuppressWarnings("unchecked")
            List<String> noetigFuer = (List<String>) k.getOrDefault("rollen", List.of());
            for (String rolle : noetigFuer) {
                if (rollen.contains(rolle)) {
                    gruende.add("die Rolle \"" + rolle + "\" ist vergeben");
                    // Only the first matching role is named, even if several apply.
                    break;
                }
            }
            // Schalter: das Panel-Soll.
            String schalter = schalterSoll(server, name);
            if (schalter != null) {
                gruende.add(schalter);
            }
            if (gruende.isEmpty()) {
                continue;   // Es ist nichts gewuenscht - es fehlt auch nichts.
            }
            // Example: role "web" assigned, firewall enabled, titel "Firewall", zustand "fehlt"
            // gives "Die Rolle "web" ist vergeben und die Firewall steht im Panel auf aktiv,
            // Firewall fehlt auf dem Node."
            out.add(eintrag(name, titel, zustand, befund,
                    grossAmAnfang(String.join(" und ", gruende)) + ", " + titel + " "
                            + lage(zustand) + "."));
        }
        return out;
    }

    /**
     * Das Panel-Soll fuer Komponenten, zu denen es einen Schalter gibt,
     * als fertiger Satzteil. null bei allem, woraus keine Pflicht spricht.
     */
    private String schalterSoll(Nodedaten server, String name) {
        // Only these five names map to panel switches; any other name, including "", adds no
        // reason.
        return switch (name) {
            case "firewall" -> server.firewall() ? "die Firewall steht im Panel auf aktiv" : null;
            case "clamav" -> server.clamav() ? "der Virenschutz ist eingeschaltet" : null;
            case "ftp" -> server.ftp() ? "der FTP-Dienst ist eingeschaltet" : null;
            case "crowdsec" -> server.crowdsec() ? "CrowdSec ist eingeschaltet" : null;
            case "mail" -> server.mail() ? "der Mailserver ist eingeschaltet" : null;
            default -> null;
        };
    }

    private static String grossAmAnfang(String satz) {
        if (satz.isEmpty()) {
            return satz;
        }
        // Only the first character is uppercased, so the joined reasons read as one sentence.
        return Character.toUpperCase(satz.charAt(0)) + satz.substring(1);
    }

    private static String lage(String zustand) {
        // Unknown states fall through to a generic phrase; zustand "" yields "ist im Zustand "
        // with nothing after it.
        return switch (zustand) {
            case "fehlt" -> "fehlt auf dem Node";
            case "nicht eingerichtet" -> "ist installiert, aber nicht eingerichtet";
            case "steht" -> "läuft nicht";
            case "eingeschraenkt" -> "läuft, erbringt den Dienst aber nicht nach außen";
            default -> "ist im Zustand " + zustand;
        };
    }

    private static Map<String, Object> eintrag(String name, String titel, String zustand, String befund, String text) {
        // The insertion order fixes the key order of each contradiction in the JSON response.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("komponente", name);
        m.put("titel", titel);
        m.put("zustand", zustand);
        m.put("text", text);
        m.put("befund", befund);
        return m;
    }

    private Server server(long serverId) {
        // Shared lookup; throws NOT_FOUND for an id with no server.
        return servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Der Node existiert nicht."));
    }
}
