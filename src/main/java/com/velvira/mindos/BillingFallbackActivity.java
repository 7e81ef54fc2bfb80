/*
 * Finishes immediately on creation, returning a canceled result to whichever caller launched it,
 * with no visible screen or transition animation.
 */
package com.velvira.mindos;

import android.app.Activity;
import android.os.Bundle;

import timber.log.Timber;

public final class BillingFallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("crash_diag activity=billing_fallback phase=created action=return_canceled");
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }
}
