/*
 * Serves the audit log to administrators, read-only: the entries newest first in pages, or, with a
 * correlationId, every entry of that one request chain. A correlationId that is not a UUID is
 * refused by the parameter binding (400 VALIDATION_FAILED naming the parameter).
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.AuditLog;
import com.galrono.kastra.repo.AuditLogRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Das Audit-Log: neueste Einträge seitenweise oder alle Einträge einer Correlation-ID. Nur als Admin.
 */
@RestController
@RequestMapping("/api/v1/audit")
@PreAuthorize("hasRole('ADMIN')")
public class AuditController {

    private final AuditLogRepository eintraege;

    public AuditController(AuditLogRepository eintraege) {
        this.eintraege = eintraege;
    }

    /** Mit {@code correlationId} die Einträge dieser Anfrage, sonst eine Seite (höchstens 200), neueste zuerst. */
    @Transactional(readOnly = true)
    @GetMapping
    public List<Map<String, Object>> list(@RequestParam(defaultValue = "0") int page,
                                          @RequestParam(defaultValue = "50") int size,
                                          @RequestParam(required = false) UUID correlationId) {
        var liste = correlationId != null ? eintraege.findByCorrelationId(correlationId)
                : eintraege.findAllByOrderByTsDesc(
                        PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 200))).getContent();
        return liste.stream().map(AuditController::eintragOf).toList();
    }

    private static Map<String, Object> eintragOf(AuditLog a) {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", a.getId());
        m.put("ts", a.getTs());
        m.put("userId", a.getUserId());
        m.put("username", a.getUsername());
        m.put("action", a.getAction());
        m.put("targetType", a.getTargetType());
        m.put("targetId", a.getTargetId());
        m.put("result", a.getResult());
        m.put("detail", a.getDetail());
        m.put("diff", a.getDiff());
        m.put("sourceIp", a.getSourceIp());
        m.put("correlationId", a.getCorrelationId());
        return m;
    }
}
