package com.ixrolio.user;

/**
 * Локальная защита от скачущих underlying networks. Сеть считается стабильной
 * только после N одинаковых выборок подряд.
 */
final class UnderlyingNetworkStabilityTracker {
    private final int requiredSamples;
    private Object lastHandle;
    private int consecutive;

    /**
     * Values below 1 are rejected.
     */
    UnderlyingNetworkStabilityTracker(int requiredSamples) {
        if (requiredSamples < 1) {
            throw new IllegalArgumentException("requiredSamples must be >= 1");
        }
        this.requiredSamples = requiredSamples;
        lastHandle = null;
        consecutive = 0;
    }

    /** @return true когда handle наблюдался N раз подряд и его можно публиковать */
    boolean observe(Object handle) {
        if (handle == null) {
            lastHandle = null;
            consecutive = 0;
            return false;
        }
        if (handle.equals(lastHandle)) {
            consecutive++;
        } else {
            lastHandle = handle;
            consecutive = 1;
        }
        return consecutive >= requiredSamples;
    }

    int consecutiveSamples() {
        return consecutive;
    }

    void reset() {
        lastHandle = null;
        consecutive = 0;
    }
}
