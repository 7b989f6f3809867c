/*
 * JPA entity for table vhost holding one hosting site's configuration; each row belongs to exactly
 * one Subscription and may hang under another Vhost through parent, forming a tree whose root has
 * no parent. The aliases and the PHP, Node, proxy, custom-config and webserver settings own their
 * foreign key on their side through a vhost field and cascade from here, so persisting or removing
 * a Vhost persists or deletes them. orphanRemoval deletes a child once it is taken out of its list
 * or field. Field initialisers give new objects their defaults, and Lombok generates the
 * accessors. getDocumentRoot and vorfahren only compute values from the loaded fields and are
 * marked @Transient.
 */
package com.galrono.kastra.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Hosting-Site unter einem Abonnement ({@link #subscription}): Hostname, Verzeichnis, Runtime und
 * Webserver-Optionen.
 */
@Entity
@Table(name = "vhost")
@Getter
@Setter
public class Vhost {

    /**
     * The database's identity column assigns this on insert, so it stays null on a new, unsaved
     * Vhost.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Not optional, so every Vhost needs a subscription before it is saved; it loads lazily on
     * first access inside an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** Übergeordneter Host — null = Primär-Host. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id")
    private Vhost parent;

    /** Primär-Hostname. */
    @Column(nullable = false, unique = true)
    private String hostname;

    /** Site-Ordner auf dem Host. */
    @Column(nullable = false)
    private String directory;

    /** Document-Root-Unterordner in {@link #directory} («httpdocs»). */
    @Column(name = "docroot_name", nullable = false)
    private String docrootName = "httpdocs";

    /** Runtime des Vhosts; Standard {@code static}. */
    @Column(nullable = false)
    private String runtime = "static";

    /** Routing-Topologie; Standard {@code nginx_only}. */
    @Column(name = "vhost_mode", nullable = false)
    private String vhostMode = "nginx_only";

    /** TLS für Browser erzwingen. */
    @Column(name = "force_https", nullable = false)
    private boolean forceHttps = true;

    /** Strict-Transport-Security senden. */
    @Column(nullable = false)
    private boolean hsts = true;

    /** Auch {@code www.<hostname>} bedienen. */
    @Column(name = "www_alias", nullable = false)
    private boolean wwwAlias = true;

    // --- WAF/CrowdSec-Einstellungen ---

    /** Modsecurity-Betriebsart; Standard {@code off}. */
    @Column(name = "waf_mode", nullable = false)
    private String wafMode = "off";

    /** {@code true} → Vhost von der CrowdSec-Prüfung ausgenommen. */
    @Column(name = "crowdsec_exempt", nullable = false)
    private boolean crowdsecExempt = false;

    /** {@code true} → Health-Check-Endpunkte von der Prüfung ausgenommen. */
    @Column(name = "healthcheck_exempt", nullable = false)
    private boolean healthcheckExempt = false;

    @Column(name = "wildfly_access", nullable = false)
    private boolean wildflyAccess = false;

    /** Ausgenommene Modsecurity-Regeln. */
    @Column(name = "waf_excluded_rules", columnDefinition = "bigint[]")
    private Long[] wafExcludedRules = new Long[0];

    /** Index-Dateien in ihrer Reihenfolge. */
    @Column(name = "index_files", columnDefinition = "text[]")
    private String[] indexFiles = new String[]{"index.html", "index.htm", "index.php"};

    // --- Wartungsseite ---

    /** Wartungsseite aktiv. */
    @Column(nullable = false)
    private boolean maintenance = false;

    /** IPs/CIDRs, die trotz Wartung durchgelassen werden. */
    @Column(name = "maintenance_allow", columnDefinition = "text[]")
    private String[] maintenanceAllow = new String[0];

    @Column(nullable = false)
    private boolean enabled = true;

    /** {@code true} → Pfad-Routing auf mehrere Ziele aktiv. */
    @Column(name = "mixed_routing", nullable = false)
    private boolean mixedRouting = false;

    /** Optionaler fester Redis-db-Index. */
    @Column(name = "redis_db")
    private Integer redisDb;

    /** Composer-Projektverzeichnis. */
    @Column(name = "composer_dir")
    private String composerDir;

    /** Weitere Hostnamen des Vhosts. */
    @OneToMany(mappedBy = "vhost", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<VhostAlias> aliases = new ArrayList<>();

    /** PHP-Einstellungen des Vhosts. */
    @OneToOne(mappedBy = "vhost", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private PhpSettings php;

    /** Node-Einstellungen des Vhosts. */
    @OneToOne(mappedBy = "vhost", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private NodeSettings nodeSettings;

    /** Proxy-Einstellungen des Vhosts. */
    @OneToOne(mappedBy = "vhost", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private ProxySettings proxy;

    /**
     * Like the other one-to-one settings, this is owned by the child's vhost field; setting it to
     * null deletes the stored row on flush because of orphanRemoval.
     */
    @OneToOne(mappedBy = "vhost", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private CustomConfig customConfig;

    /** Webserver-Zusatzoptionen (Limits, Timeouts, Kompression …). */
    @OneToOne(mappedBy = "vhost", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private WebserverSettings webserver;

    /** Zugehöriger Domain-Move (null = keiner). */
    @Column(name = "domain_move_id")
    private Long domainMoveId;

    /**
     * Never written by JPA on insert or update; a freshly persisted object keeps null here until
     * it is read back from the database.
     */
    @Column(name = "created_at", insertable = false, updatable = false)
    private Instant createdAt;

    /**
     * Set only when the object is constructed; nothing in this class refreshes it when fields
     * change, so callers must update it themselves.
     */
    @Column(name = "updated_at")
    private Instant updatedAt = Instant.now();

    /** true = Primär-Host (kein Parent); false = Unter-Host. */
    public boolean isPrimary() {
        return parent == null;
    }

    /** Document-Root auf dem Host — Verzeichnis, ggf. samt Docroot-Unterordner. */
    @Transient
    public String getDocumentRoot() {
        // Null parts count as empty strings. For example, directory "/srv/site" with "httpdocs"
        // gives "/srv/site/httpdocs", an empty docrootName gives "/srv/site", and both null give
        // "".
        String dir = directory == null ? "" : directory;
        String name = docrootName == null ? "" : docrootName;
        return name.isEmpty() ? dir : dir + "/" + name;
    }

    /** Vorfahren-Kette von der Primär-Site abwärts (ohne mich), höchstens 10 Ebenen. */
    @Transient
    public List<Vhost> vorfahren() {
        // Walks the parent links upward and then reverses the list, so the primary comes first.
        // For example, with C→B→A, calling on C collects [B, A] and returns [A, B]. The tiefe++ <
        // 10 bound makes a parent cycle stop after 10 entries instead of looping forever. In a
        // chain deeper than 10, the list starts at the tenth ancestor and not at the primary. Each
        // getParent may trigger a lazy load.
        List<Vhost> kette = new ArrayList<>();
        Vhost eltern = parent;
        int tiefe = 0;
        while (eltern != null && tiefe++ < 10) {
            kette.add(eltern);
            eltern = eltern.getParent();
        }
        Collections.reverse(kette);
        return kette;
    }
}
