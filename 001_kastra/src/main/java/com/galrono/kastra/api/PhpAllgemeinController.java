/*
 * Exposes the global PHP settings for reading and changing, passing all work to PhpService. The
 * PUT body is copied field by field into the service's input record. The service returns the ids
 * of the jobs it created, and the response passes them on with a fixed "saved" status.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.provisioning.PhpService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Die allgemeine PHP-Konfiguration. */
@RestController
@RequestMapping("/api/v1/php/allgemein")
@PreAuthorize("hasRole('ADMIN')")
public class PhpAllgemeinController {

    private final PhpService php;

    public PhpAllgemeinController(PhpService php) {
        this.php = php;
    }

    /**
     * The response structure is built entirely by PhpService.
     */
    @GetMapping
    public Map<String, Object> lesen() {
        return php.allgemeinAntwort();
    }

    /** Änderungswunsch für die allgemeinen PHP-Einstellungen: ini-Werte, Sitzungen, OPcache, Prozessmodell. */
    public record AllgemeinRequest(
            String memoryLimit, Integer maxExecutionTime, Integer maxInputTime,
            Integer maxInputVars, String uploadMaxFilesize, String postMaxSize,
            Integer maxFileUploads, Boolean displayErrors, String errorReporting,
            String timezone, String defaultCharset, Boolean uploadProgressErlaubt,
            Integer sessionGcMaxlifetime, Boolean sessionCookieSecure,
            Boolean sessionCookieHttponly, String sessionCookieSamesite,
            Boolean sessionUseStrictMode,
            Integer opcacheMemoryConsumption, Integer opcacheInternedStringsBuffer,
            Integer opcacheMaxAcceleratedFiles, Boolean opcacheValidateTimestamps,
            Integer opcacheRevalidateFreq,
            /* Prozessmodell */
            String pm, Integer pmMaxChildren, Integer pmStartServers,
            Integer pmMinSpare, Integer pmMaxSpare, Integer pmProcessIdleTimeout,
            Integer pmMaxRequests, Integer requestTerminateTimeout,
            Integer requestSlowlogTimeout,
            String extraIni) {}

    /**
     * Every field is a boxed type or a String, so the request may leave any of them null. They are
     * passed on unchanged, and how a null is treated is up to PhpService.allgemeinAendern.
     */
    @PutMapping
    public Map<String, Object> aendern(@RequestBody AllgemeinRequest b) {
        // The arguments are positional and must follow the order of AllgemeinEingabe's components
        // exactly. Adding a setting means changing the request record, this call and that record
        // together, or values land in the wrong settings.
        List<Long> jobs = php.allgemeinAendern(new PhpService.AllgemeinEingabe(
                b.memoryLimit(), b.maxExecutionTime(), b.maxInputTime(),
                b.maxInputVars(), b.uploadMaxFilesize(), b.postMaxSize(),
                b.maxFileUploads(), b.displayErrors(), b.errorReporting(),
                b.timezone(), b.defaultCharset(), b.uploadProgressErlaubt(),
                b.sessionGcMaxlifetime(), b.sessionCookieSecure(),
                b.sessionCookieHttponly(), b.sessionCookieSamesite(),
                b.sessionUseStrictMode(),
                b.opcacheMemoryConsumption(), b.opcacheInternedStringsBuffer(),
                b.opcacheMaxAcceleratedFiles(), b.opcacheValidateTimestamps(),
                b.opcacheRevalidateFreq(),
                b.pm(), b.pmMaxChildren(), b.pmStartServers(),
                b.pmMinSpare(), b.pmMaxSpare(), b.pmProcessIdleTimeout(),
                b.pmMaxRequests(), b.requestTerminateTimeout(),
                b.requestSlowlogTimeout(),
                b.extraIni()));
        // "saved" only reports that the service call returned. The job ids let the client follow
        // the resulting node jobs.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "saved");
        m.put("jobIds", jobs);
        return m;
    }
}
