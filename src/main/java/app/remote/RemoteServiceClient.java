/*
 * Declares the calls a client makes to the remote service: opening a session with a result
 * callback, reading stats, records and counts, and writing extras, records, values and events.
 * Session control goes through the returned SessionHandle, and results come back through
 * ResultCallback. Every member carries KeepForSdk.
 */
package app.remote;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.annotation.KeepForSdk;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Client-side interface for the remote service.
 */
public interface RemoteServiceClient {

    /**
     * May return null, so callers must check before using the handle; the callback passed here is
     * marked as a registered listener.
     */
    @KeepForSdk
    @Nullable
    @listener.RegistersListener
    SessionHandle openSession(@NonNull String clientId,
                              @NonNull ResultCallback callback);

    @KeepForSdk
    @WorkerThread
    @NonNull
    Map<String, Object> getStats(boolean includeDebug);

    /**
     * sessionId must be 1 to 24 characters long, while key and value may both be null.
     */
    @KeepForSdk
    void setExtras(@Size(min = 1, max = 24) @NonNull String sessionId,
                   @Nullable String key,
                   @Nullable Bundle value);

    /**
     * filter may be null, but when given it must be 1 to 23 characters long; the returned list is
     * never null.
     */
    @KeepForSdk
    @WorkerThread
    @NonNull
    List<ServiceRecord> getRecords(@NonNull String sessionId,
                                   @Size(min = 1, max = 23) @Nullable String filter);

    @KeepForSdk
    void storeRecord(@NonNull ServiceRecord record);

    @KeepForSdk
    void putValue(@NonNull String key,
                  @NonNull String categories,
                  @NonNull Object value);

    @KeepForSdk
    void sendEvent(@NonNull String event,
                   @NonNull String payload,
                   @Nullable Bundle args);

    /**
     * prefix must be non-empty, with no upper length bound.
     */
    @KeepForSdk
    @WorkerThread
    int getCount(@Size(min = 1) @NonNull String prefix);

    /**
     * resultData may be null, so implementations must handle a result code that arrives with no
     * data.
     */
    @KeepForSdk
    interface ResultCallback {
        @KeepForSdk
        void onResult(int resultCode, @Nullable Bundle resultData);
    }

    /**
     * Returned by openSession when it does not return null; start, stop and setTags act on that
     * session.
     */
    @KeepForSdk
    interface SessionHandle {
        @KeepForSdk
        void start();

        @KeepForSdk
        void stop();

        @KeepForSdk
        void setTags(@NonNull Set<String> tags);
    }

    /**
     * A plain holder with public mutable fields and no constructor; tag and packageName are
     * annotated non-null, so set both before passing a record to storeRecord.
     */
    @KeepForSdk
    class ServiceRecord {
        @KeepForSdk
        public long duration;
        @NonNull
        @KeepForSdk
        public String tag;
        @Nullable
        @KeepForSdk
        public Object value;
        @KeepForSdk
        public boolean enabled;
        @KeepForSdk
        public long updatedAt;
        @Nullable
        @KeepForSdk
        public String origin;
        @Nullable
        @KeepForSdk
        public Bundle extras;
        @NonNull
        @KeepForSdk
        public String packageName;
        @Nullable
        @KeepForSdk
        public String kind;
        @Nullable
        @KeepForSdk
        public Bundle meta;
        @Nullable
        @KeepForSdk
        public String label;
        @KeepForSdk
        public long startTime;
        @Nullable
        @KeepForSdk
        public String category;
        @Nullable
        @KeepForSdk
        public Bundle payload;
        @KeepForSdk
        public long createdAt;
    }
}
