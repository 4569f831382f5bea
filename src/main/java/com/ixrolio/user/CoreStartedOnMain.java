/*
 * Packages a started core runner, its session and five owner ints into a Runnable that calls the
 * static IxroLioService.onCoreStarted. Each value is fixed at construction, so a later run()
 * passes the values from that moment.
 */
package com.ixrolio.user;

/**
 * Forwards a runner, its session and the five route-validation owner ints to
 * IxroLioService.onCoreStarted. The ints share a type, and swapping any two still compiles.
 */
public final class CoreStartedOnMain implements Runnable {
    public final IxroLioService service;
    public final ProtocolCoreRunner runner;
    public final ProtocolCoreRunner.Session session;
    public final int attemptId;
    public final int generation;
    public final int restartGeneration;
    public final int credentialEpoch;
    public final int networkGeneration;

    public CoreStartedOnMain(IxroLioService service, ProtocolCoreRunner runner, ProtocolCoreRunner.Session session,
            int attemptId, int generation, int restartGeneration, int credentialEpoch, int networkGeneration) {
        this.service = service;
        this.runner = runner;
        this.session = session;
        this.attemptId = attemptId;
        this.generation = generation;
        this.restartGeneration = restartGeneration;
        this.credentialEpoch = credentialEpoch;
        this.networkGeneration = networkGeneration;
    }

    @Override
    public final void run() {
        // The ints go in constructor order: attemptId, generation, restartGeneration,
        // credentialEpoch, networkGeneration. Keep this order matched to onCoreStarted's
        // parameters.
        IxroLioService.onCoreStarted(this.service, this.runner, this.session, this.attemptId, this.generation,
                this.restartGeneration, this.credentialEpoch, this.networkGeneration);
    }
}
