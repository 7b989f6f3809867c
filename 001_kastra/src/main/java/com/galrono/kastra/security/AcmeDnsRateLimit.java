/*
 * Limits DNS hook calls with one shared Minutenzaehler for both kinds of key, told apart by the
 * prefixes k: and a:. The allowed rates are read from the acmeDns properties on every check.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.config.KastraProperties;

import org.springframework.stereotype.Component;

/**
 * Drosselt Aufrufe des DNS-Hooks: je Konto und je Netz der Absenderadresse.
 */
@Component
public class AcmeDnsRateLimit {

    /**
     * This bound on the number of keys is passed to the shared counter.
     */
    private static final int MAX_SCHLUESSEL = 10_000;
    private final Minutenzaehler zaehler = new Minutenzaehler(MAX_SCHLUESSEL);
    private final KastraProperties props;

    public AcmeDnsRateLimit(KastraProperties props) {
        this.props = props;
    }

    public boolean erlaubtFuerKonto(Object kennung) {
        // String concatenation turns any identifier into a key, so a null identifier becomes
        // k:null.
        return zaehler.erlaubt("k:" + kennung, props.getAcmeDns().getRateProKonto(), true);
    }

    public boolean erlaubtFuerAdresse(String adresse) {
        // Je Netz, nicht je einzelner Adresse zählen.
        return zaehler.erlaubt("a:" + Minutenzaehler.netz(adresse),
                props.getAcmeDns().getRateProAdresse(), false);
    }
}
