package com.ixrolio.user;

/** Platform-free decisions for the Quick-Settings tile: what the tile looks like
 *  and what a tap means. */
final class TilePolicy {
    private TilePolicy() {}

    /** Tile screen state: ACTIVE only when the state is ACTIVE and the tunnel is confirmed up. */
    enum Display { ACTIVE, INACTIVE }

    /** What one tap means. START/STOP act on the tunnel; NOOP ignores the tap;
     *  NEEDS_SETUP routes to the app. */
    enum Click { START, STOP, NOOP, NEEDS_SETUP }

    static Display displayFor(RuntimeState state, boolean tunnelConfirmedUp) {
        return state == RuntimeState.ACTIVE && tunnelConfirmedUp
                ? Display.ACTIVE : Display.INACTIVE;
    }

    /** FAILED with a tunnel still confirmed up is shown as CONNECTING. */
    static RuntimeState effectiveState(RuntimeState controlState,
                                       boolean tunnelConfirmedUp) {
        // A FAILED state with a tunnel still up is treated as CONNECTING. A tap then becomes NOOP
        // rather than START.
        return controlState == RuntimeState.FAILED && tunnelConfirmedUp
                ? RuntimeState.CONNECTING : controlState;
    }

    static Click clickFor(RuntimeState effectiveState,
                           boolean tunnelConfirmedUp,
                           Readiness readiness) {
        // STOP needs a confirmed tunnel. An unconfirmed ACTIVE state falls through to the NOOP
        // below.
        if (effectiveState == RuntimeState.ACTIVE && tunnelConfirmedUp) return Click.STOP;
        // A connection in progress ignores the tap.
        if (effectiveState == RuntimeState.CONNECTING
                || effectiveState == RuntimeState.VALIDATING) return Click.NOOP;
        // ACTIVE without a confirmed tunnel: neither start nor stop.
        if (effectiveState == RuntimeState.ACTIVE) return Click.NOOP;
        // Only STOPPED, or FAILED with the tunnel down, reach here, and readiness gates the start.
        if (readiness != Readiness.READY) return Click.NEEDS_SETUP;
        return Click.START;
    }

    /** User-facing state line for the tile. [activeProfileName] replaces the generic
     *  "on" text when it is set and not the app name. */
    static String subtitle(RuntimeState effectiveState,
                           boolean tunnelConfirmedUp,
                           Readiness readiness,
                           String activeProfileName) {
        if (effectiveState == RuntimeState.ACTIVE && tunnelConfirmedUp) {
            String name = activeProfileName == null ? "" : activeProfileName.trim();
            // A blank profile name, or one equal to the app name in any case, shows the generic
            // "on" text.
            return name.isEmpty() || "IXROLIO".equalsIgnoreCase(name) ? "Включен" : name;
        }
        if (effectiveState == RuntimeState.CONNECTING) return "Подключается";
        if (effectiveState == RuntimeState.VALIDATING) return "Проверяем";
        // An ACTIVE state without a confirmed tunnel reads as checking, the same as VALIDATING.
        if (effectiveState == RuntimeState.ACTIVE) return "Проверяем";
        if (effectiveState == RuntimeState.FAILED) return "Не удалось — нажмите, чтобы повторить";
        // Readiness is consulted only when stopped. FAILED shows its retry text even when setup is
        // missing.
        if (readiness == Readiness.NEEDS_SUBSCRIPTION) return "Нужна подписка";
        // These states route a tap to the app through NEEDS_SETUP, hence the hold hint.
        if (readiness == Readiness.NEEDS_CONSENT || readiness == Readiness.NEEDS_SESSION
                || readiness == Readiness.NEEDS_ENDPOINTS) return "Удерживайте для настройки";
        return "Выключен";
    }

    /** App readiness as seen by the tile; anything but READY routes a tap to the app. */
    enum Readiness {
        READY,
        NEEDS_CONSENT,
        NEEDS_SESSION,
        NEEDS_ENDPOINTS,
        NEEDS_SUBSCRIPTION
    }

    /** Runtime state of the VPN as reported to the tile. */
    enum RuntimeState { STOPPED, FAILED, CONNECTING, VALIDATING, ACTIVE }
}
