/*
 * Runs on every application start but acts only while there are no users at all. On first start it
 * creates the default organization, its branding and a standard plan. It then creates an admin
 * with the ADMIN role and password login disabled, and asks AuthService for an emergency token
 * bound to that username. The token is written to an owner-only file, and the log prints either
 * where that file is or, if writing failed, the token itself. All database writes share one
 * transaction, so a runtime exception before the end rolls them back.
 */
package com.galrono.kastra.config;

import com.galrono.kastra.domain.AppUser;
import com.galrono.kastra.domain.Branding;
import com.galrono.kastra.domain.Organization;
import com.galrono.kastra.domain.Plan;
import com.galrono.kastra.repo.AppUserRepository;
import com.galrono.kastra.repo.BrandingRepository;
import com.galrono.kastra.repo.OrganizationRepository;
import com.galrono.kastra.repo.PlanRepository;
import com.galrono.kastra.security.AuthService;
import com.galrono.kastra.util.Hashing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Richtet beim ersten Start die Erstanmeldung ein, ohne Standardpasswort.
 *
 * <p>Gibt es noch keinen Benutzer, legt dieser Runner Organisation, Branding, Standardplan
 * und den Administrator "admin" ohne Passwortanmeldung an und erzeugt fuer ihn einen
 * Einmal-Token. Der Token wird mit {@code 0600} in {@code /etc/kastra/erstanmeldung.token}
 * abgelegt; klappt das nicht, steht er im Log.
 */
@Component
public class Bootstrap implements ApplicationRunner {

  private static final Logger log = LoggerFactory.getLogger(Bootstrap.class);

  private static final String TOKEN_DATEI = "/etc/kastra/erstanmeldung.token";

  private final OrganizationRepository organizations;
  private final BrandingRepository brandings;
  private final PlanRepository plans;
  private final AppUserRepository users;
  private final AuthService auth;

  public Bootstrap(OrganizationRepository organizations, BrandingRepository brandings,
      PlanRepository plans, AppUserRepository users, AuthService auth) {
    this.organizations = organizations;
    this.brandings = brandings;
    this.plans = plans;
    this.users = users;
    this.auth = auth;
  }

  @Override
  @Transactional
  public void run(ApplicationArguments args) {
    // The guard looks only at the user count, so an empty user table on a later start would create
    // another organization and admin.
    if (users.count() > 0) return; // bereits eingerichtet

    // Standard-Organisation, ihr Branding und der Standardplan.
    Organization org = new Organization();
    org.setSlug("default");
    org.setName("Musterbetrieb");
    // The saved instance is kept because its id is needed for the branding that follows.
    org = organizations.save(org);
    Branding branding = new Branding();
    branding.setOrganizationId(org.getId());
    branding.setLoginGreeting("Willkommen bei Kastra");
    brandings.save(branding);
    Plan plan = new Plan();
    plan.setOrganization(org);
    plan.setName("Standard");
    plans.save(plan);

    AppUser admin = new AppUser();
    admin.setOrganization(org);
    admin.setUsername("admin");
    admin.setDisplayName("Administrator");
    admin.setPasswordLoginEnabled(false);
    // The user handle is a fresh 32-byte random value from Hashing.
    admin.setUserHandle(Hashing.randomBytes(32));
    admin.getRoles().add("ADMIN");
    // Reassigned to the saved instance before the token is requested for its username.
    admin = users.save(admin);

    String token = auth.createEmergencyToken(admin.getUsername());
    // Holds either the pointer to the file or, when writing failed, the raw token. Either way it
    // is printed in the one-time token line below.
    String ablage = tokenAblegen(token);

    log.info("");
    log.info("========================================================================");
    log.info(" Kastra ist eingerichtet. Erstanmeldung des Administrators:");
    log.info("");
    log.info("   Benutzer:      admin");
    log.info("   Einmal-Token:  {}", ablage);
    log.info("   Gueltig:       15 Minuten");
    log.info("");
    log.info(" Registriere direkt nach der Anmeldung mindestens zwei Passkeys und");
    log.info(" sichere die zehn Wiederherstellungscodes.");
    log.info("");
    log.info(" Neues Token spaeter erzeugen:");
    log.info("   kastractl auth emergency-token --user admin");
    log.info("========================================================================");
    log.info("");
  }

  /**
   * Schreibt den Token in eine nur fuer den Eigentuemer lesbare Datei und liefert den Hinweis
   * darauf. Laesst sich die Datei nicht schreiben, wird der Token selbst zurueckgegeben.
   */
  private String tokenAblegen(String token) {
    Path ziel = Path.of(TOKEN_DATEI);
    try {
      Files.createDirectories(ziel.getParent());
      // Deleting first means createFile always creates a new file and can set rw------- at
      // creation. An existing file would keep its old permissions.
      Files.deleteIfExists(ziel);
      // Throws UnsupportedOperationException on file systems without POSIX attributes. An
      // IOException covers a missing directory permission or a file recreated in between.
      Files.createFile(ziel, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
      Files.writeString(ziel, token + System.lineSeparator(), StandardCharsets.UTF_8);
      return "steht in " + TOKEN_DATEI + " (nur root, sudo cat " + TOKEN_DATEI + ")";
    } catch (UnsupportedOperationException | IOException e) {
      log.warn("Einmal-Token liess sich nicht nach {} schreiben, es steht deshalb im Journal: {}", TOKEN_DATEI, e.toString());
      return token;
    }
  }
}
