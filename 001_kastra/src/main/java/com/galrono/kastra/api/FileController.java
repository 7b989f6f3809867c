/*
 * This is the file manager for one whole subscription, built on the shared FileEndpoints logic.
 * scope resolves the subscription through the visibility check and builds the file scope from it,
 * which covers the entire subscription. self returns this bean's Spring proxy, so that inherited
 * methods calling each other still pass through the transaction handling.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.job.JobService;
import com.galrono.kastra.provisioning.ArchivAuftrag;
import com.galrono.kastra.provisioning.SubscriptionService;
import com.galrono.kastra.security.CurrentUser;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Der Dateimanager auf {@code /subscriptions/{id}/files}.
 */
@RestController
@RequestMapping("/api/v1/subscriptions/{id}/files")
public class FileController extends FileEndpoints {

    private final SubscriptionService subscriptions;
    /**
     * The provider is kept instead of a direct reference, because a bean's own proxy is looked up
     * only when it is needed, not while the bean is being constructed.
     */
    private final ObjectProvider<FileController> selfProvider;

    public FileController(SubscriptionService subscriptions, ApplyService apply, AuditService audit,
                          CurrentUser currentUser, JobService jobs, ArchivAuftrag archive,
                          ObjectProvider<FileController> selfProvider) {
        super(apply, audit, currentUser, jobs, archive);
        this.selfProvider = selfProvider;
        this.subscriptions = subscriptions;
    }

    // Der Dateibereich ist die ganze Subscription, sofern sie fuer den Aufrufer sichtbar ist.
    @Override
    @Transactional(readOnly = true)
    protected FileScope scope(long id) {
        // The scope is only built for a subscription that requireVisible returns for this id. The
        // read-only transaction covers the lookup.
        Subscription sub = subscriptions.requireVisible(id);
        return scopeOf(sub, "", "subscription", String.valueOf(sub.getId()), null);
    }

    // Eigener Spring-Proxy, damit Transaktionen auch bei Aufrufen aus der Klasse selbst greifen.
    @Override
    protected FileEndpoints self() {
        // The proxy is fetched on every call. A plain this-call would bypass Spring's proxy, and
        // @Transactional would not apply.
        return selfProvider.getObject();
    }
}
