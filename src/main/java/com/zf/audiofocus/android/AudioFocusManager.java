/*
 * Tracks Android audio focus for the native audio system as a small state machine, and reports
 * every state change to native code on the game thread by the state's ordinal. keepRequestFocus
 * starts a repeating Timer task that retries requesting focus every requestingPeriod milliseconds.
 * Each attempt waits while other music is active, and the task is cancelled once focus is granted.
 * The AudioManager callback and the timer task share one lock with the public methods, so state
 * changes are serialized. A permanent loss while holding focus restarts the retry loop, and
 * abandonFocus stops everything and returns to NO_FOCUS.
 */
package com.zf.audiofocus.android;

import services.GameServices;

import android.content.Context;
import android.media.AudioManager;

import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.threads.ThreadManager;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;

public class AudioFocusManager {
    private static final String TAG = "AudioFocusManager";
    /**
     * Native code receives these values by ordinal, so reordering the constants changes what
     * native sees.
     */
    public enum FocusState {
        NO_FOCUS,
        REQUESTING_FOCUS,
        HAS_FOCUS,
        NO_FOCUS_TRANSIENT,
        NO_FOCUS_TRANSIENT_CAN_DUCK
    }

    enum RequestReason {
        MANUAL,
        AFTER_LOSS,
        AFTER_INTERVAL_CHANGING,
    }

    private FocusState focusState;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusChangeListener;
    private int requestingPeriod;
    private Timer timer;
    private TimerTask requestTask;
    private long nativeHandle;
    /**
     * Guards focusState, requestTask and requestingPeriod across the caller thread, the
     * AudioManager callback and the Timer thread.
     */
    private final Object lock = new Object();

    public AudioFocusManager(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        GameServices.getInstance()
                .getEventBus()
                .register(this);
        audioManager = (AudioManager) GameServices.getInstance().getActivity().getSystemService(Context.AUDIO_SERVICE);
        focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                synchronized (lock) {
                    handleFocusChange(focusChange);
                }
            }
        };
        focusState = FocusState.NO_FOCUS;
        requestingPeriod = 0;
    }

    private void handleFocusChange(int focusChange) {
        FocusState newState;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                newState = FocusState.HAS_FOCUS;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss does not set a state here. It restarts the retry loop, which
                // moves HAS_FOCUS to REQUESTING_FOCUS, and is ignored in any other state.
                scheduleFocusRequest(RequestReason.AFTER_LOSS);
                return;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                newState = FocusState.NO_FOCUS_TRANSIENT;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                newState = FocusState.NO_FOCUS_TRANSIENT_CAN_DUCK;
                break;
            default:
                return;
        }
        setFocusState(newState);
    }

    private boolean tryRequestFocus() {
        // Because the state is set first, canRequestFocus's state check passes. A failed attempt
        // leaves the state at REQUESTING_FOCUS with the periodic task still scheduled for the next
        // retry.
        setFocusState(FocusState.REQUESTING_FOCUS);
        if (!canRequestFocus()) {
            return false;
        }
        int result = audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            return false;
        }
        if (requestTask != null) {
            requestTask.cancel();
            requestTask = null;
        }
        setFocusState(FocusState.HAS_FOCUS);
        return true;
    }

    private boolean canRequestFocus() {
        if (focusState != FocusState.REQUESTING_FOCUS) {
            return false;
        }
        // Focus is not requested while other music is playing. Retries wait until that music
        // stops.
        if (audioManager.isMusicActive()) {
            return false;
        }
        return true;
    }

    private void scheduleFocusRequest(RequestReason reason) {
        // Only three transitions start a request loop: manual from NO_FOCUS, a loss from
        // HAS_FOCUS, and a period change while REQUESTING_FOCUS. Any other combination is ignored.
        boolean manualStart = (reason == RequestReason.MANUAL) && (focusState == FocusState.NO_FOCUS);
        boolean afterLoss = (reason == RequestReason.AFTER_LOSS) && (focusState == FocusState.HAS_FOCUS);
        boolean periodChanged = (reason == RequestReason.AFTER_INTERVAL_CHANGING) && (focusState == FocusState.REQUESTING_FOCUS);
        if (!(manualStart || afterLoss || periodChanged)) {
            return;
        }
        setFocusState(FocusState.REQUESTING_FOCUS);
        requestTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (lock) {
                    tryRequestFocus();
                }
            }
        };

        if (timer == null) {
            timer = new Timer();
        }
        // A manual request tries at once, while the other reasons wait one period. Timer.schedule
        // rejects a period of zero or less, and requestingPeriod starts at 0, so a positive period
        // must be set first. For example, with a period of 500 after a loss, attempts run at 500,
        // 1000, 1500 ms and so on.
        int delay = manualStart ? 0 : requestingPeriod;
        timer.schedule(requestTask, delay, requestingPeriod);
    }

    private void setFocusState(FocusState newState) {
        // Repeated states are not reported, so native sees only real transitions.
        if (focusState == newState) {
            return;
        }
        focusState = newState;
        ZLog.infoTagged(TAG, "Audio focus state changed: " + focusState);
        ThreadManager threadManager = GameServices.getInstance().get(ThreadManager.class);
        if (threadManager == null) {
            ZLog.errorTaggedAlt(TAG, "Couldn't report about new state: thread manager is absent.");
            return;
        }
        threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // nativeHandle is read when the task runs, so a report queued after cleanup passes
                // 0.
                onStateChanged(nativeHandle, newState.ordinal());
            }
        });

    }

    private native void onStateChanged(long nativeHandle, int newState);

    public void keepRequestFocus() {
        synchronized (lock) {
            scheduleFocusRequest(RequestReason.MANUAL);
        }
    }

    public void setRequestingPeriod(int milliseconds) {
        synchronized (lock) {
            requestingPeriod = milliseconds;
            if (focusState != FocusState.REQUESTING_FOCUS) {
                return;
            }
            // The running loop is replaced so that the next attempt uses the new period.
            requestTask.cancel();
            scheduleFocusRequest(RequestReason.AFTER_INTERVAL_CHANGING);
        }
    }

    public void abandonFocus() {
        synchronized (lock) {
            // In NO_FOCUS nothing is held or pending, so only the state update below applies.
            switch (focusState) {
                case REQUESTING_FOCUS:
                    requestTask.cancel();
                    requestTask = null;
                    break;
                case HAS_FOCUS:
                case NO_FOCUS_TRANSIENT:
                case NO_FOCUS_TRANSIENT_CAN_DUCK:
                    audioManager.abandonAudioFocus(focusChangeListener);
                    break;
            }
            setFocusState(FocusState.NO_FOCUS);
        }
    }

    public void cleanup() {
        // Focus is given up and the retry timer stopped, so nothing runs on for a dead manager.
        abandonFocus();
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        // Clearing the handle makes later native reports pass 0 instead of the old handle.
        nativeHandle = 0;
        GameServices.getInstance()
                .getEventBus()
                .unregister(this);
    }

    public FocusState getState() {
        synchronized (lock) {
            return focusState;
        }
    }

    public int getStateOrdinal() {
        return getState().ordinal();
    }

    @Subscribe
    public void onActivityDestroy(GameActivityOnDestroyCalled event) {
        // Stops receiving bus events once the game activity is destroyed, which is the same
        // unregistration that cleanup performs.
        GameServices.getInstance()
                .getEventBus()
                .unregister(this);
    }
}
