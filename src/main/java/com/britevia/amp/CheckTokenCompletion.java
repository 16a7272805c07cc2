package com.britevia.amp;

/**
 * Callback for a token check
 */

interface CheckTokenCompletion {

    void onCheckTokenComplete(boolean success);

}
