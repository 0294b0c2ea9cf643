/*
 * Frame overlay backed by an Android resource id: openStream turns the id into a resource URI via
 * MediaFiles.getResourceUri and opens it through the ContentResolver. Both description methods
 * record only the kind, bitmap, under the given prefix and leave out the resource id.
 */
package co.garlador.garlador;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.io.InputStream;

class BitmapFrameOverlay extends FrameOverlay {
    final int resourceId;

    @Override
    InputStream openStream(Context context) throws FileNotFoundException {
        Uri uri = Uri.parse(MediaFiles.getResourceUri(resourceId, context));
        ContentResolver resolver = context.getContentResolver();
        // Throws FileNotFoundException when the URI cannot be opened; the caller owns the returned
        // stream.
        return resolver.openInputStream(uri);
    }

    @Override
    public void addToJson(@NonNull JsonObject object, @NonNull String prefix) {
        object.addProperty(prefix + ".lastFrameOverlay", "bitmap");
    }

    @Override
    public void appendTo(@NonNull StringBuilder builder, @NonNull String prefix) {
        builder.append(prefix);
        builder.append(".lastFrameOverlay=bitmap");
    }

    BitmapFrameOverlay(int resourceId) {
        this.resourceId = resourceId;
    }
}
