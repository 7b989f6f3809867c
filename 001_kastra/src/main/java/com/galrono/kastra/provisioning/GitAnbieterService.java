/*
 * Manages the stored Git providers: lists them by visibility, lets an ADMIN create, change or
 * delete them with validation, and keeps a process-wide host-to-address table in FesteAdressen up
 * to date. Every write ends with festeAdressenLaden, so a change takes effect without waiting for
 * the scheduler. The reachability check runs in two steps: pruefungVorbereiten, reached through
 * the self proxy, gathers one repository per node inside a read-only transaction. Then
 * erreichbarkeit checks the control plane through the provider client from GitAnbieterVerzeichnis
 * and sends COMMAND_GIT_STATUS to each node through ApplyService. nodeErgebnis and beschreibe turn
 * each answer into a flat map.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.GitAnbieter;
import com.galrono.kastra.domain.GitRepository;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.GitAccountRepository;
import com.galrono.kastra.repo.GitAnbieterRepository;
import com.galrono.kastra.repo.GitRepositoryRepository;
import com.galrono.kastra.security.AccessScope;
import com.galrono.kastra.security.CurrentUser;
import com.galrono.kastra.util.FesteAdressen;

import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Git-Anbieter, die einer anlegen kann - und was er fuer die Nodes bedeutet.
 *
 * <p>Anlegen kann man nur ein Forgejo: der GitHub-Anbieter ist eingebaut.
 * Geaendert werden duerfen Bezeichnung, Adressen, OAuth-App und die
 * feste Adresse - nicht der Typ.
 *
 * <p>Geloescht wird nur, woran kein Konto mehr haengt; abgeschaltet nur, woran
 * kein Repository mehr haengt.
 */
@Service
public class GitAnbieterService {

    private static final Logger log = LoggerFactory.getLogger(GitAnbieterService.class);

    /** Sekunden, die ein Node fuer die Pruefung eines Repositorys bekommt. */
    static final int PRUEF_TIMEOUT = 45;

    private final GitAnbieterRepository anbieter;
    private final GitAccountRepository konten;
    private final GitRepositoryRepository repos;
    private final GitAnbieterVerzeichnis verzeichnis;
    private final CurrentUser currentUser;
    private final AccessScope scope;
    private final ApplyService apply;
    /**
     * Resolved through the provider on each use rather than injected directly, so GitService is
     * only looked up when a check is actually prepared.
     */
    private final ObjectProvider<GitService> git;
    private final ObjectProvider<GitAnbieterService> self;
    /** Die Webadresse von GitHub, wie GithubClient sie nimmt. */
    private final KastraProperties props;
    /**
     * Used only to parse the payload a node returns for the reachability check.
     */
    private final ObjectMapper json = new ObjectMapper();

    public GitAnbieterService(
            GitAnbieterRepository anbieter,
            GitAccountRepository konten,
            GitRepositoryRepository repos,
            GitAnbieterVerzeichnis verzeichnis,
            CurrentUser currentUser,
            AccessScope scope,
            ApplyService apply,
            ObjectProvider<GitService> git,
            ObjectProvider<GitAnbieterService> self,
            KastraProperties props) {
        this.anbieter = anbieter;
        this.konten = konten;
        this.repos = repos;
        this.verzeichnis = verzeichnis;
        this.currentUser = currentUser;
        this.scope = scope;
        this.apply = apply;
        this.git = git;
        this.self = self;
        this.props = props;
    }

    // ---- Abfragen

    /** Anbieter, die der Aufrufer sehen darf (Abgeschaltete nur, wer alles sieht). */
    @Transactional(readOnly = true)
    public List<GitAnbieter> sichtbare() {
        // Read once per call: a caller who sees everything also gets disabled providers, while
        // everyone else gets only enabled ones.
        boolean admin = scope.seesEverything();
        return anbieter.alle().stream()
                .filter(a -> admin || a.isEnabled())
                .toList();
    }

    /**
     * Ein nutzbarer Anbieter - {@code null} meint GitHub.
     *
     * @throws KastraException wenn er nicht mehr da oder abgeschaltet ist
     */
    @Transactional(readOnly = true)
    public GitAnbieter requireNutzbar(Long id) {
        // A null id always means the built-in GitHub entry; if that row is missing, github()
        // throws its own message before the enabled check. A missing id and a disabled provider
        // end in the same error.
        GitAnbieter a = id == null ? github() : anbieter.findById(id).orElse(null);
        if (a == null || !a.isEnabled()) {
            throw KastraException.of(ErrorCode.GIT_PROVIDER_NOT_FOUND)
                    .hint("Wähle einen Anbieter aus Einstellungen › Git.");
        }
        return a;
    }

    /** Der eingebaute GitHub-Anbieter. */
    @Transactional(readOnly = true)
    public GitAnbieter github() {
        // Looked up by the type string "github"; if several rows had that type, the first one
        // returned wins.
        return anbieter.findFirstByTyp("github")
                .orElseThrow(() -> KastraException.of(ErrorCode.GIT_PROVIDER_NOT_FOUND,
                        "Der eingebaute GitHub-Anbieter fehlt in der Datenbank."));
    }

    /** Nur ADMIN verwaltet Anbieter. */
    private GitAnbieter requireVerwaltbar(long id) {
        // The role check comes before the lookup, so a non-admin gets the role error even for an
        // id that does not exist.
        currentUser.requireRole("ADMIN");
        return anbieter.findById(id)
                .orElseThrow(() -> KastraException.of(ErrorCode.GIT_PROVIDER_NOT_FOUND));
    }

    /** Der Anbieter, unter dessen Webadresse eine Clone-URL liegt. */
    @Transactional(readOnly = true)
    public Optional<GitAnbieter> fuerAdresse(String cloneUrl) {
        if (cloneUrl == null) return Optional.empty();
        // Disabled providers are matched too. When bases overlap (one with a path under another's
        // host), the order of alle() decides which provider wins.
        for (GitAnbieter a : anbieter.alle()) {
            String basis = a.istGithub() ? props.getGithub().getWebBase().replaceAll("/+$", "") : ForgejoClient.webBase(a);
            if (cloneUrl.startsWith(basis + "/")) return Optional.of(a);
        }
        return Optional.empty();
    }

    /** Wie viele Konten an einem Anbieter haengen. */
    public long kontoZahl(long anbieterId) {
        return konten.countByAnbieterId(anbieterId);
    }

    /** Wie viele Repositories ueber seine Konten laufen. */
    public long repositoryZahl(long anbieterId) {
        return repos.countByAccountAnbieterId(anbieterId);
    }

    // ---- Anlegen und Aendern

    /**
     * Was die Einstellungen-Seite schickt. Ein {@code null}-Feld bedeutet beim Aendern: nicht anfassen.
     *
     * <p>{@code typ} wird nur beim Anlegen gelesen.
     */
    public record Angaben(String typ, String name, String webBase, String apiBase,
                          String oauthClientId, String oauthSecret, Boolean oauthEntfernen,
                          String festeAdresse, Boolean festeAdresseBestaetigt, Boolean enabled) {}

    /** Legt einen Forgejo-Anbieter an. */
    @Transactional
    public GitAnbieter anlegen(Angaben e) {
        currentUser.requireRole("ADMIN");
        // A missing or blank type falls back to forgejo, and nothing else is accepted, so a second
        // github row cannot be created this way.
        String typ = e.typ() == null || e.typ().isBlank() ? "forgejo" : e.typ().trim();
        if (!"forgejo".equals(typ)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Anlegen lässt sich nur ein Forgejo-Anbieter. Es wurde nichts gespeichert.")
                    .hint("GitHub ist bereits eingebaut.")
                    .field("typ", "Erlaubt ist forgejo");
        }
        GitAnbieter a = new GitAnbieter();
        a.setTyp(typ);
        // With neu=true, name, web address and fixed address are checked even when the request
        // leaves them null, so a missing name or web address is rejected.
        uebernehmen(a, e, true);
        a = anbieter.save(a);
        // Called after save so the fresh table includes the new provider right away instead of
        // after the next scheduled run.
        festeAdressenLaden();
        return a;
    }

    /** Aendert Bezeichnung, Adressen, OAuth-App, feste Adresse oder den Schalter. */
    @Transactional
    public GitAnbieter aendern(long id, Angaben e) {
        // requireVerwaltbar also enforces the ADMIN role.
        GitAnbieter a = requireVerwaltbar(id);
        // For GitHub, uebernehmen is never called: web and API address, OAuth app and fixed
        // address stay as stored. A blank name is silently ignored here, while uebernehmen rejects
        // it.
        if (a.istGithub()) {
            // Bei GitHub laesst sich nur der Name aendern.
            if (e.name() != null && !e.name().isBlank()) a.setName(e.name().trim());
        } else {
            uebernehmen(a, e, false);
        }
        // Only a real change of the switch is acted on; null leaves it alone. Enabling needs no
        // check, and GitHub can be disabled too.
        if (e.enabled() != null && e.enabled() != a.isEnabled()) {
            if (!e.enabled()) {
                // Abgeschaltet wird nur, woran kein Repository mehr haengt.
                long benutzt = repos.countByAccountAnbieterId(a.getId());
                if (benutzt > 0) {
                    throw KastraException.of(ErrorCode.GIT_PROVIDER_IN_USE,
                                    "An Konten von " + a.getName() + " hängen noch " + benutzt
                                            + " Repositories. Der Anbieter bleibt eingeschaltet.")
                            .hint("Stelle die Repositories zuerst auf ein Konto bei einem anderen Anbieter um.");
                }
            }
            a.setEnabled(e.enabled());
        }
        a = anbieter.save(a);
        festeAdressenLaden();
        return a;
    }

    /**
     * Loescht einen Anbieter. GitHub bleibt eingebaut; ein Anbieter, an dem noch ein
     * Konto haengt, faellt nicht weg.
     */
    @Transactional
    public GitAnbieter loeschen(long id) {
        GitAnbieter a = requireVerwaltbar(id);
        if (a.istGithub()) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "Der eingebaute GitHub-Anbieter lässt sich nicht löschen. Es wurde nichts geändert.")
                    .hint("Schalte ihn ab, wenn er nicht angeboten werden soll.");
        }
        // Deletion looks at connected accounts, whereas disabling in aendern looks at
        // repositories; the two guards differ on purpose of their messages.
        long benutzt = konten.countByAnbieterId(a.getId());
        if (benutzt > 0) {
            throw KastraException.of(ErrorCode.GIT_PROVIDER_IN_USE,
                            "Mit " + a.getName() + " sind noch " + benutzt
                                    + " Konten verbunden. Der Anbieter wurde nicht gelöscht.")
                    .hint("Trenne die Konten zuerst; vorher ihre Repositories umstellen.");
        }
        anbieter.delete(a);
        festeAdressenLaden();
        return a;
    }

    /**
     * Uebertraegt die Felder und prueft sie dabei.
     *
     * @param neu ob der Anbieter gerade entsteht; dann werden Name, Webadresse und feste Adresse immer gesetzt
     */
    private void uebernehmen(GitAnbieter a, Angaben e, boolean neu) {
        // When changing, a null name means untouched. When creating, null becomes "" and is
        // rejected, as is a name of only spaces.
        if (neu || e.name() != null) {
            String name = e.name() == null ? "" : e.name().trim();
            if (name.isEmpty()) {
                throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                "Der Anbieter braucht einen Namen. Es wurde nichts gespeichert.")
                        .field("name", "Fehlt");
            }
            a.setName(name);
        }
        if (neu || e.webBase() != null) {
            String web = pruefeAdresse(e.webBase(), "webBase");
            // Dieselbe Webadresse darf nur ein Anbieter haben.
            if (!web.equals(a.getWebBase()) && anbieter.findByWebBase(web).isPresent()) {
                throw KastraException.of(ErrorCode.CONFLICT,
                                "Unter " + web + " ist bereits ein Anbieter eingetragen. Es wurde nichts gespeichert.")
                        .field("webBase", "Schon vorhanden");
            }
            a.setWebBase(web);
        }
        // The API address is optional even on creation; a blank value clears it to null, and any
        // other value passes the same https check as the web address.
        if (e.apiBase() != null) {
            a.setApiBase(e.apiBase().isBlank() ? null : pruefeAdresse(e.apiBase(), "apiBase"));
        }
        // Removal wins over a client ID sent in the same request.
        if (Boolean.TRUE.equals(e.oauthEntfernen())) {
            a.setOauthClientId(null);
            a.setOauthSecret(null);
        } else if (e.oauthClientId() != null) {
            String id = e.oauthClientId().trim();
            String secret = e.oauthSecret() == null ? "" : e.oauthSecret().trim();
            if (id.isEmpty()) {
                a.setOauthClientId(null);
                a.setOauthSecret(null);
            } else {
                // Eine Client-ID ohne jedes Secret wird nicht gespeichert.
                if (secret.isEmpty() && (a.getOauthSecret() == null || a.getOauthSecret().isBlank())) {
                    throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                    "Zur Client-ID gehört ein Secret. Es wurde nichts gespeichert.")
                            .field("oauthSecret", "Fehlt");
                }
                a.setOauthClientId(id);
                if (!secret.isEmpty()) a.setOauthSecret(secret); // leer heisst: das bisherige bleibt
            }
        }
        if (neu || e.festeAdresse() != null) {
            String fest = e.festeAdresse() == null ? "" : e.festeAdresse().trim();
            // Null or blank clears the fixed address, including on creation.
            if (fest.isEmpty()) {
                a.setFesteAdresse(null);
            } else {
                // A null result from FesteAdressen.literal is taken to mean the text is not an IP
                // address.
                if (FesteAdressen.literal(fest) == null) {
                    throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                    "\"" + fest + "\" ist keine IP-Adresse. Es wurde nichts gespeichert.")
                            .hint("Eingetragen wird die Adresse des Reverse-Proxys, der das Zertifikat für den Namen vorzeigt — etwa 10.8.0.5.")
                            .field("festeAdresse", "Keine IP-Adresse");
                }
                // Eine nicht private Adresse muss ausdruecklich bestaetigt werden.
                if (!FesteAdressen.privat(fest) && !Boolean.TRUE.equals(e.festeAdresseBestaetigt())) {
                    throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                                    fest + " liegt nicht in einem privaten Bereich. Es wurde nichts gespeichert.")
                            .hint("Feste Adressen sind für Anbieter hinter einem Tunnel gedacht (10.x, 172.16–31.x, 192.168.x, fd00::/8). Eine andere Adresse muss ausdrücklich bestätigt werden.")
                            .field("festeAdresse", "Nicht privat");
                }
                a.setFesteAdresse(fest);
            }
        }
    }

    /**
     * Normalisiert die Adresse eines Anbieters: nur https, ohne Benutzerangaben, Query
     * oder Fragment, der Host klein geschrieben und ohne abschliessende Schraegstriche.
     */
    static String pruefeAdresse(String eingabe, String feld) {
        String roh = eingabe == null ? "" : eingabe.trim().replaceAll("/+$", "");
        URI u;
        try { u = URI.create(roh); }
        catch (RuntimeException ex) { u = null; }
        // The scheme is compared case-insensitively. A missing host (as in "https:/pfad"),
        // credentials, a query or a fragment are all rejected.
        if (u == null || !"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null
                || u.getUserInfo() != null || u.getQuery() != null || u.getFragment() != null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                            "\"" + roh + "\" ist keine zulässige Adresse eines Anbieters. Es wurde nichts gespeichert.")
                    .hint("Erwartet wird https://<Name>, etwa https://git.example.com. "
                            + "Ohne https ginge das Token im Klartext über die Leitung.")
                    .field(feld, "Erwartet wird https://<Name>");
        }
        return "https://" + u.getHost().toLowerCase(Locale.ROOT)
                + (u.getPort() > 0 ? ":" + u.getPort() : "") + (u.getPath() == null ? "" : u.getPath());
    }

    // ---- Feste Adressen

    /**
     * Liest die festen Adressen der eingeschalteten Anbieter ein.
     *
     * <p>Laeuft beim Start, sofort bei jeder Aenderung, und minuetlich ueber den
     * Scheduler.
     */
    @EventListener(ApplicationReadyEvent.class)
    @Scheduled(
            fixedDelay = 60_000L,
            initialDelay = 60_000L)
    public void festeAdressenLaden() {
        try {
            // A fresh map is built completely before setzen is called, so an error while reading
            // never leaves a half-filled table.
            Map<String, String> neu = new LinkedHashMap<>();
            for (GitAnbieter a : anbieter.findAll()) {
                // Disabled providers, providers without a fixed address, and GitHub never get an
                // entry.
                if (!a.isEnabled() || a.getFesteAdresse() == null || a.istGithub()) continue;
                String host = URI.create(ForgejoClient.webBase(a)).getHost();
                // The web host is set with put, so if two providers share a host, the one later in
                // findAll wins.
                neu.put(host, a.getFesteAdresse());
                // Eine eigene API-Adresse bekommt dieselbe feste Adresse, sofern ihr Host nicht schon eingetragen ist.
                String api = a.getApiBase();
                if (api != null && !api.isBlank()) {
                    // putIfAbsent keeps an entry already made for that host by an earlier
                    // provider's web or API address.
                    neu.putIfAbsent(URI.create(api).getHost(), a.getFesteAdresse());
                }
            }
            int vorher = FesteAdressen.anzahl();
            FesteAdressen.setzen(neu);
            // Logged only when the number of entries changes, so a host swapped for another at the
            // same count is not logged.
            if (vorher != neu.size()) log.info("Feste Adressen fuer Git-Anbieter: {}", neu.keySet());
        } catch (RuntimeException e) {
            // Dann gilt die zuletzt geladene Tafel weiter.
            log.warn("Feste Adressen der Git-Anbieter nicht geladen: {}", e.getMessage());
        }
    }

    /**
     * Die Zeile {@code host:port:adresse}, mit der ein Anbieter auf seiner festen Adresse
     * erreichbar ist - oder {@code null}, wenn er keine hat.
     *
     * <p>git bekommt sie ueber {@code http.curloptResolve}.
     */
    public static String resolveFuer(String cloneUrl) {
        // A null URL, one URI.create cannot parse, or one without a host gives null, just like a
        // host without a fixed address.
        if (cloneUrl == null) return null;
        URI u;
        try { u = URI.create(cloneUrl); }
        catch (RuntimeException e) { return null; }
        if (u.getHost() == null) return null;
        InetAddress fest = FesteAdressen.fuer(u.getHost());
        if (fest == null) return null;
        String adresse = fest.getHostAddress();
        // IPv6-Adressen stehen in eckigen Klammern.
        if (adresse.contains(":")) adresse = "[" + adresse + "]";
        return u.getHost().toLowerCase(Locale.ROOT) + ":" + (u.getPort() > 0 ? u.getPort() : 443) + ":" + adresse;
    }

    // ---- Pruefung

    /** Was ein Node fuer die Pruefung bekommt. */
    record NodeAuftrag(long serverId, String server, String domain, String repository, Map<String, String> args) {}

    /** Der Anbieter und je Node ein Repository, an dem geprueft wird. */
    record Pruefauftrag(GitAnbieter anbieter, List<NodeAuftrag> nodes) {}

    /** Sammelt je Node das erste pruefbare Repository, das den Anbieter nutzt. */
    @Transactional(readOnly = true)
    public Pruefauftrag pruefungVorbereiten(long id) {
        GitAnbieter a = requireVerwaltbar(id);
        Map<Long, NodeAuftrag> jeNode = new LinkedHashMap<>();
        // Repositories reached through accounts of this provider; for other providers, the list is
        // extended by account-less repositories whose clone URL lies under the provider's web
        // address. The two lists cannot overlap, since one has an account and the other has none.
        List<GitRepository> betroffen = new ArrayList<>(repos.findByAccountAnbieterId(a.getId()));
        if (!a.istGithub()) {
            betroffen.addAll(repos.findByAccountIsNullAndCloneUrlStartingWith(ForgejoClient.webBase(a) + "/"));
        }
        for (GitRepository r : betroffen) {
            // This navigation through virtual host and subscription needs the open transaction of
            // this method.
            Server s = r.getVhost().getSubscription().getServer();
            // Only the first usable repository per server is kept. Servers that are null are
            // skipped.
            if (s == null || jeNode.containsKey(s.getId())) continue;
            try {
                jeNode.put(s.getId(), new NodeAuftrag(
                        s.getId(),
                        s.getLabel() != null && !s.getLabel().isBlank() ? s.getLabel() : s.getHostname(),
                        r.getVhost().getHostname(),
                        r.getFullName(),
                        git.getObject().pruefArgumente(r)));
            } catch (KastraException e) {
                log.debug("Repository {} fuer die Pruefung uebergangen: {}", r.getFullName(), e.getMessage());
            }
        }
        // Unproxied because erreichbarkeit uses the provider after this transaction has ended.
        return new Pruefauftrag(Hibernate.unproxy(a, GitAnbieter.class), new ArrayList<>(jeNode.values()));
    }

    /** Prueft, ob der Anbieter vom Control Plane und von jedem betroffenen Node erreichbar ist. */
    public Map<String, Object> erreichbarkeit(long id) {
        // Ueber den Proxy, damit die Transaktion der Vorbereitung gilt.
        Pruefauftrag p = self.getObject().pruefungVorbereiten(id);
        GitAnbieter a = p.anbieter();
        Map<String, Object> out = new LinkedHashMap<>();
        // An unknown provider type makes verzeichnis.client throw, and that error is not caught,
        // so no node is checked.
        GitAnbieterClient.Erreichbarkeit cp = verzeichnis.client(a).erreichbarkeit(a);
        out.put("controlPlane", beschreibe(cp));
        List<Map<String, Object>> nodes = new ArrayList<>();
        // Nodes are checked one after another and each is given PRUEF_TIMEOUT, so the timeouts add
        // up: three nodes are allowed 135 seconds together.
        for (NodeAuftrag n : p.nodes()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("serverId", n.serverId());
            m.put("server", n.server());
            m.put("domain", n.domain());
            m.put("repository", n.repository());
            // Added after the node's identity fields; the keys from beschreibe do not overlap with
            // them.
            m.putAll(beschreibe(nodePruefen(a, n)));
            nodes.add(m);
        }
        out.put("nodes", nodes);
        return out;
    }

    private GitAnbieterClient.Erreichbarkeit nodePruefen(GitAnbieter a, NodeAuftrag n) {
        CommandResult res;
        try {
            // Failures come in three layers: an exception from the call, an unsuccessful result
            // with the agent's error fields, and a successful result whose payload still has to be
            // interpreted.
            res = apply.run(n.serverId(), CommandType.COMMAND_GIT_STATUS, n.args(), PRUEF_TIMEOUT);
        } catch (KastraException e) {
            return new GitAnbieterClient.Erreichbarkeit(e.code().name(), e.getMessage(), e.hint(), e.detail(), null);
        }
        if (!res.getSuccess()) {
            return new GitAnbieterClient.Erreichbarkeit(res.getError().getCode(), res.getError().getMessage(),
                    res.getError().getHint(), res.getError().getDetail(), null);
        }
        JsonNode entfernt;
        try {
            String text = res.getPayload().toString(StandardCharsets.UTF_8);
            // A blank payload is read as "{}", so path("entfernt") yields a missing node and, like
            // an unparsable payload, ends in the "agent does not know the check" answer.
            entfernt = json.readTree(text.isBlank() ? "{}" : text).path("entfernt");
        } catch (Exception e) {
            entfernt = json.missingNode();
        }
        return nodeErgebnis(a.getName(), entfernt);
    }

    /** Deutet den Abschnitt {@code entfernt} aus der Antwort des Agents. */
    static GitAnbieterClient.Erreichbarkeit nodeErgebnis(String name, JsonNode entfernt) {
        if (entfernt == null || entfernt.isMissingNode() || entfernt.isNull()) {
            // Ein Agent ohne den Abschnitt kennt die Pruefung noch nicht.
            return new GitAnbieterClient.Erreichbarkeit(ErrorCode.GIT_PROVIDER_UNSUPPORTED.name(),
                    "Der Agent auf diesem Node kennt die Prüfung noch nicht.",
                    "Aktualisiere den Agent; geholt wird trotzdem wie bisher.", null, null);
        }
        // The node's git version, passed on in every answer below as fassung; it is null if
        // absent.
        String fassung = entfernt.path("gitVersion").asText(null);
        // A missing or non-boolean "erreichbar" counts as false and falls through to the
        // classification by "art".
        if (entfernt.path("erreichbar").asBoolean(false)) {
            return new GitAnbieterClient.Erreichbarkeit(null, name + " ist von diesem Node erreichbar.", null, null,
                    fassung);
        }
        // The agent's raw output becomes the detail of each failure answer.
        String ausgabe = entfernt.path("ausgabe").asText("");
        return switch (entfernt.path("art").asText("")) {
            case "name" -> new GitAnbieterClient.Erreichbarkeit(ErrorCode.GIT_PROVIDER_UNREACHABLE.name(),
                    "Der Node kann den Namen von " + name + " nicht auflösen.",
                    "Trage am Anbieter eine feste Adresse ein oder richte den Namen im DNS des Nodes ein.",
                    ausgabe, fassung);
            case "route" -> new GitAnbieterClient.Erreichbarkeit(ErrorCode.GIT_PROVIDER_UNREACHABLE.name(),
                    "Der Node erreicht " + name + " nicht.",
                    "Gibt es vom Node aus eine Route — steht der Tunnel?", ausgabe, fassung);
            case "tls" -> new GitAnbieterClient.Erreichbarkeit(ErrorCode.GIT_PROVIDER_TLS.name(),
                    "Das Zertifikat von " + name + " passt auf dem Node nicht zum Namen.",
                    "Die feste Adresse muss auf den Reverse-Proxy zeigen, der das Zertifikat für den Namen vorzeigt.",
                    ausgabe, fassung);
            case "token" -> new GitAnbieterClient.Erreichbarkeit(ErrorCode.GIT_PROVIDER_AUTH_FAILED.name(),
                    name + " hat das Token des Kontos abgelehnt.",
                    "Verbinde das Konto unter Einstellungen › Git neu.", ausgabe, fassung);
            case "fassung" -> new GitAnbieterClient.Erreichbarkeit(ErrorCode.GIT_PROVIDER_UNSUPPORTED.name(),
                    "git auf diesem Node ist zu alt für eine feste Adresse.",
                    "Ab git 2.37 geht es über http.curloptResolve. Bis dahin muss der Name auf dem Node selbst aufgelöst werden.",
                    ausgabe, fassung);
            // An unknown or missing "art" ends here as a general API failure without a hint.
            default -> new GitAnbieterClient.Erreichbarkeit(ErrorCode.GIT_PROVIDER_API_FAILED.name(),
                    "git konnte das Repository bei " + name + " nicht abfragen.", null, ausgabe, fassung);
        };
    }

    private static Map<String, Object> beschreibe(GitAnbieterClient.Erreichbarkeit e) {
        // LinkedHashMap keeps the keys in a fixed order and also stores null values, so every key
        // is always present.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", e.ok());
        m.put("code", e.code());
        m.put("meldung", e.meldung());
        m.put("hint", e.hint());
        m.put("detail", e.detail());
        m.put("fassung", e.fassung());
        return m;
    }
}
