/*
 * Holds one activity result in final fields; the constructor takes resultCode before requestCode.
 */
package app.result;

import android.content.Intent;

public class ActivityResult {
    public final Intent data;
    public final int requestCode;
    public final int resultCode;

    public ActivityResult(int resultCode, int requestCode, Intent data) {
        this.resultCode = resultCode;
        this.requestCode = requestCode;
        this.data = data;
    }
}
