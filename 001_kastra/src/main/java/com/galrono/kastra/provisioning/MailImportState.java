/*
 * Holds the database side of a mail import. lesen collects everything the node needs from the
 * import, its mailbox and the mailbox's domain into a Zugang record of plain values. laeuft,
 * fertig and gescheitert set the import's status to RUNNING, SUCCEEDED or FAILED. Every method
 * opens a new transaction, so each step commits on its own and a later failure does not undo a
 * status already written.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.Mailbox;
import com.galrono.kastra.domain.MailboxImport;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.MailboxImportRepository;

import java.time.Instant;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Liest einen Quellzugang und hält den Stand einer Übernahme fest,
 * jeweils in einer eigenen Transaktion.
 */
@Component
public class MailImportState {

    /** Alles, was der Node für die Übernahme braucht. */
    public record Zugang(
            long importId,
            long serverId,
            String postfach,
            String host,
            int port,
            String sicherheit,
            String benutzer,
            String passwort,
            boolean zertPruefen,
            String praefix) {}

    private final MailboxImportRepository imports;

    public MailImportState(MailboxImportRepository imports) {
        this.imports = imports;
    }

    /**
     * All values are copied into the record inside this transaction, so the caller works with
     * plain values and no entity objects.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    public Zugang lesen(long importId) {
        final MailboxImport imp = imports.findById(importId)
                .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                        "Diesen Quellzugang gibt es nicht."));
        final Mailbox box = imp.getMailbox();
        final MailDomain domain = box.getMailDomain();
        // Without a server there is no node to send the command to, so reading fails before any
        // status is changed.
        if (domain.getServer() == null) {
            throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED,
                    "Die Maildomain " + domain.getName() + " liegt auf keinem Node. Es wurde nichts geholt.");
        }
        return new Zugang(
                imp.getId(),
                domain.getServer().getId(),
                box.getLocalPart() + "@" + domain.getName(),
                imp.getHost(),
                imp.getPort(),
                imp.getSecurity(),
                imp.getRemoteUser(),
                imp.getRemotePassword(),
                imp.isVerifyCert(),
                imp.getRemotePrefix());
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void laeuft(long importId, Long jobId) {
        // An import that no longer exists is skipped without error, here and in fertig and
        // gescheitert.
        imports.findById(importId).ifPresent(i -> {
            i.setStatus("RUNNING");
            i.setJobId(jobId);
            // Clears the text of an earlier run so an old result or error is not shown while this
            // run is going.
            i.setMessage(null);
            imports.save(i);
        });
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void fertig(long importId, Integer nachrichten, String meldung) {
        imports.findById(importId).ifPresent(i -> {
            i.setStatus("SUCCEEDED");
            // nachrichten is null when the count is unknown, and it then overwrites any earlier
            // count.
            i.setMessagesAfter(nachrichten);
            i.setMessage(meldung);
            // lastRunAt is set only when a run ends, whether it succeeds or fails, never when it
            // starts.
            i.setLastRunAt(Instant.now());
            imports.save(i);
        });
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void gescheitert(long importId, String meldung) {
        imports.findById(importId).ifPresent(i -> {
            i.setStatus("FAILED");
            i.setMessage(meldung);
            i.setLastRunAt(Instant.now());
            imports.save(i);
        });
    }
}
