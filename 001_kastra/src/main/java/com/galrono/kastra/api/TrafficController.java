/*
 * Reports traffic for one subscription and lets an admin trigger a fresh collection. overview sums
 * the stored daily rows of a date range into totals, a day-by-day series and a per-hostname
 * breakdown, and compares the total with the plan's traffic quota. collect is limited to the ADMIN
 * role: it passes the subscription's server id to TrafficService.collect and returns the count it
 * reports. Both endpoints resolve the subscription through SubscriptionService.requireVisible
 * first.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.TrafficDaily;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.SubscriptionService;
import com.galrono.kastra.provisioning.TrafficService;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.TrafficDailyRepository;
import com.galrono.kastra.security.CurrentUser;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Traffic einer Subscription. */
@RestController
@RequestMapping("/api/v1/subscriptions/{subscriptionId}/traffic")
public class TrafficController {

    private final SubscriptionRepository subscriptions;
    private final SubscriptionService subService;
    private final TrafficDailyRepository traffic;
    private final TrafficService service;
    private final CurrentUser currentUser;

    public TrafficController(SubscriptionRepository subscriptions, SubscriptionService subService,
                             TrafficDailyRepository traffic,
                             TrafficService service, CurrentUser currentUser) {
        this.subscriptions = subscriptions;
        this.subService = subService;
        this.traffic = traffic;
        this.service = service;
        this.currentUser = currentUser;
    }

    /**
     * Zusammenfassung des Zeitraums plus die Tagesreihe und die Aufteilung nach
     * Domain. Standard ist der aktuelle Monat (UTC) bis heute.
     */
    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> overview(@PathVariable long subscriptionId,
                                        @RequestParam(required = false)
                                        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                                        @RequestParam(required = false)
                                        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        Subscription sub = subService.requireVisible(subscriptionId);
        // Defaults use the UTC date: without from, the range starts on the first of the current
        // month; without to, it ends today. Equal from and to are accepted, since only an end
        // before the start is rejected.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate start = from != null ? from : today.withDayOfMonth(1);
        LocalDate end = to != null ? to : today;
        if (end.isBefore(start)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                "Das Ende des Zeitraums liegt vor seinem Anfang.")
                .hint("Vertausche die beiden Daten.");
        }

        List<TrafficDaily> rows = traffic.findForSubscription(subscriptionId, start, end);

        // The TreeMap keeps days in ascending order for the days series. Each array holds bytes
        // in, bytes out and requests, in that order.
        Map<LocalDate, long[]> perDay = new TreeMap<>();   // day -> [in, out, requests]
        // Keyed by the vhost hostname, so rows for the same hostname on different days add up in
        // one entry.
        Map<String, long[]> perDomain = new LinkedHashMap<>();
        long totalIn = 0;
        long totalOut = 0;
        long requests = 0;
        for (TrafficDaily row : rows) {
            perDay.computeIfAbsent(row.getDay(), d -> new long[3]);
            long[] day = perDay.get(row.getDay());
            day[0] += row.getBytesIn();
            day[1] += row.getBytesOut();
            day[2] += row.getRequests();

            String hostname = row.getVhost().getHostname();
            long[] domain = perDomain.computeIfAbsent(hostname, h -> new long[3]);
            domain[0] += row.getBytesIn();
            domain[1] += row.getBytesOut();
            domain[2] += row.getRequests();

            totalIn += row.getBytesIn();
            totalOut += row.getBytesOut();
            requests += row.getRequests();
        }

        // Without a plan the quota is 0. A quota of 0 or less gives a null quotaPercent, so it is
        // never used as a divisor.
        long quota = sub.getPlan() == null ? 0 : sub.getPlan().getTrafficBytes();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("from", start.toString());
        out.put("to", end.toString());
        out.put("bytesIn", totalIn);
        out.put("bytesOut", totalOut);
        out.put("bytesTotal", totalIn + totalOut);
        out.put("requests", requests);
        out.put("quotaBytes", quota);
        // The percentage is rounded to one decimal. For example, 1,234,567 bytes against a quota
        // of 10,000,000 gives 1234567000.0 / 10000000 = 123.4567, which rounds to 123 and is
        // divided by 10 to give 12.3.
        out.put("quotaPercent", quota > 0
            ? Math.round(((totalIn + totalOut) * 1000.0) / quota) / 10.0 : null);

        // Days without rows are left out of the series rather than listed with zeros.
        out.put("days", perDay.entrySet().stream()
            .map(e -> Map.<String, Object>of("day", e.getKey().toString(),
                "bytesIn", e.getValue()[0], "bytesOut", e.getValue()[1],
                "requests", e.getValue()[2]))
            .toList());

        List<Map<String, Object>> domains = new ArrayList<>();
        // Hostnames are sorted by bytes in plus bytes out, largest first. The sort is stable on
        // this ordered stream, so equal totals keep the order in which the hostnames first
        // appeared in the rows.
        perDomain.entrySet().stream()
            .sorted((a, b) -> Long.compare(b.getValue()[0] + b.getValue()[1],
                                           a.getValue()[0] + a.getValue()[1]))
            .forEach(e -> domains.add(Map.of("hostname", e.getKey(),
                "bytesIn", e.getValue()[0], "bytesOut", e.getValue()[1],
                "bytesTotal", e.getValue()[0] + e.getValue()[1],
                "requests", e.getValue()[2])));
        out.put("domains", domains);
        return out;
    }

    /** Zieht den aktuellen Stand vom Server der Subscription manuell. */
    @PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/collect")
    public Map<String, Object> collect(@PathVariable long subscriptionId) {
        Subscription sub = subService.requireVisible(subscriptionId);
        // Without a server there is nothing to collect from, so NO_SERVER_ASSIGNED is thrown
        // before TrafficService is called.
        if (sub.getServer() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        }
        // Only the server id is passed; entries echoes the count that collect returns.
        int applied = service.collect(sub.getServer().getId());
        return Map.of("status", "collected", "entries", applied);
    }

}
