/*
 * Abstract Spring MVC controller that turns file-manager HTTP requests into commands that run on
 * the subscription's server node. Each handler goes through call, which asks the subclass for a
 * FileScope via self().scope(id). It then adds home, user and root to the arguments, runs the
 * command through ApplyService with a 300 second limit and parses the node's UTF-8 reply as JSON.
 * Handlers that change files then call record, which resolves the scope again and writes an audit
 * entry. Downloads and uploads move data in pieces of at most CHUNK_BYTES, and archiving is handed
 * to a job and ArchivAuftrag instead of waiting for the node.
 */
package com.galrono.kastra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.job.JobService;
import com.galrono.kastra.provisioning.ArchivAuftrag;
import com.galrono.kastra.security.CurrentUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Der Dateimanager über gRPC.
 *
 * <p>Diese Basis nimmt alles auf, was Administrator und Kunde gleich tun — Listen, Lesen,
 * Schreiben, Verschieben, Papierkorb, Archivieren. Was sie sich spart, ist der
 * Auftrag: den bringen die Unterklassen mit, weil er von der Rolle abhängt.
 *
 * <p>Die Dateien liegen auf dem Rechner des Servers und werden hier nicht angefasst.
 * Die Befehle werden an den Node weitergereicht.
 */
public abstract class FileEndpoints {

    /** Grenze in einem Aufruf. Größere Dateien laufen in mehreren Schritten. */
    public static final int CHUNK_BYTES = 12 * 1024 * 1024;

    /** Wie lange ein Dateibefehl höchstens dauern darf, in Sekunden. */
    private static final int TIMEOUT_SECONDS = 300;

    /** Der gemeinsame Weg des ausgeführten Befehls. */
    protected final ApplyService apply;

    protected final AuditService audit;
    protected final CurrentUser currentUser;
    private final JobService jobs;
    private final ArchivAuftrag archive;
    /**
     * One mapper instance parses every node reply for all requests handled by this controller.
     */
    private final ObjectMapper json = new ObjectMapper();

    protected FileEndpoints(ApplyService apply, AuditService audit,
                            CurrentUser currentUser, JobService jobs, ArchivAuftrag archive) {
        this.apply = apply;
        this.audit = audit;
        this.currentUser = currentUser;
        this.jobs = jobs;
        this.archive = archive;
    }

    /** Der Auftrag für diese Subscription. Hier entscheidet sich der Blick. */
    protected abstract FileScope scope(long id);

    /** Das Tor, durch das eine Anfrage geht — für die Stellen, die sich selbst rufen. */
    protected abstract FileEndpoints self();

    /**
     * Der Auftrag, unter dem die Kommandos ausgeführt werden.
     *
     * @param home das Home-Verzeichnis der Subscription
     * @param user der Unix-Benutzer der Subscription
     * @param root der Verzeichnisbaum, in dem gearbeitet wird
     */
    protected record FileScope(long serverId, String home, String user,
                               String root, String auditType, String auditId,
                               long subscriptionId, Long vhostId) {
    }

    /**
     * Baut den Auftrag aus der Subscription. Gesperrte Subscriptions und solche
     * ohne zugewiesenen Server werden abgewiesen.
     */
    protected static FileScope scopeOf(Subscription subscription, String root,
                                       String auditType, String auditId, Long vhostId) {
        // The suspension check comes first, so a suspended subscription that also has no server is
        // reported as FORBIDDEN rather than NO_SERVER_ASSIGNED.
        if (subscription.isSuspended()) {
            throw KastraException.of(ErrorCode.FORBIDDEN,
                            "Die Subscription ist gesperrt. Der Dateimanager ist deshalb nicht verfügbar.")
                    .hint("Hebe die Sperre auf, um wieder auf die Dateien zuzugreifen.");
        }
        Server server = subscription.getServer();
        if (server == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        // serverId decides where commands run, and subscriptionId and vhostId are used only when
        // compress creates its job.
        return new FileScope(server.getId(), subscription.getHomeDir(),
                subscription.getUnixUser(), root, auditType, auditId,
                subscription.getId(), vhostId);
    }

    /** Ein Verzeichnis lesen. */
    @GetMapping
    public JsonNode list(@PathVariable long id, @RequestParam(defaultValue = "/") String path) {
        // The path defaults to "/", so a bare GET lists the top of the scope's tree.
        return call(id, CommandType.COMMAND_FILE_LIST, Map.of("path", path));
    }

    /** Eine Textdatei für den Editor. Binärdaten kommen nicht zurück. */
    @GetMapping("/content")
    public Map<String, Object> read(@PathVariable long id, @RequestParam String path) {
        JsonNode result = call(id, CommandType.COMMAND_FILE_READ, Map.of("path", path));
        // Only the exact value "binary" rejects the file; a missing or different encoding field is
        // treated as text.
        if ("binary".equals(result.path("encoding").asText())) {
            throw KastraException.of(ErrorCode.FILE_OPERATION_FAILED,
                            "Die Datei enthält Binärdaten und lässt sich nicht im Editor bearbeiten.")
                    .hint("Lade sie herunter, bearbeite sie lokal und lade sie wieder hoch.");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("path", result.path("path").asText());
        // The node sends content as base64, and decode turns it into a UTF-8 string; missing
        // content gives "". Missing truncated and size become false and 0.
        out.put("content", decode(result.path("content").asText("")));
        out.put("truncated", result.path("truncated").asBoolean(false));
        out.put("size", result.path("size").asLong(0));
        return out;
    }

    /**
     * Eine Datei herunterladen — in so vielen Schritten, wie es braucht.
     *
     * <p>Jeder Schritt holt höchstens {@link #CHUNK_BYTES} vom Node und schreibt sie
     * sofort in die Antwort.
     */
    @GetMapping("/download")
    public ResponseEntity<StreamingResponseBody> download(@PathVariable long id, @RequestParam String path) {
        // The scope is resolved once, before the response starts, so a suspended subscription
        // fails with a normal error and every piece of the stream uses the same scope.
        FileScope scope = self().scope(id);
        // The file name is the part after the last slash: "/www/a.zip" gives "a.zip", a path
        // without a slash is used whole, and a trailing slash gives an empty name.
        String name = path.substring(path.lastIndexOf('/') + 1);
        StreamingResponseBody stream = out -> {
            long offset = 0;
            while (true) {
                Map<String, String> args = Map.of("path", path,
                        "offset", String.valueOf(offset),
                        "maxBytes", String.valueOf(CHUNK_BYTES));
                JsonNode result = callMitScope(scope, CommandType.COMMAND_FILE_DOWNLOAD, args, ByteString.EMPTY);
                // The offset advances by the bytes actually received. For a 30 MiB file the
                // requests start at 0, 12 MiB and 24 MiB, and the third returns 6 MiB with
                // complete set. The empty-chunk test ends the loop if the node never sets
                // complete.
                byte[] chunk = Base64.getDecoder().decode(result.path("content").asText(""));
                out.write(chunk);
                out.flush();
                offset += chunk.length;
                if (result.path("complete").asBoolean(false) || chunk.length == 0) {
                    return;
                }
            }
        };
        // Double quotes are removed from the name so that it cannot end the quoted filename value
        // early.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=\"" + name.replace("\"", "") + "\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(stream);
    }

    public record ContentRequest(String path, String content) {}

    @PutMapping("/content")
    public JsonNode write(@PathVariable long id, @RequestBody ContentRequest body) {
        // Text travels as UTF-8 payload bytes, not as an argument; null content writes an empty
        // file. Map.of throws NullPointerException on a null path.
        JsonNode result = call(id, CommandType.COMMAND_FILE_WRITE,
                Map.of("path", body.path()),
                ByteString.copyFrom(body.content() == null ? "" : body.content(), StandardCharsets.UTF_8));
        // The audit entry is written only after call returns without throwing, as in the other
        // handlers.
        record(id, "FILE_WRITE", body.path());
        return result;
    }

    public record PathRequest(String path) {}

    @PostMapping("/directories")
    public JsonNode mkdir(@PathVariable long id, @RequestBody PathRequest body) {
        JsonNode result = call(id, CommandType.COMMAND_FILE_MKDIR, Map.of("path", body.path()));
        record(id, "FILE_MKDIR", body.path());
        return result;
    }

    /** Quelle und Ziel für Verschieben, Kopieren, Entpacken und Archivieren. */
    public record TargetRequest(String path, String target, List<String> paths) {}

    @PostMapping("/move")
    public JsonNode move(@PathVariable long id, @RequestBody TargetRequest body) {
        // Map.of rejects null values, so a request missing path or target fails with
        // NullPointerException before anything reaches the node.
        JsonNode result = call(id, CommandType.COMMAND_FILE_MOVE,
                Map.of("path", body.path(), "target", body.target()));
        record(id, "FILE_MOVE", body.path() + " -> " + body.target());
        return result;
    }

    @PostMapping("/copy")
    public JsonNode copy(@PathVariable long id, @RequestBody TargetRequest body) {
        JsonNode result = call(id, CommandType.COMMAND_FILE_COPY,
                Map.of("path", body.path(), "target", body.target()));
        record(id, "FILE_COPY", body.path() + " -> " + body.target());
        return result;
    }

    public record ChmodRequest(String path, String mode, boolean recursive) {}

    @PostMapping("/chmod")
    public JsonNode chmod(@PathVariable long id, @RequestBody ChmodRequest body) {
        // A null mode is sent as "", and recursive is sent as the string "true" or "false"; a null
        // path still fails inside Map.of.
        JsonNode result = call(id, CommandType.COMMAND_FILE_CHMOD,
                Map.of("path", body.path(),
                        "mode", body.mode() == null ? "" : body.mode(),
                        "recursive", String.valueOf(body.recursive())));
        // String concatenation writes a missing mode as "null" in the audit detail.
        record(id, "FILE_CHMOD", body.path() + " " + body.mode());
        return result;
    }

    /**
     * Ein Archiv auspacken.
     *
     * <p>Fehlt {@code target}, wird ein leeres Ziel an den Node weitergereicht.
     */
    @PostMapping("/extract")
    public JsonNode extract(@PathVariable long id, @RequestBody TargetRequest body) {
        // A missing target becomes "", and the node decides what an empty target means.
        JsonNode result = call(id, CommandType.COMMAND_FILE_EXTRACT,
                Map.of("path", body.path(), "target", body.target() == null ? "" : body.target()));
        record(id, "FILE_EXTRACT", body.path());
        return result;
    }

    /** Was die Oberfläche bekommt: den Auftrag und das Ziel, das danach da sein wird. */
    public record ArchivAntwort(long jobId, String target) {}

    /**
     * Mehrere Einträge in ein Archiv verpacken.
     *
     * <p>Legt einen Job an, übergibt das Packen an {@link ArchivAuftrag} und
     * antwortet mit der Job-Nummer.
     */
    @PostMapping("/archive")
    public ArchivAntwort compress(@PathVariable long id, @RequestBody TargetRequest body) {
        // A missing list counts as no sources. The sources are joined with newlines into one
        // argument, so ["a","b"] is sent as "a\nb".
        List<String> quellen = body.paths() == null ? List.of() : body.paths();
        FileScope scope = self().scope(id);
        String target = body.target() == null ? "" : body.target();

        // This path does not use callMitScope, so home, user and root are added here by hand to
        // match what every other command receives.
        Map<String, String> args = new LinkedHashMap<>();
        args.put("path", body.path() == null ? "" : body.path());
        args.put("paths", String.join("\n", quellen));
        args.put("target", target);
        args.put("home", scope.home());
        args.put("user", scope.user());
        args.put("root", scope.root());

        // The name is only a label passed to packen; an empty target gives "", which becomes "ohne
        // Namen".
        String name = target.substring(target.lastIndexOf('/') + 1);
        // The job is created first so that its id can be given to the packing work and returned to
        // the caller.
        long jobId = jobs.create("FILE_ARCHIVE", scope.serverId(),
                scope.subscriptionId(), scope.vhostId(), Map.of("ziel", target)).getId();
        // The audit entry is written when the work is handed over, not when packing finishes. It
        // lists the sources joined by ", ", or the single path when the list is empty.
        record(id, "FILE_COMPRESS", quellen.isEmpty() ? body.path() : String.join(", ", quellen));
        archive.packen(jobId, scope.serverId(), args, name.isEmpty() ? "ohne Namen" : name);
        // The reply comes back at once; the finished archive is followed through the job id.
        return new ArchivAntwort(jobId, target);
    }

    /**
     * Ein Stück einer Datei hochladen.
     *
     * <p>Ein Teil darf höchstens {@link #CHUNK_BYTES} groß sein; größere Dateien
     * kommen in mehreren Teilen mit derselben {@code uploadId}.
     */
    @PostMapping("/upload")
    public JsonNode upload(@PathVariable long id,
                           @RequestParam String path,
                           @RequestParam String uploadId,
                           @RequestParam(defaultValue = "0") long offset,
                           @RequestParam(name = "final", defaultValue = "true") boolean last,
                           @RequestPart("file") MultipartFile part) {
        // The whole part is read into memory before the size check.
        byte[] bytes;
        try {
            bytes = part.getBytes();
        } catch (IOException e) {
            throw KastraException.of(ErrorCode.FILE_OPERATION_FAILED,
                    "Der hochgeladene Teil konnte nicht gelesen werden.").detail(e.getMessage());
        }
        // The limit is 12 * 1024 * 1024 = 12,582,912 bytes; a part of exactly that size is
        // accepted.
        if (bytes.length > CHUNK_BYTES) {
            throw KastraException.of(ErrorCode.FILE_TOO_LARGE,
                            "Ein Upload-Teil darf höchstens 12 MiB groß sein.")
                    .hint("Die Oberfläche teilt größere Dateien selbst auf.");
        }
        // offset and final are sent as strings. final defaults to true, so a one-part upload needs
        // only path, uploadId and the file.
        JsonNode result = call(id, CommandType.COMMAND_FILE_UPLOAD,
                Map.of("path", path, "uploadId", uploadId,
                        "offset", String.valueOf(offset), "final", String.valueOf(last)),
                ByteString.copyFrom(bytes));
        // Protokolliert wird erst beim letzten Teil.
        if (last) record(id, "FILE_UPLOAD", path);
        return result;
    }

    /** Einen angefangenen Upload aufgeben. */
    @DeleteMapping("/upload")
    public JsonNode uploadAbort(@PathVariable long id, @RequestParam String uploadId) {
        // The abort is audited with the uploadId as detail, since no path is known here.
        JsonNode result = call(id, CommandType.COMMAND_FILE_UPLOAD_ABORT, Map.of("uploadId", uploadId));
        record(id, "FILE_UPLOAD_ABORT", uploadId);
        return result;
    }

    @DeleteMapping
    public JsonNode delete(@PathVariable long id, @RequestParam String path) {
        JsonNode result = call(id, CommandType.COMMAND_FILE_DELETE, Map.of("path", path));
        record(id, "FILE_DELETE", path);
        return result;
    }

    // ── Papierkorb ──────────────────────────────────────────────────────────────
    // Was hier liegt, lässt sich zurückholen.

    @GetMapping("/trash")
    public List<Map<String, Object>> trash(@PathVariable long id) {
        // Each element of the "trash" array becomes a map with fixed fields. If the array is
        // missing, the loop runs zero times and the list is empty. Missing text fields become "",
        // while directory and size default to false and 0.
        JsonNode result = call(id, CommandType.COMMAND_TRASH_LIST, Map.of());
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonNode item : result.path("trash")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", item.path("id").asText());
            m.put("name", item.path("name").asText());
            m.put("originalPath", item.path("originalPath").asText());
            m.put("directory", item.path("directory").asBoolean(false));
            m.put("size", item.path("size").asLong(0));
            m.put("deletedAt", item.path("deletedAt").asText());
            out.add(m);
        }
        return out;
    }

    @PostMapping("/trash/{entry}/restore")
    public JsonNode restore(@PathVariable long id, @PathVariable String entry) {
        // The trash entry id from the URL is sent to the node under the "path" key.
        JsonNode result = call(id, CommandType.COMMAND_TRASH_RESTORE, Map.of("path", entry));
        record(id, "TRASH_RESTORE", entry);
        return result;
    }

    /** Ohne {@code entry} leert es den ganzen Papierkorb. */
    @DeleteMapping("/trash")
    public Map<String, Object> empty(@PathVariable long id, @RequestParam(required = false) String entry) {
        // An empty path means the whole trash. The node's reply is discarded and the response is
        // always status "deleted".
        call(id, CommandType.COMMAND_TRASH_EMPTY, Map.of("path", entry == null ? "" : entry));
        record(id, "TRASH_EMPTY", entry == null ? "alles" : entry);
        return Map.of("status", "deleted");
    }

    // ── Der gemeinsame Weg ──────────────────────────────────────────────────────

    private JsonNode call(long subscriptionId, CommandType type, Map<String, String> args) {
        // Commands that carry no file data send an empty payload.
        return call(subscriptionId, type, args, ByteString.EMPTY);
    }

    private JsonNode call(long subscriptionId, CommandType type, Map<String, String> args, ByteString payload) {
        // The scope is resolved anew on every call. A handler that changes files therefore
        // resolves it twice, once here and once in record, and the suspension check runs both
        // times.
        return callMitScope(self().scope(subscriptionId), type, args, payload);
    }

    /** Alles in einen Auftrag packen und abschicken. Ein Eingang für alles Nötige. */
    private JsonNode callMitScope(FileScope scope, CommandType type, Map<String, String> args,
                                   ByteString payload) {
        // The caller's map is copied because Map.of maps are immutable. home, user and root are
        // put last, so they replace any same-named keys from the caller.
        Map<String, String> full = new LinkedHashMap<>(args);
        full.put("home", scope.home());
        full.put("user", scope.user());
        full.put("root", scope.root());
        // Was der Knoten geliefert hat, kommt als UTF-8-Text mit JSON zurück.
        String wert = apply.run(scope.serverId(), type, full, payload, TIMEOUT_SECONDS).getPayload()
                .toString(StandardCharsets.UTF_8);
        try {
            // An empty reply is read as "{}", so handlers see missing fields and fall back to
            // their defaults. A reply that cannot be parsed becomes FILE_OPERATION_FAILED with the
            // raw text as detail.
            return json.readTree(wert.isEmpty() ? "{}" : wert);
        } catch (IOException e) {
            throw KastraException.of(ErrorCode.FILE_OPERATION_FAILED,
                    "Die Antwort des Nodes war nicht lesbar.").detail(wert);
        }
    }

    private void record(long subscriptionId, String action, String detail) {
        // The audit type and id come from the subclass's scope, and the result is always recorded
        // as "OK".
        FileScope scope = self().scope(subscriptionId);
        audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
                action, scope.auditType(), scope.auditId(), "OK", detail);
    }

    private static String decode(String base64) {
        // The empty-string check returns early; otherwise the base64 is decoded and the bytes are
        // read as UTF-8.
        if (base64.isEmpty()) {
            return "";
        }
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
