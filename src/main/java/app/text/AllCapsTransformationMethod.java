/*
 * Shows text in upper case using the locale from the context's configuration, and does nothing
 * when focus changes.
 */
package app.text;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.annotation.RestrictTo;

import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AllCapsTransformationMethod implements TransformationMethod {
    private Locale locale;

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }

    public AllCapsTransformationMethod(Context context) {
        // The locale is read once here, so a later configuration change does not affect this
        // instance.
        this.locale = context.getResources().getConfiguration().locale;
    }

    @Override // android.text.method.TransformationMethod
    public CharSequence getTransformation(CharSequence charSequence, View view) {
        if (charSequence != null) {
            // toString drops any spans, so styled text comes back plain; null input returns null.
            return charSequence.toString().toUpperCase(this.locale);
        }
        return null;
    }

}
