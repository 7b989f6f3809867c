/*
 * Provides the file-manager endpoints inherited from FileEndpoints with a scope limited to one
 * vhost's directory inside its subscription. scope(id) first resolves the vhost through
 * vhosts.requireVisible, then builds the scope with scopeOf from the subscription, the relative
 * directory from rootOf, the kind "vhost" and the id. self() returns the container-managed
 * instance of this controller, so calls made through it go through Spring's proxy.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.job.JobService;
import com.galrono.kastra.provisioning.ArchivAuftrag;
import com.galrono.kastra.provisioning.VhostService;
import com.galrono.kastra.security.CurrentUser;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Dateimanager eines Vhosts – begrenzt auf dessen Verzeichnis in der Subscription.
 *
 * <p>Die Operationen kommen aus {@link FileEndpoints}; diese Klasse erzeugt nur die
 * begrenzte Sicht auf das Verzeichnis der Domain.</p>
 */
@RestController
@RequestMapping("/api/v1/domains/{id}/files")
public class VhostFileController extends FileEndpoints {

    private final VhostService vhosts;
    /**
     * Looked up when needed rather than injected directly, so the controller can reach its own
     * proxied bean without needing itself at construction time.
     */
    private final ObjectProvider<VhostFileController> selfProvider;

    public VhostFileController(VhostService vhosts, ApplyService apply, AuditService audit,
                               CurrentUser currentUser, JobService jobs, ArchivAuftrag archive,
                               ObjectProvider<VhostFileController> selfProvider) {
        super(apply, audit, currentUser, jobs, archive);
        this.selfProvider = selfProvider;
        this.vhosts = vhosts;
    }

    @Override
    @Transactional(readOnly = true)
    protected FileEndpoints.FileScope scope(long id) {
        // Visibility is checked by VhostService before any path is worked out, so only vhosts the
        // caller may see get a scope.
        Vhost vhost = vhosts.requireVisible(id);
        Subscription sub = vhost.getSubscription();
        return scopeOf(sub, rootOf(vhost), "vhost", String.valueOf(id), id);
    }

    /**
     * Das Unterverzeichnis der Domain innerhalb der Subscription. Liegt es nicht im
     * Heimatverzeichnis der Subscription, bleibt der Dateimanager dieser Domain geschlossen.
     */
    private static String rootOf(Vhost vhost) {
        String dir = VhostService.verzeichnisRelativ(vhost);
        // An empty relative path means the document root lies outside the subscription's home
        // directory, and the request is refused with the document root as detail.
        if (dir.isEmpty()) {
            throw KastraException.of(ErrorCode.FILE_PATH_OUTSIDE_HOME,
                            "Das Verzeichnis von " + vhost.getHostname()
                                    + " liegt nicht im Heimatverzeichnis der Subscription. "
                                    + "Der Dateimanager dieser Domain bleibt deshalb geschlossen.")
                    .hint("Öffne den Dateimanager der Subscription.").detail(vhost.getDocumentRoot());
        }
        return dir;
    }

    @Override
    protected FileEndpoints self() {
        // Unlike this, the returned bean is the Spring proxy, so annotations such as
        // @Transactional on scope take effect for calls made through it.
        return selfProvider.getObject();
    }
}
