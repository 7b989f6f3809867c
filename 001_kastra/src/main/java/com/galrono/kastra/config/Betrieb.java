/*
 * Decides which operating layers (kunden, reseller, subscriptions, nodes) are active by combining
 * the configured switches with a startup check. pruefen runs once after construction and counts
 * existing customers and subscriptions. Every switched-off layer that already holds more than one
 * row is recorded in erzwungen. enabled consults that set before the switches, require turns a
 * disabled layer into an error, and beschreiben reports the effective state. The two standard
 * methods supply a default customer and subscription for installations that run without those
 * layers.
 */
package com.galrono.kastra.config;

import com.galrono.kastra.domain.Customer;
import com.galrono.kastra.domain.Organization;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.CustomerRepository;
import com.galrono.kastra.repo.OrganizationRepository;
import com.galrono.kastra.repo.SubscriptionRepository;

import jakarta.annotation.PostConstruct;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Welche Bedienebene in dieser Installation sichtbar ist.
 *
 * <p>Unbekannte Ebenen gelten immer als eingeschaltet. Ebenen, zu denen beim Start schon
 * mehr als ein Eintrag vorhanden ist, bleiben eingeschaltet, auch wenn ihr Schalter auf aus
 * steht; {@code pruefen} merkt sie sich und meldet sie im Log.
 */
@Service
public class Betrieb {

  private static final Logger log = LoggerFactory.getLogger(Betrieb.class);

  public static final String STANDARD = "Standard";

  private final KastraProperties props;
  private final CustomerRepository customers;
  private final SubscriptionRepository subscriptions;
  private final OrganizationRepository organizations;

  /**
   * Filled only during pruefen and read afterwards. Insertion order keeps the warning and the
   * beschreiben output in check order.
   */
  private final Set<String> erzwungen = new LinkedHashSet<>();

  public Betrieb(
      KastraProperties props,
      CustomerRepository customers,
      SubscriptionRepository subscriptions,
      OrganizationRepository organizations) {
    this.props = props;
    this.customers = customers;
    this.subscriptions = subscriptions;
    this.organizations = organizations;
  }

  @PostConstruct
  @Transactional(readOnly = true)
  public void pruefen() {
    var b = props.getBetrieb();
    // Only kunden and subscriptions get a count check. For reseller and nodes the configured
    // switch alone decides.
    pruefe("kunden", b.isKunden(), customers.count());
    pruefe("subscriptions", b.isSubscriptions(), subscriptions.count());
    if (!erzwungen.isEmpty()) {
      log.warn(
          "Betriebsmodus: {} bleiben eingeschaltet, weil bereits Daten vorhanden sind", erzwungen);
    }
  }

  /** Haelt eine abgeschaltete Ebene eingeschaltet, wenn beim Start mehr als ein Eintrag da ist. */
  private void pruefe(String ebene, boolean eingeschaltet, long anzahl) {
    // A single row does not force a layer on, for example the one customer that standardKunde
    // creates. With kunden off and 1 customer the layer stays off; with 2 customers it is forced
    // on.
    if (!eingeschaltet && anzahl > 1) {
      erzwungen.add(ebene);
      log.warn(
          "kastra.betrieb.{} steht auf aus, es gibt aber {} Eintraege. Der Schalter bleibt"
              + " an, damit nichts unsichtbar wird.",
          ebene,
          anzahl);
    }
  }

  public boolean enabled(String ebene) {
    // A forced layer wins over its switch. Any name outside the four known ones falls to default
    // and returns true, so require never blocks it.
    if (erzwungen.contains(ebene)) return true;
    var b = props.getBetrieb();
    return switch (ebene) {
      case "kunden" -> b.isKunden();
      case "reseller" -> b.isReseller();
      case "subscriptions" -> b.isSubscriptions();
      case "nodes" -> b.isNodes();
      default -> true;
    };
  }

  public void require(String ebene) {
    if (enabled(ebene)) return;
    // The error carries FEATURE_DISABLED and a hint naming the property to change.
    throw KastraException.of(
            ErrorCode.FEATURE_DISABLED,
            "Die Ebene \"" + ebene + "\" ist in dieser Installation abgeschaltet. Es wurde nichts geändert.")
        .hint("Setze kastra.betrieb." + ebene + " auf true, wenn du sie brauchst.");
  }

  public Map<String, Object> beschreiben() {
    Map<String, Object> werte = new LinkedHashMap<>();
    werte.put("kunden", enabled("kunden"));
    werte.put("reseller", enabled("reseller"));
    werte.put("subscriptions", enabled("subscriptions"));
    werte.put("nodes", enabled("nodes"));
    // The values above come from enabled, so a forced layer shows true even though its switch is
    // off. This entry names which layers were forced.
    werte.put("erzwungen", erzwungen);
    return werte;
  }

  /** Liefert den Standardkunden und legt ihn bei Bedarf in der ersten Organisation an. */
  @Transactional
  public Customer standardKunde() {
    // Looks up the customer by the fixed name STANDARD. Only when none exists is a new one built,
    // attached to whichever organization findAll returns first. If there is no organization, it
    // fails with INTERNAL_ERROR before anything is saved.
    return customers
        .findByName(STANDARD)
        .orElseGet(
            () -> {
              var kunde = new Customer();
              kunde.setName(STANDARD);
              kunde.setOrganization(
                  organizations.findAll().stream()
                      .findFirst()
                      .orElseThrow(
                          () ->
                              KastraException.of(ErrorCode.INTERNAL_ERROR, "Es ist keine Organisation eingerichtet.")));
              log.info("Standardkunde angelegt: der Betriebsmodus kennt keine Kunden");
              return customers.save(kunde);
            });
  }

  /** Die Subscription mit der kleinsten Id; fehlt sie, wird ein Validierungsfehler geworfen. */
  @Transactional(readOnly = true)
  public Subscription standardSubscription() {
    // Ordering by ascending id makes the choice stable: it is always the subscription with the
    // lowest id.
    return subscriptions
        .findFirstByOrderByIdAsc()
        .orElseThrow(
            () ->
                KastraException.of(
                        ErrorCode.VALIDATION_FAILED,
                        "Es ist noch keine Subscription eingerichtet. Es wurde nichts angelegt.")
                    .hint("Lege zuerst eine Subscription an; sie ist die Isolationsgrenze, an der alles hängt."));
  }
}
