/*
 * Declares the calls a client makes to the remote service: opening a session with a result
 * callback, reading stats, records and counts, and writing extras, records, values and events.
 * Session control goes through the returned SessionHandle, and results come back through
 * ResultCallback. Every member carries keep.KeepApi.
 */
package app.remote;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.j1_2;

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
    @keep.KeepApi
    @Nullable
    @listener.RegistersListener
    SessionHandle openSession(@NonNull String clientId,
                              @NonNull ResultCallback callback);

    @keep.KeepApi
    @j1_2
    @NonNull
    Map<String, Object> getStats(boolean includeDebug);

    /**
     * sessionId must be 1 to 24 characters long, while key and value may both be null.
     */
    @keep.KeepApi
    void setExtras(@Size(min = 1, max = 24) @NonNull String sessionId,
                   @Nullable String key,
                   @Nullable Bundle value);

    /**
     * filter may be null, but when given it must be 1 to 23 characters long; the returned list is
     * never null.
     */
    @keep.KeepApi
    @j1_2
    @NonNull
    List<ServiceRecord> getRecords(@NonNull String sessionId,
                                   @Size(min = 1, max = 23) @Nullable String filter);

    @keep.KeepApi
    void storeRecord(@NonNull ServiceRecord record);

    @keep.KeepApi
    void putValue(@NonNull String key,
                  @NonNull String categories,
                  @NonNull Object value);

    @keep.KeepApi
    void sendEvent(@NonNull String event,
                   @NonNull String payload,
                   @Nullable Bundle args);

    /**
     * prefix must be non-empty, with no upper length bound.
     */
    @keep.KeepApi
    @j1_2
    int getCount(@Size(min = 1) @NonNull String prefix);

    /**
     * resultData may be null, so implementations must handle a result code that arrives with no
     * data.
     */
    @keep.KeepApi
    interface ResultCallback {
        @keep.KeepApi
        void onResult(int resultCode, @Nullable Bundle resultData);
    }

    /**
     * Returned by openSession when it does not return null; start, stop and setTags act on that
     * session.
     */
    @keep.KeepApi
    interface SessionHandle {
        @keep.KeepApi
        void start();

        @keep.KeepApi
        void stop();

        @keep.KeepApi
        void setTags(@NonNull Set<String> tags);
    }

    /**
     * A plain holder with public mutable fields and no constructor; tag and packageName are
     * annotated non-null, so set both before passing a record to storeRecord.
     */
    @keep.KeepApi
    class ServiceRecord {
        @keep.KeepApi
        public long duration;
        @NonNull
        @keep.KeepApi
        public String tag;
        @Nullable
        @keep.KeepApi
        public Object value;
        @keep.KeepApi
        public boolean enabled;
        @keep.KeepApi
        public long updatedAt;
        @Nullable
        @keep.KeepApi
        public String origin;
        @Nullable
        @keep.KeepApi
        public Bundle extras;
        @NonNull
        @keep.KeepApi
        public String packageName;
        @Nullable
        @keep.KeepApi
        public String kind;
        @Nullable
        @keep.KeepApi
        public Bundle meta;
        @Nullable
        @keep.KeepApi
        public String label;
        @keep.KeepApi
        public long startTime;
        @Nullable
        @keep.KeepApi
        public String category;
        @Nullable
        @keep.KeepApi
        public Bundle payload;
        @keep.KeepApi
        public long createdAt;
    }
}
