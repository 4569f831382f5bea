package com.ixrolio.user;

/**
 * The session credential (bearer token and device id) as read at one moment. Guards compare a
 * later read against it so that a write made for an older session is dropped.
 */
final class ControlPlaneSessionSnapshot {
    final String token;
    final String deviceId;

    ControlPlaneSessionSnapshot(String token, String deviceId) {
        this.token = token == null ? "" : token;
        this.deviceId = deviceId == null ? "" : deviceId;
    }

    /** Both parts present, as the tile requires before it offers a connect. */
    boolean complete() {
        return !token.trim().isEmpty() && !deviceId.trim().isEmpty();
    }

    /** Exactly the same credential; two empty identities are unchanged too. */
    boolean unchanged(String token, String deviceId) {
        return this.token.equals(token == null ? "" : token)
                && this.deviceId.equals(deviceId == null ? "" : deviceId);
    }

    /** The same credential, and a usable one. */
    boolean matches(String token, String deviceId) {
        return complete() && unchanged(token, deviceId);
    }

    @Override
    public String toString() {
        // The token never appears in logs.
        return "ControlPlaneSessionSnapshot{complete=" + complete() + "}";
    }
}
