/*
 * Collects analytics events in memory and sends them in batches through ApiClient, keeping unsent
 * batches in event-queue.json under the app files directory. enqueue, flushAsync and the save
 * behind requeue are posted to this queue's own handler, while flush runs on the caller's thread.
 * Each send drains the memory list, appends whatever the file held (deleting the file) and hands
 * the batch to apiClient.sendEvents. Failed batches come back through requeue and are written to
 * the file for the next send.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class EventQueue implements EventRequeueHandler {
    private final List<AnalyticsEvent> queue;
    private final Gson gson;
    private final Context context;
    /**
     * Static, so every EventQueue instance shares one lock for its own list.
     */
    private static final Object queueLock = new Object();
    private final ApiClient apiClient;
    private final int maxFileSize;
    private final int maxQueueSize;
    /**
     * Set by a session-started event or startSession and cleared when a requeued batch contains
     * session-started, so the next startSession flushes again.
     */
    private Boolean sessionStarted = false;
    private final Handler handler;
    private static final Type listType = new EventListTypeToken().getType();

    File getQueueFile() {
        File garladorDir = new File(context.getFilesDir(), "Garlador");
        File queueFile = new File(garladorDir, "event-queue.json");
        // Creates the Garlador directory if needed before the file is read or written.
        queueFile.getParentFile().mkdirs();
        return queueFile;
    }

    void flushAsync() {
        post(new FlushTask(this));
    }

    void flush() {
        // Runs the send on the caller's thread; flushAsync is the posted form.
        sendQueue(true);
    }

    private void saveAsync(final List<AnalyticsEvent> events) {
        post(new SaveEventsTask(this, events));
    }

    public void enqueue(@NonNull final AnalyticsEvent event) {
        post(new EnqueueEventTask(this, event));
    }

    void handleEvent(@NonNull AnalyticsEvent event) {
        int queueSize;
        synchronized (queueLock) {
            queue.add(event);
            // The size is read under the lock; with maxQueueSize 10, the tenth queued event
            // triggers a flush.
            queueSize = queue.size();
        }
        DebugLog.logLine("Event added to queue: " + event.name);
        if (event.name.equals("session-started")) {
            sessionStarted = true;
            // A session-started event sends at once, whatever the queue size.
            sendQueue(true);
        } else if (queueSize >= maxQueueSize) {
            flush();
        }
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void saveToDisk(List<AnalyticsEvent> events) {
        OutputStreamWriter writer = null;
        try {
            File file = getQueueFile();
            writer = MediaFiles.openUtf8Writer(file);
            writer.write(gson.toJson(events));
            writer.flush();
            long fileSize = file.length();
            // Over the size limit: write again with only the tail of the list
            if (fileSize > maxFileSize) {
                // Example: 50 events over the limit give splitPoint 45 and endPoint 50, so events
                // 45 to 49 are written; each pass shrinks the list, as a single event over the
                // limit gives subList(0, 0).
                int splitPoint = (int) (events.size() * 0.9);
                int endPoint = events.size() > 1 ? events.size() : 0;
                saveToDisk(events.subList(splitPoint, endPoint));
            }
        } catch (IOException e) {
            DebugLog.debugFormat("Failed to save event queue to disk: %s", e.getMessage());
        } finally {
            MediaFiles.closeQuietly(writer);
        }
    }

    @Override
    public void requeue(List<AnalyticsEvent> events) {
        // An empty batch has nothing to keep, and saving it would overwrite a spooled one.
        if (events.isEmpty()) {
            return;
        }
        for (AnalyticsEvent event : events) {
            if (event.name.equals("session-started")) {
                sessionStarted = false;
            }
        }
        // Writing the failed batch to the file lets the next sendQueue read it back and retry it.
        saveAsync(events);
    }

    void sendQueue(final boolean includeNotifications) {
        List<AnalyticsEvent> events;
        synchronized (queueLock) {
            // Copying and clearing under the lock puts events enqueued during the send into the
            // next batch.
            events = new ArrayList<>(queue);
            queue.clear();
        }
        List<AnalyticsEvent> saved = loadFromDisk();
        // The null check covers an empty file, for which Gson returns null.
        if (saved != null) {
            events.addAll(saved);
        }
        // With nothing queued, a send that asks for notifications still goes out: a sync's reply
        // brings this device's notifications.
        if (events.isEmpty() && !includeNotifications) {
            return;
        }
        // Every call shown here passes true for includeNotifications.
        apiClient.sendEvents(events, includeNotifications);
    }

    @SuppressLint("HardwareIds")
    public EventQueue(Context context) {
        this.context = context.getApplicationContext();
        maxFileSize = 1024 * 1024;
        maxQueueSize = 10;
        queue = new ArrayList<>();
        handler = MediaFiles.createHandler("EventManager");
        DependencyManager deps = DependencyManager.getInstance();
        gson = deps.getGson();
        apiClient = deps.getApiClient();
        apiClient.setRequeueHandler(this);
    }

    // Reads the saved queue and deletes the file once read
    private List<AnalyticsEvent> loadFromDisk() {
        InputStreamReader reader = null;
        try {
            File file = getQueueFile();
            if (!file.exists()) {
                return Collections.emptyList();
            }
            reader = MediaFiles.openUtf8Reader(file);
            List<AnalyticsEvent> events = gson.fromJson(reader, listType);
            // A failed delete is only logged; the file stays and is read again on the next send.
            if (!file.delete()) {
                DebugLog.logLine("Could not delete event queue from disk");
            }
            return events;
        } catch (IOException e) {
            DebugLog.debugFormat("Failed to restore event queue from file: %s", e.getMessage());
            return Collections.emptyList();
        } catch (JsonParseException e) {
            DebugLog.debugFormat("Got invalid JSON in event queue on disk, skipping: %s", e.getMessage());
            return Collections.emptyList();
        } finally {
            MediaFiles.closeQuietly(reader);
        }
    }

    void startSession() {
        // Flushes only while the flag is unset, so repeated calls in one session flush once.
        if (!isSessionStarted()) {
            sessionStarted = true;
            flushAsync();
        }
    }

    Boolean isSessionStarted() {
        return sessionStarted;
    }
}
