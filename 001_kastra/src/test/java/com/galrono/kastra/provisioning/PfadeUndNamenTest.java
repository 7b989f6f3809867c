/*
 * Reine Regeln ohne Panel: das Verzeichnis einer Domain relativ zum Home ihrer Subscription
 * (VhostService.verzeichnisRelativ, die Wurzel des Dateimanagers einer Domain), das keinen Weg aus
 * dem Home heraus zulässt, und der Name des Mailservers neben dem des Panels (MailserverName).
 */
package com.galrono.kastra.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.Vhost;

import org.junit.jupiter.api.Test;

class PfadeUndNamenTest {

    private static Vhost domain(String home, String verzeichnis) {
        Subscription s = new Subscription();
        s.setHomeDir(home);
        Vhost v = new Vhost();
        v.setSubscription(s);
        v.setDirectory(verzeichnis);
        return v;
    }

    @Test
    void verzeichnisBleibtImHome() {
        assertEquals("example.org", VhostService.verzeichnisRelativ(domain("/var/www/vhosts/sub-1/", "/var/www/vhosts/sub-1/example.org/")));
        assertEquals("sites/example.org", VhostService.verzeichnisRelativ(domain("/var/www/vhosts/sub-1", "/var/www/vhosts/sub-1/sites/example.org")));
        // Das Home selbst, ein Nachbar mit gleichem Anfang und ein Weg mit .. liegen nicht darin.
        for (String dir : new String[] {"/var/www/vhosts/sub-1", "/var/www/vhosts/sub-10/example.org",
                "/var/www/vhosts/sub-1/../sub-2/example.org", "/var/www/vhosts/sub-1/./example.org", null}) {
            assertEquals("", VhostService.verzeichnisRelativ(domain("/var/www/vhosts/sub-1", dir)), dir);
        }
        assertEquals("", VhostService.verzeichnisRelativ(domain(null, "/x/y")));
        assertEquals("", VhostService.verzeichnisRelativ(new Vhost()));
    }

    @Test
    void mailserverNameNebenDemPanel() {
        assertTrue(MailserverName.gleich(" Panel.Example.org. ", "panel.example.org"));
        assertFalse(MailserverName.gleich("", ""));
        assertFalse(MailserverName.gleich("mail.example.org", "panel.example.org"));
        assertEquals("mail.example.org", MailserverName.vorschlag("panel.example.org"));
        assertEquals("mail.example.org", MailserverName.vorschlag("example.org"));
        assertEquals("smtp.example.org", MailserverName.vorschlag("MAIL.example.org."));
        assertNull(MailserverName.vorschlag(" "));
    }
}
