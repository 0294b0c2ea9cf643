/*
 * Coordinates recordings for the SDK. Start, stop, pause, delete and capture requests are posted
 * to a single "Recording" handler thread. restoreOrCreate picks the in-memory recording, one
 * restored from disk, or a new one. The `recordingActive` flag gates captures, and a three-slot
 * pool of reusable CaptureFrameTask objects drops captures when all slots are busy. The captor is
 * a static shared by every Recording, chosen by setCaptureMethod. Recordings are persisted through
 * RecordingStore, and finishRecording refills the task pool after saving.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs recording and frame capture work on its own handler thread.
 */
class RecordingManager {
    /**
     * Each Recording reads this once when it is built or loaded. Changing it affects only
     * recordings created afterwards.
     */
    protected static ViewCapture captor;

    /**
     * When false, completed recordings are deleted when a new one starts and are not saved when
     * another recording replaces them.
     */
    private final AtomicBoolean keepCompleted = new AtomicBoolean(false);
    final RecordingStore store;
    /**
     * Read into a local before use, because another thread may replace it between checks.
     */
    @Nullable volatile Recording recording;
    /**
     * Cleared synchronously by stop and pause, before their tasks run. Captures requested in the
     * meantime are therefore dropped at once, both here and in CaptureFrameTask.
     */
    final AtomicBoolean recordingActive = new AtomicBoolean(false);


    private final Context context;
    private Handler handler = MediaFiles.createHandler("Recording");
    private EventQueue eventQueue;
    private IdProvider idProvider;

    // Pool of reusable capture tasks; an empty pool rate-limits captures
    final ArrayBlockingQueue<CaptureFrameTask> taskPool = new ArrayBlockingQueue<>(3);

    /**
     * Default settings that restoreOrCreate merges with each requested config.
     */
    @NonNull private volatile RecordingConfig config = new RecordingConfig();

    /**
     * Stop recording without a callback.
     *
     * @see #stopRecordingThen(Runnable)
     */
    void stopRecording() {
        stopRecordingThen(null);
    }

    /**
     * Stop recording and run the callback, if any, once the recording has been stopped.
     */
    void stopRecordingThen(@Nullable Runnable callback) {
        // The flag is cleared on the caller's thread, so captures stop immediately even though the
        // stop itself runs later on the handler thread.
        recordingActive.set(false);
        post(new StopTask(this, callback));
    }

    /**
     * Stop recording, then finish the recording and save it to disk.
     */
    void completeRecording() {
        stopRecordingThen(new Runnable() {
            @Override
            public void run() {
                saveRecording();
            }
        });
    }

    /**
     * Pause recording a video. Any frame captures already scheduled will be ignored.
     */
    void pauseRecording() {
        recordingActive.set(false);
        post(new PauseTask(this));
    }

    /**
     * Finish the current recording and save it to disk.
     */
    void saveRecording() {
        // Unlike finishRecording, this runs on the caller's thread and also marks the recording
        // finished before saving.
        Recording r = this.recording;
        if (r == null) {
            return;
        }

        r.finish();
        store.saveRecording(r);
    }

    /**
     * Start or continue the recording matching the config. Completed recordings are deleted
     * from disk first unless they are kept.
     */
    void startRecording(View view, @NonNull RecordingConfig config) {
        // Runs on the caller's thread. A request for the recording that is already active does
        // nothing, so repeated starts do not reschedule captures.
        DebugLog.startMediumPriorityAction("recording-start.async");
        try {
            final Recording existing = recording;
            if (existing != null && existing.matchesConfig(config) && recordingActive.get()) {
                DebugLog.addBooleanAttributeStatic("alreadyRecording", true);
                return;
            }

            final boolean keepCompleted = this.keepCompleted.get();
            DebugLog.addBooleanAttributeStatic("keepCompleted", keepCompleted);
            if (!keepCompleted) {
                MediaFiles.deleteCompletedRecordings(context);
            }

            // The flag is set only after the recording is resolved and its first capture
            // scheduled. The file id is cleared so the new frames are not tied to media rendered
            // earlier.
            Recording recording = restoreOrCreate(config);
            DebugLog.addAttributeStatic("recording", recording);
            recording.scheduleCapture(view);
            recordingActive.set(true);
            recording.clearFileId();
        } finally {
            DebugLog.finishAction();
        }
    }

    /**
     * Invoke {@link #startRecording} asynchronously.
     * @param view
     * @param config
     * @see #captureFrameForConfig
     */
    void scheduleCapture(View view, @Nullable RecordingConfig config) {
        // The default config is read at scheduling time, not when the task runs.
        if (config == null) {
            config = this.config;
        }

        post(new CaptureFrameForConfigTask(this, view, config));
    }

    /**
     * Capture a frame and add it to the existing recording if it is for the same recording as the
     * provided config or create a new recording if the config doesn't match.
     */
    void captureFrameForConfig(@Nullable View view, @Nullable RecordingConfig config, boolean lastFrame) {
        final Recording recording = restoreOrCreate(config);
        finishCapture(view, recording, lastFrame);
    }

    /**
     * Checks the in-memory recording first, then the state file on disk. A recording loaded from
     * disk is returned without becoming the current one.
     */
    @Nullable Recording findRecording(@Nullable String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }

        Recording recording = this.recording;
        if (recording != null && recording.getRecordingId().equals(recordingId)) {
            DebugLog.addStringAttributeStatic("recordingSource", "in-memory");
            return recording;
        }

        recording = store.loadRecordingById(recordingId);
        if (recording != null) {
            DebugLog.addStringAttributeStatic("recordingSource", "disk");
            return recording;
        }

        return null;
    }

    @Nullable PreviewData getPreview(@Nullable String recordingId) {
        final Recording recording = findRecording(recordingId != null ? recordingId : "");
        DebugLog.addAttributeStatic("recording", recording);
        if (recording == null) {
            return null;
        }

        return createPreview(recording);
    }

    /**
     * Every preview also posts a PreviewRequest event with a fresh id from the id provider.
     */
    @Nullable PreviewData createPreview(@NonNull Recording recording) {
        final PreviewData previewData = PreviewData.create(context, recording);
        final PreviewRequest previewRequest = PreviewRequest.forId(idProvider.getId());
        eventQueue.enqueue(previewRequest);
        return previewData;
    }

    /**
     * Schedule capturing a frame for the given config in the worker queue.
     */
    void captureFrame(@Nullable View view, @Nullable RecordingConfig config, boolean lastFrame) {
        // poll does not block. An empty pool means three captures are already in flight, so this
        // one is dropped.
        CaptureFrameTask captureFrame = taskPool.poll();
        if (captureFrame == null) {
            DebugLog.addStringAttributeStatic("outcome", "rate-limited");
            return;
        }

        // The captor is reset only once a task slot is secured, so dropped captures leave it
        // untouched; it is made here if no recording has made it yet.
        getCaptor().onReset();

        captureFrame.setPending(view, config, null, lastFrame);
        post(captureFrame);
    }

    void captureFrameForRecording(@Nullable View view, @Nullable Recording recording, boolean lastFrame) {
        DebugLog.startTracedAction("capture-frame-scheduled");
        try {
            // The activity check comes first, so a paused or stopped manager never takes a task
            // from the pool.
            if (!recordingActive.get()) {
                DebugLog.addStringAttributeStatic("outcome", "not-recording");
                return;
            }

            CaptureFrameTask captureFrame = taskPool.poll();
            if (captureFrame == null) {
                DebugLog.addStringAttributeStatic("outcome", "rate-limited");
                return;
            }

            getCaptor().onReset();

            captureFrame.setPending(view, null, recording, lastFrame);
            post(captureFrame);
        } finally {
            DebugLog.finishAction();
        }
    }

    public void deleteRecording(@Nullable String recordingId) {
        // A null id is resolved to the empty-id recording before the delete is posted.
        final String resolved = recordingId == null ? "" : recordingId;
        post(new DeleteTask(this, resolved));
    }

    /**
     * Add a score change to the frame being recorded by the ongoing recording's overflow strategy.
     */
    void addFrameScore(int score) {
        Recording recording = this.recording;
        // Ignored when nothing is recording, so a score given while paused is not applied.
        if (recordingActive.get() && recording != null) {
            recording.getOverflowStrategy().addFrameScore(score);
        }
    }

    /**
     * Cancel pending captures, save the current recording and refill the task pool.
     *
     * @param callback Callback for when recording has actually been stopped
     */
    public void finishRecording(@Nullable Runnable callback) {
        // The callback runs in the finally block, so it fires even when there is no recording or
        // saving throws.
        try {
            Recording recording = this.recording;
            if (recording == null) {
                return;
            }

            recording.cancelPending();
            store.saveRecording(recording);
            // The pool is topped back up to capacity after pending captures are cancelled.
            fillTaskPool();
        } finally {
            if (callback != null) {
                callback.run();
            }
        }
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    private void fillTaskPool() {
        // Keeps offering new tasks until offer returns false because the pool is full. For
        // example, a pool holding 1 gets 2 more, and the third, rejected task is discarded.
        boolean success;
        do {
            success = taskPool.offer(new CaptureFrameTask(this));
        } while(success);
    }

    /**
     * The latch counts all encoders plus the cached one, and each is handed the same countdown
     * callback. The wait ends when every encoder has called it, or after 20 seconds. An empty list
     * returns at once.
     */
    final void awaitEncoders() {
        final List<MediaEncoder> encoders = MediaEncoder.getEncoders(context);
        final PngEncoder cached = MediaEncoder.getCachedEncoder();
        if (cached != null) {
            encoders.add(cached);
        }

        final CountDownLatch countDown = new CountDownLatch(encoders.size());
        final CountDownRunnable countCallback = new CountDownRunnable(countDown);

        for (MediaEncoder encoder : encoders) {
            encoder.post(countCallback);
        }

        try {
            boolean completed = countDown.await(20, TimeUnit.SECONDS);
            if (!completed) {
                DebugLog.warnFormat("Timed out while waiting for encoders to finish");
            }
        } catch (InterruptedException e) {
            DebugLog.logThrowableStatic(e);
        }
    }

    /**
     * If the in-memory recording matches and is unfinished, it is returned. If it matches but is
     * finished, its stored data is deleted. A different one is cancelled and saved only if
     * unfinished or if completed recordings are kept. Next, an unfinished recording on disk with
     * the requested id becomes current, and a finished one is deleted. Otherwise a recording is
     * built from the defaults merged with the request.
     */
    Recording restoreOrCreate(@Nullable RecordingConfig requestedConfig) {
        Recording existing = this.recording;
        if (existing != null) {
            if (existing.matchesConfig(requestedConfig)) {
                if (!existing.isFinished()) {
                    DebugLog.addStringAttributeStatic("recordingSource", "in-memory");
                    return existing;
                } else {
                    existing.cancelPending();
                    DebugLog.addStringAttributeStatic("existingRecording", "in-memory-finished");
                    // Recording is finished but still in memory. Delete it from disk.
                    store.deleteRecording(existing);
                }
            } else {
                DebugLog.addStringAttributeStatic("existingRecording", "in-memory-different");
                existing.cancelPending();
                final boolean persist = !existing.isFinished() || keepCompleted.get();
                DebugLog.addBooleanAttributeStatic("persist", persist);
                if (persist) {
                    store.saveRecording(existing);
                }
            }
        }

        // A null request resolves to the empty id, the same as matchesConfig uses.
        final String requestedId = requestedConfig != null ? requestedConfig.getRecordingId() : "";
        existing = store.loadRecordingById(requestedId);
        if (existing != null) {
            if (!existing.isFinished()) {
                DebugLog.addStringAttributeStatic("recordingSource", "restored");
                this.recording = existing;
                return existing;
            } else {
                DebugLog.addStringAttributeStatic("existingRecording", "restored-finished");
                store.deleteRecording(existing);
            }
        }

        final Recording created = this.config.merge(requestedConfig).createRecording(context);
        DebugLog.addStringAttributeStatic("recordingSource", "new");
        this.recording = created;
        return created;
    }

    /**
     * Frame rate of the recording with the given id, or of a newly created one if none exists.
     */
    public int getFrameRate(@Nullable String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }

        // Goes through createRecording, which neither stores nor makes current any recording it
        // has to build.
        final RecordingConfig config = new RecordingConfig().id(recordingId);
        final Recording recording = createRecording(config);
        return recording.getFrameRate();
    }

    public void setKeepCompleted(boolean keepCompleted) {
        this.keepCompleted.set(keepCompleted);
    }

    public boolean isKeepCompleted() {
        return keepCompleted.get();
    }

    /**
     * Unlike restoreOrCreate, this never changes the current recording or writes to the store. A
     * newly built recording exists only in the returned object.
     */
    @NonNull Recording createRecording(@Nullable RecordingConfig requestedConfig) {
        if (requestedConfig == null) {
            requestedConfig = new RecordingConfig();
        }

        final Recording existing = findRecording(requestedConfig.getRecordingId());
        if (existing != null) {
            return existing;
        }

        final Recording recording = requestedConfig.createRecording(context);
        DebugLog.addStringAttributeStatic("recordingSource", "new");
        return recording;
    }

    /**
     * Keeps the application context, so the manager does not hold on to an activity. The pool is
     * filled here so captures can run immediately.
     */
    public RecordingManager(Context context) {
        DependencyManager dependencies = DependencyManager.getInstance();
        this.context = context.getApplicationContext();
        this.store = dependencies.getRecordingStore();
        this.eventQueue = dependencies.getEventQueue();
        this.idProvider = dependencies.getIdProvider();
        fillTaskPool();
    }

    /**
     * After the frame is captured, the file id is taken and cleared. If one was set, that id's
     * file in every media format is deleted, because those files no longer include the new frame.
     */
    void finishCapture(@Nullable View view, @NonNull Recording recording, boolean lastFrame) {
        recording.captureFrame(view, lastFrame);

        final String fileId = recording.getFileId();
        recording.clearFileId();
        if (fileId == null) {
            return;
        }

        for (MediaFileType format : MediaFileType.values()) {
            File file = format.getMediaFile(context, recording.getRecordingId(), fileId);
            if (!MediaFiles.deleteFile(file)) {
                DebugLog.warnFormat("Unable to delete %s file for recording. Share media may be stale. File path: %s", format.extension,
                        file.getAbsolutePath());
            }
        }
    }

    /**
     * Only this method and getCaptor change the captor. The scale factor is passed through to the
     * chosen captor.
     */
    static void setCaptureMethod(@NonNull Garlador.CaptureMethod captureMethod, double scaleFactor) {
        switch (captureMethod) {
            case VIEW:
                captor = new DefaultViewCapture(scaleFactor);
                break;
            case OPENGLES2:
                captor = new OpenGLScreenCapture(2, scaleFactor);
                break;
            case OPENGLES3:
                captor = new OpenGLScreenCapture(3, scaleFactor);
                break;
        }
    }

    /**
     * With no method chosen, a view-based captor with scale factor 0 is created on first use.
     */
    static ViewCapture getCaptor() {
        if (captor == null) {
            captor = new DefaultViewCapture(0);
        }
        return captor;
    }

    /**
     * A null config resets to a fresh default RecordingConfig, so getConfig never returns null.
     */
    void setConfig(@Nullable RecordingConfig config) {
        this.config = config != null ? config : new RecordingConfig();
    }

    @NonNull RecordingConfig getConfig() {
        return config;
    }
}
