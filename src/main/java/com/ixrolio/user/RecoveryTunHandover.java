package com.ixrolio.user;

import java.io.Closeable;
import java.io.IOException;

/**
 * Owns the single TUN descriptor that may be handed over from a recovery into session
 * establishment.
 *
 * <p>Scopes bind the handover to one credential epoch; tickets from an older scope or an older
 * establish attempt are stale.
 */
final class RecoveryTunHandover<T extends Closeable> {
    static final class Scope {
        final int credentialEpoch;

        Scope(int credentialEpoch) {
            this.credentialEpoch = credentialEpoch;
        }
    }

    static final class Ticket {
        final Scope scope;

        Ticket(Scope scope) {
            this.scope = scope;
        }
    }

    private Scope scope;
    private Ticket latest;
    private T retained;

    /**
     * The same epoch returns the existing scope and keeps the latest ticket. A new epoch drops the
     * ticket, so every earlier ticket becomes stale.
     */
    synchronized Scope beginScope(int credentialEpoch) {
        if (scope == null || scope.credentialEpoch != credentialEpoch) {
            scope = new Scope(credentialEpoch);
            latest = null;
        }
        return scope;
    }

    /**
     * Each call supersedes earlier tickets; only the newest one can adopt.
     */
    synchronized Ticket beginEstablish(Scope expected) {
        if (expected == null || expected != scope) return null;
        latest = new Ticket(scope);
        return latest;
    }

    /**
     * @return true when ownership moved to the handover. False means the ticket is stale and the
     *     descriptor was closed instead; retaining the same object again is a no-op.
     */
    boolean adopt(Ticket ticket, T descriptor) {
        if (descriptor == null) throw new IllegalArgumentException("tun_descriptor_required");
        final boolean accepted;
        final T staleToClose;
        synchronized (this) {
            accepted = ticket != null && ticket == latest && ticket.scope == scope;
            // Offering the descriptor already held closes nothing, whether the ticket is fresh or
            // stale.
            if (descriptor == retained) return accepted;
            // On acceptance, the previously retained descriptor is closed; on rejection, the
            // offered one is. Closing happens outside the lock.
            staleToClose = accepted ? retained : descriptor;
            if (accepted) retained = descriptor;
        }
        closeQuietly(staleToClose);
        return accepted;
    }

    /**
     * Returns the retained descriptor without closing it; the caller becomes its owner.
     */
    synchronized T invalidate() {
        scope = null;
        latest = null;
        T old = retained;
        retained = null;
        return old;
    }

    /**
     * Only IOException is swallowed; other exceptions from close propagate.
     */
    static void closeQuietly(Closeable resource) {
        if (resource == null) return;
        try {
            resource.close();
        } catch (IOException ignored) {
        }
    }
}
