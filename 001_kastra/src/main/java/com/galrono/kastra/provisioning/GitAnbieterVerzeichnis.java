/*
 * Maps provider type strings to GitAnbieterClient implementations collected once from the injected
 * list, and throws if a provider's type has no implementation. The account overload unproxies the
 * account's provider before the lookup, and panelUrl simply delegates to the GitHub client.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.GitAccount;
import com.galrono.kastra.domain.GitAnbieter;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Service;

/**
 * Das Verzeichnis der Anbieter-Umsetzungen: jede Implementation von
 * {@link GitAnbieterClient} meldet sich mit ihrem {@link GitAnbieterClient#typ()}.
 *
 * <p>Die Verzweigung nach Typ passiert an genau einer Stelle. Fuer einen Typ ohne
 * Umsetzung bricht {@link #client} mit einem Fehler ab.
 */
@Service
public class GitAnbieterVerzeichnis {

    private final Map<String, GitAnbieterClient> nachTyp = new HashMap<>();
    private final GithubClient github;

    public GitAnbieterVerzeichnis(List<GitAnbieterClient> umsetzungen, GithubClient github) {
        // Filled once here and never changed afterwards. If two implementations report the same
        // type, the later one in the list replaces the earlier.
        for (var c : umsetzungen) nachTyp.put(c.typ(), c);
        this.github = github;
    }

    /**
     * Die Umsetzung zum Anbieter.
     *
     * @throws KastraException wenn der Anbieter fehlt oder kein Client den Typ kann
     */
    public GitAnbieterClient client(GitAnbieter anbieter) {
        // A null provider and an unknown type end in the same error; the message shows "(keiner)"
        // for null.
        var c = anbieter == null ? null : nachTyp.get(anbieter.getTyp());
        if (c == null) {
            throw KastraException.of(ErrorCode.GIT_PROVIDER_UNSUPPORTED,
                    "Für den Anbietertyp " + (anbieter == null ? "(keiner)" : anbieter.getTyp())
                            + " gibt es keine Umsetzung. Es wurde nichts geändert.");
        }
        return c;
    }

    /** Wie {@link #client(GitAnbieter)} - ueber das Konto. */
    public GitAnbieterClient client(GitAccount konto) {
        return client(anbieter(konto));
    }

    /** Der Anbieter eines Kontos, durch Hibernate entproxyfiziert. */
    public static GitAnbieter anbieter(GitAccount konto) {
        // A null account, or an account without a provider, gives null, which client() turns into
        // the unsupported error. Otherwise the proxy is resolved so getTyp reads the real entity.
        return konto == null || konto.getAnbieter() == null
                ? null
                : (GitAnbieter) Hibernate.unproxy(konto.getAnbieter(), GitAnbieter.class);
    }

    /** Die Panel-Adresse des GitHub-Clients. */
    public String panelUrl() {
        return github.panelUrl();
    }
}
