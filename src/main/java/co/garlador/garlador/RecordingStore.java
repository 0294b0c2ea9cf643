/*
 * Persists recordings as JSON through Gson, in a per-id state file located by MediaFiles. Loading
 * returns null for a missing or unreadable file and attaches the current global captor to the
 * loaded recording. Deleting removes the recording's cache file or directory recursively.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Responsible for storing state for a collection of recordings and retrieving them again.
 */
class RecordingStore {
    private final Context context;
    private final Gson gson;

    public RecordingStore(Context context) {
        this.context = context.getApplicationContext();
        this.gson = DependencyManager.getInstance().getGson();
    }

    @Nullable
    public Recording loadRecordingById(String recordingId) {
        return readRecordingFile(MediaFiles.getRecordingStateFile(context, recordingId));
    }

    public void saveRecording(Recording recording) {
        // Gson skips static and transient fields, so the captor, FPS counter and lock are not
        // written.
        final String json = gson.toJson(recording);
        final File stateFile = MediaFiles.getRecordingStateFile(context, recording.getRecordingId());

        OutputStreamWriter writer = null;
        try {
            writer = MediaFiles.openUtf8Writer(stateFile);
            writer.write(json);
            writer.flush();
        } catch (IOException e) {
            DebugLog.debugFormat("Failed to save state of recording '%s' to disk: %s", recording.getRecordingId(), DebugLog.stackTraceToString(e));
        } finally {
            MediaFiles.closeQuietly(writer);
        }
    }

    @Nullable
    public Recording readRecordingFile(File file) {
        InputStreamReader in = null;
        try {
            // A missing file is treated as "no such recording", not as an error.
            if (!file.exists()) {
                return null;
            }
            in = MediaFiles.openUtf8Reader(file);
            final JsonReader reader = gson.newJsonReader(in);
            Recording r = gson.fromJson(reader, Recording.class);
            // The captor is transient and absent after deserialization, so one must be attached
            // before the recording can capture.
            r.setCaptor(RecordingManager.getCaptor());
            in.close();
            reader.close();
            return r;
        } catch (Exception t) {
            DebugLog.debugFormat("Got exception when deserializing recording, ignoring: %s", t.toString());
            return null;
        } finally {
            // Also closes the file when reading or attaching the captor threw.
            MediaFiles.closeQuietly(in);
        }
    }

    public void deleteRecording(Recording recording) {
        deleteRecordingById(recording.getRecordingId());
    }

    /**
     * Removes the recording's cache file recursively.
     */
    public void deleteRecordingById(@NonNull String recordingId) {
        final File cacheFile = MediaFiles.getRecordingDir(context, recordingId);
        MediaFiles.deleteRecursively(cacheFile);
    }
}
