/*
 * PanelBan ohne Spring: erst der fünfte Fehlversuch einer Adresse sperrt sie auf jedem Node, ein
 * scheiternder Node hält die übrigen nicht auf, Adressen zählen getrennt, und nach der Sperre
 * beginnt die Zählung neu.
 */
package com.galrono.kastra.security;

import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.galrono.kastra.api.FirewallController;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.repo.ServerRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * PanelBan is built directly on two mocks, so the test sees only the calls PanelBan makes to the
 * firewall and to the server list.
 */
class PanelBanTest {

    private final FirewallController firewall = mock(FirewallController.class);
    private final ServerRepository servers = mock(ServerRepository.class);
    /**
     * JUnit creates a new instance per test method, so every method starts with a fresh PanelBan
     * and empty counters.
     */
    private final PanelBan ban = new PanelBan(firewall, servers);

    private static MockHttpServletRequest von(String adresse) {
        MockHttpServletRequest r = new MockHttpServletRequest();
        r.setRemoteAddr(adresse);
        return r;
    }

    private static Server server(long id) {
        Server s = new Server();
        s.setId(id);
        return s;
    }

    @Test
    void fuenfterFehlversuchSperrtAufJedemNode() {
        when(servers.findAll()).thenReturn(List.of(server(1), server(2)));
        // Node 1 throws on every ban, so the test checks that node 2 is still banned despite that
        // failure.
        doThrow(new IllegalStateException("Node weg")).when(firewall)
                .banAutomatically(eq(1L), anyString(), anyString(), anyString(), anyString());
        // Eight failures in all, but only four per address, so neither address reaches the limit
        // and the firewall stays untouched.
        for (int i = 0; i < 4; i++) {
            ban.fehlversuch(von("10.9.8.7"), "admin");
            ban.fehlversuch(von("10.9.8.6"), "admin");
        }
        verifyNoInteractions(firewall);

        ban.fehlversuch(von("10.9.8.7"), "max");
        verify(firewall).banAutomatically(eq(2L), eq("10.9.8.7"), eq("panel"), anyString(), contains("\"max\""));
        verify(firewall).banAutomatically(eq(1L), eq("10.9.8.7"), eq("panel"), anyString(), anyString());

        // Die Zählung beginnt neu: vier weitere Versuche sperren nicht noch einmal.
        for (int i = 0; i < 4; i++) ban.fehlversuch(von("10.9.8.7"), "max");
        // Exactly two calls in total, the two from the fifth attempt, so the four later failures
        // start a new count and ban nothing.
        verify(firewall, times(2)).banAutomatically(anyLong(), anyString(), anyString(), anyString(), anyString());
    }
}
