/*
 * The closed list of error codes the panel sends to clients and receives from node agents. Each
 * constant carries the German message used when a KastraException is built without its own text,
 * and the HTTP status GlobalExceptionHandler answers with unless the exception overrides it.
 * Codes reported by an agent are looked up by their exact name (ApplyExecutor.codeOf).
 */
package com.galrono.kastra.error;

/**
 * Fehlercodes der API mit Standardmeldung und HTTP-Status. Der Name geht unverändert als
 * {@code code} in die JSON-Antwort.
 */
public enum ErrorCode {

    // --- Allgemein ---------------------------------------------------------------------
    VALIDATION_FAILED(400, "Die Eingabe ist nicht gültig. Es wurde nichts gespeichert."),
    UNAUTHENTICATED(401, "Du bist nicht angemeldet oder die Sitzung ist abgelaufen."),
    FORBIDDEN(403, "Dafür fehlt dir die Berechtigung."),
    NOT_FOUND(404, "Das Gesuchte gibt es nicht."),
    METHOD_NOT_ALLOWED(405, "Diese Methode ist für diese Adresse nicht erlaubt."),
    CONFLICT(409, "Die Änderung steht im Widerspruch zum aktuellen Stand. Es wurde nichts gespeichert."),
    /**
     * FEATURE_DISABLED shares 403 with FORBIDDEN, so a client that must tell a switched-off
     * feature from a missing right has to read the code name, not the status.
     */
    FEATURE_DISABLED(403, "Diese Funktion ist in dieser Installation abgeschaltet."),
    /**
     * 409 is reused by many constants here, among them CONFLICT, QUOTA_EXCEEDED and the move, Git
     * and update codes, so the status only groups errors and the name picks one.
     */
    QUOTA_EXCEEDED(409, "Die Grenze des Tarifs ist erreicht. Es wurde nichts angelegt."),
    /**
     * This constant and ACME_DNS_ZU_VIELE both answer 429. This one is about parallel requests and
     * asks the user to wait briefly, while the ACME one is about a per-domain count that waiting
     * does not lower.
     */
    ZU_VIELE_GLEICHZEITIGE_AUFRUFE(429, "Zu viele Anfragen gleichzeitig. Bitte kurz warten."),
    /**
     * 500 appears here and at AGENT_ENROLL_FAILED only. Failures of a node, provider or other
     * remote party use 502, 503 or 504 instead, so the 5xx status shows where the fault arose.
     */
    INTERNAL_ERROR(500, "Ein interner Fehler ist aufgetreten."),

    // --- Anmeldung ---------------------------------------------------------------------
    LOGIN_FAILED(401, "Die Anmeldung ist fehlgeschlagen."),
    /**
     * A wrong authenticator code answers 400, while a wrong recovery code, an invalid emergency
     * token and a failed login answer 401. Among the passkey codes only the counter regression is
     * 401; the invalid passkey and the expired challenge are 400.
     */
    TOTP_INVALID(400, "Der Code aus der Authenticator-App stimmt nicht."),
    RECOVERY_CODE_INVALID(401, "Der Wiederherstellungscode ist nicht gültig."),
    EMERGENCY_TOKEN_INVALID(401, "Das Notzugangs-Token ist nicht gültig oder abgelaufen."),
    PASSKEY_INVALID(400, "Der Passkey konnte nicht geprüft werden."),
    PASSKEY_CHALLENGE_EXPIRED(400, "Die Passkey-Anfrage ist abgelaufen oder unbekannt. Beginne die Anmeldung neu."),
    /**
     * The message tells the user the passkey may have been copied and that the sign-in was
     * refused, so this code fits only where the login is actually rejected.
     */
    PASSKEY_COUNTER_REGRESSION(401, "Der Zähler des Passkeys ist zurückgegangen. Der Passkey könnte kopiert worden sein; die Anmeldung wurde abgelehnt."),

    // --- Nodes und Agents --------------------------------------------------------------
    AGENT_OFFLINE(503, "Der Node ist gerade nicht verbunden."),
    AGENT_TIMEOUT(504, "Der Node hat nicht rechtzeitig geantwortet."),
    AGENT_ENROLL_FAILED(500, "Die Anmeldung des Nodes ist fehlgeschlagen."),
    NODE_ALREADY_ENROLLED(409, "Dieser Node ist bereits angemeldet."),
    NODE_DISABLED(403, "Der Node ist deaktiviert."),
    NODE_UNIT_MISSING(409, "Auf dem Node fehlt der Dienst für diese Anwendung."),
    NO_SERVER_ASSIGNED(409, "Der Subscription ist kein Node zugewiesen."),
    /**
     * 502 marks a failure while handing the request on to another panel instance, not a fault of
     * the instance that answers.
     */
    CLUSTER_FORWARD_FAILED(502, "Die Weitergabe an die zuständige Panel-Instanz ist fehlgeschlagen."),
    COMPONENT_UNKNOWN(404, "Diese Komponente ist nicht bekannt."),
    PORT_EXHAUSTED(409, "Im Portbereich ist kein Port mehr frei."),
    PANEL_HOST_UNKNOWN(404, "Der Node, der das Panel ausliefert, ist nicht bekannt."),
    SUBSCRIPTION_SUSPENDED(409, "Die Subscription ist gesperrt."),
    MOVE_IN_PROGRESS(409, "Für diese Subscription läuft bereits ein Umzug."),
    /**
     * The preflight and group-changed messages state that nothing was moved, so these codes fit
     * only failures raised before any move step has run.
     */
    MOVE_PREFLIGHT_FAILED(409, "Die Vorprüfung für den Umzug ist fehlgeschlagen. Es wurde nichts verschoben."),
    DOMAIN_MOVE_IN_PROGRESS(409, "Für diese Domain läuft bereits ein Umzug."),
    DOMAIN_MOVE_PREFLIGHT_FAILED(409, "Die Vorprüfung für den Domain-Umzug ist fehlgeschlagen. Es wurde nichts verschoben."),
    DOMAIN_MOVE_GROUP_CHANGED(409, "Die Gruppe der gemeinsam umziehenden Domains hat sich seit der Vorprüfung geändert. Es wurde nichts verschoben."),

    // --- Dateien, FTP ------------------------------------------------------------------
    FILE_OPERATION_FAILED(502, "Die Dateioperation ist fehlgeschlagen."),
    FILE_PATH_OUTSIDE_HOME(403, "Der Pfad liegt außerhalb des Home-Verzeichnisses."),
    FILE_TOO_LARGE(413, "Die Datei ist zu groß."),
    FTP_LOG_FAILED(502, "Das FTP-Protokoll konnte nicht gelesen werden."),
    FTP_ROOT_OUTSIDE_HOME(403, "Das Startverzeichnis liegt außerhalb des Home-Verzeichnisses."),
    FTP_USER_EXISTS(409, "Diesen FTP-Benutzer gibt es bereits."),
    HOSTNAME_INVALID(400, "Der Hostname ist nicht gültig."),

    // --- Datenbanken, phpMyAdmin -------------------------------------------------------
    DB_ACCESS_NARROWS(403, "Die Änderung würde den Zugriff auf die Datenbank einschränken."),
    DB_COMMAND_FAILED(502, "Der Datenbankbefehl auf dem Node ist fehlgeschlagen."),
    DB_CONTAINER_NETZ_UNBEKANNT(409, "Für diesen Node ist kein Container-Netz bekannt."),
    DB_HOST_OUTSIDE_ACCESS(403, "Der Host liegt außerhalb des erlaubten Zugriffs."),
    DB_LIMIT_REACHED(409, "Die Zahl der Datenbanken im Tarif ist erreicht."),
    DB_NAME_TAKEN(409, "Dieser Datenbankname ist bereits vergeben."),
    DB_NICHT_ZUGEWIESEN(409, "Die Datenbank ist dieser Domain nicht zugewiesen."),
    DB_PASSWORT_UNGUELTIG(400, "Das Datenbankpasswort ist nicht gültig."),
    DB_SOURCE_INVALID(400, "Die Quelle für den Datenbankzugriff ist nicht gültig."),
    /**
     * PMA_TOO_LARGE and WILDFLY_CONSOLE_UPLOAD_TOO_LARGE repeat 413 with their own messages, so
     * each tool reached through the panel can name itself when a body is too large.
     */
    PMA_TOO_LARGE(413, "Die Datei ist zu groß für phpMyAdmin."),
    PMA_UNREACHABLE(502, "phpMyAdmin auf dem Node ist nicht erreichbar."),

    // --- Git -----------------------------------------------------------------------------
    GITHUB_ACCOUNT_IN_USE(409, "Das Konto wird noch von Repositories benutzt."),
    GITHUB_API_FAILED(502, "Die Anfrage an GitHub ist fehlgeschlagen."),
    GITHUB_AUTH_FAILED(400, "Die Anmeldung beim Anbieter ist fehlgeschlagen. Es wurde kein Konto verbunden."),
    GITHUB_AUTH_PENDING(409, "Die Bestätigung beim Anbieter steht noch aus."),
    /**
     * 503 means the GitHub link is not set up in this installation. MAIL_IMPORT_NOT_CONFIGURED and
     * the two ACME-DNS setup codes use the same status for missing setup.
     */
    GITHUB_NOT_CONFIGURED(503, "Die Anbindung an GitHub ist in dieser Installation nicht eingerichtet."),
    GITHUB_TOKEN_EXPIRED(409, "Der Zugang zum Konto gilt nicht mehr."),
    GITHUB_TOKEN_REFRESH_FAILED(502, "Der Zugang zum Konto konnte nicht erneuert werden."),
    GIT_ACCOUNT_MISSING(404, "Für dieses Repository ist kein Konto verbunden."),
    GIT_FILTER_INVALID(400, "Der Pfadfilter ist nicht gültig."),
    GIT_PROVIDER_API_FAILED(502, "Die Anfrage an den Git-Anbieter ist fehlgeschlagen."),
    GIT_PROVIDER_AUTH_FAILED(502, "Der Git-Anbieter hat den Zugang abgelehnt."),
    GIT_PROVIDER_IN_USE(409, "Der Git-Anbieter wird noch von Konten benutzt."),
    GIT_PROVIDER_NOT_FOUND(404, "Diesen Git-Anbieter gibt es nicht."),
    /**
     * A rejected provider certificate gets its own code but the same 502 as an unreachable
     * provider, so only the name separates a TLS problem from a network one.
     */
    GIT_PROVIDER_TLS(502, "Das Zertifikat des Git-Anbieters wurde nicht angenommen."),
    GIT_PROVIDER_UNREACHABLE(502, "Der Git-Anbieter ist nicht erreichbar."),
    GIT_PROVIDER_UNSUPPORTED(400, "Dieser Git-Anbieter wird nicht unterstützt."),
    GIT_SWITCH_TARGET_MISSING(409, "Das Ziel der Umstellung ist beim Anbieter nicht vorhanden."),
    GIT_SYNC_FAILED(502, "Der Abgleich mit dem Repository ist fehlgeschlagen."),
    GIT_TARGET_INVALID(400, "Das Zielverzeichnis ist nicht gültig."),
    GIT_TARGET_OVERLAP(409, "Das Zielverzeichnis überschneidet sich mit einem anderen Repository."),
    GIT_URL_INVALID(400, "Die Adresse des Repositories ist nicht gültig."),

    // --- Mail ----------------------------------------------------------------------------
    MAIL_ALIAS_ZIEL_UNGUELTIG(400, "Das Ziel der Weiterleitung ist nicht gültig."),
    MAIL_ARCHIV_NICHT_MOEGLICH(409, "Das ist im Mailarchiv nicht möglich."),
    MAIL_IMPORT_FAILED(502, "Die Übernahme der Mails ist fehlgeschlagen."),
    MAIL_IMPORT_LOGIN_FAILED(502, "Die Anmeldung am Quellpostfach ist fehlgeschlagen."),
    MAIL_IMPORT_NOT_CONFIGURED(503, "Für dieses Postfach ist kein Quellzugang eingerichtet."),
    MAIL_IMPORT_RUNNING(409, "Für dieses Postfach läuft gerade eine Übernahme."),
    /**
     * 409, not 400: the chosen mail server name clashes with the panel's name, a conflict with
     * existing state rather than malformed input.
     */
    MAIL_NAME_WIE_PANEL(409, "Der Name des Mailservers ist der Name des Panels."),

    // --- ACME-DNS ------------------------------------------------------------------------
    ACME_DNS_ADRESSE_UNGUELTIG(400, "Die Adresse ist nicht gültig."),
    ACME_DNS_CNAME_BESETZT(409, "Unter dem Namen für die DNS-Prüfung steht bereits ein anderer Eintrag."),
    /**
     * A taken CNAME name and a zone not managed here are both 409. A missing dns node or an unset
     * check zone is 503 instead.
     */
    ACME_DNS_CNAME_NICHT_MOEGLICH(409, "Der CNAME für die DNS-Prüfung lässt sich hier nicht anlegen, weil die Zone nicht von dieser Installation verwaltet wird."),
    ACME_DNS_KEIN_DNS_NODE(503, "Es gibt keinen Node mit der Rolle dns."),
    ACME_DNS_NICHT_EINGERICHTET(503, "Die Zone für die DNS-Prüfung ist nicht eingerichtet."),
    ACME_DNS_ZU_VIELE(429, "Für diese Domain gibt es bereits zu viele Zugänge für die DNS-Prüfung."),

    // --- PHP -----------------------------------------------------------------------------
    PHP_ALLGEMEIN_KONFLIKT(409, "Die allgemeinen PHP-Werte widersprechen den eigenen Werten einzelner Domains. Es wurde nichts gespeichert."),
    PHP_DIREKTIVE_GESPERRT(400, "Diese PHP-Direktive darf nicht gesetzt werden."),
    PHP_DIREKTIVE_HAT_FELD(400, "Diese PHP-Direktive hat ein eigenes Feld."),
    PHP_DIREKTIVE_NUR_ALLGEMEIN(400, "Diese PHP-Direktive lässt sich nur allgemein setzen."),
    PHP_DIREKTIVE_UNBEKANNT(400, "Diese PHP-Direktive ist nicht bekannt."),
    PHP_NICHT_DIE_LAUFZEIT(400, "Die Domain läuft nicht mit PHP."),
    /**
     * In PHP an upload travels inside the POST body, so an upload limit above the request limit
     * could never take effect; that is why the pair is refused.
     */
    PHP_UPLOAD_GROESSER_ALS_POST(400, "Die Uploadgröße ist größer als die maximale Größe einer Anfrage. Es wurde nichts gespeichert."),
    PHP_WERT_UNGUELTIG(400, "Der PHP-Wert ist nicht gültig."),
    PHP_ZEILE_UNGUELTIG(400, "Eine Zeile der PHP-Einstellungen ist nicht gültig."),

    // --- Domains, Routen, Proxy, Fehlerseiten, Wartung -------------------------------------
    ROUTE_CONTEXT_DUPLICATE(409, "Diesen Kontext gibt es bereits."),
    ROUTE_CONTEXT_INVALID(400, "Der Kontext ist nicht gültig."),
    ROUTE_CONTEXT_RESERVED(400, "Dieser Pfad ist reserviert."),
    ROUTE_CONTEXT_ROOT(400, "Der Pfad \"/\" gehört der Hauptanwendung der Domain."),
    ROUTE_NODE_MISSING(400, "Für die Domain ist keine Node.js-Anwendung eingerichtet."),
    ROUTE_TARGET_INVALID(400, "Das Ziel der Route ist nicht gültig."),
    PROXY_UPSTREAM_INVALID(400, "Das Proxy-Ziel ist nicht gültig."),
    PROXY_UPSTREAM_MISSING(400, "Es wurde kein Proxy-Ziel angegeben."),
    FEHLERSEITE_CODE_UNBEKANNT(400, "Dieser Statuscode ist für Fehlerseiten nicht vorgesehen."),
    FEHLERSEITE_LEER(400, "Die Fehlerseite hat keinen Inhalt."),
    /**
     * 404 is only for a status code without its own page. An unknown status code is 400, an empty
     * page 400 and an oversized page 413.
     */
    FEHLERSEITE_NICHT_VORHANDEN(404, "Für diesen Statuscode gibt es keine eigene Fehlerseite."),
    FEHLERSEITE_ZU_GROSS(413, "Die Fehlerseite ist zu groß."),
    WARTUNG_AUSNAHME_UNGUELTIG(400, "Die Ausnahme für den Wartungsmodus ist nicht gültig."),
    WARTUNG_ZU_VIELE_AUSNAHMEN(400, "Es sind zu viele Ausnahmen für den Wartungsmodus."),

    // --- Laufzeiten, Composer, WildFly -----------------------------------------------------
    RUNTIME_IN_USE(409, "Die Laufzeit wird noch benutzt."),
    RUNTIME_NOT_INSTALLED(404, "Die Laufzeit ist auf dem Node nicht installiert."),
    COMPOSER_ACTION_UNKNOWN(400, "Diese Composer-Aktion ist nicht bekannt."),
    COMPOSER_DIR_INVALID(400, "Das Composer-Verzeichnis ist nicht gültig."),
    COMPOSER_READ_FAILED(502, "Der Composer-Stand konnte nicht gelesen werden."),
    WILDFLY_CONFIG_FAILED(502, "Die WildFly-Konfiguration ist fehlgeschlagen."),
    WILDFLY_CONFIG_INVALID(400, "Die WildFly-Konfiguration ist nicht gültig."),
    WILDFLY_CONSOLE_FALSCHER_WEG(403, "Die WildFly-Konsole lässt sich nur über das Panel öffnen."),
    WILDFLY_CONSOLE_UPLOAD_TOO_LARGE(413, "Die Datei ist zu groß für die WildFly-Konsole."),
    WILDFLY_NOT_INSTALLED(404, "Auf diesem Node ist kein WildFly eingerichtet."),

    // --- Sicherheit auf den Nodes ----------------------------------------------------------
    AV_RESTORE_FAILED(502, "Die Datei konnte nicht aus der Quarantäne zurückgeholt werden."),
    AV_SCAN_FAILED(502, "Die Virenprüfung ist fehlgeschlagen."),
    /**
     * 409 when the agent is too old to report its package inventory, and 502 when a report arrived
     * but could not be read.
     */
    BESTAND_AGENT_ZU_ALT(409, "Der Agent auf diesem Node ist zu alt, um den Paketbestand zu melden."),
    BESTAND_NICHT_LESBAR(502, "Der Paketbestand des Nodes war nicht lesbar."),

    // --- Aktualisierung ------------------------------------------------------------------
    UPDATE_IN_PROGRESS(409, "Es läuft bereits eine Aktualisierung."),
    UPDATE_MANIFEST_INVALID(502, "Die Versionsauskunft ist nicht gültig."),
    UPDATE_MANIFEST_UNREACHABLE(502, "Die Versionsauskunft ist nicht erreichbar."),
    UPDATE_NOT_AVAILABLE(409, "Es ist keine neuere Fassung verfügbar."),
    UPDATE_NOT_CONFIRMED(409, "Die Eingriffe dieser Fassung sind noch nicht bestätigt."),
    /**
     * The semicolon after this constant ends the list. A constant added at the end takes it over
     * and leaves a comma here. Declaration order also fixes the order of values() and each
     * ordinal.
     */
    UPDATE_STEP_TOO_LARGE(409, "Der Sprung auf diese Fassung ist zu groß.");

    /**
     * Both fields are final and set once per constant, so each code keeps its status and message
     * for the life of the program.
     */
    private final int httpStatus;
    private final String defaultMessage;

    /**
     * Enum constructors are implicitly private, so only the constant list above creates codes. The
     * arguments come status first, then message.
     */
    ErrorCode(int httpStatus, String defaultMessage) {
        this.httpStatus = httpStatus;
        this.defaultMessage = defaultMessage;
    }

    /** HTTP-Status der Antwort, solange die Ausnahme keinen eigenen setzt. */
    public int httpStatus() {
        return httpStatus;
    }

    /** Meldung, wenn die Ausnahme ohne eigenen Text gebaut wird. */
    public String defaultMessage() {
        return defaultMessage;
    }
}
