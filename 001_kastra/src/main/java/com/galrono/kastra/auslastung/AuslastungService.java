/*
 * Evaluates the hourly node_auslastung buckets (written by AuslastungAufzeichnung) over a window
 * of whole days, together with the daily request and byte sums from traffic_daily. Per node it
 * derives six metrics (CPU and load per core as the 95th percentile of the hourly means, memory
 * likewise, IO wait and steal as means, disk use from the latest bucket), rates each against two
 * fixed thresholds, folds the worst level into the node's level, builds a daily history and a
 * linear look ahead for disk and memory. The overall report weighs the node metrics by capacity
 * (cores, memory, disk), folds the node levels, and computes how much CPU and memory reserve the
 * other nodes keep if the node whose loss hurts most fails. Windows of 0 days mean the default.
 */
package com.galrono.kastra.auslastung;

import com.galrono.kastra.domain.NodeAuslastung;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.repo.TrafficDailyRepository;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Bewertet die Auslastung der Nodes über einen Zeitraum und empfiehlt, ob ausgebaut werden muss. */
@Service
public class AuslastungService {

    /** Ohne Angabe wird über 30 Tage ausgewertet. */
    static final int STANDARD_TAGE = 30;
    /** Weiter als ein Jahr schaut die Vorschau nicht. */
    private static final int VORSCHAU_MAX_TAGE = 365;
    /** Für einen Trend braucht es mindestens so viele Tage mit Messwerten. */
    private static final int TREND_MIN_TAGE = 3;
    /** Unter so vielen Stunden gilt die Bewertung als vorläufig. */
    private static final int STUNDEN_VORLAEUFIG = 24;

    /** Eine Kennzahl mit ihren Schwellen. */
    private record Mass(String schluessel, String name, String einheit, double beobachtenAb,
                        double engAb, String wie) { }

    /**
     * Each measure carries two thresholds, compared with the value after it is scaled to percent.
     * A value at or above engAb rates ENG, one at or above beobachtenAb rates BEOBACHTEN, and
     * anything lower rates AUSREICHEND. The wie text becomes part of the sentence kennzahl builds,
     * for example "CPU-Auslastung in 95 % der Stunden höchstens 72 %. Das ist zu beobachten (eng
     * ab 80 %)."
     */
    private static final Mass CPU = new Mass("cpu", "CPU-Auslastung", "%", 60, 80,
            "in 95 % der Stunden höchstens");
    /**
     * The load value is the hourly mean lastSumme / proben, taken as stored. No core count is
     * applied here. Because its unit is not "%", zahl prints it with two decimals, for example
     * "0,85 je Kern".
     */
    private static final Mass LAST = new Mass("last", "Last je Kern", "je Kern", 0.7, 1.0,
            "in 95 % der Stunden höchstens");
    private static final Mass RAM = new Mass("ram", "Speicherbelegung", "%", 75, 90,
            "in 95 % der Stunden höchstens");
    private static final Mass IOWAIT = new Mass("iowait", "IO-Wartezeit", "%", 10, 20, "im Mittel");
    private static final Mass STEAL = new Mass("steal", "CPU-Steal", "%", 5, 10, "im Mittel");
    /**
     * Disk is the only measure read from a single bucket, the latest one, so its thresholds judge
     * the current fill level rather than a distribution over the window.
     */
    private static final Mass PLATTE = new Mass("platte", "Plattenbelegung", "%", 80, 90, "zuletzt");

    /**
     * Used only to run the JPQL query in zeilen. The traffic sums come through the repository
     * instead.
     */
    private final EntityManager em;
    private final ServerRepository servers;
    private final TrafficDailyRepository traffic;

    public AuslastungService(EntityManager em, ServerRepository servers, TrafficDailyRepository traffic) {
        this.em = em;
        this.servers = servers;
        this.traffic = traffic;
    }

    /** Der Zeitraum: {@code tage} ganze Kalendertage bis einschließlich heute. */
    private record Fenster(int tage, LocalDate vonTag, LocalDate bisTag, Instant von, ZoneId zone) {

        /**
         * Turns a requested day count into a window; any count of zero or below falls back to
         * STANDARD_TAGE. For tage = 7, vonTag is six days before today, so today is the seventh
         * day, and von is midnight of vonTag in the system zone. The bucket query filters only
         * from von onwards, with no upper bound.
         */
        static Fenster von(int tage) {
            int t = tage > 0 ? tage : STANDARD_TAGE;
            ZoneId zone = ZoneId.systemDefault();
            LocalDate heute = LocalDate.now(zone);
            LocalDate vonTag = heute.minusDays(t - 1L);
            return new Fenster(t, vonTag, heute, vonTag.atStartOfDay(zone).toInstant(), zone);
        }
    }

    /** Summen eines Tages, aus denen Verlauf, Trend und Gesamtverlauf entstehen. */
    private static final class TagWerte {
        /**
         * proben counts the samples behind load and RAM, cpuProben those behind CPU and IO wait;
         * the two can differ within one bucket. The max fields hold fractions that verlauf
         * multiplies by 100. swapBytes is the day's highest value, not a sum.
         */
        int proben;
        int cpuProben;
        double cpuSumme;
        double iowaitSumme;
        double cpuMax;
        double lastMax;
        double ramMax;
        double platteMax;
        long swapBytes;
        long anfragen;
        long bytes;

        /**
         * A day built only from traffic rows has proben 0. It still appears in the history, but
         * blickVoraus leaves it out of the trend points.
         */
        boolean gemessen() {
            return proben > 0;
        }

        /**
         * Returns a fraction, and 0 rather than NaN on a day without CPU samples. gesamtVerlauf
         * only weighs days that have cpuProben, so that 0 is never averaged in there.
         */
        double cpuMittel() {
            return cpuProben > 0 ? cpuSumme / cpuProben : 0;
        }

        double iowaitMittel() {
            return cpuProben > 0 ? iowaitSumme / cpuProben : 0;
        }
    }

    /** Bewertung eines Node samt der Werte, die der Gesamtbericht weiterverrechnet. */
    private record Bewertung(Befund.Node node, Map<LocalDate, TagWerte> tage, Map<String, Double> werte,
                             long platteBelegt) { }

    // ------------------------------------------------------------------
    //  Einstiege
    // ------------------------------------------------------------------

    @Transactional(readOnly = true)
    public Befund.Gesamt auswerten(int tage) {
        // All buckets of the window are fetched in one query and all traffic sums in another, then
        // split by node id. This avoids a query per node.
        Fenster f = Fenster.von(tage);
        Map<Long, List<NodeAuslastung>> zeilen = zeilen(f, null);
        Map<Long, Map<LocalDate, long[]>> verkehr = verkehr(f);

        List<Bewertung> bewertungen = new ArrayList<>();
        List<Server> nodes = new ArrayList<>(servers.findAll());
        // Sorted by hostname, with nodes lacking one placed last. This order decides the order of
        // reasons and node entries, and which node wins a tie for the smallest failure reserve.
        nodes.sort(Comparator.comparing(Server::getHostname, Comparator.nullsLast(Comparator.naturalOrder())));
        for (Server s : nodes) {
            // Nie angemeldete und abgeschaltete Nodes tragen nichts zur Kapazität bei.
            if ("PENDING".equals(s.getStatus()) || "DISABLED".equals(s.getStatus())) {
                continue;
            }
            // A node with no buckets gets an empty list; bewerte then reports zero hours and no
            // percent values for it.
            bewertungen.add(bewerte(s, zeilen.getOrDefault(s.getId(), List.of()),
                    verkehr.getOrDefault(s.getId(), Map.of()), f));
        }
        return gesamt(f, bewertungen);
    }

    @Transactional(readOnly = true)
    public Befund.Node node(long serverId, int tage) {
        Server server = servers.findById(serverId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Den Node gibt es nicht."));
        Fenster f = Fenster.von(tage);
        return bewerte(server, zeilen(f, serverId).getOrDefault(serverId, List.of()),
                verkehr(f).getOrDefault(serverId, Map.of()), f).node();
    }

    // ------------------------------------------------------------------
    //  Daten
    // ------------------------------------------------------------------

    /** Die Stunden-Töpfe im Zeitraum, je Node nach Stunde sortiert. */
    private Map<Long, List<NodeAuslastung>> zeilen(Fenster f, Long serverId) {
        // The ordering by hour matters: bewerte takes the last list element as the newest bucket
        // for disk usage.
        String jpql = "select a.server.id, a from NodeAuslastung a where a.stunde >= :von"
                + (serverId != null ? " and a.server.id = :sid" : "") + " order by a.stunde";
        var query = em.createQuery(jpql, Object[].class).setParameter("von", f.von());
        if (serverId != null) {
            query.setParameter("sid", serverId);
        }
        Map<Long, List<NodeAuslastung>> je = new HashMap<>();
        for (Object[] z : query.getResultList()) {
            // Each row is [server id, bucket]. Grouping keeps the hour order within every node's
            // list.
            je.computeIfAbsent((Long) z[0], k -> new ArrayList<>()).add((NodeAuslastung) z[1]);
        }
        return je;
    }

    /** Anfragen und Bytes je Node und Tag: {@code [anfragen, bytes]}. */
    private Map<Long, Map<LocalDate, long[]>> verkehr(Fenster f) {
        Map<Long, Map<LocalDate, long[]>> je = new HashMap<>();
        // Rows are read as [server id, day, requests, bytes]. A missing sum becomes 0 through
        // alsLong.
        for (Object[] z : traffic.summeJeNodeUndTag(f.vonTag(), f.bisTag())) {
            je.computeIfAbsent((Long) z[0], k -> new HashMap<>())
                    .put((LocalDate) z[1], new long[] {alsLong(z[2]), alsLong(z[3])});
        }
        return je;
    }

    /**
     * Accepts any Number the aggregate returns and maps null to 0.
     */
    private static long alsLong(Object o) {
        return o == null ? 0L : ((Number) o).longValue();
    }

    // ------------------------------------------------------------------
    //  Bewertung eines Node
    // ------------------------------------------------------------------

    private Bewertung bewerte(Server s, List<NodeAuslastung> zeilen, Map<LocalDate, long[]> verkehr,
                              Fenster f) {
        // Unknown cores or memory count as 0 in the node's capacity. For weighting, kerneGewicht
        // later lifts zero cores to 1.
        int kerne = s.getCpuCores() != null ? s.getCpuCores() : 0;
        long ram = s.getMemoryTotalBytes() != null ? s.getMemoryTotalBytes() : 0L;

        List<Double> cpuStunden = new ArrayList<>();
        List<Double> lastStunden = new ArrayList<>();
        List<Double> ramStunden = new ArrayList<>();
        double iowaitSumme = 0;
        double stealSumme = 0;
        int cpuProben = 0;
        Map<LocalDate, TagWerte> tage = new TreeMap<>();
        for (NodeAuslastung a : zeilen) {
            // Only buckets with CPU samples add an hourly CPU mean. Example: cpuSumme 30 over 60
            // samples gives 50 %. IO wait and steal sums are added from the same buckets, so their
            // means divide by a matching cpuProben.
            if (a.getCpuProben() > 0) {
                cpuStunden.add(a.getCpuSumme() / a.getCpuProben() * 100);
                cpuProben += a.getCpuProben();
                iowaitSumme += a.getIowaitSumme();
                stealSumme += a.getStealSumme();
            }
            // Load and RAM use the general sample count, so a bucket can add a load hour without
            // adding a CPU hour.
            if (a.getProben() > 0) {
                lastStunden.add(a.getLastSumme() / a.getProben());
                ramStunden.add(a.getRamSumme() / a.getProben() * 100);
            }
            // Buckets are assigned to calendar days in the window's zone, the same zone Fenster
            // used to set the window start.
            TagWerte t = tage.computeIfAbsent(LocalDate.ofInstant(a.getStunde(), f.zone()), d -> new TagWerte());
            t.proben += a.getProben();
            t.cpuProben += a.getCpuProben();
            t.cpuSumme += a.getCpuSumme();
            t.iowaitSumme += a.getIowaitSumme();
            t.cpuMax = Math.max(t.cpuMax, a.getCpuMax());
            t.lastMax = Math.max(t.lastMax, a.getLastMax());
            t.ramMax = Math.max(t.ramMax, a.getRamMax());
            t.platteMax = Math.max(t.platteMax, a.getPlatteMax());
            // Daily maxima are taken over the per-hour maxima. Swap keeps its peak, not a total.
            t.swapBytes = Math.max(t.swapBytes, a.getSwapMaxBytes());
        }
        // Traffic days without any bucket still create a TagWerte, so requests on days without
        // heartbeats are counted too.
        verkehr.forEach((tag, v) -> {
            TagWerte t = tage.computeIfAbsent(tag, d -> new TagWerte());
            t.anfragen += v[0];
            t.bytes += v[1];
        });

        // Die Platte zählt mit ihrem letzten Stand, nicht mit dem Mittel.
        NodeAuslastung letzte = zeilen.isEmpty() ? null : zeilen.get(zeilen.size() - 1);
        // If the newest bucket lacks a disk total, the capacity falls back to the size stored on
        // the server. In that case used bytes stay 0 and the percent is null, so disk rates
        // UNBEKANNT. Example: total 500 GB and free 100 GB give 400 GB used, which is 80 %, rated
        // BEOBACHTEN.
        long platteGesamt = letzte != null && letzte.getPlatteGesamtBytes() > 0 ? letzte.getPlatteGesamtBytes()
                : (s.getDiskTotalBytes() != null ? s.getDiskTotalBytes() : 0L);
        long platteBelegt = letzte != null && letzte.getPlatteGesamtBytes() > 0
                ? Math.max(0L, letzte.getPlatteGesamtBytes() - letzte.getPlatteFreiBytes()) : 0L;
        Double platte = letzte != null && letzte.getPlatteGesamtBytes() > 0
                ? (double) platteBelegt / letzte.getPlatteGesamtBytes() * 100 : null;

        Map<String, Double> werte = new HashMap<>();
        // Percentile of the hourly means, so a few peak hours do not rate a node tight. This value
        // is null when there were no samples.
        werte.put(CPU.schluessel(), perzentil95(cpuStunden));
        werte.put(LAST.schluessel(), perzentil95(lastStunden));
        werte.put(RAM.schluessel(), perzentil95(ramStunden));
        // The mean runs over all CPU samples rather than over hourly means, so hours with more
        // samples weigh more. Example: an iowaitSumme of 6 over 100 samples gives 6 %.
        werte.put(IOWAIT.schluessel(), cpuProben > 0 ? iowaitSumme / cpuProben * 100 : null);
        werte.put(STEAL.schluessel(), cpuProben > 0 ? stealSumme / cpuProben * 100 : null);
        werte.put(PLATTE.schluessel(), platte);
        List<Befund.Kennzahl> kennzahlen = kennzahlen(werte);

        // The bucket count stands for hours of data and decides the provisional note below.
        int stunden = zeilen.size();
        Befund.Stufe stufe = stufeAus(kennzahlen);
        List<String> begruendung = new ArrayList<>();
        if (stunden == 0) {
            begruendung.add("Im Zeitraum liegen keine Messwerte vor; der Node hat keinen Herzschlag gemeldet.");
        } else {
            for (Befund.Kennzahl k : kennzahlen) {
                if (k.stufe() == Befund.Stufe.BEOBACHTEN || k.stufe() == Befund.Stufe.ENG) {
                    begruendung.add(k.text());
                }
            }
            if (begruendung.isEmpty()) {
                begruendung.add("Alle Kennzahlen liegen unter ihren Schwellen.");
            }
            // Fewer than 24 buckets add a note, but the level stays as rated.
            if (stunden < STUNDEN_VORLAEUFIG) {
                begruendung.add("Es liegen erst " + stunden + " Stunden an Messwerten vor; die Bewertung ist vorläufig.");
            }
        }

        // Per-day requests feed trend. The total is what the report shows as the node's requests.
        Map<LocalDate, Long> anfragenJeTag = new HashMap<>();
        long anfragen = 0;
        for (var e : tage.entrySet()) {
            anfragenJeTag.put(e.getKey(), e.getValue().anfragen);
            anfragen += e.getValue().anfragen;
        }

        // RAM's look ahead starts from the 95th percentile, while its trend line runs through the
        // daily maxima.
        Befund.Node node = new Befund.Node(s.getId(), s.getHostname(), s.getLabel(), s.getStatus(), kerne, ram,
                platteGesamt, stunden, stufe, begruendung, kennzahlen, verlauf(tage),
                vorschau(tage, f, platte, werte.get(RAM.schluessel()), stunden), anfragen,
                trend(anfragenJeTag, f));
        return new Bewertung(node, tage, werte, platteBelegt);
    }

    /**
     * Always builds six entries in this fixed order, each with UNBEKANNT where its value is null.
     */
    private static List<Befund.Kennzahl> kennzahlen(Map<String, Double> werte) {
        List<Befund.Kennzahl> out = new ArrayList<>();
        for (Mass m : List.of(CPU, LAST, RAM, IOWAIT, STEAL, PLATTE)) {
            out.add(kennzahl(m, werte.get(m.schluessel())));
        }
        return out;
    }

    /**
     * A missing value gets 0 and UNBEKANNT. Example: RAM at 82 % rates BEOBACHTEN, since 75 ≤ 82 <
     * 90. The stored value is rounded to three decimals, while the text uses the unrounded value.
     */
    private static Befund.Kennzahl kennzahl(Mass m, Double wert) {
        if (wert == null) {
            return new Befund.Kennzahl(m.schluessel(), m.name(), 0, m.einheit(), m.beobachtenAb(), m.engAb(),
                    Befund.Stufe.UNBEKANNT, m.name() + ": keine Messwerte im Zeitraum.");
        }
        Befund.Stufe stufe = wert >= m.engAb() ? Befund.Stufe.ENG
                : wert >= m.beobachtenAb() ? Befund.Stufe.BEOBACHTEN : Befund.Stufe.AUSREICHEND;
        String bewertung = switch (stufe) {
            case ENG -> "Das ist eng (ab " + zahl(m, m.engAb()) + ").";
            case BEOBACHTEN -> "Das ist zu beobachten (eng ab " + zahl(m, m.engAb()) + ").";
            default -> "Das reicht (beobachten ab " + zahl(m, m.beobachtenAb()) + ").";
        };
        return new Befund.Kennzahl(m.schluessel(), m.name(), runde(wert), m.einheit(), m.beobachtenAb(),
                m.engAb(), stufe, m.name() + " " + m.wie() + " " + zahl(m, wert) + ". " + bewertung);
    }

    /**
     * Starts from UNBEKANNT and folds each measure through Stufe.schlechtere. The node level
     * therefore depends on how that method ranks UNBEKANNT against the other levels.
     */
    private static Befund.Stufe stufeAus(List<Befund.Kennzahl> kennzahlen) {
        Befund.Stufe stufe = Befund.Stufe.UNBEKANNT;
        for (Befund.Kennzahl k : kennzahlen) {
            stufe = stufe.schlechtere(k.stufe());
        }
        return stufe;
    }

    /** Ein Verlaufseintrag je Tag mit Messwerten oder Verkehr. */
    private static List<Befund.Tag> verlauf(Map<LocalDate, TagWerte> tage) {
        // Days come in order because tage is a TreeMap. Fractions are scaled to percent and
        // rounded to three decimals.
        List<Befund.Tag> out = new ArrayList<>();
        tage.forEach((tag, t) -> out.add(new Befund.Tag(tag.toString(), runde(t.cpuMittel() * 100),
                runde(t.cpuMax * 100), runde(t.lastMax), runde(t.ramMax * 100), runde(t.iowaitMittel() * 100),
                t.swapBytes, runde(t.platteMax * 100), t.anfragen, t.bytes)));
        return out;
    }

    /**
     * Linearer Trend der Tagesspitzen von Platte und Speicher: wann erreichen sie bei gleichem
     * Zuwachs die Schwelle "eng"?
     */
    private static List<Befund.Vorschau> vorschau(Map<LocalDate, TagWerte> tage, Fenster f, Double platte,
                                                  Double ram, int stunden) {
        List<Befund.Vorschau> out = new ArrayList<>();
        // Without any bucket there is no look ahead at all, not even the one-year entry.
        if (stunden == 0) {
            return out;
        }
        blickVoraus(out, PLATTE, platte, tage, f, true);
        blickVoraus(out, RAM, ram, tage, f, false);
        // The one-year entry appears whenever neither blickVoraus call adds an entry, whatever the
        // reason.
        if (out.isEmpty()) {
            out.add(new Befund.Vorschau(VORSCHAU_MAX_TAGE,
                    "Bei gleichbleibendem Verlauf wird im kommenden Jahr weder Platte noch Speicher eng."));
        }
        return out;
    }

    /**
     * jetzt is the current value in percent. A value already at or above engAb yields a 0-day
     * entry. Trend points have x as the day index from the window start and y as that day's peak
     * in percent. At least three measured days and a rising line are needed.
     */
    private static void blickVoraus(List<Befund.Vorschau> out, Mass m, Double jetzt, Map<LocalDate, TagWerte> tage,
                                    Fenster f, boolean platte) {
        if (jetzt == null) {
            return;
        }
        if (jetzt >= m.engAb()) {
            out.add(new Befund.Vorschau(0, m.name() + " ist schon jetzt eng (" + zahl(m, jetzt) + ")."));
            return;
        }
        List<double[]> punkte = new ArrayList<>();
        tage.forEach((tag, t) -> {
            if (t.gemessen()) {
                punkte.add(new double[] {ChronoUnit.DAYS.between(f.vonTag(), tag),
                        (platte ? t.platteMax : t.ramMax) * 100});
            }
        });
        if (punkte.size() < TREND_MIN_TAGE) {
            return;
        }
        double[] gerade = ausgleichsgerade(punkte);
        double steigung = gerade[0];
        if (steigung <= 0) {
            return;
        }
        // Von dem Wert der Geraden heute aus gerechnet, damit Trend und Ausgangspunkt zusammenpassen.
        double heute = gerade[1] + steigung * (f.tage() - 1);
        double tageBis = (m.engAb() - heute) / steigung;
        // Crossings further ahead than a year add nothing.
        if (tageBis <= VORSCHAU_MAX_TAGE) {
            int t = Math.max(1, (int) Math.ceil(tageBis));
            out.add(new Befund.Vorschau(t, "Bei gleichem Zuwachs (" + String.format(Locale.GERMANY, "%.2f", steigung)
                    + " Prozentpunkte am Tag) erreicht die " + m.name() + " in etwa " + t + " Tagen "
                    + zahl(m, m.engAb()) + "."));
        }
    }

    // ------------------------------------------------------------------
    //  Gesamtbericht
    // ------------------------------------------------------------------

    private static Befund.Gesamt gesamt(Fenster f, List<Bewertung> bewertungen) {
        // Capacity sums include every rated node, even those without data. platteGemessen only
        // counts disk sizes of nodes whose disk percent was measured.
        int kerne = 0;
        long ram = 0;
        long platte = 0;
        long platteBelegt = 0;
        long platteGemessen = 0;
        long anfragen = 0;
        Map<LocalDate, Long> anfragenJeTag = new HashMap<>();
        Befund.Stufe stufe = Befund.Stufe.UNBEKANNT;
        List<String> begruendung = new ArrayList<>();
        List<Befund.Node> nodes = new ArrayList<>();
        for (Bewertung b : bewertungen) {
            Befund.Node n = b.node();
            nodes.add(n);
            kerne += n.kerne();
            ram += n.ramBytes();
            platte += n.platteBytes();
            platteBelegt += b.platteBelegt();
            if (b.werte().get(PLATTE.schluessel()) != null) {
                platteGemessen += n.platteBytes();
            }
            anfragen += n.anfragen();
            // Requests are merged per day across nodes, so trend measures the cluster as a whole.
            b.tage().forEach((tag, t) -> anfragenJeTag.merge(tag, t.anfragen, Long::sum));
            stufe = stufe.schlechtere(n.stufe());
            // Reasons carry the hostname. Nodes rated UNBEKANNT get a single line instead of one
            // per measure.
            if (n.stufe() == Befund.Stufe.BEOBACHTEN || n.stufe() == Befund.Stufe.ENG) {
                for (Befund.Kennzahl k : n.kennzahlen()) {
                    if (k.stufe() == Befund.Stufe.BEOBACHTEN || k.stufe() == Befund.Stufe.ENG) {
                        begruendung.add(n.hostname() + ": " + k.text());
                    }
                }
            } else if (n.stufe() == Befund.Stufe.UNBEKANNT) {
                begruendung.add(n.hostname() + ": keine Messwerte im Zeitraum.");
            }
        }

        // Kennzahlen im Ganzen, nach Kapazität gewichtet.
        Map<String, Double> werte = new HashMap<>();
        // CPU and load are weighted by cores, RAM by memory size, and IO wait and steal equally.
        // If every weight is zero, gewichtet falls back to the plain mean.
        werte.put(CPU.schluessel(), gewichtet(bewertungen, CPU, b -> kerneGewicht(b.node().kerne())));
        werte.put(LAST.schluessel(), gewichtet(bewertungen, LAST, b -> kerneGewicht(b.node().kerne())));
        werte.put(RAM.schluessel(), gewichtet(bewertungen, RAM, b -> b.node().ramBytes()));
        werte.put(IOWAIT.schluessel(), gewichtet(bewertungen, IOWAIT, b -> 1));
        werte.put(STEAL.schluessel(), gewichtet(bewertungen, STEAL, b -> 1));
        // Disk is the total used over the total measured size. Example: 400 of 500 GB plus 100 of
        // 1000 GB gives 500 / 1500 = 33.3 %. With no used bytes, the plain mean of the node
        // percents is used.
        werte.put(PLATTE.schluessel(), platteGemessen > 0 && platteBelegt > 0
                ? (Double) ((double) platteBelegt / platteGemessen * 100)
                : gewichtet(bewertungen, PLATTE, b -> 1));
        List<Befund.Kennzahl> kennzahlen = kennzahlen(werte);

        // Reserve, wenn der Node ausfällt, dessen Last die übrigen am stärksten trifft.
        Double ausfallreserve = null;
        String ausfallNode = null;
        // Only nodes with both CPU and RAM values count. With fewer than two such nodes the
        // reserve stays null.
        List<Bewertung> gemessen = bewertungen.stream()
                .filter(b -> b.werte().get(CPU.schluessel()) != null && b.werte().get(RAM.schluessel()) != null)
                .toList();
        if (gemessen.size() >= 2) {
            double kerneSumme = 0;
            double kerneBelegt = 0;
            double ramSumme = 0;
            double ramBelegt = 0;
            // kerneBelegt is the number of cores in use, the CPU fraction times the core weight.
            // ramBelegt is the number of bytes in use.
            for (Bewertung b : gemessen) {
                double k = kerneGewicht(b.node().kerne());
                kerneSumme += k;
                kerneBelegt += b.werte().get(CPU.schluessel()) / 100 * k;
                ramSumme += b.node().ramBytes();
                ramBelegt += b.werte().get(RAM.schluessel()) / 100 * b.node().ramBytes();
            }
            // For each node, all load, including its own, is set against the other nodes'
            // capacity. Example: two 4-core nodes at 50 % CPU use 4 cores, and the remaining 4
            // cores give 1 − 4/4 = 0. RAM takes part only when the RAM sum is non-zero, and the
            // smaller of the two results counts. No capacity left gives −1.
            for (Bewertung b : gemessen) {
                double kerneRest = kerneSumme - kerneGewicht(b.node().kerne());
                double ramRest = ramSumme - b.node().ramBytes();
                double reserve = kerneRest > 0 ? 1 - kerneBelegt / kerneRest : -1;
                if (ramSumme > 0) {
                    reserve = Math.min(reserve, ramRest > 0 ? 1 - ramBelegt / ramRest : -1);
                }
                // The smallest reserve wins. On a tie the first node in hostname order is kept.
                if (ausfallreserve == null || reserve < ausfallreserve) {
                    ausfallreserve = reserve;
                    ausfallNode = b.node().hostname();
                }
            }
            // Rounded to three decimals before checking. A negative value adds a reason and folds
            // BEOBACHTEN into the level. Below 0.2 only a reason is added.
            ausfallreserve = runde(ausfallreserve);
            if (ausfallreserve < 0) {
                begruendung.add("Fällt " + ausfallNode + " aus, reichen die übrigen Nodes nicht: es fehlen rund "
                        + prozent(-ausfallreserve) + " ihrer Kapazität.");
                stufe = stufe.schlechtere(Befund.Stufe.BEOBACHTEN);
            } else if (ausfallreserve < 0.2) {
                begruendung.add("Fällt " + ausfallNode + " aus, bleiben den übrigen Nodes nur "
                        + prozent(ausfallreserve) + " Reserve.");
            }
        }

        // The all-clear line is added only when nothing else was said and the level is
        // AUSREICHEND.
        if (begruendung.isEmpty() && stufe == Befund.Stufe.AUSREICHEND) {
            begruendung.add("Alle Kennzahlen aller Nodes liegen unter ihren Schwellen.");
        }

        return new Befund.Gesamt(f.vonTag().toString(), f.bisTag().toString(), f.tage(), nodes.size(), kerne, ram,
                platte, stufe, empfehlung(stufe, nodes.size()), begruendung, kennzahlen,
                gesamtVerlauf(bewertungen), anfragen, trend(anfragenJeTag, f), ausfallreserve, ausfallNode, nodes);
    }

    /**
     * No rated nodes takes precedence over the level.
     */
    private static String empfehlung(Befund.Stufe stufe, int nodes) {
        if (nodes == 0) {
            return "Es gibt noch keinen angemeldeten Node, der bewertet werden könnte.";
        }
        return switch (stufe) {
            case AUSREICHEND -> "Die Nodes haben genug Reserven. Ein Ausbau ist nicht nötig.";
            case BEOBACHTEN -> "Einzelne Kennzahlen nähern sich ihrer Grenze. Beobachte sie; ein Ausbau ist noch "
                    + "nicht nötig, sollte aber eingeplant werden.";
            case ENG -> "Es wird eng. Plane mehr Kapazität ein: einen weiteren Node oder mehr Kerne, Speicher oder "
                    + "Platte für die genannten Nodes.";
            case UNBEKANNT -> "Für diesen Zeitraum liegen keine Messwerte vor. Eine Empfehlung ist noch nicht möglich.";
        };
    }

    /** Der Verlauf im Ganzen: Mittel nach Kernen gewichtet, Spitzen als Höchstwert, Mengen summiert. */
    private static List<Befund.Tag> gesamtVerlauf(List<Bewertung> bewertungen) {
        // Days are grouped in order. On each day only the nodes that have that day take part.
        Map<LocalDate, List<Bewertung>> jeTag = new TreeMap<>();
        for (Bewertung b : bewertungen) {
            b.tage().keySet().forEach(tag -> jeTag.computeIfAbsent(tag, d -> new ArrayList<>()).add(b));
        }
        List<Befund.Tag> out = new ArrayList<>();
        jeTag.forEach((tag, liste) -> {
            double cpu = 0;
            double iowait = 0;
            double gewicht = 0;
            double cpuSpitze = 0;
            double lastSpitze = 0;
            double ramSpitze = 0;
            double platteSpitze = 0;
            long swap = 0;
            long anfragen = 0;
            long bytes = 0;
            for (Bewertung b : liste) {
                TagWerte t = b.tage().get(tag);
                // The CPU and IO wait means count only nodes with CPU samples that day, weighted
                // by cores. Peaks take the highest node value. Swap, requests and bytes are
                // summed, so swap is the sum of each node's daily peak.
                if (t.cpuProben > 0) {
                    double k = kerneGewicht(b.node().kerne());
                    cpu += t.cpuMittel() * k;
                    iowait += t.iowaitMittel() * k;
                    gewicht += k;
                }
                cpuSpitze = Math.max(cpuSpitze, t.cpuMax);
                lastSpitze = Math.max(lastSpitze, t.lastMax);
                ramSpitze = Math.max(ramSpitze, t.ramMax);
                platteSpitze = Math.max(platteSpitze, t.platteMax);
                swap += t.swapBytes;
                anfragen += t.anfragen;
                bytes += t.bytes;
            }
            out.add(new Befund.Tag(tag.toString(), gewicht > 0 ? runde(cpu / gewicht * 100) : 0,
                    runde(cpuSpitze * 100), runde(lastSpitze), runde(ramSpitze * 100),
                    gewicht > 0 ? runde(iowait / gewicht * 100) : 0, swap, runde(platteSpitze * 100), anfragen, bytes));
        });
        return out;
    }

    // ------------------------------------------------------------------
    //  Rechnen
    // ------------------------------------------------------------------

    /** Ein Node ohne bekannte Kernzahl zählt wie ein Kern, wie in AuslastungAufzeichnung. */
    private static double kerneGewicht(int kerne) {
        // Zero or unknown cores count as one core.
        return kerne > 0 ? kerne : 1;
    }

    /** Gewichtetes Mittel einer Kennzahl über die Nodes mit Messwerten; ohne Gewichte das einfache Mittel. */
    private static Double gewichtet(List<Bewertung> bewertungen, Mass m,
                                    java.util.function.ToDoubleFunction<Bewertung> gewicht) {
        // Nodes without a value are skipped, and null comes back if none has one. Example: 50 % on
        // 4 cores and 90 % on 1 core give (200 + 90) / 5 = 58 %.
        double summe = 0;
        double gewichte = 0;
        double einfach = 0;
        int anzahl = 0;
        for (Bewertung b : bewertungen) {
            Double w = b.werte().get(m.schluessel());
            if (w == null) {
                continue;
            }
            double g = gewicht.applyAsDouble(b);
            summe += w * g;
            gewichte += g;
            einfach += w;
            anzahl++;
        }
        if (anzahl == 0) {
            return null;
        }
        return gewichte > 0 ? summe / gewichte : einfach / anzahl;
    }

    /**
     * Nearest rank on a sorted copy. For 30 values, ceil(28.5) − 1 = 28, the 29th smallest; for
     * one value, index 0.
     */
    private static Double perzentil95(List<Double> werte) {
        if (werte.isEmpty()) {
            return null;
        }
        List<Double> sortiert = new ArrayList<>(werte);
        sortiert.sort(null);
        int i = (int) Math.ceil(0.95 * sortiert.size()) - 1;
        return sortiert.get(Math.max(i, 0));
    }

    /** Steigung und Achsenabschnitt der Ausgleichsgeraden durch die Punkte {@code [x, y]}. */
    private static double[] ausgleichsgerade(List<double[]> punkte) {
        // Least squares fit. For the points (0,50), (1,51) and (2,52), n = 3, Σx = 3, Σy = 153,
        // Σxx = 5 and Σxy = 155. The denominator is 15 − 9 = 6, so slope = (465 − 459) / 6 = 1 and
        // intercept = (153 − 3) / 3 = 50. If all x are equal, the slope is 0.
        double n = punkte.size();
        double sx = 0;
        double sy = 0;
        double sxx = 0;
        double sxy = 0;
        for (double[] p : punkte) {
            sx += p[0];
            sy += p[1];
            sxx += p[0] * p[0];
            sxy += p[0] * p[1];
        }
        double nenner = n * sxx - sx * sx;
        double steigung = nenner == 0 ? 0 : (n * sxy - sx * sy) / nenner;
        return new double[] {steigung, (sy - steigung * sx) / n};
    }

    /**
     * Relativer Trend der Anfragen: die zweite Hälfte des Zeitraums gegen die erste, gleich viele
     * Tage. 0,25 heißt +25 %; ohne Anfragen in der ersten Hälfte 0.
     */
    private static double trend(Map<LocalDate, Long> jeTag, Fenster f) {
        // Equal halves. In a 7-day window, haelfte is 3: days 0–2 are compared with days 4–6, and
        // day 3 counts in neither. A one-day window gives 0. Example: 100 requests then 125 give
        // 0.25.
        int haelfte = f.tage() / 2;
        if (haelfte == 0) {
            return 0;
        }
        long erste = 0;
        long zweite = 0;
        for (var e : jeTag.entrySet()) {
            long tag = ChronoUnit.DAYS.between(f.vonTag(), e.getKey());
            if (tag >= 0 && tag < haelfte) {
                erste += e.getValue();
            } else if (tag >= f.tage() - haelfte && tag < f.tage()) {
                zweite += e.getValue();
            }
        }
        return erste > 0 ? runde((double) (zweite - erste) / erste) : 0;
    }

    /**
     * Three decimals, for example 72.34567 becomes 72.346.
     */
    private static double runde(double wert) {
        return Math.round(wert * 1000) / 1000.0;
    }

    /**
     * Percent measures print as whole numbers, for example "72 %". Others print with two German
     * decimals and the unit.
     */
    private static String zahl(Mass m, double wert) {
        return "%".equals(m.einheit())
                ? String.format(Locale.GERMANY, "%.0f %%", wert)
                : String.format(Locale.GERMANY, "%.2f %s", wert, m.einheit());
    }

    /**
     * Takes a fraction, so 0.153 prints as "15 %".
     */
    private static String prozent(double anteil) {
        return String.format(Locale.GERMANY, "%.0f %%", anteil * 100);
    }
}
