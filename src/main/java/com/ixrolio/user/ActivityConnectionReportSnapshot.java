/*
 * Holds the values for one connection report: the API endpoints to send it to, the socket factory
 * and auth token to send it with, and identity, network, timing and result fields. Every String
 * field is trimmed, with null turned into an empty string, so readers never see a null String.
 * Network type, result code and time bucket fall back to "unknown" when blank, and phase falls
 * back to "steady-state". canDispatch then tells whether enough is present to send the report.
 */
package com.ixrolio.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

final class ActivityConnectionReportSnapshot {
    final List<String> apiEndpoints;
    final SSLSocketFactory sslSocketFactory;
    final String authToken;
    final String deviceId;
    final String profileId;
    final String serverId;
    final String actualEndpointId;
    final String networkType;
    final String networkFingerprintJson;
    final String resultCode;
    final String connectTimeMsBucket;
    final String phase;
    final String appVersion;
    final String clientReportId;
    /**
     * May be null; the shorter constructor always passes null.
     */
    final ControlPlaneEvidence.Event controlPlaneEvidence;
    /**
     * Empty when not given, because the shorter constructor passes an empty string.
     */
    final String controlPlaneOwnerBinding;

    ActivityConnectionReportSnapshot(List<String> apiEndpoints,
                                     SSLSocketFactory sslSocketFactory,
                                     String authToken,
                                     String deviceId,
                                     String profileId,
                                     String serverId,
                                     String actualEndpointId,
                                     String networkType,
                                     String networkFingerprintJson,
                                     String resultCode,
                                     String connectTimeMsBucket,
                                     String phase,
                                     String appVersion,
                                     String clientReportId) {
        // Delegates with no control-plane evidence and an empty owner binding.
        this(apiEndpoints, sslSocketFactory, authToken, deviceId, profileId, serverId, actualEndpointId,
                networkType, networkFingerprintJson, resultCode, connectTimeMsBucket, phase, appVersion,
                clientReportId, null, "");
    }

    ActivityConnectionReportSnapshot(List<String> apiEndpoints,
                                     SSLSocketFactory sslSocketFactory,
                                     String authToken,
                                     String deviceId,
                                     String profileId,
                                     String serverId,
                                     String actualEndpointId,
                                     String networkType,
                                     String networkFingerprintJson,
                                     String resultCode,
                                     String connectTimeMsBucket,
                                     String phase,
                                     String appVersion,
                                     String clientReportId,
                                     ControlPlaneEvidence.Event controlPlaneEvidence,
                                     String controlPlaneOwnerBinding) {
        // The list is copied and wrapped, so later changes to the caller's list do not reach the
        // snapshot; null becomes an empty list.
        this.apiEndpoints = Collections.unmodifiableList(new ArrayList<>(
                apiEndpoints == null ? Collections.<String>emptyList() : apiEndpoints));
        this.sslSocketFactory = sslSocketFactory;
        this.authToken = clean(authToken);
        this.deviceId = clean(deviceId);
        this.profileId = clean(profileId);
        this.serverId = clean(serverId);
        this.actualEndpointId = clean(actualEndpointId);
        // clean runs once for the blank test and once for the stored value, with the same result:
        // "  " becomes "unknown", and " wifi " becomes "wifi".
        this.networkType = clean(networkType).isEmpty() ? "unknown" : clean(networkType);
        this.networkFingerprintJson = clean(networkFingerprintJson);
        this.resultCode = clean(resultCode).isEmpty() ? "unknown" : clean(resultCode);
        this.connectTimeMsBucket = clean(connectTimeMsBucket).isEmpty() ? "unknown" : clean(connectTimeMsBucket);
        // Unlike the other defaulted fields, a blank phase becomes "steady-state" rather than
        // "unknown".
        this.phase = clean(phase).isEmpty() ? "steady-state" : clean(phase);
        this.appVersion = clean(appVersion);
        this.clientReportId = clean(clientReportId);
        this.controlPlaneEvidence = controlPlaneEvidence;
        this.controlPlaneOwnerBinding = clean(controlPlaneOwnerBinding);
    }

    /**
     * True only with at least one endpoint and a non-blank auth token, device id and client report
     * id; every other field may be empty or defaulted.
     */
    boolean canDispatch() {
        return !apiEndpoints.isEmpty()
                && !authToken.isEmpty()
                && !deviceId.isEmpty()
                && !clientReportId.isEmpty();
    }

    /**
     * Null becomes "" and surrounding whitespace is removed, e.g. "  abc " becomes "abc".
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
