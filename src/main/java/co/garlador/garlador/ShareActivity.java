/*
 * Hosts a share intent passed in its launch intent. onCreate starts it for a result with request
 * code 0. onActivityResult reports success or failure for the stored share id to the share
 * tracker, then clears the in-progress share flag and closes the activity. The share id survives
 * recreation through the saved instance state.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Runs the sharing flow and reports its result.
 */
public class ShareActivity extends Activity {

    private static final String EXTRA_SHARE_ID = "EXTRA_SHARE_ID";

    /**
     * Added to the debug action only when it is above 0.
     */
    static volatile long endToEndShareMs = 0;

    private String shareId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.startTracedAction("share-activity-result");
        try {
            DebugLog.addIntAttributeStatic("request", requestCode);
            DebugLog.addIntAttributeStatic("code", resultCode);

            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 0:
                    DependencyManager dep = DependencyManager.initialize(getApplicationContext());
                    // Only RESULT_OK counts as success; any other result code is reported as
                    // false.
                    dep.getShareService().dispatchShare(resultCode == RESULT_OK, shareId);
                    break;
            }
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            // Runs even when reporting fails, so the in-progress flag is always cleared and the
            // activity always closes.
            SharingManager.resetShareInProgress();
            finish();
            DebugLog.finishAction();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        DebugLog.startMediumPriorityAction("share-activity");
        try {
            super.onCreate(savedInstanceState);

            // A restored activity has already launched the share intent, so it does not launch it
            // again. The result still arrives in onActivityResult.
            if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SHARE_ID)) {
                DebugLog.logLine("Restored ShareActivity, no need to recreate share modal. Aborting");
                DebugLog.addBooleanAttributeStatic("restored", true);

                return;
            }

            Intent intent = getIntent();
            Intent share = intent.getParcelableExtra("EXTRA_SHARE_INTENT");
            shareId = intent.getStringExtra(EXTRA_SHARE_ID);

            if (share != null) {
                // Request code 0 is the only one onActivityResult acts on.
                startActivityForResult(share, 0);
                if (endToEndShareMs > 0) {
                    DebugLog.addElapsedTime("endToEndShareMs", endToEndShareMs);
                }

            } else {
                DebugLog.logLine("No share intent detected, aborting");
                DebugLog.addBooleanAttributeStatic("missingIntent", true);
                finish();
            }
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
            finish();
        } finally {
            DebugLog.finishAction();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Brings back the id saved in onSaveInstanceState, so the result reported after recreation
        // carries the right share id.
        shareId = savedInstanceState.getString(EXTRA_SHARE_ID);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_SHARE_ID, shareId);
        super.onSaveInstanceState(outState);
    }
}
