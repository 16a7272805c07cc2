package com.britevia.amp;

interface AmpSecurityDelegate {
    void securitySuccess();

    void securitySuccess(String title, SubscriptionAppResponse sar);

    /**
     * Called when a user needs to log in to open the app.
     */
    void securityLoginForOpen(int openCode); // OPENAPP codes

    /**
     * Called when a user needs to log in to renew the app.
     */
    void securityLoginForRenew(int openCode); // OPENAPP codes

    void securityRunOffline();
    void securityErrorRerun(String errorType, SubscriptionAppResponse sar);
    void securityErrorFatal(String errorType, SubscriptionAppResponse sar);
    void securityAppRequested(String errorType, SubscriptionAppResponse sar);
    void securityUnverifiedEmail(String errorType, SubscriptionAppResponse sar);
}
