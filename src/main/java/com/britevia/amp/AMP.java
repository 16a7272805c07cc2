package com.britevia.amp;

/**
 * The library's entry points that its screens use.
 */
public final class AMP {

    /**
     * Called when an alert or step is finished.
     */
    public interface AmpCompletion {
        void onComplete();
    }

    /**
     * The signature that AmpStorage holds: environment, bundle id and version code, '!'-separated.
     */
    static String getSignature() {
        return AmpStorage.getAmpSignature();
    }
}
