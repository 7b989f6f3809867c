/*
 * Exposes database management as REST endpoints under /api/v1/databases. Each handler hands
 * provisioning and access decisions to DatabaseService or AccessScope, then turns the resulting
 * DbInstance into an ordered map through describe. Listing pages through the repository with the
 * caller's view (admin flag, reseller id, customer id) taken from AccessScope. The per-domain view
 * loads the domain, checks it against the scope, and splits the visible databases of its
 * subscription into assigned and remaining. Create and user endpoints return a password once in
 * the response, together with a note.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.DbUser;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.DatabaseService;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.DbUserRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Datenbanken, Benutzer und die Zuweisung von Domains.
 */
@RestController
@RequestMapping("/api/v1/databases")
public class DatabaseController {

    /** Zugriffspruefung: wer welche Datenbanken und Domains sehen darf. */
    private final AccessScope scope;

    /**
     * Provisioning operations: the single-item read and every write endpoint go through the
     * service rather than the repositories.
     */
    private final DatabaseService service;
    /**
     * The repositories are read directly only for listing, for the per-domain view and for the
     * user list inside describe.
     */
    private final DbInstanceRepository databases;
    private final DbUserRepository dbUsers;
    private final VhostRepository vhosts;

    public DatabaseController(DatabaseService service, AccessScope scope, DbInstanceRepository databases,
            DbUserRepository dbUsers, VhostRepository vhosts) {
        this.service = service;
        this.databases = databases;
        this.dbUsers = dbUsers;
        this.vhosts = vhosts;
        this.scope = scope;
    }

    /** {@code GET /api/v1/databases} — Datenbanken, optional je Subskription, seitenweise. */
    @Transactional(readOnly = true)
    @GetMapping
    public List<Map<String, Object>> list(@RequestParam(required = false) Long subscriptionId,
                                          @RequestParam(defaultValue = "0") int page,
                                          @RequestParam(defaultValue = "500") int size) {
        // The view supplies the three filter values that the repository query combines, and
        // VhostController.seite converts page and size into the paging argument. Only the page
        // content is returned, not the total count.
        AccessScope.Sicht sicht = scope.sicht();
        return databases.findSichtbar(subscriptionId, sicht.admin(), sicht.resellerId(), sicht.customerId(),
                                      VhostController.seite(page, size)).getContent()
                .stream().map(this::describe).toList();
    }

    /** {@code GET /api/v1/databases/{id}}. */
    @Transactional(readOnly = true)
    @GetMapping("/{id}")
    public Map<String, Object> get(@PathVariable long id) {
        // requireVisible supplies the entity that describe renders; looking it up and deciding
        // visibility are left to the service.
        return describe(service.requireVisible(id));
    }

    /**
     * {@code GET /api/v1/databases/vhosts/{vhostId}} — die sichtbaren Datenbanken der
     * Subskription dieser Domain, aufgeteilt in "zugewiesen" (der Domain bereits zugeordnet)
     * und "uebrige".
     */
    @Transactional(readOnly = true)
    @GetMapping("/vhosts/{vhostId}")
    public Map<String, Object> fuerVhost(@PathVariable long vhostId) {
        // An unknown id becomes NOT_FOUND before scope.require runs.
        Vhost v = vhosts.findById(vhostId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Domain existiert nicht."));
        scope.require(v);
        // A domain without a subscription yields a null subscriptionId and an empty loop below, so
        // both result lists stay empty.
        Long subId = v.getSubscription() == null ? null : v.getSubscription().getId();

        List<Map<String, Object>> zugewiesen = new ArrayList<>();
        List<Map<String, Object>> uebrige = new ArrayList<>();
        for (DbInstance db : subId == null ? List.<DbInstance>of() : databases.findBySubscriptionId(subId)) {
            // Every database is checked again against its own subscription, so the lists hold only
            // what maySee allows.
            if (!scope.maySee(db.getSubscription())) {
                continue;
            }
            // Membership compares vhost ids, not entities. For example, a database linked to
            // vhosts 4 and 9 lands in "zugewiesen" for vhostId 9 and in "uebrige" for vhostId 5.
            boolean dran = db.getVhosts().stream().anyMatch(x -> x.getId().equals(v.getId()));
            (dran ? zugewiesen : uebrige).add(describe(db));
        }
        // LinkedHashMap keeps the keys in insertion order in the JSON output.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("vhostId", v.getId());
        m.put("hostname", v.getHostname());
        m.put("subscriptionId", subId);
        m.put("zugewiesen", zugewiesen);
        m.put("uebrige", uebrige);
        return m;
    }

    /**
     * Request body for create. username, charset, collation and allowedSources may be null and are
     * passed to the service unchanged.
     */
    public record CreateRequest(long subscriptionId, @NotBlank String name, String username,
                                String charset, String collation, boolean containerAccess,
                                List<String> allowedSources) {}

    /** {@code POST /api/v1/databases} — Datenbank, Standardbenutzer und Passwort anlegen. */
    @Transactional
    @PostMapping
    public Map<String, Object> create(@RequestBody DatabaseController.CreateRequest body) {
        // The service returns the new database together with the default user's name and plaintext
        // password.
        DatabaseService.CreateResult result = service.create(body.subscriptionId(), body.name(),
                body.username(), body.charset(), body.collation(), body.containerAccess(),
                body.allowedSources());
        // The description is copied into a new ordered map so that the credential fields can be
        // appended after the database fields.
        Map<String, Object> m = new LinkedHashMap<>(describe(result.database()));
        m.put("username", result.username());
        m.put("password", result.password());
        m.put("note", "Das Passwort wird genau einmal angezeigt und danach nicht mehr gespeichert.");
        return m;
    }

    /** {@code PUT /api/v1/databases/{id}/erreichbarkeit} — die Zugriffsregel fortschreiben. */
    public record AccessRequest(String accessMode, List<String> allowedSources, boolean containerAccess) {}

    /**
     * The response renders the database that the service returns, so it shows the access rule as
     * saved.
     */
    @Transactional
    @PutMapping("/{id}/erreichbarkeit")
    public Map<String, Object> setAccess(@PathVariable long id,
                                         @RequestBody DatabaseController.AccessRequest body) {
        return describe(service.setAccess(id, body.accessMode(), body.allowedSources(),
                                          body.containerAccess()));
    }

    /**
     * Request body for addUser; hosts and grants are forwarded as given.
     */
    public record UserRequest(@NotBlank String username, List<String> hosts, List<String> grants) {}

    /** {@code POST /api/v1/databases/{id}/users} — zusaetzlichen Benutzer anlegen. */
    @PostMapping("/{id}/users")
    public Map<String, Object> addUser(@PathVariable long id, @RequestBody DatabaseController.UserRequest body) {
        // addUser returns the password, which is echoed with the requested username. Map.of
        // rejects null values, so a null password or username fails while the response is built.
        String password = service.addUser(id, body.username(), body.hosts(), body.grants());
        return Map.of("username", body.username(), "password", password,
                "note", "Das Passwort wird genau einmal angezeigt.");
    }

    public record PasswordRequest(String password) {}

    /**
     * {@code POST /api/v1/databases/{id}/users/{userId}/password} — Passwort neu vergeben.
     * Mit Angabe wird das gewuenschte Passwort gesetzt, ohne erzeugt es der Dienst.
     */
    @PostMapping("/{id}/users/{userId}/password")
    public Map<String, Object> resetPassword(@PathVariable long id, @PathVariable long userId,
                                             @RequestBody(required = false) PasswordRequest body) {
        // A missing body or field passes null, so the service chooses the password. A blank string
        // is passed through unchanged but gets the shown-once note; for example {"password":"  "}
        // produces the second note.
        String gewuenscht = body == null ? null : body.password();
        return Map.of("password", service.resetPassword(id, userId, gewuenscht),
                "note", (gewuenscht != null && !gewuenscht.isBlank())
                        ? "Das Passwort gilt ab sofort für alle Hosts dieses Benutzers."
                        : "Das Passwort wird genau einmal angezeigt.");
    }

    /**
     * Request body for setHosts; the password is optional and is forwarded alongside the hosts.
     */
    public record HostsRequest(java.util.List<String> hosts, String password) {}

    /**
     * {@code PUT /api/v1/databases/{id}/users/{userId}/hosts} — erlaubte Hosts dieses
     * Benutzers setzen; ein Passwort kann mitgegeben werden.
     */
    @PutMapping("/{id}/users/{userId}/hosts")
    public Map<String, Object> setHosts(@PathVariable long id, @PathVariable long userId,
                                        @RequestBody HostsRequest body) {
        service.setHosts(id, userId, body.hosts(), body.password());
        // The response echoes the requested hosts rather than reading them back, and Map.of throws
        // if hosts is null.
        return Map.of("status", "gespeichert", "hosts", body.hosts());
    }

    /**
     * true asks for SET USER to be granted, false for it to be revoked.
     */
    public record SetUserRequest(boolean setUser) {}

    /**
     * {@code PUT /api/v1/databases/{id}/users/{userId}/set-user} — das Recht {@code SET USER}
     * fuer diesen Benutzer erteilen oder entziehen.
     */
    @PutMapping("/{id}/users/{userId}/set-user")
    public Map<String, Object> setUserRecht(@PathVariable long id, @PathVariable long userId,
                                            @RequestBody SetUserRequest body) {
        // The response only echoes the requested flag.
        service.setUserRecht(id, userId, body.setUser());
        return Map.of("status", "gespeichert", "setUser", body.setUser());
    }

    /** {@code POST /api/v1/databases/{id}/zugriff/status} — Zugriffsstatus der Datenbank lesen. */
    @PostMapping("/{id}/zugriff/status")
    public Map<String, Object> zugriffStatus(@PathVariable long id) {
        // The service's map is returned as-is, so its keys define the response.
        return service.zugriffStatus(id);
    }

    public record TestRequest(long userId, String password) {}

    /**
     * {@code POST /api/v1/databases/{id}/zugriff/test} — meldet sich der Nutzer mit diesem
     * Passwort an?
     */
    @PostMapping("/{id}/zugriff/test")
    public Map<String, Object> zugriffTest(@PathVariable long id,
                                           @RequestBody TestRequest body) {
        // The login check is left entirely to the service; the controller adds nothing to its
        // result.
        return service.zugriffTest(id, body.userId(), body.password());
    }

    /** {@code DELETE /api/v1/databases/{id}/users/{userId}}. */
    @DeleteMapping("/{id}/users/{userId}")
    public Map<String, Object> removeUser(@PathVariable long id, @PathVariable long userId) {
        // The response echoes the user id, not the database id.
        service.removeUser(id, userId);
        return Map.of("status", "deleted", "id", userId);
    }

    /** {@code POST /api/v1/databases/{id}/domains/{vhostId}} — Domain dieser Datenbank zuweisen. */
    @PostMapping("/{id}/domains/{vhostId}")
    public Map<String, Object> assign(@PathVariable long id, @PathVariable long vhostId) {
        // The boolean selects assigning (true) or unassigning (false) on the same service method.
        service.assign(id, vhostId, true);
        return Map.of("status", "assigned");
    }

    /** {@code DELETE /api/v1/databases/{id}/domains/{vhostId}}. */
    @DeleteMapping("/{id}/domains/{vhostId}")
    public Map<String, Object> unassign(@PathVariable long id, @PathVariable long vhostId) {
        // Same call as assign, with false to remove the link between the database and the domain.
        service.assign(id, vhostId, false);
        return Map.of("status", "unassigned");
    }

    /**
     * {@code POST /api/v1/databases/sizes/{serverId}} — Größen aller Datenbanken
     * eines Nodes lesen. Nur ein Administrator.
     */
    @PostMapping("/sizes/{serverId}")
    public Map<String, Long> refreshSizes(@PathVariable long serverId) {
        // Only a caller that sees everything passes; everyone else gets FORBIDDEN before the
        // service is called.
        if (!scope.seesEverything()) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                    "Die Größen aller Datenbanken eines Nodes darf nur ein Administrator lesen.");
        }
        // The size map produced by the service is returned unchanged.
        return service.refreshSizes(serverId);
    }

    /** {@code DELETE /api/v1/databases/{id}}. */
    @DeleteMapping("/{id}")
    public Map<String, Object> delete(@PathVariable long id) {
        service.delete(id);
        return Map.of("status", "deleted", "id", id);
    }

    /**
     * Builds the JSON view of one database. Server fields fall back to an empty list or null when
     * no server is set. The subscription id is read directly, so a subscription must be present.
     */
    private Map<String, Object> describe(DbInstance d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", d.getId());
        m.put("name", d.getName());
        m.put("engine", d.getEngine());
        m.put("charset", d.getCharset());
        m.put("collation", d.getCollation());
        m.put("sizeBytes", d.getSizeBytes());
        m.put("accessMode", d.getAccessMode());
        m.put("allowedSources", d.getAllowedSources());
        m.put("containerAccess", d.isContainerAccess());
        // Without a server the list is empty; otherwise List.of builds an immutable list from the
        // server's container subnets.
        m.put("containerSubnets", d.getServer() == null
                ? java.util.List.of() : java.util.List.of(d.getServer().getContainerSubnets()));
        m.put("subscriptionId", d.getSubscription().getId());
        m.put("serverId", d.getServer() == null ? null : d.getServer().getId());
        m.put("serverHostname", d.getServer() == null ? null : d.getServer().getHostname());
        // Users come from DbUserRepository for each described database, so a page of 500 databases
        // performs 500 such lookups.
        m.put("users", dbUsers.findByDbInstanceId(d.getId()).stream()
                .map(u -> describeUser(u))
                .toList());
        // Each linked domain is reduced to an id and hostname pair.
        m.put("domains", d.getVhosts().stream()
                .map(v -> Map.<String, Object>of("id", v.getId(), "hostname", v.getHostname()))
                .toList());
        m.put("createdAt", d.getCreatedAt());
        return m;
    }

    /**
     * Ein Datenbankbenutzer; {@code setUser} zeigt, ob unter seinen Rechten {@code SET USER} ist.
     */
    private static Map<String, Object> describeUser(DbUser u) {
        // Flattens a database user into an ordered map, adding a derived setUser flag next to the
        // raw grants.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.getId());
        m.put("username", u.getUsername());
        m.put("allowedHosts", u.getAllowedHosts());
        m.put("grants", u.getGrants());
        // The match ignores case but needs the whole grant to equal SET USER; for example "set
        // user" sets the flag, while "SET USER ON x" does not.
        m.put("setUser", java.util.Arrays.stream(u.getGrants())
                .anyMatch(g -> "SET USER".equalsIgnoreCase(g)));
        return m;
    }
}
