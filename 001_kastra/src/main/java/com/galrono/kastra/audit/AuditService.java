/*
 * Builds one AuditLog row from the caller's fields, adds the client address and correlation ID
 * taken from the current thread's request context, saves it through the repository and echoes it
 * as an info log line. The seven-argument record passes null as the diff to the eight-argument
 * one. clientIp is a helper that falls back to null outside a web request.
 */
package com.galrono.kastra.audit;

import com.galrono.kastra.domain.AuditLog;
import com.galrono.kastra.error.CorrelationId;
import com.galrono.kastra.repo.AuditLogRepository;
import com.galrono.kastra.security.ClientAdresse;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Persistiert eine administrative Aktion in einem EIGENEN Transaktionsraum (REQUIRES_NEW),
 *  damit der Audit-Eintrag auch dann festhaelt, wenn die umgebende Transaktion scheitert. */
@Service
public class AuditService {

    private static final Logger log = LoggerFactory.getLogger(AuditService.class);

    private final AuditLogRepository repo;

    public AuditService(AuditLogRepository repo) {
        this.repo = repo;
    }

    /**
     * The call to the other overload is an internal call that does not pass through the Spring
     * proxy, so this method's own annotation opens the separate transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void record(Long userId, String username, String action,
            String targetType, String targetId, String result, String detail) {
        // Ohne Diff.
        record(userId, username, action, targetType, targetId, result, detail, null);
    }

    /**
     * Schreibt den Eintrag; ein fehlendes {@code result} wird zu {@code OK}. {@code diff} traegt die
     * Vorher/Nachher-Diff einer Aenderung (oder {@code null}).
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void record(Long userId, String username, String action, String targetType,
            String targetId, String result, String detail, String diff) {
        AuditLog entry = new AuditLog();
        entry.setUserId(userId);
        entry.setUsername(username);
        entry.setAction(action);
        entry.setTargetType(targetType);
        entry.setTargetId(targetId);
        // A null result is stored as OK, and the log line below reads the stored value rather than
        // the raw argument.
        entry.setResult(result == null ? "OK" : result);
        entry.setDetail(detail);
        entry.setDiff(diff);
        entry.setSourceIp(clientIp());
        try {
            // Only a parseable UUID is stored; if parsing throws IllegalArgumentException, the
            // correlation ID stays unset and the entry is still saved.
            entry.setCorrelationId(UUID.fromString(CorrelationId.current()));
        } catch (IllegalArgumentException ignored) {
            // Korrelations-ID ist optional; eine ungueltige bleibt leer.
        }
        repo.save(entry);
        log.info("AUDIT {} {} {} {} -> {}", username, action, targetType, targetId, entry.getResult());
    }

    /** Client-IP des aktuellen Requests (siehe {@link ClientAdresse}) — sonst {@code null},
     *  z. B. wenn kein Request aktiv ist. */
    private static String clientIp() {
        try {
            ServletRequestAttributes attrs =
                    (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            // Returns null when no request is bound to the thread, for example in scheduled jobs.
            // Any RuntimeException, including a failed cast to ServletRequestAttributes, also
            // yields null, so a missing address does not stop the entry from being written.
            return attrs == null ? null : ClientAdresse.von(attrs.getRequest());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
