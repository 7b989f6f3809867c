/*
 * Installs ready-made web applications into a domain. The node owns the catalog and the
 * installers: katalog passes the node's catalog JSON through unchanged, and installieren checks
 * the chosen name against that catalog, creates a database through DatabaseService when the
 * catalog entry asks for one, and then lets the agent install the application into the domain's
 * directory. The panel sends only the application name, the paths of the domain, the admin details
 * and the database access; it names no script and no download address. Like DatabaseService, the
 * public entry point is not transactional: the scope check and the argument gathering run in a
 * short read-only transaction through the self proxy, and the long node run happens outside any
 * transaction. A failed install drops the database it created.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Anwendungen aus dem Katalog des Node in eine Domain installieren. */
@Service
public class AppInstallService {

    private static final Logger log = LoggerFactory.getLogger(AppInstallService.class);

    private static final int KATALOG_TIMEOUT_SEKUNDEN = 60;
    /** Herunterladen, Entpacken und Einrichten kann Minuten brauchen. */
    private static final int INSTALL_TIMEOUT_SEKUNDEN = 1800;

    /** Anwendungsnamen sind Katalogschlüssel: Kleinbuchstaben, Ziffern, Bindestriche. */
    private static final Pattern APP_NAME = Pattern.compile("^[a-z0-9][a-z0-9-]{0,39}$");
    /** Admin-Benutzernamen, wie sie die gängigen Anwendungen annehmen. */
    private static final Pattern ADMIN_NAME = Pattern.compile("^[A-Za-z0-9._@-]{1,60}$");
    /** MySQL erlaubt Benutzernamen bis 32 Zeichen; die Datenbank heißt wie ihr Benutzer. */
    private static final int DB_NAME_MAX = 32;

    private final VhostService vhosts;
    private final DatabaseService databases;
    private final DbInstanceRepository dbInstances;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final ObjectProvider<AppInstallService> self;
    private final ObjectMapper json = new ObjectMapper();

    public AppInstallService(VhostService vhosts, DatabaseService databases,
                             DbInstanceRepository dbInstances, ApplyService apply, AuditService audit,
                             CurrentUser currentUser, ObjectProvider<AppInstallService> self) {
        this.vhosts = vhosts;
        this.databases = databases;
        this.dbInstances = dbInstances;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.self = self;
    }

    /** Ergebnis einer Installation; das Admin-Passwort steht nur hier im Klartext. */
    public record Ergebnis(String app, String version, String url, boolean adminAngelegt,
                           String adminUser, String adminPassword, String database,
                           String databaseUser, String nacharbeit, String ausgabe) { }

    /** Was der Node für die Installation braucht, gesammelt in einer kurzen Lesetransaktion. */
    public record Auftrag(long vhostId, long subscriptionId, long serverId, String hostname,
                          String runtime, String unixUser, String url, Map<String, String> args) { }

    // ------------------------------------------------------------------
    //  Katalog
    // ------------------------------------------------------------------

    /**
     * Der Katalog des Node als JSON, unverändert:
     * {@code {"apps":[{"name","titel","version","laufzeit","datenbank"}]}}.
     */
    public String katalog(long serverId) {
        return apply.run(serverId, CommandType.COMMAND_APP_KATALOG, Map.of(), KATALOG_TIMEOUT_SEKUNDEN)
                .getPayload().toString(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------
    //  Installieren
    // ------------------------------------------------------------------

    public Ergebnis installieren(long vhostId, String app, String adminUser, String adminEmail,
                                 String title) {
        if (app == null || !APP_NAME.matcher(app).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Anwendung \"" + app + "\" ist kein gültiger Name. Es wurde nichts installiert.")
                    .hint("Wähle eine Anwendung aus dem Katalog der Domain.")
                    .field("app", app);
        }
        String admin = adminUser == null || adminUser.isBlank() ? "admin" : adminUser.trim();
        if (!ADMIN_NAME.matcher(admin).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der Admin-Benutzer \"" + admin + "\" ist nicht zulässig. Es wurde nichts installiert.")
                    .hint("Erlaubt sind Buchstaben, Ziffern sowie . _ @ und -, höchstens 60 Zeichen.")
                    .field("adminUser", admin);
        }
        String email = adminEmail == null ? "" : adminEmail.trim();
        if (!email.isEmpty() && (email.indexOf('@') < 1 || email.chars().anyMatch(Character::isWhitespace))) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die E-Mail-Adresse \"" + email + "\" ist nicht gültig. Es wurde nichts installiert.")
                    .field("adminEmail", email);
        }

        // Sichtbarkeit und Pfade in einer eigenen Lesetransaktion, der Node-Lauf liegt außerhalb.
        Auftrag auftrag = self.getObject().vorbereiten(vhostId);
        String titel = title == null || title.isBlank() ? auftrag.hostname() : title.trim();

        JsonNode eintrag = katalogEintrag(auftrag, app);
        String laufzeit = eintrag.path("laufzeit").asText("");
        if (!laufzeit.isEmpty() && !laufzeit.equals(auftrag.runtime())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Die Anwendung " + app + " braucht die Laufzeit " + laufzeit + ", die Domain "
                            + auftrag.hostname() + " läuft mit " + auftrag.runtime() + ". Es wurde nichts installiert.")
                    .hint("Stelle die Laufzeitumgebung im Bereich \"Anwendung\" um.");
        }

        // Die Datenbank legt DatabaseService an (Tarifgrenze, Rolle db, Audit); zugeordnet wird sie vor dem Lauf.
        DatabaseService.CreateResult db = null;
        if (eintrag.path("datenbank").asBoolean(false)) {
            db = databases.create(auftrag.subscriptionId(), freierDbName(auftrag.unixUser(), app),
                    null, null, null, false, null);
        }

        String adminPasswort = Hashing.randomToken(18);
        Map<String, String> args = new LinkedHashMap<>(auftrag.args());
        args.put("app", app);
        args.put("title", titel);
        args.put("adminUser", admin);
        args.put("adminEmail", email);
        args.put("adminPassword", adminPasswort);
        args.put("database", db == null ? "" : db.database().getName());
        args.put("databaseUser", db == null ? "" : db.username());
        args.put("databasePassword", db == null ? "" : db.password());

        String payload;
        try {
            if (db != null) {
                databases.assign(db.database().getId(), vhostId, true);
            }
            payload = apply.run(auftrag.serverId(), CommandType.COMMAND_APP_INSTALL, args,
                    INSTALL_TIMEOUT_SEKUNDEN).getPayload().toString(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // Die eben angelegte Datenbank gehört zu keiner Anwendung mehr.
            if (db != null) {
                datenbankVerwerfen(db);
            }
            audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                    "APP_INSTALL", "vhost", String.valueOf(vhostId), "FAILED",
                    auftrag.hostname() + ": " + app + " - " + e.getMessage());
            throw e;
        }

        JsonNode antwort = lies(payload);
        boolean adminAngelegt = antwort.path("adminAngelegt").asBoolean(false);
        String url = antwort.path("url").asText("");
        String version = antwort.path("version").asText("");
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "APP_INSTALL", "vhost", String.valueOf(vhostId), "OK",
                auftrag.hostname() + ": " + app + (version.isEmpty() ? "" : " " + version)
                        + (db == null ? "" : " mit Datenbank " + db.database().getName()));

        return new Ergebnis(app, version.isEmpty() ? null : version,
                url.isEmpty() ? auftrag.url() : url,
                adminAngelegt,
                adminAngelegt ? admin : null,
                adminAngelegt ? adminPasswort : null,
                db == null ? null : db.database().getName(),
                db == null ? null : db.username(),
                textOderNull(antwort.path("nacharbeit")),
                textOderNull(antwort.path("ausgabe")));
    }

    /**
     * Prüft die Sichtbarkeit der Domain und sammelt Node, Pfade und Adresse. Öffentlich und
     * read-only, damit der Aufruf über den Proxy eine Transaktion bekommt.
     */
    @Transactional(readOnly = true)
    public Auftrag vorbereiten(long vhostId) {
        Vhost vhost = vhosts.requireVisible(vhostId);
        Subscription sub = vhost.getSubscription();
        Server server = sub == null ? null : sub.getServer();
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED)
                    .hint("Weise der Subscription zuerst einen Node zu.");
        }
        String verzeichnis = VhostService.verzeichnisRelativ(vhost);
        if (verzeichnis.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das Verzeichnis von " + vhost.getHostname()
                            + " liegt nicht im Heimatverzeichnis der Subscription. Es wurde nichts installiert.")
                    .detail(vhost.getDirectory());
        }
        String basis = sub.getHomeDir() + "/" + verzeichnis;
        String url = (vhost.isForceHttps() ? "https://" : "http://") + vhost.getHostname() + "/";

        Map<String, String> args = new LinkedHashMap<>();
        args.put("unixUser", sub.getUnixUser());
        args.put("basis", basis);
        args.put("docroot", basis + "/" + vhost.getDocrootName());
        args.put("domain", vhost.getHostname());
        args.put("url", url);
        args.put("phpVersion", vhost.getPhp() == null || vhost.getPhp().getVersion() == null
                ? "" : vhost.getPhp().getVersion().trim());
        args.put("databaseHost", "localhost");
        return new Auftrag(vhost.getId(), sub.getId(), server.getId(), vhost.getHostname(),
                vhost.getRuntime(), sub.getUnixUser(), url, args);
    }

    /** Der Katalogeintrag der gewählten Anwendung; was der Node nicht anbietet, gibt es nicht. */
    private JsonNode katalogEintrag(Auftrag auftrag, String app) {
        for (JsonNode eintrag : lies(katalog(auftrag.serverId())).path("apps")) {
            if (app.equals(eintrag.path("name").asText())) {
                return eintrag;
            }
        }
        throw KastraException.of(ErrorCode.NOT_FOUND,
                        "Die Anwendung \"" + app + "\" steht nicht im Katalog des Node. Es wurde nichts installiert.")
                .hint("Wähle eine Anwendung aus dem Katalog der Domain " + auftrag.hostname() + ".")
                .field("app", app);
    }

    /**
     * Ein freier Datenbankname aus Unix-Benutzer und Anwendung, etwa "web12_wordpress", bei
     * Bedarf mit laufender Nummer ("web12_wordpress_2").
     */
    private String freierDbName(String unixUser, String app) {
        String stamm = (unixUser + "_" + app).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        for (int n = 1; n < 100; n++) {
            String zusatz = n == 1 ? "" : "_" + n;
            String name = stamm.substring(0, Math.min(stamm.length(), DB_NAME_MAX - zusatz.length())) + zusatz;
            if (!dbInstances.existsByName(name)) {
                return name;
            }
        }
        throw KastraException.of(ErrorCode.DB_NAME_TAKEN,
                "Für " + app + " ist kein freier Datenbankname mehr übrig. Es wurde nichts installiert.")
                .hint("Lösche nicht mehr benötigte Datenbanken dieser Subscription.");
    }

    private void datenbankVerwerfen(DatabaseService.CreateResult db) {
        try {
            databases.delete(db.database().getId());
        } catch (RuntimeException e) {
            log.warn("Datenbank {} nach gescheiterter Installation nicht entfernt: {}",
                    db.database().getName(), e.toString());
        }
    }

    private JsonNode lies(String payload) {
        try {
            return json.readTree(payload.isBlank() ? "{}" : payload);
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                    "Die Antwort des Nodes war nicht lesbar.").detail(payload);
        }
    }

    private static String textOderNull(JsonNode n) {
        return n.isMissingNode() || n.isNull() || n.asText().isEmpty() ? null : n.asText();
    }
}
