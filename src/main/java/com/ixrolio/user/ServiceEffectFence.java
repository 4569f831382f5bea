package com.ixrolio.user;

final class ServiceEffectFence {
    interface Ownership { boolean getAsBoolean(); }

    private ServiceEffectFence() {}

    /** Checks ownership before the first step and again atomically with the effect. */
    static boolean run(
        Object monitor,
        Ownership ownership,
        Runnable cancelPendingCallbacks,
        Runnable effect) {
        if (!ownership.getAsBoolean()) return false;
        // Cancelling runs outside the lock. Ownership can change meanwhile, so it is checked again
        // under the monitor before the effect.
        cancelPendingCallbacks.run();
        synchronized (monitor) {
            if (!ownership.getAsBoolean()) return false;
            effect.run();
            return true;
        }
    }
}
