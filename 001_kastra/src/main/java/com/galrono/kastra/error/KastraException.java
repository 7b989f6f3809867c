/*
 * The one exception type for expected failures. It is built through of(code[, message]) and
 * filled fluently with a hint, a detail text, per-field messages, a cause, an HTTP status that
 * overrides the code's default, and the source file and line an agent reported. Every fluent
 * method returns the same instance, so the chain can be thrown directly or from orElseThrow.
 * GlobalExceptionHandler reads the getters to build the ApiError body.
 */
package com.galrono.kastra.error;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fachlicher Fehler mit {@link ErrorCode}, Meldung und optional Hinweis, Detail, Feldfehlern und
 * Quellstelle.
 */
public class KastraException extends RuntimeException {

    private final ErrorCode code;
    private String hint;
    private String detail;
    private final Map<String, String> fields = new LinkedHashMap<>();
    /** Eigener Status; null heißt: der Standard des Codes. */
    private Integer status;
    private String sourceFile;
    private Integer sourceLine;

    private KastraException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    /** Fehler mit der Standardmeldung des Codes. */
    public static KastraException of(ErrorCode code) {
        return new KastraException(code, code.defaultMessage());
    }

    /** Fehler mit eigener Meldung. */
    public static KastraException of(ErrorCode code, String message) {
        return new KastraException(code, message);
    }

    /** Was der Benutzer tun kann. */
    public KastraException hint(String hint) {
        this.hint = hint;
        return this;
    }

    /** Technische Einzelheiten, etwa die Rohausgabe des Nodes. */
    public KastraException detail(String detail) {
        this.detail = detail;
        return this;
    }

    /** Meldung zu einem Eingabefeld; ein zweiter Aufruf für dasselbe Feld ersetzt die erste. */
    public KastraException field(String name, String message) {
        fields.put(name, message);
        return this;
    }

    /** Ursprüngliche Ausnahme, nur fürs Log. */
    public KastraException cause(Throwable cause) {
        initCause(cause);
        return this;
    }

    /** Überschreibt den HTTP-Status des Codes. */
    public KastraException status(int status) {
        this.status = status;
        return this;
    }

    /** Datei und Zeile, die der Agent als Fehlerstelle meldet; beides darf null sein. */
    public KastraException source(String file, Integer line) {
        this.sourceFile = file;
        this.sourceLine = line;
        return this;
    }

    public ErrorCode code() {
        return code;
    }

    public String hint() {
        return hint;
    }

    public String detail() {
        return detail;
    }

    /** Feldfehler in der Reihenfolge ihres Eintrags; leer, wenn es keine gibt. */
    public Map<String, String> fields() {
        return fields;
    }

    public int httpStatus() {
        return status != null ? status : code.httpStatus();
    }

    public String sourceFile() {
        return sourceFile;
    }

    public Integer sourceLine() {
        return sourceLine;
    }
}
