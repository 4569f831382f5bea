/*
 * Records a failed recovery tied to a session, a credential epoch, a network and a resolved
 * connection path. Later attempts under the same conditions can then move that path to the back of
 * the rung list. capture builds a record only under strict conditions, matches tests one rung
 * against it, and order uses matches to reorder a list.
 */
package com.ixrolio.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HeldRecoveryFailure {
  /**
   * A record matches only captures taken less than 60 seconds after the failure was observed.
   */
  static final long MAX_AGE_MS = 60_000L;

  private final ControlPlaneSessionSnapshot session;
  private final int credentialEpoch;
  private final String networkId;
  private final String networkType;
  private final String pathKey;
  private final long observedAtMs;
  private final long bundleExpiresAtMs;

  private HeldRecoveryFailure(ControlPlaneSessionSnapshot session, int credentialEpoch,
      NetworkFingerprint.Snapshot network, String pathKey, long observedAtMs, long bundleExpiresAtMs) {
    this.session = session;
    this.credentialEpoch = credentialEpoch;
    networkId = network.id;
    networkType = network.networkType;
    this.pathKey = pathKey;
    this.observedAtMs = observedAtMs;
    this.bundleExpiresAtMs = bundleExpiresAtMs;
  }

  static HeldRecoveryFailure capture(ConnectionPolicy.Rung rung, ControlPlaneSessionSnapshot session,
      int credentialEpoch, NetworkFingerprint.Snapshot capturedNetwork,
      NetworkFingerprint.Snapshot currentNetwork, VpnRouteHealth.Phase phase, boolean failedInPlace,
      int sequentialFailures, long capturedAtMs, long nowMs) {
    // Returns null unless all of these hold: the core egress failed in place at least twice in a
    // row, the session is complete, the epoch is non-negative, the capture time is positive, the
    // same known network was seen before and after, and the rung's bundle has not expired by now.
    if (phase != VpnRouteHealth.Phase.CORE_EGRESS_FAILED || !failedInPlace || sequentialFailures < 2
        || session == null || !session.complete() || credentialEpoch < 0 || capturedAtMs <= 0L
        || !sameNetwork(capturedNetwork, currentNetwork) || rung == null
        || rung.bundleExpiresAtMs <= nowMs) {
      return null;
    }
    String key = pathKey(rung);
    // Also returns null when no path key can be derived for the rung.
    return key == null ? null : new HeldRecoveryFailure(session, credentialEpoch, capturedNetwork, key,
        capturedAtMs, rung.bundleExpiresAtMs);
  }

  boolean matches(ConnectionPolicy.Rung rung, ControlPlaneSessionSnapshot session,
      int credentialEpoch, NetworkFingerprint.Snapshot network, long capturedAtMs, long releasedAtMs) {
    // Every condition must hold: same session token and device, same epoch, same known network,
    // release before both the recorded and the rung's bundle expiry, and the same path key. The
    // capture time must also fall in [observed, observed+60s); for example, with observed 10000,
    // 69999 matches and 70000 does not.
    return session != null && this.session.matches(session.token, session.deviceId)
        && this.credentialEpoch == credentialEpoch && knownNetwork(network)
        && networkId.equals(network.id) && networkType.equals(network.networkType)
        && releasedAtMs < bundleExpiresAtMs && capturedAtMs >= observedAtMs
        && capturedAtMs - observedAtMs < MAX_AGE_MS && rung != null
        && rung.bundleExpiresAtMs > releasedAtMs && pathKey.equals(pathKey(rung));
  }

  List<ConnectionPolicy.Rung> order(List<ConnectionPolicy.Rung> rungs,
      ControlPlaneSessionSnapshot session, int credentialEpoch, NetworkFingerprint.Snapshot network,
      long capturedAtMs, long releasedAtMs, boolean preferBackup) {
    // Matching rungs are moved to the end rather than removed, and each group keeps its relative
    // order.
    List<ConnectionPolicy.Rung> fresh = new ArrayList<>();
    List<ConnectionPolicy.Rung> suppressed = new ArrayList<>();
    for (ConnectionPolicy.Rung rung : rungs) {
      (matches(rung, session, credentialEpoch, network, capturedAtMs, releasedAtMs)
          ? suppressed : fresh).add(rung);
    }
    fresh.addAll(suppressed);
    if (preferBackup) {
      // Whitelisted rungs first; the stable sort keeps the order above otherwise.
      Collections.sort(fresh, (first, second) -> Boolean.compare(second.whitelisted, first.whitelisted));
    }
    return fresh;
  }

  private static boolean knownNetwork(NetworkFingerprint.Snapshot network) {
    // A network counts as known only when its id is exactly 24 lowercase hex characters and its
    // type is not "unknown".
    return network != null && network.id.matches("[0-9a-f]{24}") && !"unknown".equals(network.networkType);
  }

  private static boolean sameNetwork(NetworkFingerprint.Snapshot captured,
      NetworkFingerprint.Snapshot current) {
    return knownNetwork(captured) && knownNetwork(current) && captured.id.equals(current.id)
        && captured.networkType.equals(current.networkType);
  }

  /**
   * Requires server and profile ids, rebuilds the relay endpoints as JSON and has ChosenPath
   * resolve the path. Gives null unless the chosen endpoint equals actualEndpointId. The key is a
   * JSON array of server, profile, protocol, endpoint id, host and port, so rungs that differ only
   * elsewhere share a key. Any JSON or runtime failure gives null, which makes capture return null
   * and matches return false.
   */
  private static String pathKey(ConnectionPolicy.Rung rung) {
    if (rung == null || rung.serverId.isEmpty() || rung.profileId.isEmpty()) {
      return null;
    }
    try {
      JSONArray endpoints = new JSONArray();
      for (ConnectionPolicy.RelayEndpoint endpoint : rung.relayEndpoints) {
        endpoints.put(new JSONObject()
            .put("id", endpoint.id)
            .put("host", endpoint.host)
            .put("ports", new JSONArray(endpoint.ports)));
      }
      ChosenPath chosen = ChosenPath.fromTransport(new JSONObject(rung.runtimeJson),
          rung.profileId, rung.protocol, rung.transportFamily, rung.endpointHost,
          rung.relayMode, endpoints.toString());
      if (chosen == null || !chosen.endpointId.equals(rung.actualEndpointId)) {
        return null;
      }
      return new JSONArray()
          .put(rung.serverId)
          .put(rung.profileId)
          .put(rung.protocol)
          .put(chosen.endpointId)
          .put(chosen.host)
          .put(chosen.port)
          .toString();
    } catch (JSONException | RuntimeException ignored) {
      return null;
    }
  }
}
