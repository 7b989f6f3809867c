package com.galrono.kastra.provisioning;

import com.galrono.kastra.domain.VhostRoute;

/** Ein Wunsch, nachdem er sich eine bestehende Route gesucht hat. */
record Zuordnung(RouteService.Wunsch wunsch, String kontext, String ziel, String upstream, VhostRoute bestand) {}
