/*
 * Links a database, one of its users, a compose service and a variable template to the container
 * of a vhost, and reports what that container will see. Every public method starts with require,
 * which loads the vhost and checks the access scope. verknuepfen and loesen change the stored
 * links and then pass the vhost to rollout, which hands it to ApplyService only when the
 * subscription has a server. vorschau builds the compose override and the .env lines from stored
 * links alone. status first collects everything it needs in statusauftrag, called through the self
 * proxy so that it runs in its own read-only transaction, and only then calls the node. All
 * variable names come from ContainerDbVorlage, so describe, override, vorschau and statusauftrag
 * always agree on them.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.ContainerDatabase;
import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.DbUser;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.ContainerDatabaseRepository;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.DbUserRepository;
import com.galrono.kastra.repo.DockerSettingsRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Datenbanken am Container einer Anwendung.
 *
 * <p>Der Anwendung wird beigebracht, welche Datenbank sie benutzt. Die Nutzerin gibt nur
 * Datenbank, Zugang, Dienst und Vorlage an; die Variablen baut das System selbst.
 */
@Service
public class ContainerDatabaseService {

    private final ContainerDatabaseRepository links;
    /**
     * Proxy of this same bean, looked up on use; calling statusauftrag through it rather than on
     * this is what lets its transactional annotation apply.
     */
    private final ObjectProvider<ContainerDatabaseService> self;
    private final VhostRepository vhosts;
    private final DbInstanceRepository databases;
    private final DbUserRepository dbUsers;
    private final DockerSettingsRepository dockerSettings;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final AccessScope scope;

    public ContainerDatabaseService(ContainerDatabaseRepository links,
                                    VhostRepository vhosts, DbInstanceRepository databases,
                                    DbUserRepository dbUsers, DockerSettingsRepository dockerSettings,
                                    ApplyService apply, AuditService audit,
                                    CurrentUser currentUser, AccessScope scope,
                                    ObjectProvider<ContainerDatabaseService> self) {
        this.links = links;
        this.self = self;
        this.vhosts = vhosts;
        this.databases = databases;
        this.dbUsers = dbUsers;
        this.dockerSettings = dockerSettings;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
    }

    @Transactional(readOnly = true)
    public List<Map<String, Object>> liste(long vhostId) {
        // Links come back ordered by id, the same order vorschau and statusauftrag use, so the
        // lists from all three line up.
        Vhost vhost = require(vhostId);
        return links.findByVhostIdOrderById(vhost.getId()).stream()
                .map(this::describe).toList();
    }

    /**
     * Verknüpft eine Datenbank mit dem Container der Anwendung.
     */
    @Transactional
    public Map<String, Object> verknuepfen(long vhostId, long databaseId, Long dbUserId,
                                           String service, String envPrefix, String vorlage) {
        // Every check up to the save can throw, and none of them writes anything, so a rejected
        // request leaves the stored links unchanged; the scope is checked for the vhost here and
        // for the database's subscription just below.
        Vhost vhost = require(vhostId);
        DbInstance db = databases.findById(databaseId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Die Datenbank existiert nicht."));
        // Die Datenbank darf nur dort angehängt werden, wohin sie gehört.
        scope.require(db.getSubscription());

        // Die Datenbank muss der Domain zugewiesen sein.
        if (db.getVhosts().stream().noneMatch(v -> v.getId().equals(vhost.getId()))) {
            throw KastraException.of(ErrorCode.DB_NICHT_ZUGEWIESEN,
                            "Die Datenbank " + db.getName() + " ist der Domain " + vhost.getHostname()
                                    + " nicht zugewiesen. Es wurde nichts geändert.")
                    .hint("Weise sie der Domain zuerst im Bereich Datenbanken zu.")
                    .field("databaseId", "Nicht zugewiesen");
        }

        // Dieselbe Datenbank lässt sich je Container nur einmal verknüpfen.
        if (links.findByVhostIdAndDatabaseId(vhost.getId(), db.getId()).isPresent()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Datenbank " + db.getName()
                                    + " hängt bereits am Container dieser Domain. Es wurde nichts geändert.")
                    .hint("Entferne die bestehende Verknüpfung, wenn Präfix oder Dienst anders lauten sollen.");
        }

        // Each helper returns the normalised value that gets stored, and they run in this order,
        // so the user is checked first, then the service, prefix and template.
        DbUser user = zugang(db, dbUserId);
        String dienst = pruefeDienst(vhost, service);
        String praefix = ContainerDbVorlage.pruefePraefix(envPrefix);
        String v = ContainerDbVorlage.pruefeVorlage(vorlage);

        ContainerDatabase link = new ContainerDatabase();
        link.setVhost(vhost);
        link.setDatabase(db);
        link.setDbUser(user);
        link.setService(dienst);
        link.setEnvPrefix(praefix);
        link.setVorlage(v);
        // Reassigned to the entity returned by save, so describe reads that entity's id.
        link = links.save(link);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "CONTAINER_DB_LINK", "vhost", String.valueOf(vhost.getId()), "OK",
                db.getName() + " an " + (dienst.isEmpty() ? "alle Dienste" : dienst)
                        + " mit " + praefix);

        // Runs after save and audit; when the subscription has no server nothing is sent and the
        // link still counts as created.
        rollout(vhost, "Datenbank " + db.getName() + " am Container von " + vhost.getHostname());
        return describe(link);
    }

    /** Löst die Verknüpfung. Der Zugang und die Datenbank bleiben bestehen. */
    @Transactional
    public void loesen(long vhostId, long linkId) {
        Vhost vhost = require(vhostId);
        // The filter makes a link of another vhost fail exactly like a missing id, so access to
        // one vhost does not allow removing another vhost's links.
        ContainerDatabase link = links.findById(linkId)
                .filter(l -> l.getVhost().getId().equals(vhost.getId()))
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Diese Verknüpfung gehört nicht zu der Domain."));
        // Read before delete because the name is still needed for the audit entry and the rollout
        // reason.
        String name = link.getDatabase().getName();
        links.delete(link);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "CONTAINER_DB_UNLINK", "vhost", String.valueOf(vhost.getId()), "OK", name);

        rollout(vhost, "Datenbank " + name + " nicht mehr am Container von " + vhost.getHostname());
    }

    /**
     * Was der Container dieser Anwendung erfährt.
     *
     * <p>Kommt vollständig aus der Datenbank. Der Node wird nicht gefragt.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> vorschau(long vhostId) {
        Vhost vhost = require(vhostId);
        List<ContainerDatabase> alle = links.findByVhostIdOrderById(vhost.getId());
        Server server = vhost.getSubscription().getServer();
        // A missing server or socket path becomes an empty string, which suppresses the override
        // below while the links are still listed.
        String socket = server == null ? "" : nz(server.getMariadbSocket());

        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("vhostId", vhost.getId());
        m.put("socket", socket);
        m.put("verknuepfungen", alle.stream().map(this::describe).toList());
        // Der Block wird nur gezeigt, wenn es etwas zu verbinden gibt und wir den Pfad kennen.
        m.put("override", alle.isEmpty() || socket.isEmpty() ? "" : override(alle, socket));
        // One line per link: the password variable name followed by an equals sign with no value,
        // matching the ${NAME} references in the override. Example: two standard links with
        // prefixes A_ and B_ give A_PASSWORD= and B_PASSWORD= on separate lines; no links give an
        // empty string.
        m.put("env", alle.stream()
                .map(l -> ContainerDbVorlage.aufloesen(l).password() + "=")
                .reduce((a, b) -> a + "\n" + b).orElse(""));
        return m;
    }

    /**
     * Der Override für die zusätzliche Datei.
     *
     * <p>Der Socket wird an derselben Stelle eingebunden, an der er auf dem Wirtssystem liegt.
     *
     * <p>{@code localhost} spricht den Socket an, nicht TCP; deshalb steht hier nicht 127.0.0.1.
     */
    static String override(List<ContainerDatabase> alle, String socket) {
        // Groups links by service in first-seen order, so each service block appears once even
        // when several databases feed it. Example: links for web, worker, web produce a web block
        // with two variable sets, followed by a worker block.
        java.util.Map<String, List<ContainerDatabase>> jeDienst = new java.util.LinkedHashMap<>();
        for (ContainerDatabase l : alle) {
            jeDienst.computeIfAbsent(l.getService(), k -> new java.util.ArrayList<>()).add(l);
        }
        StringBuilder sb = new StringBuilder("services:\n");
        for (var e : jeDienst.entrySet()) {
            sb.append("  ").append(e.getKey()).append(":\n");
            sb.append("    environment:\n");
            for (ContainerDatabase l : e.getValue()) {
                ContainerDbVorlage.Variablen vars = ContainerDbVorlage.aufloesen(l);
                // For a redmine link with prefix R_ and database shop, this and the next lines
                // write R_MYSQL: localhost, R_DATABASE: shop, the user name, then R_PASSWORD:
                // ${R_PASSWORD}.
                sb.append("      ").append(vars.host()).append(": localhost\n");
                sb.append("      ").append(vars.database()).append(": ").append(l.getDatabase().getName()).append("\n");
                sb.append("      ").append(vars.username()).append(": ").append(l.getDbUser().getUsername()).append("\n");
                // Der Wert kommt aus der .env.
                sb.append("      ").append(vars.password()).append(": ${").append(vars.password()).append("}\n");
            }
            sb.append("    volumes:\n");
            // Written once per service block rather than per link, so a service with two databases
            // still gets a single mount.
            sb.append("      - ").append(socket).append(":").append(socket).append("\n");
        }
        return sb.toString();
    }

    /**
     * Live vom Server: nützt die Verknüpfung, oder tut sie nur so?
     *
     * <p>Braucht einen Node, weil nur der die Container hat. Die Angaben aus der Datenbank
     * werden vorher in einer eigenen kurzen Transaktion gelesen, damit die Leitung zum Node
     * keine Datenbankverbindung festhält.
     */
    public Map<String, Object> status(long vhostId) {
        // Über den Proxy, nicht direkt: nur so greift die Transaktion von statusauftrag.
        Statusauftrag a = self.getObject().statusauftrag(vhostId);
        // serverId is null exactly when the subscription has no server, as statusauftrag sets it;
        // the lookup transaction has already ended at this point.
        if (a.serverId() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED)
                    .hint("Weise der Subscription zuerst einen Node zu.");
        }
        // The three list arguments are comma-joined in the same link order, so the n-th database,
        // username and password variable belong to the same link; only the unit name gets the
        // systemd directory added here.
        Map<String, String> args = new java.util.LinkedHashMap<>();
        args.put("directory", a.directory());
        args.put("unixUser", a.unixUser());
        args.put("unit", "/etc/systemd/system/" + a.unit());
        args.put("databases", String.join(",", a.databases()));
        args.put("usernames", String.join(",", a.usernames()));
        args.put("passwordVars", String.join(",", a.passwordVars()));

        // The reply payload is read as UTF-8 text and, below, returned as a plain map without
        // further checks on its content.
        String json = apply.run(a.serverId(), CommandType.COMMAND_CONTAINER_DB_STATUS, args, 60)
                .getPayload().toStringUtf8();
        try {
            // Any parse failure is turned into DB_COMMAND_FAILED, with the raw reply text kept as
            // detail.
            return new ObjectMapper().readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.DB_COMMAND_FAILED,
                    "Die Antwort des Nodes war nicht lesbar. Es wurde nichts geändert.")
                    .detail(json).cause(e);
        }
    }

    /** Alles, was für den Zustandsbefehl gebraucht wird; in einem Stück aus der Datenbank. */
    public record Statusauftrag(Long serverId, String directory, String unixUser,
                                String unit, List<String> databases, List<String> usernames,
                                List<String> passwordVars) {}

    /**
     * Reads only stored data; called through the proxy from status, so every read here shares one
     * short read-only transaction.
     */
    @Transactional(readOnly = true)
    public Statusauftrag statusauftrag(long vhostId) {
        Vhost vhost = require(vhostId);
        Server server = vhost.getSubscription().getServer();
        List<String> dbs = new java.util.ArrayList<>();
        List<String> user = new java.util.ArrayList<>();
        List<String> vars = new java.util.ArrayList<>();
        for (ContainerDatabase l : links.findByVhostIdOrderById(vhost.getId())) {
            dbs.add(l.getDatabase().getName());
            user.add(l.getDbUser().getUsername());
            vars.add(ContainerDbVorlage.aufloesen(l).password());
        }
        // The unit name joins subscription id and vhost id, so subscription 12 and vhost 34 give
        // kastra-podman-sub12-34.service; a null directory becomes an empty string, while the unix
        // user is passed as it is.
        return new Statusauftrag(server == null ? null : server.getId(),
                nz(vhost.getDirectory()), vhost.getSubscription().getUnixUser(),
                "kastra-podman-sub" + vhost.getSubscription().getId() + "-" + vhost.getId() + ".service",
                dbs, user, vars);
    }

    private DbUser zugang(DbInstance db, Long dbUserId) {
        // Users are fetched for this database only, so the id of a user from another database
        // never matches below.
        List<DbUser> vorhanden = dbUsers.findByDbInstanceId(db.getId());
        if (vorhanden.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Datenbank " + db.getName()
                                    + " hat keinen Benutzer. Es wurde nichts geändert.")
                    .hint("Lege im Bereich Datenbanken zuerst einen Zugang an.");
        }
        if (dbUserId == null) {
            // Without an explicit id, the first user in the order the repository returns is taken.
            return vorhanden.get(0);
        }
        return vorhanden.stream().filter(u -> u.getId().equals(dbUserId)).findFirst()
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Dieser Datenbankbenutzer gehört nicht zu der Datenbank."));
    }

    /**
     * Der Dienst, an den die Verknüpfung gehört.
     *
     * <p>Die Compose-Datei kommt aus der Datenbank, nicht vom Server.
     */
    private String pruefeDienst(Vhost vhost, String service) {
        // The name is trimmed and then compared exactly against the compose services, so case must
        // match.
        String s = service == null ? "" : service.trim();
        // The compose text comes from the docker settings stored under the vhost's id; when none
        // are stored, an empty text is parsed.
        String compose = dockerSettings.findById(vhost.getId())
                .map(d -> d.getComposeYaml()).orElse("");
        List<String> dienste = ComposeValidator.dienste(compose);
        if (dienste.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Für " + vhost.getHostname()
                                    + " gibt es keine Compose-Datei mit Diensten. Es wurde nichts geändert.")
                    .hint("Lege die Anwendung zuerst im Bereich Container an.");
        }
        if (s.isEmpty()) {
            // With no service given, a single service is chosen automatically; several services
            // make the choice mandatory and the error lists them.
            if (dienste.size() == 1) {
                return dienste.get(0);
            }
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Compose-Datei hat mehrere Dienste. Es wurde nichts geändert.")
                    .hint("Wähle den Dienst, der die Datenbank benutzt: " + String.join(", ", dienste) + ".")
                    .field("service", "Fehlt");
        }
        if (!dienste.contains(s)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Compose-Datei kennt keinen Dienst \"" + s + "\". Es wurde nichts geändert.")
                    .hint("Vorhanden sind: " + String.join(", ", dienste) + ".")
                    .field("service", "Unbekannt");
        }
        return s;
    }

    /**
     * Shared output of liste, vorschau and verknuepfen; the LinkedHashMap keeps keys in insertion
     * order, and variablen holds the resolved variable names, never values.
     */
    private Map<String, Object> describe(ContainerDatabase l) {
        ContainerDbVorlage.Variablen v = ContainerDbVorlage.aufloesen(l);
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("id", l.getId());
        m.put("databaseId", l.getDatabase().getId());
        m.put("database", l.getDatabase().getName());
        m.put("dbUserId", l.getDbUser().getId());
        m.put("username", l.getDbUser().getUsername());
        m.put("service", l.getService());
        m.put("envPrefix", l.getEnvPrefix());
        m.put("vorlage", l.getVorlage());
        m.put("variablen", java.util.Map.of(
                "host", v.host(), "database", v.database(),
                "username", v.username(), "password", v.password()));
        return m;
    }

    /**
     * Bringt die Änderung an den Server, sofern die Subscription einen hat.
     */
    private void rollout(Vhost vhost, String grund) {
        // Without a server the method returns silently, so linking and unlinking still succeed.
        Server server = vhost.getSubscription().getServer();
        if (server != null) {
            apply.applyAsync(server.getId(), vhost.getSubscription().getId(), vhost.getId(), grund);
        }
    }

    /**
     * Existence is checked before the scope, so an unknown id always gives NOT_FOUND; every public
     * method passes through here first.
     */
    private Vhost require(long vhostId) {
        Vhost vhost = vhosts.findById(vhostId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Domain existiert nicht."));
        scope.require(vhost);
        return vhost;
    }

    /**
     * Maps null to an empty string so socket and directory can be tested with isEmpty and passed
     * on as arguments.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
