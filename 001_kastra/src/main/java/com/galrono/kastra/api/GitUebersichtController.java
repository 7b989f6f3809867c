/*
 * Exposes a listing of the Git repositories across one subscription. The handler passes the
 * subscription id straight to GitUebersicht.uebersicht and returns its map unchanged, with no
 * check or transaction of its own in this class.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.provisioning.GitUebersicht;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Uebersicht der Git-Repositories eines Abonnements. */
@RestController
@RequestMapping("/api/v1/subscriptions/{subscriptionId}/repositories")
public class GitUebersichtController {

    private final GitUebersicht uebersicht;

    public GitUebersichtController(GitUebersicht uebersicht) {
        this.uebersicht = uebersicht;
    }

    @GetMapping
    public java.util.Map<String, Object> liste(@PathVariable long subscriptionId) {
        return uebersicht.uebersicht(subscriptionId);
    }
}
