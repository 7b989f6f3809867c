/*
 * Creates, reconfigures and deletes databases and their users on nodes with the "db" role. It
 * checks visibility, input and plan limits, sends agent commands through ApplyService.run, and
 * then keeps the DbInstance and DbUser rows and the audit log in step. Public entry points that
 * talk to a node are not transactional themselves. They go through the self proxy to a read-only
 * method that gathers a small record (Benutzerauftrag, Auftrag, Loeschauftrag), run the remote
 * command, and then write the result in a separate short transaction, again through the proxy. The
 * usual order is check, then remote command, then row, then audit, so a failing agent run leaves
 * no new row behind. DbAccess supplies the access frame (mode, sources, container networks) that
 * every user's host list must fit inside.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.DbInstance;
import com.galrono.kastra.domain.DbUser;
import com.galrono.kastra.domain.Plan;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.DbInstanceRepository;
import com.galrono.kastra.repo.DbUserRepository;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.VhostRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.Hashing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** MySQL/MariaDB — DB-Instanz + DB-Benutzer. */
@Service
public class DatabaseService {

    // Bezeichner defensiv auf eine vernünftige Zeichenmenge halten — alles, was
    // als SQL-Identifikator im Agent landet.
    private static final Pattern IDENTIFIER = Pattern.compile("^[a-z0-9_]{1,50}$");

    // Rechte sind Schlüsselwörter aus Buchstaben, Unterstrichen und Leerzeichen.
    private static final Pattern RECHT = Pattern.compile("^[A-Za-z_]+( [A-Za-z_]+)*$");

    /** Das Recht, Benutzer zu wechseln. */
    public static final String RECHT_SET_USER = "SET USER";

    /**
     * Each DbUser row points to its DbInstance through setDbInstance; lookups by database go
     * through findByDbInstanceId.
     */
    private final DbInstanceRepository databases;
    private final DbUserRepository dbUsers;
    private final SubscriptionRepository subscriptions;
    private final VhostRepository vhosts;
    private final ApplyService apply;
    private final AuditService audit;
    private final CurrentUser currentUser;
    private final AccessScope scope;
    // Selbstreferenz über den Proxy, damit die langen Remote-Läufe nicht in
    // der Transaktion der öffentlichen Methode liegen.
    private final ObjectProvider<DatabaseService> self;

    /**
     * The self provider is resolved only when getObject is called, so the bean can reach its own
     * transactional proxy without a construction cycle.
     */
    public DatabaseService(DbInstanceRepository databases, DbUserRepository dbUsers,
                           SubscriptionRepository subscriptions, VhostRepository vhosts,
                           ApplyService apply, AuditService audit, CurrentUser currentUser,
                           AccessScope scope, ObjectProvider<DatabaseService> self) {
        this.databases = databases;
        this.self = self;
        this.dbUsers = dbUsers;
        this.subscriptions = subscriptions;
        this.vhosts = vhosts;
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.scope = scope;
    }

    /**
     * Ergebnis der Anlage: die DB selbst und — einmalig — das Passwort des ersten
     * Benutzers im Klartext.
     */
    public record CreateResult(DbInstance database, String username, String password) { }

    // ------------------------------------------------------------------
    //  Anlegen
    // ------------------------------------------------------------------

    @Transactional
    public CreateResult create(long subscriptionId, String rawName, String username,
                               String charset, String collation,
                               boolean containerAccess, java.util.List<String> quellen) {
        // The subscription is looked up twice: once to hand to the scope check, then again to
        // obtain it or fail with NOT_FOUND.
        scope.require(subscriptions.findById(subscriptionId).orElse(null));
        Subscription sub = subscriptions.findById(subscriptionId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Subscription existiert nicht."));
        // Fails unless the subscription has a node with the "db" role, so no agent command below
        // can target another node.
        Server server = requireDbServer(sub);

        // Example: " Shop-DB " becomes "shop_db"; "shop.db" is rejected by the identifier pattern.
        String name = normalize(rawName, "Der Datenbankname");
        // existsByName takes only the name, so the name must be unused across all subscriptions,
        // not just this one.
        if (databases.existsByName(name)) {
            throw KastraException.of(ErrorCode.DB_NAME_TAKEN,
                            "Die Datenbank \"" + name + "\" existiert bereits. Es wurde nichts angelegt.")
                    .hint("Wähle einen anderen Namen.");
        }

        // Tarif-Limit.
        Plan plan = sub.getPlan();
        // Rejects once the count reaches the maximum. Example: a maximum of 5 with 5 existing
        // databases throws, while 4 existing passes. Without a plan there is no limit.
        if (plan != null && databases.countBySubscriptionId(sub.getId()) >= plan.getMaxDatabases()) {
            throw KastraException.of(ErrorCode.DB_LIMIT_REACHED,
                            "Der Tarif \"" + plan.getName() + "\" erlaubt höchstens " + plan.getMaxDatabases()
                            + " Datenbanken. Es wurde nichts angelegt.")
                    .hint("Wechsle den Tarif oder lösche eine bestehende Datenbank.");
        }

        // A blank or null username falls back to the already normalized database name, which
        // passes normalize unchanged.
        String user = normalize(username == null || username.isBlank() ? name : username, "Der Datenbankbenutzer");
        pruefeBenutzerFrei(server.getId(), sub.getId(), user);
        // Defaults apply only to null or blank input, and the result is also normalized, so
        // "UTF8MB4" becomes "utf8mb4" and hyphens become underscores.
        String zeichensatz = normalize(orDefault(charset, "utf8mb4"), "Der Zeichensatz");
        String sortierung = normalize(orDefault(collation, "utf8mb4_unicode_ci"), "Die Sortierung");
        // The password exists only in memory. It goes to the agent and into CreateResult, and it
        // is never set on the DbUser row.
        String password = Hashing.randomToken(18);

        DbInstance db = new DbInstance();
        db.setSubscription(sub);
        db.setServer(server);
        db.setName(name);
        db.setCharset(zeichensatz);
        db.setCollation(sortierung);
        // Wo sie erreichbar wird — Quellen und Container-Zugriff sind getrennte Schalter.
        String modus = (quellen == null || quellen.isEmpty()) ? "localhost" : "adressen";
        // No sources means mode "localhost", any source means "adressen". pruefeQuellen validates
        // the list for that mode and returns the array that gets stored.
        db.setAccessMode(modus);
        db.setAllowedSources(DbAccess.pruefeQuellen(modus, quellen));
        // The container check runs on the entity before the flag is set on it.
        DbAccess.pruefeContainerNetz(db, containerAccess);
        db.setContainerAccess(containerAccess);
        // Computed after mode, sources and container flag are all set, so the grant hosts reflect
        // the final access configuration.
        List<String> hosts = DbAccess.grantHosts(db);

        // Both agent commands run before anything is saved. If either throws, no DbInstance or
        // DbUser row is written and no audit entry is made.
        apply.run(server.getId(), CommandType.COMMAND_DB_CREATE,
                Map.of("name", name, "charset", zeichensatz,
                        "collation", sortierung), 60);
        apply.run(server.getId(), CommandType.COMMAND_DB_USER_UPSERT,
                Map.of("database", name, "username", user, "password", password,
                        "hosts", String.join(",", hosts),
                        "grants", "ALL"), 60);

        // save returns the managed entity with its generated id, which the DbUser reference and
        // the audit entry then use.
        db = databases.save(db);
        DbUser dbUser = new DbUser();
        dbUser.setDbInstance(db);
        dbUser.setUsername(user);
        // Hosts and the "ALL" grant mirror exactly what the upsert just sent to the agent.
        dbUser.setAllowedHosts(hosts.toArray(String[]::new));
        dbUser.setGrants(new String[] {"ALL"});
        dbUsers.save(dbUser);
        // Auch in der Liste der Datenbank, sonst erreicht ein Löschen in derselben Sitzung den Benutzer nicht.
        db.getUsers().add(dbUser);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "DATABASE_CREATE", "database", String.valueOf(db.getId()), "OK",
                name + " mit Benutzer " + user + "@" + String.join(",", hosts));

        // Nur bei abweichender Erreichbarkeit neu anwenden — der Normalfall braucht das nicht
        if (containerAccess || !"localhost".equals(modus)) {
            // The third argument is null here. The background apply is started only for
            // non-default access, so a plain localhost database without container access skips it.
            apply.applyAsync(server.getId(), sub.getId(), null,
                    "Erreichbarkeit von " + name + ": " + DbAccess.beschreibung(db));
        }
        // The only place the generated password leaves this method; later reads of the row cannot
        // recover it.
        return new CreateResult(db, user, password);
    }

    // ------------------------------------------------------------------
    //  Erreichbarkeit ändern
    // ------------------------------------------------------------------

    @Transactional
    public DbInstance setAccess(long databaseId, String modus, java.util.List<String> quellen,
                                boolean containerAccess) {
        // Loads the database and applies the scope check before anything is validated or changed.
        DbInstance db = requireVisible(databaseId);
        // The mode is validated first because pruefeQuellen checks the sources against the
        // validated mode.
        String m = DbAccess.pruefeModus(modus);
        String[] q = DbAccess.pruefeQuellen(m, quellen);
        // Den bisherigen Stand merken, bevor er überschrieben wird.
        String vorher = db.getAccessMode();
        // The old container flag and networks are captured before the entity changes, so each
        // user's hosts can be diffed against them below.
        boolean containerVorher = db.isContainerAccess();
        List<String> netzeVorher = DbAccess.containerNetze(db);
        // Validates the requested container flag while the entity still holds the old settings.
        DbAccess.pruefeContainerNetz(db, containerAccess);
        db.setAccessMode(m);
        db.setAllowedSources(q);
        db.setContainerAccess(containerAccess);
        // Derived from the entity after the update, so it reflects the new mode, sources and flag.
        List<String> netzeNachher = DbAccess.containerNetze(db);

        // Alle Hosts berechnen und den Rahmen prüfen, BEVOR irgendeine GRANT-Zeile
        // schrumpft — ein Fehltritt soll nicht erst am dritten Benutzer auffallen.
        java.util.Map<DbUser, List<String>> neueHosts = new java.util.LinkedHashMap<>();
        // Collects every "user@host" that would fall outside the new frame across all users,
        // instead of stopping at the first.
        List<String> draussen = new ArrayList<>();
        // Works on a copy of each user's host array; nothing is written until every user has been
        // checked.
        for (DbUser u : dbUsers.findByDbInstanceId(db.getId())) {
            List<String> hosts = new ArrayList<>(List.of(u.getAllowedHosts()));
            // Abgeleitete Container-Netze an den neuen Stand anpassen.
            hosts.removeIf(h -> netzeVorher.contains(h) && !netzeNachher.contains(h));
            // Example: hosts [localhost, N1], networks before [N1] and after [N2] give [localhost,
            // N2]; hosts the user added by hand stay untouched.
            for (String netz : netzeNachher) {
                if (!hosts.contains(netz)) {
                    hosts.add(netz);
                }
            }
            // Every host that remains, including ones entered by hand, must fit the new frame.
            for (String host : hosts) {
                if (!DbAccess.imRahmen(db, host)) {
                    draussen.add(u.getUsername() + "@" + host);
                }
            }
            // The list comparison is order-sensitive; only users whose list actually changed are
            // queued for the agent.
            if (!hosts.equals(List.of(u.getAllowedHosts()))) {
                neueHosts.put(u, hosts);
            }
        }
        // Thrown before any hostsSetzen call, so no agent command has run yet. The detail holds
        // one "user@host" per line.
        if (!draussen.isEmpty()) {
            throw KastraException.of(ErrorCode.DB_ACCESS_NARROWS,
                            "Die Datenbank " + db.getName() + " wäre danach für " + draussen.size()
                            + " Zugang/Zugaenge nicht mehr erreichbar. Es wurde nichts geändert.")
                    .hint("Entferne oder ändere zuerst diese Benutzer: " + String.join(", ", draussen))
                    .detail(String.join("\n", draussen));
        }
        // One COMMAND_DB_USER_HOSTS run per changed user, with no password, so existing passwords
        // stay in place.
        for (java.util.Map.Entry<DbUser, List<String>> e : neueHosts.entrySet()) {
            hostsSetzen(db, e.getKey(), e.getValue(), null);
        }
        // Saved only after every per-user host update has returned.
        databases.save(db);

        // Example detail: "localhost -> adressen (a,b), Container an". The container part appears
        // only when the flag actually changed.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "DB_ACCESS_UPDATE", "database", String.valueOf(db.getId()), "OK",
                vorher + " -> " + m + (q.length == 0 ? "" : " (" + String.join(",", q) + ")")
                        + (containerVorher == containerAccess ? "" : ", Container "
                                + (containerAccess ? "an" : "aus")));

        // Die Hosts ruecken ueber hostsSetzen() bereits einzeln nach; der Rest wird
        // im Hintergrund auf dem Node angewendet.
        var server = db.getServer();
        // Without a node on the entity the background apply is skipped, but the row and audit
        // entry are still written.
        if (server != null) {
            apply.applyAsync(server.getId(), db.getSubscription().getId(), null,
                    "Erreichbarkeit von " + db.getName() + ": " + DbAccess.beschreibung(db));
        }
        // Returns the same entity instance that was modified and saved.
        return db;
    }

    /** Ein neuer Benutzerzugang muss im Rahmen der Datenbank liegen — sonst wuerde er ihn aushebeln. */
    private static void pruefeImRahmen(DbInstance db, java.util.List<String> hosts) {
        // Stops at the first host outside the frame. Used both when creating a user and in
        // setHosts.
        for (String host : hosts) {
            if (!DbAccess.imRahmen(db, host)) {
                throw KastraException.of(ErrorCode.DB_HOST_OUTSIDE_ACCESS,
                                "Der Host \"" + host + "\" liegt außerhalb der Erreichbarkeit der Datenbank "
                                        + db.getName() + " (" + DbAccess.beschreibung(db) + "). Es wurde nichts angelegt.")
                        .hint("Stelle die Erreichbarkeit der Datenbank zuerst weiter, oder wähle einen Host innerhalb des Rahmens.")
                        .field("hosts", "Außerhalb des Rahmens: " + host);
            }
        }
    }

    // ------------------------------------------------------------------
    //  Benutzer je Datenbank
    // ------------------------------------------------------------------

    /**
     * Prueft einen neuen Benutzer, bevor der Agent ihn anlegt. SET USER wird beim
     * Anlegen nie vergeben — das darf nur ein Administrator nachtraeglich.
     */
    @Transactional(readOnly = true)
    public Benutzerauftrag neuerBenutzerVorbereiten(long databaseId, String username,
                                                    java.util.List<String> hosts,
                                                    java.util.List<String> grants) {
        // Read-only: runs inside its own transaction via the proxy, which has ended before addUser
        // calls the agent.
        DbInstance db = requireVisible(databaseId);
        Server server = requireDbServer(db.getSubscription());
        String user = normalize(username, "Der Datenbankbenutzer");
        pruefeBenutzerFrei(server.getId(), db.getSubscription().getId(), user);
        // Matching ignores case, so "set user" is rejected too. This check runs before the general
        // grant format check.
        if (grants != null && grants.stream().anyMatch(RECHT_SET_USER::equalsIgnoreCase)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Das Recht " + RECHT_SET_USER + " wird beim Anlegen nicht vergeben. Es wurde nichts angelegt.")
                    .hint("Lege den Benutzer ohne dieses Recht an und vergib es danach unter Rechte - das kann nur ein Administrator.")
                    .field("grants", RECHT_SET_USER);
        }
        // Grant syntax is checked only when grants are given; null falls through to the "ALL"
        // default below.
        if (grants != null) {
            pruefeRechte(grants);
        }
        // An empty or null host list becomes ["localhost"] and must still pass the frame check. A
        // non-empty list is used as given, without trimming or removing duplicates.
        List<String> allowedHosts = (hosts == null || hosts.isEmpty())
                ? java.util.List.of("localhost") : hosts;
        // Ein Benutzer ausserhalb der Erreichbarkeit der Datenbank waere ein Zugang,
        // der nirgends landet.
        pruefeImRahmen(db, allowedHosts);
        // Null or empty grants become ["ALL"], matching what create grants to the first user.
        return new Benutzerauftrag(db.getId(), server.getId(), db.getName(), user,
                allowedHosts, grants == null || grants.isEmpty() ? java.util.List.of("ALL") : grants);
    }

    /** Ein Benutzername auf dem Node darf nicht schon zu einer anderen Subscription gehören. */
    private void pruefeBenutzerFrei(long serverId, long subscriptionId, String user) {
        for (DbUser u : dbUsers.findByServerId(serverId)) {
            if (user.equals(u.getUsername()) && u.getDbInstance().getSubscription().getId() != subscriptionId) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Der Datenbankbenutzer \"" + user + "\" ist bereits vergeben. Es wurde nichts angelegt.")
                        .hint("Wähle einen anderen Benutzernamen.")
                        .field("username", "Bereits vergeben: " + user);
            }
        }
    }

    /** Jedes Recht muss ein einzelnes Schlüsselwort sein, ohne Satzzeichen. */
    private static void pruefeRechte(java.util.List<String> grants) {
        // Example: "SELECT" and "ALL PRIVILEGES" pass; "SELECT, INSERT" fails on the comma, and a
        // null entry fails as well. The first bad grant throws.
        for (String recht : grants) {
            if (recht == null || !RECHT.matcher(recht).matches()) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Das Recht \"" + recht + "\" ist nicht zulässig. Es wurde nichts angelegt.")
                        .hint("Erlaubt sind Rechte-Namen aus Buchstaben, Unterstrichen und einzelnen Leerzeichen.")
                        .field("grants", "Nicht zulässig: " + recht);
            }
        }
    }

    /**
     * Not transactional: preparation and the row write each run in their own transaction through
     * the proxy, and the agent command runs between them.
     */
    public String addUser(long databaseId, String username, java.util.List<String> hosts,
                          java.util.List<String> grants) {
        // Prüfen → Agent-Befehl ausführen → Ergebnis in einer eigenen
        // Datenbank-Transaktion sichern.
        DatabaseService self = this.self.getObject();
        // Called through the proxy so that its read-only transaction applies; a plain call on this
        // would bypass it.
        Benutzerauftrag auftrag = self.neuerBenutzerVorbereiten(databaseId, username, hosts, grants);

        // A fresh password is always generated here; unlike resetPassword, there is no
        // caller-supplied variant.
        String password = Hashing.randomToken(18);
        // Hosts sind schon aufbereitet — der Agent legt sie genau so an.
        apply.run(auftrag.serverId(), CommandType.COMMAND_DB_USER_UPSERT,
                Map.of("database", auftrag.datenbank(), "username", auftrag.username(), "password", password,
                        "hosts", String.join(",", auftrag.hosts()),
                        "grants", String.join(",", auftrag.grants())), 60);
        // The row is written only after the agent run returned, and it holds no password.
        self.benutzerzeileAnlegen(auftrag);

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "DB_USER_CREATE", "database", String.valueOf(auftrag.databaseId()), "OK",
                auftrag.username() + "@" + String.join(",", auftrag.hosts()));
        // The caller receives the plaintext password once; it is kept nowhere else.
        return password;
    }

    /** Die Zeile nach dem Anlegen auf dem Node — ohne Passwort. */
    @Transactional
    public void benutzerzeileAnlegen(Benutzerauftrag auftrag) {
        // getReferenceById yields a reference for the foreign key without loading the database
        // row.
        DbUser dbUser = new DbUser();
        dbUser.setDbInstance(databases.getReferenceById(auftrag.databaseId()));
        dbUser.setUsername(auftrag.username());
        dbUser.setAllowedHosts(auftrag.hosts().toArray(String[]::new));
        dbUser.setGrants(auftrag.grants().toArray(String[]::new));
        dbUsers.save(dbUser);
    }

    /** Was ein Befehl an der Datenbank braucht, ohne die Sitzung zu halten. */
    public record Benutzerauftrag(long databaseId, long serverId, String datenbank,
            String username, java.util.List<String> hosts, java.util.List<String> grants) { }

    /** Lesend — sammelt, was ein Befehl für einen Benutzer braucht. */
    @Transactional(readOnly = true)
    public Benutzerauftrag benutzerauftrag(long databaseId, long userId) {
        // Scope check, node check and membership check together, so every caller of this record
        // gets all three.
        DbInstance db = requireVisible(databaseId);
        Server server = requireDbServer(db.getSubscription());
        DbUser user = requireUser(db, userId);
        return new Benutzerauftrag(db.getId(), server.getId(), db.getName(),
                user.getUsername(), java.util.List.of(user.getAllowedHosts()), java.util.List.of(user.getGrants()));
    }

    /**
     * Passwort neu setzen. Mit übergebenem Passwort genau dieses (validiert auf
     * Steuerzeichen und Länge), sonst ein gewürfeltes.
     */
    public String resetPassword(long databaseId, long userId, String gewuenscht) {
        // Reads the current hosts and grants in a short read-only transaction, before the agent
        // call.
        DatabaseService self = this.self.getObject();
        Benutzerauftrag auftrag = self.benutzerauftrag(databaseId, userId);

        // A blank wish counts as no wish and leads to a generated password.
        boolean selbst = gewuenscht != null && !gewuenscht.isBlank();
        // A chosen password is trimmed and validated; the trimmed value is the one sent and
        // returned.
        String password = selbst ? pruefePasswort(gewuenscht) : Hashing.randomToken(18);
        // Auf beiden Pfaden derselbe Upsert — dem Agent ist es egal, woher das Passwort kommt.
        apply.run(auftrag.serverId(), CommandType.COMMAND_DB_USER_UPSERT,
                Map.of("database", auftrag.datenbank(), "username", auftrag.username(), "password", password,
                        "hosts", String.join(",", auftrag.hosts()),
                        "grants", String.join(",", auftrag.grants())), 60);

        // Steht bewusst im Verlauf: wer eins gewählt hat, ist nachvollziehbar.
        // Das Passwort selbst steht nicht im Log.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "DB_USER_PASSWORD", "database", String.valueOf(auftrag.databaseId()), "OK",
                auftrag.username() + (selbst ? " (selbst gesetzt)" : " (gewuerfelt)"));
        // Returns whichever password was applied, so a generated one can be shown to the caller.
        return password;
    }

    /**
     * Von welchen Rechnern her ein Benutzer zugreifen darf.
     *
     * Ein Passwort geht nur dann mit, wenn eines geliefert ist; sonst bleibt das
     * bisherige stehen.
     */
    @Transactional
    public void setHosts(long databaseId, long userId, List<String> hosts,
                         String passwort) {
        // Both loads happen in this method's transaction, which also covers the agent call in
        // hostsSetzen.
        DbInstance db = requireVisible(databaseId);
        DbUser user = requireUser(db, userId);

        List<String> ziel = new ArrayList<>();
        // Null counts as an empty list. Entries are trimmed, blanks are dropped and duplicates are
        // removed, keeping first-seen order; example: [" localhost", "localhost", ""] gives
        // [localhost].
        for (String roh : hosts == null ? List.<String>of() : hosts) {
            String h = roh == null ? "" : roh.trim();
            if (!h.isEmpty() && !ziel.contains(h)) {
                ziel.add(h);
            }
        }
        // Checked after cleaning, so a list of blanks is rejected just like an empty one.
        if (ziel.isEmpty()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Ohne Host gibt es keinen Zugang. Es wurde nichts geändert.")
                    .hint("Mindestens localhost muss stehen bleiben; wer den Zugang nicht mehr braucht, entfernt den Benutzer.")
                    .field("hosts", "Leer");
        }
        // Every remaining host must fit the frame before the container check below.
        pruefeImRahmen(db, ziel);
        // Den Zugang, der aus dem Container-Zugriff folgt, darf man hier nicht
        // entfernen — sonst bricht die Verbindung aus dem Container ab.
        for (String netz : DbAccess.containerNetze(db)) {
            // Example: container access yields network N1 and the new list [localhost] lacks it,
            // so this throws.
            if (!ziel.contains(netz)) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Der Host \"" + netz
                                + "\" gehört zum Container-Zugriff dieser Datenbank und lässt sich hier nicht entfernen. Es wurde nichts geändert.")
                        .hint("Schalte den Container-Zugriff der Datenbank aus, wenn er nicht mehr gebraucht wird.")
                        .field("hosts", "Abgeleiteter Host fehlt: " + netz);
            }
        }

        // A blank password becomes null, which makes hostsSetzen leave the password key out; a
        // given one is validated first.
        hostsSetzen(db, user, ziel, passwort == null || passwort.isBlank()
                ? null : pruefePasswort(passwort));

        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "DB_USER_HOSTS", "database", String.valueOf(db.getId()), "OK",
                user.getUsername() + "@" + String.join(",", ziel));
    }

    /** Der eigentliche Schritt: die Hosts des Benutzers auf dem Agent setzen und die Zeile nachziehen. */
    private void hostsSetzen(DbInstance db, DbUser user, List<String> hosts, String passwort) {
        // Resolves the node again from the subscription, so a node that has lost the "db" role
        // fails here.
        Server server = requireDbServer(db.getSubscription());
        // A mutable map is used because the password key is added only sometimes.
        java.util.Map<String, String> args = new java.util.LinkedHashMap<>();
        args.put("database", db.getName());
        args.put("username", user.getUsername());
        args.put("hosts", String.join(",", hosts));
        // The stored grants are sent unchanged, so a host update never alters privileges.
        args.put("grants", String.join(",", user.getGrants()));
        // Nur wenn eines genannt wurde — sonst bleibt das bisherige stehen.
        if (passwort != null) {
            args.put("password", passwort);
        }
        // The row is updated only after this run returns; if it throws, the stored hosts stay as
        // they were.
        apply.run(server.getId(), CommandType.COMMAND_DB_USER_HOSTS, args, 60);
        user.setAllowedHosts(hosts.toArray(String[]::new));
        dbUsers.save(user);
    }

    // ------------------------------------------------------------------
    //  Rechte
    // ------------------------------------------------------------------

    /** Ob ein Benutzer dieser Datenbank SET USER hat. */
    @Transactional(readOnly = true)
    public boolean setUserErlaubt(DbInstance db) {
        // True if any user of this database holds the grant, in any casing.
        return dbUsers.findByDbInstanceId(db.getId()).stream()
                .flatMap(u -> java.util.Arrays.stream(u.getGrants()))
                .anyMatch(RECHT_SET_USER::equalsIgnoreCase);
    }

    /** SET USER zu- oder entziehen — nur für Administratoren. */
    public void setUserRecht(long databaseId, long userId, boolean erlaubt) {
        // The role check comes before any lookup or remote call.
        currentUser.requireRole("ADMIN");
        DatabaseService self = this.self.getObject();
        Benutzerauftrag auftrag = self.benutzerauftrag(databaseId, userId);

        // Copied because the record's list is immutable.
        java.util.List<String> rechte = new java.util.ArrayList<>(auftrag.grants());
        // Any casing is removed first, then the canonical spelling is added back. Example: [ALL,
        // set user] with erlaubt=false gives [ALL]; [SELECT] with erlaubt=true gives [SELECT, SET
        // USER].
        rechte.removeIf(RECHT_SET_USER::equalsIgnoreCase);
        if (erlaubt) {
            rechte.add(RECHT_SET_USER);
        }
        // Ohne übrige Rechte fällt der Benutzer auf ALL zurück.
        if (rechte.isEmpty()) {
            // Example: [SET USER] with erlaubt=false becomes empty and then [ALL].
            rechte.add("ALL");
        }

        // Ohne Passwort im Upsert — das bisherige bleibt unangetastet.
        apply.run(auftrag.serverId(), CommandType.COMMAND_DB_USER_UPSERT,
                Map.of("database", auftrag.datenbank(), "username", auftrag.username(),
                        "hosts", String.join(",", auftrag.hosts()), "grants", String.join(",", rechte)),
                60);
        // Runs through the proxy in its own transaction, after the agent has applied the grants.
        self.rechteEintragen(userId, rechte);

        // Jede Änderung an diesem Recht gehört in den Verlauf.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "DB_USER_SET_USER", "database", String.valueOf(auftrag.databaseId()), "OK",
                auftrag.username() + (erlaubt ? ": SET USER vergeben" : ": SET USER entzogen"));
    }

    /**
     * Public and transactional so the proxy call from setUserRecht opens a write transaction.
     */
    @Transactional
    public void rechteEintragen(long userId, java.util.List<String> rechte) {
        // If the row has disappeared in the meantime, nothing happens and no error is raised.
        dbUsers.findById(userId).ifPresent(u -> {
            u.setGrants(rechte.toArray(String[]::new));
            dbUsers.save(u);
        });
    }

    /**
     * A user of another database yields the same NOT_FOUND as a missing user.
     */
    private DbUser requireUser(DbInstance db, long userId) {
        // Membership is decided by comparing the user's database id with the given database's id.
        return dbUsers.findById(userId)
                .filter(u -> u.getDbInstance().getId().equals(db.getId()))
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Dieser Datenbankbenutzer gehört nicht zu der Datenbank."));
    }

    /** 12 bis 80 druckbare Zeichen, ohne Steuerzeichen. */
    private static String pruefePasswort(String roh) {
        // Length is measured after trimming; example: 11 characters plus surrounding spaces is
        // still too short.
        String p = roh.trim();
        if (p.length() < 12) {
            throw KastraException.of(ErrorCode.DB_PASSWORT_UNGUELTIG,
                            "Das Passwort ist zu kurz. Es wurde nichts geändert.")
                    .hint("Mindestens 12 Zeichen.")
                    .field("password", "Zu kurz");
        }
        // Rejects more than 80 UTF-16 units, any character below 0x20 (tabs and line breaks
        // included) and 0x7F.
        if (p.length() > 80 || p.chars().anyMatch(c -> c < 0x20 || c == 0x7F)) {
            throw KastraException.of(ErrorCode.DB_PASSWORT_UNGUELTIG,
                            "Das Passwort enthält Steuerzeichen oder ist zu lang. Es wurde nichts geändert.")
                    .hint("Höchstens 80 druckbare Zeichen, keine Zeilenumbrüche.")
                    .field("password", "Nicht zulässig");
        }
        // The trimmed value is what callers send to the agent.
        return p;
    }

    /**
     * Not transactional; the same read, remote, write order as addUser.
     */
    public void removeUser(long databaseId, long userId) {
        DatabaseService self = this.self.getObject();
        // The read also checks that the user belongs to the database.
        Benutzerauftrag auftrag = self.benutzerauftrag(databaseId, userId);
        // Mit den Hosts weitergegeben, damit jeder Zugang des Benutzers entfernt wird.
        apply.run(auftrag.serverId(), CommandType.COMMAND_DB_USER_DROP,
                Map.of("username", auftrag.username(), "hosts", String.join(",", auftrag.hosts())), 60);
        // The row is deleted only after the drop command returned; the audit entry follows.
        self.benutzerzeileLoeschen(userId);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "DB_USER_DELETE", "database", String.valueOf(auftrag.databaseId()), "OK", auftrag.username());
    }

    /**
     * Deleting a row that is already gone is a no-op.
     */
    @Transactional
    public void benutzerzeileLoeschen(long userId) {
        dbUsers.findById(userId).ifPresent(dbUsers::delete);
    }

    // ------------------------------------------------------------------
    //  Erreichbarkeits-Diagnose
    // ------------------------------------------------------------------

    /** Was der Node tatsächlich meldet, neben dem erwarteten Stand. */
    public java.util.Map<String, Object> zugriffStatus(long databaseId) {
        // Expected state and usernames are read in one short read-only transaction before the node
        // is asked.
        DatabaseService self = this.self.getObject();
        Auftrag a = self.auftrag(databaseId);

        // The agent's payload is expected to be a JSON object; lies turns anything else into
        // DB_COMMAND_FAILED.
        String json = apply.run(a.serverId(), CommandType.COMMAND_DB_ZUGRIFF_STATUS,
                Map.of("database", a.name()), 60).getPayload().toStringUtf8();
        // Copied into a mutable map so "erwartet" can be added; a node key of the same name is
        // overwritten.
        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>(lies(json));
        // Soll und Ist nebeneinander.
        out.put("erwartet", a.erwartet());
        // The node's keys come first, followed by the expected state.
        return out;
    }

    /**
     * Einen Login über den Agent versuchen. Das Passwort ist optional und geht
     * nur mit, wenn eines angegeben ist.
     */
    public java.util.Map<String, Object> zugriffTest(long databaseId, long userId, String passwort) {
        DatabaseService self = this.self.getObject();
        Auftrag a = self.auftrag(databaseId);

        // The map holds only this database's users, so it doubles as the membership check.
        String benutzer = a.benutzer().get(userId);
        if (benutzer == null) {
            throw KastraException.of(ErrorCode.NOT_FOUND,
                    "Dieser Datenbankbenutzer gehört nicht zu der Datenbank.");
        }
        java.util.Map<String, String> args = new java.util.LinkedHashMap<>();
        args.put("database", a.name());
        args.put("username", benutzer);
        // A blank password is left out, just like a missing one.
        if (passwort != null && !passwort.isBlank()) {
            args.put("password", passwort);
        }
        // The node's answer is returned as parsed, without the expected state.
        String json = apply.run(a.serverId(), CommandType.COMMAND_DB_ZUGRIFF_TEST,
                args, 60).getPayload().toStringUtf8();
        return lies(json);
    }

    /** Was eine Zugriffs-Abfrage an der Datenbank braucht, ohne die Sitzung zu halten. */
    record Auftrag(long serverId, String name, java.util.Map<Long, String> benutzer,
                   java.util.Map<String, Object> erwartet) { }

    /** Lesend — sammelt, was die Diagnosen brauchen. */
    @Transactional(readOnly = true)
    public Auftrag auftrag(long databaseId) {
        // Visibility and node role are checked before usernames and access settings are gathered.
        DbInstance db = requireVisible(databaseId);
        Server server = requireDbServer(db.getSubscription());

        // Keyed by row id so zugriffTest can look up a username by user id.
        java.util.Map<Long, String> benutzer = new java.util.LinkedHashMap<>();
        for (DbUser u : dbUsers.findByDbInstanceId(db.getId())) {
            benutzer.put(u.getId(), u.getUsername());
        }
        // Mirrors the entity's access fields in a fixed key order for comparison with the node's
        // report.
        java.util.Map<String, Object> erwartet = new java.util.LinkedHashMap<>();
        erwartet.put("accessMode", db.getAccessMode());
        erwartet.put("containerAccess", db.isContainerAccess());
        erwartet.put("containerNetze", DbAccess.containerNetze(db));
        // Immutable list view of the stored sources.
        erwartet.put("allowedSources", java.util.List.of(db.getAllowedSources()));
        return new Auftrag(server.getId(), db.getName(), benutzer, erwartet);
    }

    /**
     * Uses a new ObjectMapper on every call.
     */
    private static java.util.Map<String, Object> lies(String json) {
        // Any parse failure, including a JSON root that is not an object, becomes
        // DB_COMMAND_FAILED with the raw text as detail.
        try {
            return new com.fasterxml.jackson.databind.ObjectMapper().readValue(json,
                    new com.fasterxml.jackson.core.type.TypeReference<java.util.Map<String, Object>>() { });
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.DB_COMMAND_FAILED,
                            "Die Antwort des Nodes war nicht lesbar. An der Datenbank wurde nichts geändert.")
                    .detail(json).cause(e);
        }
    }

    // ------------------------------------------------------------------
    //  Domain zuweisen
    // ------------------------------------------------------------------

    @Transactional
    public void assign(long databaseId, long vhostId, boolean assign) {
        // Visibility is checked through the database; the domain has no separate scope check apart
        // from the subscription match below.
        DbInstance db = requireVisible(databaseId);
        Vhost vhost = vhosts.findById(vhostId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Domain existiert nicht."));
        // The domain and the database must share a subscription, compared by id.
        if (!vhost.getSubscription().getId().equals(db.getSubscription().getId())) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Die Domain gehört zu einer anderen Subscription. Es wurde nichts geändert.");
        }
        if (assign) {
            // Assigning twice leaves a single entry.
            if (db.getVhosts().stream().noneMatch(v -> v.getId().equals(vhostId))) {
                db.getVhosts().add(vhost);
            }
        } else {
            // Removing a domain that is not assigned is a no-op, but the save and the audit entry
            // still happen.
            db.getVhosts().removeIf(v -> v.getId().equals(vhostId));
        }
        databases.save(db);

        // Audited in both directions, with the domain's hostname as detail.
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                assign ? "DATABASE_ASSIGN" : "DATABASE_UNASSIGN", "database",
                String.valueOf(db.getId()), "OK", vhost.getHostname());
    }

    // ------------------------------------------------------------------
    //  Löschen
    // ------------------------------------------------------------------

    /** Was der Agent zum Löschen braucht; die Zeile entfernt danach eine eigene Transaktion. */
    record Loeschauftrag(long serverId, String name, java.util.List<java.util.Map<String, String>> benutzer) { }

    /** Löscht die Benutzer und die DB auf dem Node, danach den Eintrag. */
    public void delete(long databaseId) {
        // Reads everything the agent needs in a read-only transaction; no transaction is open
        // during the drops.
        DatabaseService self = this.self.getObject();
        Loeschauftrag auftrag = self.loeschauftrag(databaseId);

        // Die Benutzer zuerst — sie sind nach dem DROP DATABASE sonst verwaist.
        for (java.util.Map<String, String> args : auftrag.benutzer()) {
            // One drop per user, using the arguments prepared in loeschauftrag.
            apply.run(auftrag.serverId(), CommandType.COMMAND_DB_USER_DROP, args, 60);
        }
        // Passes 120 rather than 60 as the last argument, unlike every other command here.
        apply.run(auftrag.serverId(), CommandType.COMMAND_DB_DROP,
                Map.of("name", auftrag.name()), 120);
        // The row and the audit entry go in their own transaction, only after every drop returned.
        self.zeileLoeschen(databaseId, auftrag.name());
    }

    /**
     * Public and read-only so delete's proxy call gets a transaction for loading users.
     */
    @Transactional(readOnly = true)
    public Loeschauftrag loeschauftrag(long databaseId) {
        // Scope and node role are checked before any user is listed.
        DbInstance db = requireVisible(databaseId);
        Server server = requireDbServer(db.getSubscription());
        java.util.List<java.util.Map<String, String>> benutzer = new java.util.ArrayList<>();
        for (DbUser user : dbUsers.findByDbInstanceId(db.getId())) {
            // Same argument shape as removeUser's drop command: the username and its hosts joined
            // by commas.
            benutzer.add(java.util.Map.of(
                    "username", user.getUsername(),
                    "hosts", String.join(",", user.getAllowedHosts())));
        }
        return new Loeschauftrag(server.getId(), db.getName(), benutzer);
    }

    /**
     * Write transaction for the final row removal.
     */
    @Transactional
    public void zeileLoeschen(long databaseId, String name) {
        // A missing row is skipped, but the audit entry is still written.
        databases.findById(databaseId).ifPresent(databases::delete);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                "DATABASE_DELETE", "database", String.valueOf(databaseId), "OK", name);
    }

    // ------------------------------------------------------------------
    //  Größen
    // ------------------------------------------------------------------

    /** Ruft die Größen aller Datenbanken eines Nodes ab und trägt sie ein. */
    public java.util.Map<String, Long> refreshSizes(long serverId) {
        // Asks the node for all its database sizes at once; no transaction is open during this
        // call.
        String json = apply.run(serverId, CommandType.COMMAND_DB_SIZES, java.util.Map.of(), 60)
                .getPayload().toStringUtf8();
        java.util.Map<String, Long> sizes = new java.util.LinkedHashMap<>();
        try {
            com.fasterxml.jackson.databind.JsonNode node =
                    new com.fasterxml.jackson.databind.ObjectMapper().readTree(json);
            // Each field becomes name to asLong value. A non-numeric value becomes 0, and a root
            // that is not an object yields an empty map.
            node.fields().forEachRemaining(e -> sizes.put(e.getKey(), e.getValue().asLong()));
        } catch (Exception e) {
            throw KastraException.of(ErrorCode.DB_COMMAND_FAILED, "Die Größen konnten nicht gelesen werden.")
                    .detail(json).cause(e);
        }
        // Der Abruf auf dem Node kann lange dauern — seine Ergebnisse trägt eine
        // eigene, kurze Transaktion ein, gestartet über die Selbstreferenz.
        self.getObject().groessenEintragen(serverId, sizes);
        // Returns every size the node reported, including names that have no row here.
        return sizes;
    }

    /**
     * Public so refreshSizes' proxy call runs it in a write transaction.
     */
    @Transactional
    public void groessenEintragen(long serverId, java.util.Map<String, Long> sizes) {
        java.util.List<DbInstance> geaendert = new java.util.ArrayList<>();
        // Rows are matched by name among this node's databases; names missing from the map stay
        // untouched.
        for (DbInstance db : databases.findByServerId(serverId)) {
            Long size = sizes.get(db.getName());
            // Example: stored 1000 and reported 2048 gets updated; stored 1000 and reported 1000
            // is skipped.
            if (size != null && size.longValue() != db.getSizeBytes()) {
                db.setSizeBytes(size);
                geaendert.add(db);
            }
        }
        // Saves only the changed rows; an empty list writes nothing.
        databases.saveAll(geaendert);
    }

    // ------------------------------------------------------------------
    //  Intern
    // ------------------------------------------------------------------

    /** Nur intern — lädt ohne Sichtprüfung. */
    @Transactional(readOnly = true)
    DbInstance ladeOhnePruefung(long id) {
        // Throws NOT_FOUND for an unknown id; callers outside this class should use
        // requireVisible.
        return databases.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Die Datenbank existiert nicht."));
    }

    /**
     * Read-only; the call to ladeOhnePruefung goes through this, not the proxy, so it runs in the
     * same transaction.
     */
    @Transactional(readOnly = true)
    public DbInstance requireVisible(long id) {
        // Loads first and checks the scope second, so an unknown id gives NOT_FOUND before any
        // scope check.
        DbInstance db = ladeOhnePruefung(id);
        scope.require(db.getSubscription());
        return db;
    }

    /**
     * Darf phpMyAdmin auf diesen Node? Nur wenn dort eine Datenbank liegt, die
     * der aktuelle Benutzer sehen darf.
     */
    @Transactional(readOnly = true)
    public void requireDurchgriff(long serverId) {
        // Passes the admin flag and the reseller and customer ids to a single repository existence
        // query.
        AccessScope.Sicht sicht = scope.sicht();
        if (!databases.existsSichtbarAufNode(serverId, sicht.admin(),
                sicht.resellerId(), sicht.customerId())) {
            // Reports NOT_FOUND rather than a permission error when no visible database is on that
            // node.
            throw KastraException.of(ErrorCode.NOT_FOUND,
                            "Auf diesem Node liegt keine Datenbank, die du sehen darfst. Es wurde nichts geöffnet.")
                    .hint("Öffne phpMyAdmin über die Datenbank im Panel.");
        }
    }

    private Server requireDbServer(Subscription sub) {
        // The node always comes from the subscription, never from the database row.
        Server server = sub.getServer();
        // A subscription without a node fails with NO_SERVER_ASSIGNED before the role check.
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED)
                    .hint("Weise der Subscription zuerst einen Node zu.");
        }
        // Only the "db" role counts; the check is on an exact string in the node's roles.
        if (!server.getRoles().contains("db")) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Der Node " + server.getHostname() + " hat nicht die Rolle \"db\". "
                    + "Es wurde nichts geändert.")
                    .hint("Aktiviere die Rolle in der Node-Verwaltung.");
        }
        return server;
    }

    private static String normalize(String raw, String label) {
        // Null becomes empty and is rejected, since the pattern needs at least one character.
        // Example: "Shop-DB" becomes "shop_db".
        String v = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT).replace('-', '_');
        // Up to 50 characters of a to z, digits and underscore after lowercasing; the error
        // message shows the raw input.
        if (!IDENTIFIER.matcher(v).matches()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            label + " \"" + raw + "\" ist nicht zulässig. Es wurde nichts angelegt.")
                    .hint("Erlaubt sind Kleinbuchstaben, Ziffern und Unterstriche, höchstens 50 Zeichen.");
        }
        return v;
    }

    private static String orDefault(String value, String fallback) {
        // A blank value counts as missing and falls back to the default.
        return value == null || value.isBlank() ? fallback : value;
    }
}
