/*
 * Manages custom HTML error pages for a fixed set of HTTP status codes, stored either on a domain
 * (vhost) or on a subscription. The read methods start from the built-in page for every code and
 * overlay stored rows in order: subscription, ancestor domains, then the domain itself. Each entry
 * reports where its effective HTML came from. The write methods check visibility first, then
 * validate code and content, then insert, update or delete rows, write one audit record per
 * changed code, and finally start at most one asynchronous apply job on the subscription's server.
 * The batch methods validate all input before their first write.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.ErrorPage;
import com.galrono.kastra.domain.Job;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.ErrorPageRepository;
import com.galrono.kastra.security.CurrentUser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Fehlerseiten je Domain und je Subscription.
 *
 * Speichert und entfernt Seiten und löst danach einen Rollout aus.
 *
 * Vererbung lebt hier an EINER Stelle: fuerDomain() legt Vorgabe, Subscription,
 * übergeordnete Domains und die Domain selbst übereinander. Die eigene Seite
 * gewinnt, und zu jeder Seite wird die Quelle mitgeliefert.
 */
@Service
public class FehlerseitenService {

  /** Die Codes, für die sich eine Seite hinterlegen lässt. */
  public static final List<Integer> CODES = List.of(400, 401, 403, 404, 405, 413, 500, 502, 503, 504);

  /**
   * A set copy of CODES used for lookups by pruefeCode. Editing CODES changes both the codes that
   * are accepted and the rows that the read views pre-fill.
   */
  private static final Set<Integer> ERLAUBT = Set.copyOf(FehlerseitenService.CODES);

  /** Höchstzahl an Zeichen einer Fehlerseite. */
  private static final int MAX_ZEICHEN = 65_536;

  /**
   * One repository serves both levels. The domain writers bind a row to a vhost, and the
   * subscription writers bind it to a subscription.
   */
  private final ErrorPageRepository seiten;
  private final VhostService vhostService;
  private final SubscriptionService subscriptionService;
  private final ApplyService apply;
  private final AuditService audit;
  private final CurrentUser currentUser;

  /**
   * Spring injects all six collaborators. The service keeps no other state, so calls share nothing
   * but the database.
   */
  public FehlerseitenService(
      ErrorPageRepository seiten,
      VhostService vhostService,
      SubscriptionService subscriptionService,
      ApplyService apply,
      AuditService audit,
      CurrentUser currentUser
  ) {
    this.seiten = seiten;
    this.vhostService = vhostService;
    this.subscriptionService = subscriptionService;
    this.apply = apply;
    this.audit = audit;
    this.currentUser = currentUser;
  }

  /** Wo eine Seite herkommt — nötig, weil sie geerbt sein kann. */
  public enum Quelle {
    /** An dieser Domain hinterlegt. */
    EIGEN,
    /** Von einer übergeordneten Domain geerbt. */
    DOMAIN,
    /** Vorgabe der Subscription. */
    SUBSCRIPTION,
    /** Mitgelieferte Vorgabe. */
    VORGABE
  }

  /**
   * Eine Zeile der Seitenansicht. {@code html} ist immer der WIRKSAME Text:
   * bei einer geerbten Seite ist es der der Herkunft, nicht ein leeres Feld.
   */
  public record Eintrag(int code, Quelle quelle, String herkunft, String html) {}

  // --- Lesen ---

  /**
   * Alle Codes aus {@link #CODES} für diese Domain, vollständig und nach Code
   * sortiert. Ein Code ohne hinterlegte Seite kommt mit der mitgelieferten Vorgabe.
   *
   * Später gefüllte Stufen überschreiben frühere.
   */
  @Transactional(readOnly = true)
  public List<Eintrag> fuerDomain(long vhostId) {
    // The visibility lookup comes before any query, so no error page is read for a domain that
    // this lookup rejects.
    Vhost v = vhostService.requireVisible(vhostId);

    // TreeMap hält die Codes sortiert — der Aufrufer muss nicht sortieren.
    Map<Integer, Eintrag> nachCode = new TreeMap<>();
    // Every code first gets the built-in page, so each of the ten codes has an entry even when
    // nothing is stored. Later layers only replace entries; they never need to add missing ones.
    for (int code : CODES) {
      nachCode.put(code, new Eintrag(code, Quelle.VORGABE, null, KastraFehlerseiten.html(code)));
    }

    // Vorgabe der Subscription.
    if (v.getSubscription() != null) {
      // This layer is skipped entirely for a domain that has no subscription.
      for (ErrorPage e : seiten.findBySubscriptionIdOrderByStatusCode(v.getSubscription().getId())) {
        nachCode.put(e.getStatusCode(),
            new Eintrag(e.getStatusCode(), Quelle.SUBSCRIPTION, null, e.getContentHtml()));
      }
    }

    // Übergeordnete Domains in der Reihenfolge von vorfahren(); spätere überschreiben frühere.
    for (Vhost vorfahr : v.vorfahren()) {
      // A later ancestor replaces an earlier one for the same code. If vorfahren() yields [a, b]
      // and both store 404, the entry keeps b's page, with b's hostname as herkunft.
      for (ErrorPage e : seiten.findByVhostIdOrderByStatusCode(vorfahr.getId())) {
        nachCode.put(e.getStatusCode(),
            new Eintrag(e.getStatusCode(), Quelle.DOMAIN, vorfahr.getHostname(), e.getContentHtml()));
      }
    }

    // Eigene Seiten zuletzt: sie gewinnen.
    for (ErrorPage e : seiten.findByVhostIdOrderByStatusCode(vhostId)) {
      // Only DOMAIN entries carry a herkunft hostname. EIGEN, SUBSCRIPTION and VORGABE entries
      // leave it null. Example: 404 stored on the subscription and on the domain itself ends as
      // EIGEN, while 500 stored nowhere stays VORGABE.
      nachCode.put(e.getStatusCode(), new Eintrag(e.getStatusCode(), Quelle.EIGEN, null, e.getContentHtml()));
    }

    return sortiert(nachCode);
  }

  // --- Schreiben ---

  /**
   * Legt die Seite an oder ersetzt sie und stößt den Rollout an.
   * Gibt die Job-Id des Rollouts zurück, oder null, wenn keiner angestoßen wurde.
   */
  @Transactional
  public Long speichereFuerDomain(long vhostId, int code, String html) {
    // Both checks run before the existing row is looked up, so an invalid code or content changes
    // nothing and starts no rollout.
    Vhost v = vhostService.requireVisible(vhostId);
    int geprueft = pruefeCode(code);
    String inhalt = pruefeInhalt(html);

    // Reusing the row found for this vhost and code turns a second save into an update instead of
    // a second row for the same pair.
    ErrorPage e = seiten.findByVhostIdAndStatusCode(vhostId, geprueft).orElseGet(ErrorPage::new);
    e.setVhost(v);
    e.setStatusCode(geprueft);
    e.setContentHtml(inhalt);
    // The timestamp is refreshed on every save, even when the content is unchanged.
    e.setUpdatedAt(Instant.now());
    seiten.save(e);

    // The audit entry records the code and the content length, not the HTML itself.
    audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
        "VHOST_ERROR_PAGE_SET", "vhost", String.valueOf(v.getId()),
        "OK", "status_code=" + geprueft + ", zeichen=" + inhalt.length());

    // Passes the domain's id, so the job is scoped to this vhost. The result is null when the
    // domain has no subscription or the subscription has no server.
    return rollout(v.getSubscription(), v, "Fehlerseite " + geprueft + " für " + v.getHostname() + " geändert");
  }

  /**
   * Löscht die eigene Seite dieser Domain. Danach gilt wieder, was weiter oben
   * hinterlegt ist, oder die Vorgabe.
   */
  @Transactional
  public Long entferneFuerDomain(long vhostId, int code) {
    Vhost v = vhostService.requireVisible(vhostId);
    int geprueft = pruefeCode(code);

    // Only a page stored on this domain itself can be removed. A page that fuerDomain shows as
    // inherited has no row here, so this throws before anything is deleted, audited or rolled out.
    ErrorPage e = seiten.findByVhostIdAndStatusCode(vhostId, geprueft).orElseThrow(() ->
        KastraException.of(ErrorCode.FEHLERSEITE_NICHT_VORHANDEN,
                "Für den Statuscode " + geprueft + " ist bei " + v.getHostname()
                    + " keine eigene Seite hinterlegt.")
            .hint("Möglicherweise kommt die angezeigte Seite von einer übergeordneten"
                + " Domain oder von der Subscription. Entfernen lässt sie sich nur dort, wo sie steht."));

    // After deletion, fuerDomain shows the next layer up for this code, or the built-in page.
    seiten.delete(e);

    audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
        "VHOST_ERROR_PAGE_DELETE", "vhost", String.valueOf(v.getId()),
        "OK", "status_code=" + geprueft);

    return rollout(v.getSubscription(), v, "Fehlerseite " + geprueft + " für " + v.getHostname() + " entfernt");
  }

  /**
   * Mehrere Seiten in einem Zug: speichert {@code setzen}, entfernt {@code entfernen}.
   *
   * Jeder einzelne Eintrag wird wie ein eigener Aufruf geprüft und protokolliert.
   * Ein unbekannter Code oder ein ungültiger Inhalt bricht den GANZEN Zug ab,
   * bevor etwas geschrieben wird.
   *
   * @return die Job-Id des Rollouts, oder null, wenn nichts zu tun war oder
   *     kein Rollout angestoßen wurde
   */
  @Transactional
  public Long sammleFuerDomain(long vhostId, Map<Integer, String> setzen, Collection<Integer> entfernen) {
    // Visibility is checked before the batch is validated, so an unknown domain fails regardless
    // of the payload.
    Vhost v = vhostService.requireVisible(vhostId);

    // Alles VOR dem ersten Schreibzugriff prüfen.
    Map<Integer, String> neu = pruefeSammlung(setzen);
    // Both validators run before the first write. A single unknown code or empty page in either
    // collection aborts the call with nothing written.
    Set<Integer> weg = pruefeCodes(entfernen);
    // Null and empty inputs both become empty collections here. The call then returns null without
    // any audit entry or job.
    if (neu.isEmpty() && weg.isEmpty()) {
      return null; // nichts zu tun — keine leere Aufgabe anlegen
    }

    // Deletions run before saves, in ascending code order. Example: setzen {404: page} with
    // entfernen [404, 500] skips 404 here, deletes 500, then saves 404.
    for (int code : weg) {
      if (neu.containsKey(code)) {
        continue; // setzen schlägt entfernen: wer beides schickt, will die Seite
      }
      // Unlike the pre-validation, this existence check happens inside the loop. Codes earlier in
      // the same loop may already have been deleted when it throws.
      ErrorPage e = seiten.findByVhostIdAndStatusCode(vhostId, code).orElseThrow(() ->
          KastraException.of(ErrorCode.FEHLERSEITE_NICHT_VORHANDEN,
                  "Für den Statuscode " + code + " ist bei " + v.getHostname()
                      + " keine eigene Seite hinterlegt. Es wurde nichts gespeichert.")
              .hint("Die Liste neu laden: möglicherweise wurde die Seite"
                  + " inzwischen an anderer Stelle entfernt."));
      seiten.delete(e);
      audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
          "VHOST_ERROR_PAGE_DELETE", "vhost", String.valueOf(v.getId()),
          "OK", "status_code=" + code);
    }

    // Saves run in ascending code order because pruefeSammlung returns a TreeMap. The upsert
    // matches speichereFuerDomain.
    for (Map.Entry<Integer, String> eintrag : neu.entrySet()) {
      ErrorPage e = seiten.findByVhostIdAndStatusCode(vhostId, eintrag.getKey()).orElseGet(ErrorPage::new);
      e.setVhost(v);
      e.setStatusCode(eintrag.getKey());
      e.setContentHtml(eintrag.getValue());
      e.setUpdatedAt(Instant.now());
      seiten.save(e);
      // One audit entry per saved code, identical to what a single save would write.
      audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
          "VHOST_ERROR_PAGE_SET", "vhost", String.valueOf(v.getId()),
          "OK", "status_code=" + eintrag.getKey() + ", zeichen=" + eintrag.getValue().length());
    }

    // EIN Rollout für den gesamten Zug.
    return rollout(v.getSubscription(), v,
        "Fehlerseiten " + codesText(neu.keySet(), weg) + " für " + v.getHostname() + " geändert");
  }

  // --- Subscription-Ebene ---
  // Hier endet die Vererbung: über der Subscription steht nur die mitgelieferte Vorgabe.

  /** Alle Codes aus {@link #CODES} für die Subscription, vollständig. Gleiche Regel wie bei
   * der Domain: lieber mit Vorgabe als lückenhaft. */
  @Transactional(readOnly = true)
  public List<Eintrag> fuerSubscription(long subscriptionId) {
    // The returned subscription is not used. The call serves only as the visibility check.
    subscriptionService.requireVisible(subscriptionId);
    // Same seeding as fuerDomain, but with only the subscription layer on top, so entries are
    // either VORGABE or SUBSCRIPTION.
    Map<Integer, Eintrag> nachCode = new TreeMap<>();
    for (int code : CODES) {
      nachCode.put(code, new Eintrag(code, Quelle.VORGABE, null, KastraFehlerseiten.html(code)));
    }
    for (ErrorPage e : seiten.findBySubscriptionIdOrderByStatusCode(subscriptionId)) {
      nachCode.put(e.getStatusCode(),
          new Eintrag(e.getStatusCode(), Quelle.SUBSCRIPTION, null, e.getContentHtml()));
    }
    return sortiert(nachCode);
  }

  /**
   * Subscription counterpart of speichereFuerDomain: validate, upsert the row bound to the
   * subscription, audit, then roll out with no vhost id, so the job is not scoped to a single
   * domain.
   */
  @Transactional
  public Long speichereFuerSubscription(long subscriptionId, int code, String html) {
    Subscription sub = subscriptionService.requireVisible(subscriptionId);
    int geprueft = pruefeCode(code);
    String inhalt = pruefeInhalt(html);

    // Looked up by subscription and code, so a domain row with the same code is never touched
    // here.
    ErrorPage e = seiten.findBySubscriptionIdAndStatusCode(subscriptionId, geprueft).orElseGet(ErrorPage::new);
    e.setSubscription(sub);
    e.setStatusCode(geprueft);
    e.setContentHtml(inhalt);
    e.setUpdatedAt(Instant.now());
    // Domains of this subscription that store no page for this code, themselves or through an
    // ancestor, see the new content in fuerDomain.
    seiten.save(e);

    audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
        "SUBSCRIPTION_ERROR_PAGE_SET", "subscription", String.valueOf(sub.getId()),
        "OK", "status_code=" + geprueft + ", zeichen=" + inhalt.length());

    // Returns null when the subscription has no server.
    return rollout(sub, null, "Fehlerseite " + geprueft + " der Subscription " + sub.getName() + " geändert");
  }

  /**
   * Kehrt zur mitgelieferten Vorgabe zurück: die Zeile wird gelöscht und ein
   * Rollout angestoßen.
   */
  @Transactional
  public Long entferneFuerSubscription(long subscriptionId, int code) {
    Subscription sub = subscriptionService.requireVisible(subscriptionId);
    int geprueft = pruefeCode(code);

    // Only an existing subscription row can be removed. Otherwise this throws before deleting,
    // auditing or rolling out.
    ErrorPage e = seiten.findBySubscriptionIdAndStatusCode(subscriptionId, geprueft).orElseThrow(() ->
        KastraException.of(ErrorCode.FEHLERSEITE_NICHT_VORHANDEN,
                "Für den Statuscode " + geprueft + " ist bei dieser Subscription keine Vorgabe hinterlegt."));

    // Afterwards fuerSubscription shows the built-in page for this code again.
    seiten.delete(e);

    audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
        "SUBSCRIPTION_ERROR_PAGE_DELETE", "subscription", String.valueOf(sub.getId()),
        "OK", "status_code=" + geprueft);

    return rollout(sub, null, "Fehlerseite " + geprueft + " der Subscription " + sub.getName() + " entfernt");
  }

  /**
   * Wie {@link #sammleFuerDomain(long, Map, Collection)}, nur auf Ebene der Subscription.
   *
   * @return die Job-Id des Rollouts, oder null, wenn nichts zu tun war oder
   *     kein Rollout angestoßen wurde
   */
  @Transactional
  public Long sammleFuerSubscription(long subscriptionId, Map<Integer, String> setzen, Collection<Integer> entfernen) {
    // Same order of steps as sammleFuerDomain: visibility, full validation, deletions, saves, one
    // rollout.
    Subscription sub = subscriptionService.requireVisible(subscriptionId);

    Map<Integer, String> neu = pruefeSammlung(setzen);
    Set<Integer> weg = pruefeCodes(entfernen);
    if (neu.isEmpty() && weg.isEmpty()) {
      return null;
    }

    // A code sent in both collections is kept and saved, not deleted.
    for (int code : weg) {
      if (neu.containsKey(code)) {
        continue; // setzen schlägt entfernen: wer beides schickt, will die Seite
      }
      // Checked per code inside the loop, so deletions earlier in this loop may already have run
      // when it throws.
      ErrorPage e = seiten.findBySubscriptionIdAndStatusCode(subscriptionId, code).orElseThrow(() ->
          KastraException.of(ErrorCode.FEHLERSEITE_NICHT_VORHANDEN,
                  "Für den Statuscode " + code + " ist bei dieser Subscription keine Vorgabe hinterlegt."
                      + " Es wurde nichts gespeichert.")
              .hint("Die Liste neu laden: möglicherweise wurde die Vorgabe"
                  + " inzwischen an anderer Stelle entfernt."));
      seiten.delete(e);
      audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
          "SUBSCRIPTION_ERROR_PAGE_DELETE", "subscription", String.valueOf(sub.getId()),
          "OK", "status_code=" + code);
    }

    // Ascending code order from the TreeMap. Each entry is an upsert on the subscription row for
    // that code.
    for (Map.Entry<Integer, String> eintrag : neu.entrySet()) {
      ErrorPage e = seiten.findBySubscriptionIdAndStatusCode(subscriptionId, eintrag.getKey()).orElseGet(ErrorPage::new);
      e.setSubscription(sub);
      e.setStatusCode(eintrag.getKey());
      e.setContentHtml(eintrag.getValue());
      e.setUpdatedAt(Instant.now());
      seiten.save(e);
      audit.record(currentUser.userIdOrNull(), currentUser.usernameOrSystem(),
          "SUBSCRIPTION_ERROR_PAGE_SET", "subscription", String.valueOf(sub.getId()),
          "OK", "status_code=" + eintrag.getKey() + ", zeichen=" + eintrag.getValue().length());
    }

    // The reason text lists every touched code once, including codes that were both set and
    // removed.
    return rollout(sub, null,
        "Fehlerseiten " + codesText(neu.keySet(), weg) + " der Subscription " + sub.getName() + " geändert");
  }

  // --- Eingaben prüfen ---

  /** Prüft ein ganzes Bündel vor dem ersten Schreibzugriff — ein Fehler darin bricht
   * den ganzen Zug ab, bevor irgendetwas in der Datenbank steht. */
  private static Map<Integer, String> pruefeSammlung(Map<Integer, String> setzen) {
    // A TreeMap yields ascending code order for the later save loop.
    Map<Integer, String> neu = new TreeMap<>();
    if (setzen != null) {
      for (Map.Entry<Integer, String> e : setzen.entrySet()) {
        // A null key becomes 0, which is not in CODES, so it is rejected as an unknown code
        // instead of failing while unboxing.
        int code = pruefeCode(e.getKey() == null ? 0 : e.getKey()); // null fällt unter "nicht vorgesehen"
        neu.put(code, pruefeInhalt(e.getValue()));
      }
    }
    return neu;
  }

  /** Sortiert und prüft eine entferne-Sammlung auf denselben Wertebereich wie {@code setzen}. */
  private static Set<Integer> pruefeCodes(Collection<Integer> codes) {
    // The TreeSet removes duplicates and sorts, so [500, 404, 500] becomes {404, 500}. A null
    // element becomes 0 and is rejected.
    Set<Integer> geprueft = new TreeSet<>();
    if (codes != null) {
      for (Integer code : codes) {
        geprueft.add(pruefeCode(code == null ? 0 : code));
      }
    }
    return geprueft;
  }

  /**
   * Union of both sets in ascending order. neu {404} and weg {404, 500} give "404, 500".
   */
  private static String codesText(Set<Integer> neu, Set<Integer> weg) {
    Set<Integer> alle = new TreeSet<>(neu);
    alle.addAll(weg);
    return String.join(", ", alle.stream().map(String::valueOf).toList());
  }

  /** Sortiert nach Statuscode, kleinste zuerst. */
  private static List<Eintrag> sortiert(Map<Integer, Eintrag> nachCode) {
    // No sorting happens here: the values come out in TreeMap key order, which the callers rely on
    // for the ascending result.
    return new ArrayList<>(nachCode.values());
  }

  /**
   * Returns the code unchanged when allowed. Otherwise it throws, with a hint listing every code
   * in CODES, comma-separated.
   */
  private static int pruefeCode(int code) {
    if (!ERLAUBT.contains(code)) {
      throw KastraException.of(ErrorCode.FEHLERSEITE_CODE_UNBEKANNT,
              "Der Statuscode " + code + " ist nicht vorgesehen. Es wurde nichts gespeichert.")
          .hint("Wählbar sind " + CODES.stream().map(String::valueOf)
              .reduce((a, b) -> a + ", " + b).orElse("") + ".");
    }
    return code;
  }

  private static String pruefeInhalt(String html) {
    // Null is treated like empty text, so it fails the blank check below instead of reaching the
    // length check.
    String h = html == null ? "" : html;
    // isBlank also rejects content made only of whitespace.
    if (h.isBlank()) {
      throw KastraException.of(ErrorCode.FEHLERSEITE_LEER,
              "Die Fehlerseite hat keinen Inhalt. Es wurde nichts gespeichert.")
          .hint("Ein vollständiges HTML-Dokument eintragen — oder die Seite entfernen,"
              + " dann antwortet der Webserver wieder selbst.");
    }
    // Counted in Java chars. Exactly 65,536 is accepted and 65,537 is rejected.
    if (h.length() > MAX_ZEICHEN) {
      throw KastraException.of(ErrorCode.FEHLERSEITE_ZU_GROSS,
              "Die Fehlerseite ist " + h.length() + " Zeichen lang, erlaubt sind " + MAX_ZEICHEN
                  + ". Es wurde nichts gespeichert.")
          .hint("Bilder und Stilvorlagen gehören nicht in die Seite selbst:"
              + " sie lässt sich von der Domain nachladen.");
    }
    // The content is returned as given, not trimmed, so stored HTML keeps its surrounding
    // whitespace.
    return h;
  }

  /** Rollout anstoßen, wenn die Subscription einen Server hat; sonst null. */
  private Long rollout(Subscription sub, Vhost v, String grund) {
    // A domain without a subscription gets no job.
    if (sub == null) return null;
    Server server = sub.getServer();
    // A subscription without a server gets no job either. The write itself has still been saved
    // and audited by then.
    if (server == null) return null;
    // A null vhost id marks a subscription-level change. Domain writers pass their own id.
    Job job = apply.applyAsync(server.getId(), sub.getId(),
        v == null ? null : v.getId(), grund);
    // A null job from applyAsync is returned to the caller as null.
    return job == null ? null : job.getId();
  }
}
