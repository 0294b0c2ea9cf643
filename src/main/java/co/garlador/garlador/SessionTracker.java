/*
 * Lifecycle listener that marks session boundaries in the analytics event queue. onStart queues
 * one session-started event per session. onStop queues session-ended under the current id and
 * flushes the queue, then replaces the id so the next session is distinct, stops recording and
 * saves the signer's clock skew to preferences. onPause only stops recording.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class SessionTracker implements LifecycleListener {
    private final EventQueue eventQueue;
    private final RecordingManager recordingManager;
    private final IdProvider idProvider;
    private final SharedPreferences prefs;
    @NonNull
    private final Uri appUri;
    private boolean started;

    SessionTracker(@NonNull Context context, @NonNull Uri appUri) {
        DependencyManager dependencies = DependencyManager.initialize(context);

        this.eventQueue = dependencies.getEventQueue();
        this.recordingManager = dependencies.getRecordingManager();
        this.idProvider = dependencies.getIdProvider();
        this.prefs = dependencies.getPreferences();
        this.appUri = appUri;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        this.recordingManager.stopRecording();
    }

    @Override
    public void onStop() {
        // Must run before regenerate so the ended event carries the same id as this session's
        // start event.
        SessionEndedEvent sessionEndedEvent = SessionEndedEvent.create(this.idProvider.getId());
        this.eventQueue.enqueue(sessionEndedEvent);
        this.eventQueue.flushAsync();
        this.idProvider.regenerate();
        this.started = false;
        this.recordingManager.stopRecording();
        this.prefs.edit().putLong("garlador-local-time-offset", HawkSigner.getClockSkew()).apply();
    }

    @Override
    public void onStart() {
        this.sendSessionStart(null, false);
    }

    void sendSessionStart(@Nullable Uri deepLink, boolean refresh) {
        // Without refresh, repeated onStart calls within one session add nothing. refresh true
        // queues another start event, carrying the deep link, under the unchanged id.
        if (refresh || !this.started) {
            SessionStartedEvent sessionStartedEvent = SessionStartedEvent.create(this.idProvider.getId(), this.appUri, deepLink);
            this.eventQueue.enqueue(sessionStartedEvent);
        }

        this.started = true;
    }
}
