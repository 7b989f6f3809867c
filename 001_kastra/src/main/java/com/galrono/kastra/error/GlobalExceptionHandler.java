/*
 * Turns exceptions from controllers into ApiError JSON with a matching HTTP status, choosing
 * message and hint per exception type. Spring picks the handler whose declared type is closest to
 * the thrown exception, so handleOther receives only what no other method matches. Every body
 * carries CorrelationId.current() and a timestamp, and ApiError's NON_NULL rule drops any null
 * parts. rootMessage supplies the deepest cause text for details, and istAdministrator decides
 * whether the catch-all may show it.
 */
package com.galrono.kastra.error;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * Fehlerpfad der REST-API: KastraException → (Status, Code),
 * Validierungsfehler → 400 mit Feldliste, Rollenverstoß → 403, alles andere
 * → 500, Rohtext dort nur für Administratoren. Jede Antwort trägt die
 * Correlation-ID des Requests.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Status, code, hint, detail, source file and line all come from the exception itself.
     */
    @ExceptionHandler(KastraException.class)
    public ResponseEntity<ApiError> handleKastra(KastraException ex, HttpServletRequest req) {
        // Logged at warn with no throwable argument, so no stack trace is written.
        log.warn("{} {} -> {}: {}", req.getMethod(), req.getRequestURI(), ex.code(), ex.getMessage());
        // An empty field map becomes null, so the fields key is left out of the JSON instead of
        // appearing as {}.
        return ResponseEntity.status(ex.httpStatus())
                .body(new ApiError(ex.code().name(), ex.getMessage(), ex.hint(), ex.detail(),
                        CorrelationId.current(), Instant.now(), ex.sourceFile(), ex.sourceLine(),
                        ex.fields().isEmpty() ? null : ex.fields()));
    }

    /**
     * Triggered by failed validation of an annotated argument, with each field error becoming one
     * entry keyed by field name.
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ApiError> handleValidation(MethodArgumentNotValidException ex) {
        // Insertion order follows the binding result. A field with two errors keeps only the later
        // message, so two errors on name leave just the second.
        Map<String, String> fields = new LinkedHashMap<>();
        for (FieldError fe : ex.getBindingResult().getFieldErrors()) {
            fields.put(fe.getField(), fe.getDefaultMessage());
        }
        // Unlike handleKastra, the map is passed even when empty.
        return ResponseEntity.badRequest()
                .body(new ApiError(ErrorCode.VALIDATION_FAILED.name(),
                        ErrorCode.VALIDATION_FAILED.defaultMessage(),
                        "Korrigiere die markierten Felder und speichere erneut.",
                        null, CorrelationId.current(), Instant.now(), null, null, fields));
    }

    /**
     * Ein Datensatz, den die Datenbank abweist. Die Meldung wird nach der Art
     * der verletzten Regel gewählt; die Antwort ist 409 mit der Rohmeldung als
     * Detail.
     */
    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<ApiError> handleIntegrity(DataIntegrityViolationException ex) {
        // roh is null when the deepest cause has no message, and it then becomes the empty string
        // and lands in the last, generic branch.
        var roh = rootMessage(ex);
        var klein = roh == null ? "" : roh.toLowerCase();

        String meldung;
        String hinweis;
        // Branches are tried in order on the lowercased text, so the first matching phrase wins: a
        // message with "Duplicate Key" and "not-null" counts as a uniqueness breach.
        if (klein.contains("duplicate key") || klein.contains("unique constraint")) {
            meldung = "Der Datensatz verletzt eine Eindeutigkeitsregel. Es wurde nichts gespeichert.";
            hinweis = "Prüfe, ob der Name oder Hostname bereits vergeben ist.";
        } else if (klein.contains("check constraint")) {
            meldung = "Der Datensatz verletzt eine Regel der Datenbank. Es wurde nichts gespeichert.";
            hinweis = "Ein Feld trägt einen Wert, den das Schema nicht zulässt. Welche Regel es ist, steht in der Originalausgabe.";
        } else if (klein.contains("foreign key") || klein.contains("violates foreign")) {
            meldung = "Der Datensatz verweist auf etwas, das es nicht gibt. Es wurde nichts gespeichert.";
            hinweis = "Der verwiesene Datensatz wurde vermutlich zwischenzeitlich entfernt. Lade die Seite neu.";
        } else if (klein.contains("null value") || klein.contains("not-null")) {
            meldung = "Ein Pflichtfeld ist leer geblieben. Es wurde nichts gespeichert.";
            hinweis = "Welches Feld es ist, steht in der Originalausgabe.";
        } else {
            meldung = "Die Datenbank hat den Datensatz abgewiesen. Es wurde nichts gespeichert.";
            hinweis = "Die Originalausgabe nennt die verletzte Regel.";
        }

        // Every branch answers 409 with the raw root message as detail.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new ApiError(ErrorCode.CONFLICT.name(), meldung, hinweis, roh,
                        CorrelationId.current(), Instant.now(), null, null, null));
    }

    /**
     * Answers 403 with a fixed text and logs nothing.
     */
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<ApiError> handleDenied(AccessDeniedException ex) {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(new ApiError(ErrorCode.FORBIDDEN.name(),
                        ErrorCode.FORBIDDEN.defaultMessage(),
                        "Wende dich an einen Administrator, wenn du die Berechtigung benötigst.",
                        null, CorrelationId.current(), Instant.now(), null, null, null));
    }

    /**
     * Answers 401 and asks the user to sign in again.
     */
    @ExceptionHandler(AuthenticationException.class)
    public ResponseEntity<ApiError> handleAuth(AuthenticationException ex) {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .body(new ApiError(ErrorCode.UNAUTHENTICATED.name(),
                        ErrorCode.UNAUTHENTICATED.defaultMessage(),
                        "Melde dich erneut an.", null, CorrelationId.current(), Instant.now(), null, null, null));
    }

    /**
     * Unlike handleNoResource, this gives no hint and no detail.
     */
    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<ApiError> handleNoHandler(NoHandlerFoundException ex) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiError(ErrorCode.NOT_FOUND.name(),
                        "Diese Adresse existiert nicht.", null, null,
                        CorrelationId.current(), Instant.now(), null, null, null));
    }

    /** Eine unbekannte Adresse ohne passende Ressource. */
    @ExceptionHandler(NoResourceFoundException.class)
    public ResponseEntity<ApiError> handleNoResource(NoResourceFoundException ex) {
        // The exception message goes out as detail.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiError(ErrorCode.NOT_FOUND.name(),
                        "Diese Adresse existiert nicht.", "Prüfe den Pfad.", ex.getMessage(),
                        CorrelationId.current(), Instant.now(), null, null, null));
    }

    /** Bekannter Pfad, aber falsche Methode. */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<ApiError> handleMethod(HttpRequestMethodNotSupportedException ex) {
        // The supported methods may be null, and an empty result drops the hint. For GET and POST
        // the hint reads Möglich ist hier [GET, POST]., with the elements in the set's order.
        var erlaubt = ex.getSupportedHttpMethods() == null
                ? "" : ex.getSupportedHttpMethods().toString();
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED)
                .body(new ApiError(ErrorCode.METHOD_NOT_ALLOWED.name(),
                        ErrorCode.METHOD_NOT_ALLOWED.defaultMessage(),
                        erlaubt.isEmpty() ? null : "Möglich ist hier " + erlaubt + ".",
                        ex.getMessage(), CorrelationId.current(), Instant.now(), null, null, null));
    }

    /**
     * Fehler in der Eingabe der Anfrage selbst: ein Parameter mit falschem
     * Format, ein fehlender Parameter, ein nicht angenommener Inhaltstyp oder
     * eine zu große Datei.
     */
    @ExceptionHandler({
            MethodArgumentTypeMismatchException.class,
            MissingServletRequestParameterException.class,
            HttpMediaTypeNotSupportedException.class,
            MaxUploadSizeExceededException.class
    })
    public ResponseEntity<ApiError> handleEingabe(Exception ex) {
        // Through the annotation only the four listed types reach this switch. The default branch
        // exists because ex is typed as Exception, and it yields no hint.
        var hinweis = switch (ex) {
            // A value "abc" for parameter id gives: Der Wert "abc" passt nicht zum Parameter "id".
            // A null value prints as null.
            case MethodArgumentTypeMismatchException e ->
                "Der Wert \"" + e.getValue() + "\" passt nicht zum Parameter \"" + e.getName() + "\".";
            case MissingServletRequestParameterException e ->
                "Es fehlt der Parameter \"" + e.getParameterName() + "\".";
            case HttpMediaTypeNotSupportedException e ->
                "Dieser Inhaltstyp wird hier nicht angenommen; erwartet wird application/json.";
            case MaxUploadSizeExceededException e ->
                "Die Datei ist zu groß.";
            default -> null;
        };
        // All four cases answer 400 under VALIDATION_FAILED with the raw exception message as
        // detail.
        return ResponseEntity.badRequest()
                .body(new ApiError(ErrorCode.VALIDATION_FAILED.name(),
                        ErrorCode.VALIDATION_FAILED.defaultMessage(),
                        hinweis, ex.getMessage(),
                        CorrelationId.current(), Instant.now(), null, null, null));
    }

    /** Ein Anfragekörper, der kein lesbares JSON ist. */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<ApiError> handleUnreadable(HttpMessageNotReadableException ex) {
        // The detail is the deepest cause's message rather than the wrapper's.
        return ResponseEntity.badRequest()
                .body(new ApiError(ErrorCode.VALIDATION_FAILED.name(),
                        "Die Anfrage konnte nicht gelesen werden. Es wurde nichts gespeichert.",
                        "Der Anfragekörper ist kein gültiges JSON.", rootMessage(ex),
                        CorrelationId.current(), Instant.now(), null, null, null));
    }

    /**
     * Catch-all that always answers 500 with the generic INTERNAL_ERROR text.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ApiError> handleOther(Exception ex, HttpServletRequest req) {
        // The exception is the extra last argument, so SLF4J logs its full stack trace together
        // with the ID.
        log.error("Unbehandelter Fehler bei {} {} (correlationId={})",
                req.getMethod(), req.getRequestURI(), CorrelationId.current(), ex);
        // Non-administrators get no detail at all, so the correlation ID is their only link to the
        // logged trace.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiError(ErrorCode.INTERNAL_ERROR.name(),
                        ErrorCode.INTERNAL_ERROR.defaultMessage(),
                        "Gib die Correlation-ID an, wenn du den Fehler meldest.",
                        // Rohtext bekommen nur Administratoren zu sehen.
                        istAdministrator() ? rootMessage(ex) : null,
                        CorrelationId.current(), Instant.now(), null, null, null));
    }

    /**
     * Reads the current thread's security context and returns false when there is no
     * authentication or none with the exact authority ROLE_ADMIN.
     */
    private static boolean istAdministrator() {
        var auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null && auth.getAuthorities().stream()
                .anyMatch(a -> "ROLE_ADMIN".equals(a.getAuthority()));
    }

    /**
     * Walks the cause chain to its end and returns that throwable's message, which may be null.
     * For a wrapper around A around B it returns B's message, and a throwable without a cause
     * returns its own.
     */
    private static String rootMessage(Throwable t) {
        var c = t;
        // The second check stops on a throwable that names itself as its cause.
        while (c.getCause() != null && c.getCause() != c) {
            c = c.getCause();
        }
        return c.getMessage();
    }
}
