/*
 * Maps each per-vhost PHP setting to its directive, and resolves it to the vhost's own value or
 * the general default from PhpAllgemein. Each Feld carries a key, the directive name, an
 * admin-only flag and two getters. `geltend` reads the own getter first and applies the general
 * getter only when that yields null. `FELDER` is the fixed table of all fields, and `oder` is the
 * same fallback for values of a known type.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.PhpAllgemein;
import com.galrono.kastra.domain.PhpSettings;

import java.util.List;
import java.util.function.Function;

/**
 * Welche PHP-Einstellung eines Vhosts auf {@link PhpAllgemein} zurückfällt und welche Direktive
 * daraus wird.
 */
public final class PhpAufloesung {

    private PhpAufloesung() {
    }

    /**
     * Ein PHP-Feld: Schlüssel, Direktive, ob nur Admins es setzen, und wie eigener und
     * allgemeiner Wert gelesen werden.
     */
    public record Feld(String schluessel, String direktive, boolean nurAdmin,
                       Function<PhpSettings, Object> eigen, Function<PhpAllgemein, Object> allgemein) {

        /** Der eigene Wert des Vhosts — {@code null}, wenn er keinen hat. */
        public Object eigenerWert(PhpSettings p) {
            // A vhost without PhpSettings always has no own value, so every field falls back to
            // the general one.
            return p == null ? null : eigen.apply(p);
        }

        /** Der eigene Wert, sonst der allgemeine. */
        public Object geltend(PhpSettings p, PhpAllgemein a) {
            Object e = eigenerWert(p);
            // The general value is returned even if it is null. `a` must not be null whenever the
            // own value is missing, since its getter is applied directly.
            return e != null ? e : allgemein.apply(a);
        }
    }

    /**
     * An immutable list of 26 fields in a fixed order: 17 php.ini values with nurAdmin false, then
     * 9 PHP-FPM pool values with nurAdmin true. Boolean values on the general side are read
     * through is-getters.
     */
    public static final List<Feld> FELDER = List.of(

            // php.ini-Werte
            new Feld("memoryLimit",          "memory_limit",              false, PhpSettings::getMemoryLimit,          PhpAllgemein::getMemoryLimit),
            new Feld("maxExecutionTime",     "max_execution_time",        false, PhpSettings::getMaxExecutionTime,     PhpAllgemein::getMaxExecutionTime),
            new Feld("maxInputTime",         "max_input_time",            false, PhpSettings::getMaxInputTime,         PhpAllgemein::getMaxInputTime),
            new Feld("maxInputVars",         "max_input_vars",            false, PhpSettings::getMaxInputVars,         PhpAllgemein::getMaxInputVars),
            new Feld("uploadMaxFilesize",    "upload_max_filesize",       false, PhpSettings::getUploadMaxFilesize,    PhpAllgemein::getUploadMaxFilesize),
            new Feld("postMaxSize",          "post_max_size",             false, PhpSettings::getPostMaxSize,          PhpAllgemein::getPostMaxSize),
            new Feld("maxFileUploads",       "max_file_uploads",          false, PhpSettings::getMaxFileUploads,       PhpAllgemein::getMaxFileUploads),
            new Feld("displayErrors",        "display_errors",            false, PhpSettings::getDisplayErrors,        PhpAllgemein::isDisplayErrors),
            new Feld("errorReporting",       "error_reporting",           false, PhpSettings::getErrorReporting,       PhpAllgemein::getErrorReporting),
            new Feld("timezone",             "date.timezone",             false, PhpSettings::getTimezone,             PhpAllgemein::getTimezone),
            new Feld("defaultCharset",       "default_charset",           false, PhpSettings::getDefaultCharset,       PhpAllgemein::getDefaultCharset),
            new Feld("sessionCookieSecure",  "session.cookie_secure",     false, PhpSettings::getSessionCookieSecure,  PhpAllgemein::isSessionCookieSecure),
            new Feld("sessionCookieHttponly","session.cookie_httponly",   false, PhpSettings::getSessionCookieHttponly,PhpAllgemein::isSessionCookieHttponly),
            new Feld("sessionCookieSamesite","session.cookie_samesite",   false, PhpSettings::getSessionCookieSamesite,PhpAllgemein::getSessionCookieSamesite),
            new Feld("sessionUseStrictMode", "session.use_strict_mode",   false, PhpSettings::getSessionUseStrictMode, PhpAllgemein::isSessionUseStrictMode),
            new Feld("opcacheValidateTimestamps","opcache.validate_timestamps",false,PhpSettings::getOpcacheValidateTimestamps,PhpAllgemein::isOpcacheValidateTimestamps),
            new Feld("opcacheRevalidateFreq", "opcache.revalidate_freq",  false, PhpSettings::getOpcacheRevalidateFreq,PhpAllgemein::getOpcacheRevalidateFreq),

            // PHP-FPM-Prozessmanager, nur für Admins
            new Feld("pm",                   "pm",                        true,  PhpSettings::getPm,                   PhpAllgemein::getPm),
            new Feld("pmMaxChildren",        "pm.max_children",           true,  PhpSettings::getPmMaxChildren,        PhpAllgemein::getPmMaxChildren),
            new Feld("pmStartServers",       "pm.start_servers",          true,  PhpSettings::getPmStartServers,       PhpAllgemein::getPmStartServers),
            new Feld("pmMinSpare",           "pm.min_spare_servers",      true,  PhpSettings::getPmMinSpare,           PhpAllgemein::getPmMinSpare),
            new Feld("pmMaxSpare",           "pm.max_spare_servers",      true,  PhpSettings::getPmMaxSpare,           PhpAllgemein::getPmMaxSpare),
            new Feld("pmProcessIdleTimeout", "pm.process_idle_timeout",   true,  PhpSettings::getPmProcessIdleTimeout, PhpAllgemein::getPmProcessIdleTimeout),
            new Feld("pmMaxRequests",        "pm.max_requests",           true,  PhpSettings::getPmMaxRequests,        PhpAllgemein::getPmMaxRequests),
            new Feld("requestTerminateTimeout","request_terminate_timeout",true,PhpSettings::getRequestTerminateTimeout,PhpAllgemein::getRequestTerminateTimeout),
            new Feld("requestSlowlogTimeout","request_slowlog_timeout",   true,  PhpSettings::getRequestSlowlogTimeout,PhpAllgemein::getRequestSlowlogTimeout)
    );

    /** Der eigene Wert, sonst der allgemeine. */
    public static <T> T oder(T eigen, T allgemein) {
        // Same rule as `Feld.geltend`, for callers that already hold both values; for example,
        // oder(null, x) returns x.
        return eigen != null ? eigen : allgemein;
    }
}
