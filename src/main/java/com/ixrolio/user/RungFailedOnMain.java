package com.ixrolio.user;

/**
 * Forwards twelve captured values, in order, to IxroLioService.onRungFailed. Nothing is
 * validated here, so null strings or null failure evidence reach the target unchanged.
 */
public final class RungFailedOnMain implements Runnable {
    public final IxroLioService service;
    public final IxroLioService.RouteValidationOwner owner;
    public final int attemptId;
    public final int generation;
    public final String code;
    public final String phase;
    public final String evidence;
    /**
     * The two booleans, like the four strings, share a type, so constructor arguments given in the
     * wrong order still compile.
     */
    public final boolean wasActive;
    public final boolean finalRoute;
    public final String detail;
    public final HeldRecoveryFailure heldFailure;
    public final AdaptiveFailureEvidence failureEvidence;

    public RungFailedOnMain(IxroLioService service, IxroLioService.RouteValidationOwner owner, int attemptId,
            int generation, String code, String phase, String evidence, boolean wasActive, boolean finalRoute,
            String detail, HeldRecoveryFailure heldFailure, AdaptiveFailureEvidence failureEvidence) {
        this.service = service;
        this.owner = owner;
        this.attemptId = attemptId;
        this.generation = generation;
        this.code = code;
        this.phase = phase;
        this.evidence = evidence;
        this.wasActive = wasActive;
        this.finalRoute = finalRoute;
        this.detail = detail;
        this.heldFailure = heldFailure;
        this.failureEvidence = failureEvidence;
    }

    @Override
    public final void run() {
        IxroLioService.onRungFailed(this.service, this.owner, this.attemptId, this.generation, this.code,
                this.phase, this.evidence, this.wasActive, this.finalRoute, this.detail, this.heldFailure,
                this.failureEvidence);
    }
}
