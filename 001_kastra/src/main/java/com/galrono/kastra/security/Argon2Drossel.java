/*
 * Limits concurrent password checks with a fair semaphore of four permits. Callers beyond that
 * wait in arrival order for up to fifteen seconds, then receive ZU_VIELE_GLEICHZEITIGE_AUFRUFE. An
 * interrupt during the wait becomes INTERNAL_ERROR.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Drosselt die kostspielige Passwortprüfung.
 *
 * <p>Es gibt eine feste Zahl gleichzeitiger Prüfungen; wer keinen Platz
 * bekommt, wartet begrenzt und erhält dann einen Fehler.
 */
@Component
public class Argon2Drossel {

    private static final int ERLAUBT = 4;
    private static final long WARTE_MS = 15_000;

    /**
     * Fairness hands out free permits in arrival order.
     */
    private final Semaphore plaetze = new Semaphore(ERLAUBT, true);

    /**
     * Prüft das Passwort — höchstens {@value #ERLAUBT} zur gleichen Zeit.
     *
     * @throws KastraException mit {@code ZU_VIELE_GLEICHZEITIGE_AUFRUFE}, wenn
     *     innerhalb von {@value #WARTE_MS} ms kein Platz frei wird
     */
    public boolean matches(PasswordEncoder encoder, String roh, String hash) {
        // The release in the finally block depends on this flag. Without it, a failed wait would
        // add a permit and raise the limit above four.
        boolean erhalten = false;
        try {
            erhalten = plaetze.tryAcquire(WARTE_MS, TimeUnit.MILLISECONDS);
            if (!erhalten) {
                throw KastraException.of(ErrorCode.ZU_VIELE_GLEICHZEITIGE_AUFRUFE,
                        "Zu viele Anmeldeversuche gleichzeitig. Bitte kurz warten.")
                        .hint("Versuche es in ein paar Sekunden erneut.");
            }
            return encoder.matches(roh, hash);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that code further up the call stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw KastraException.of(ErrorCode.INTERNAL_ERROR, "Die Prüfung wurde unterbrochen.");
        } finally {
            if (erhalten) plaetze.release();
        }
    }
}
