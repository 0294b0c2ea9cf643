/*
 * Converts VersionedParcelable objects to and from three carriers: a ParcelImpl wrapper, a nested
 * Bundle entry, and a stream read or written through VersionedParcelStream. Writing to a Bundle
 * wraps each object with toParcelable and stores it, or a list of them, in an inner Bundle under
 * INNER_BUNDLE_KEY; the outer Bundle maps the caller's key to that inner Bundle. Reading reverses
 * this: getVersionedParcelable and getVersionedParcelableList open the inner Bundle, set this
 * class's loader on it, and pass each entry to fromParcelable, which accepts only ParcelImpl. Each
 * stream method builds a VersionedParcelStream with only one side set, the input for
 * fromInputStream and the output for toOutputStream.
 */
package androidx.versionedparcelable;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that wrap {@link VersionedParcelable} objects in Parcelables and Bundles, or read and
 * write them through streams.
 */
public class ParcelUtils {
    /**
     * Private and empty, so the class is never instantiated and every member is used statically.
     */
    private ParcelUtils() {
    }

    //-----------------------------------------------------------------------------------
    // Internal Utilities

    private static final String INNER_BUNDLE_KEY = "a";

    //-----------------------------------------------------------------------------------
    // Public Utilities

    /**
     * Reads and returns an object from a data stream.
     *
     * @param input   the data stream to read from
     * @param <T>     the type of the object
     * @return the new object
     */
    @SuppressWarnings({"unchecked"})
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public static <T extends VersionedParcelable> T fromInputStream(
            InputStream input) {
        // The null second argument gives VersionedParcelStream no output stream;
        // readVersionedParcelable then reads one object from input, and because the cast is
        // unchecked, a type mismatch only appears as a ClassCastException where the caller assigns
        // the result.
        VersionedParcelStream parcel = new VersionedParcelStream(input, null);
        return (T) parcel.readVersionedParcelable();
    }

    /**
     * Extracts the wrapped object from a Parcelable.
     *
     * @param parcelable the parcelable that holds the object
     * @param <T>        the type of the object
     * @return the extracted object
     * @throws IllegalArgumentException if the parcelable is not a {@link ParcelImpl}
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    @SuppressWarnings({"unchecked"})
    public static <T extends VersionedParcelable> T fromParcelable(
            Parcelable parcelable) {
        // A null argument also fails this instanceof test, so both null and any other Parcelable
        // type throw rather than return null.
        if (!(parcelable instanceof ParcelImpl)) {
            throw new IllegalArgumentException("Invalid parcel");
        }
        return (T) ((ParcelImpl) parcelable).getVersionedParcel();
    }

    /**
     * Reads an object stored under a key of a Bundle.
     *
     * @param b   the Bundle to read from
     * @param key the key of the object to read
     * @param <T> the type of the object
     * @return the object that was read, or null if it is missing or cannot be read
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    @Nullable
    public static <T extends VersionedParcelable> T getVersionedParcelable(@NonNull Bundle b,
            @NonNull String key) {
        try {
            // The put methods store a Bundle under key, and the wrapped object sits one level down
            // in that inner Bundle under INNER_BUNDLE_KEY.
            Bundle bundleParcel = b.getParcelable(key);
            if (bundleParcel == null) {
                return null;
            }
            ClassLoader parcelableClassLoader =
                    ParcelUtils.class.getClassLoader();
            // The loader is set before the inner getParcelable so the Bundle can resolve
            // ParcelImpl when it unmarshals its contents.
            bundleParcel.setClassLoader(parcelableClassLoader);
            Parcelable bundleParcelable = bundleParcel.getParcelable(INNER_BUNDLE_KEY);
            return fromParcelable(bundleParcelable);
        } catch (RuntimeException e) {
            // Any RuntimeException becomes a null result, including the IllegalArgumentException
            // from fromParcelable when the inner entry is missing or is not a ParcelImpl, so
            // callers cannot tell a bad entry from an absent one.
            return null;
        }
    }

    /**
     * Reads a list of objects stored under a key of a Bundle.
     *
     * @param b   the Bundle to read from
     * @param key the key of the list to read
     * @param <T> the type of the objects
     * @return the objects that were read, or null if the list cannot be read
     */
    @SuppressWarnings("deprecation")
    @Nullable
    public static <T extends VersionedParcelable> List<T> getVersionedParcelableList(Bundle b, String key) {
        List<T> objects = new ArrayList<>();
        try {
            // Unlike getVersionedParcelable, there is no null check here: with no entry under key,
            // setClassLoader throws NullPointerException and the catch returns null.
            Bundle bundleParcel = b.getParcelable(key);
            ClassLoader parcelableClassLoader =
                    ParcelUtils.class.getClassLoader();
            //noinspection ConstantConditions
            bundleParcel.setClassLoader(parcelableClassLoader);
            List<Parcelable> bundleParcels = bundleParcel.getParcelableArrayList(INNER_BUNDLE_KEY);
            // If the inner list is absent the loop throws, and a single element that is not a
            // ParcelImpl aborts the whole read; either way the partly filled list is dropped and
            // null is returned. An empty stored list gives back an empty, non-null list.
            for (Parcelable bundleParcelable : bundleParcels) {
                objects.add(ParcelUtils.<T>fromParcelable(bundleParcelable));
            }
            return objects;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Writes an object to a Bundle under the given key. Does nothing if the object is null.
     *
     * @param b   the Bundle to be written to
     * @param key the key to write the object to
     * @param obj the object to write
     */
    @SuppressWarnings("deprecation")
    public static void putVersionedParcelable(@NonNull Bundle b, @NonNull String key,
            @Nullable VersionedParcelable obj) {
        // With a null obj nothing is written, so any value already stored under key stays in
        // place.
        if (obj == null) {
            return;
        }
        Bundle parcel = new Bundle();
        Parcelable parcelable = toParcelable(obj);
        // The inner key must stay the same constant that getVersionedParcelable reads, or it finds
        // nothing and returns null.
        parcel.putParcelable(INNER_BUNDLE_KEY, parcelable);
        b.putParcelable(key, parcel);
    }

    /**
     * Writes multiple objects to a Bundle as a list.
     *
     * @param b       the Bundle to write to
     * @param key     the key to write the list of objects to
     * @param objects the objects to be written out
     */
    @SuppressWarnings("deprecation")
    public static void putVersionedParcelableList(@NonNull Bundle b, @NonNull String key,
            @NonNull List<? extends VersionedParcelable> objects) {
        // An empty objects list still writes an inner Bundle holding an empty list, which
        // getVersionedParcelableList reads back as an empty list rather than null.
        Bundle result = new Bundle();
        ArrayList<Parcelable> parcelables = new ArrayList<>();
        for (VersionedParcelable obj : objects) {
            parcelables.add(toParcelable(obj));
        }
        result.putParcelableArrayList(INNER_BUNDLE_KEY, parcelables);
        b.putParcelable(key, result);
    }

    /**
     * Writes an object to an OutputStream.
     *
     * @param parcelable the object to write
     * @param output     the stream to write to
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public static void toOutputStream(VersionedParcelable parcelable, OutputStream output) {
        VersionedParcelStream parcel = new VersionedParcelStream(null, output);
        parcel.writeVersionedParcelable(parcelable);
        // closeField runs only after writeVersionedParcelable has written the object, and this
        // VersionedParcelStream is not used afterwards; keep that order.
        parcel.closeField();
    }

    /**
     * Wraps an object in a Parcelable so that it can be passed between processes.
     *
     * @param parcelable the object to wrap
     * @return the wrapping parcelable
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public static Parcelable toParcelable(VersionedParcelable parcelable) {
        // Every call creates a new ParcelImpl; fromParcelable is the inverse and unwraps it again.
        return new ParcelImpl(parcelable);
    }

}
