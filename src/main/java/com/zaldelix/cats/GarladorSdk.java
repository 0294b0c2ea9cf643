/*
 * Bridges native game code to the Garlador sharing and GIF-recording SDK. A static startup hook
 * registers an SDK event listener that turns share-opened events into ShareEvent records. Each
 * record is dispatched at once to the instance registered in GameServices, or queued in
 * pendingEvents until the constructor registers an instance and drains the queue. Instance methods
 * called from native code mostly post their work to the activity's UI thread and look up the SDK
 * singleton each time, skipping the call when it is null. Results reach native code through
 * handleEvent and handleRemoteState, using the handle given to the constructor.
 */
package com.zaldelix.cats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import services.GameServices;

import co.garlador.garlador.EventListener;
import co.garlador.garlador.GifColorTable;
import co.garlador.garlador.GifImageView;
import co.garlador.garlador.LinkClickedEvent;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;
import co.garlador.garlador.ReceivedShareOpenedEvent;
import co.garlador.garlador.SentShareOpenedEvent;
import co.garlador.garlador.Share;
import co.garlador.garlador.ShareConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

class GarladorSdk {
    static final String TAG = "GarladorSDKJava";
    // Events received before an SDK instance is registered are queued here.
    private static List<ShareEvent> pendingEvents = new Vector<ShareEvent>();
    /**
     * Held while the constructor drains pendingEvents and while linkClicked relaunches the
     * activity.
     */
    private static final Object lock = new Object();
    /**
     * Handle passed back on every handleEvent and handleRemoteState call.
     */
    private long nativeHandle;
    private Activity activity;
    private GLSurfaceView surfaceView;
    /**
     * Current GIF preview view, null when none exists; only read or written inside UI-thread
     * runnables.
     */
    private GifImageView preview;
    private RelativeLayout container;
    /**
     * buildShareData reads this inside the share runnable, so a change applies to shares whose
     * runnable runs after it.
     */
    private boolean referralEnabled = false;
    private static boolean chromeOsDevice = false;

    private native void handleEvent(long nativeHandle, String url, boolean firstSession);
    private native void handleRemoteState(long nativeHandle, boolean sharedPrograms, boolean receivedPrograms);

    /**
     * Gate checked by onApplicationCreate, the constructor, hidePreview and showPreview; the shown
     * body returns false, so each of them returns before touching the SDK.
     */
    public static boolean isAvailable() {
        return false;
    }

    private static boolean isCheetsBuild() {
        String device = Build.DEVICE;
        // Matches device names ending in "_cheets" or starting with "cheets_", with at least one
        // character on the other side; a null name counts as no match.
        return device != null && device.matches(".+_cheets|cheets_.+");
    }

    /**
     * True when the package manager reports an ARC feature or the build device name matches the
     * cheets pattern; both checks always run.
     */
    public static boolean isChromeOsDevice(Activity activity) {
        boolean isArcDevice = isArcDevice(activity);
        boolean cheetsBuild = isCheetsBuild();
        return isArcDevice || cheetsBuild;
    }

    /**
     * Builds the custom data attached to a share: "source" is "game" for presentShare and "store"
     * for presentShareImage, and "referral" is "t" after setReferralEnabled(true), otherwise "g".
     */
    private Map<String, Object> buildShareData(boolean fromGame) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("source", fromGame ? "game" : "store");
        data.put("referral", referralEnabled ? "t" : "g");
        return data;
    }

    /**
     * Receive-side events go to native code one by one; sent-side events are only folded into two
     * flags and reported once after the loop. For example, [SENT first, SENT repeat, RECEIVED "x"
     * first] gives handleEvent(handle, "x", true), then handleRemoteState(handle, true, true).
     * LINK_CLICKED matches no case and is dropped, and an empty list makes no native call.
     */
    private void dispatchEvents(List<ShareEvent> shareEvents) {
        boolean sentFirst = false;
        boolean sentRepeat = false;
        for (final ShareEvent shareEvent : shareEvents) {
            switch (shareEvent.type) {
                case SENT_SHARE_OPENED:
                    if (shareEvent.firstSession) {
                        sentFirst = true;
                    } else {
                        sentRepeat = true;
                    }
                    break;
                case RECEIVED_SHARE_OPENED:
                    this.handleEvent(this.nativeHandle, shareEvent.url, shareEvent.firstSession);
                    break;
            }
        }

        // Skipped when no sent-side event was seen, so handleRemoteState is never called with both
        // flags false.
        if (sentFirst || sentRepeat) {
            this.handleRemoteState(this.nativeHandle, sentFirst, sentRepeat);
        }

    }

    /**
     * Starts the SDK on AsyncTask's executor, so the Application's onCreate is not blocked by it.
     */
    public static void onApplicationCreate(final Application application) {
        if (!GarladorSdk.isAvailable()) {
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Garlador.start(application, "q1ZCkVCyUkpOLClW0lGCKAEpAClT8ssqSsnMy47KNyoMDvN3zwjyM3JHUqVUWhzgXJCT4l8Sme+SZBZk6uGZ4q5UWwsA", new GarladorConfig().eventListener(new EventListener() {
                    @Override
                    public void linkClicked(@NonNull LinkClickedEvent event) {
                        Log.d(TAG, "Got event: " + event);
                        // Holding the lock keeps the relaunch from overlapping the constructor's
                        // drain of pendingEvents.
                        synchronized (GarladorSdk.lock) {
                            startGameActivity(application);
                        }
                    }

                    @Override
                    public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event) {
                        Log.d(TAG, "Got event: " + event);

                        Share share = event.getShare();
                        // The URL is chosen in order: the share's custom "url" data entry, then
                        // the share's own URL, then an empty string. This way url is never null
                        // when queued or dispatched.
                        String url = null;
                        if (share != null) {
                            Object dataUrl = share.getData().get("url");
                            if (dataUrl != null) {
                                url = dataUrl.toString();
                            }
                        }
                        if (url == null && share != null) {
                            url = share.getUrl().toString();
                        }
                        if (url == null) {
                            url = "";
                        }
                        final ShareEvent shareEvent = new ShareEvent(ShareEventType.RECEIVED_SHARE_OPENED, event.isFirstSession(), url);
                        // Looked up and queued under the lock that the constructor drains under,
                        // so an event is either queued before the drain or dispatched after it.
                        synchronized (GarladorSdk.lock) {
                            // A null result means no GarladorSdk instance is registered yet, so the
                            // event is queued below instead of dispatched.
                            GarladorSdk garladorSdk = GameServices.getInstance().get(GarladorSdk.class);
                            if (garladorSdk == null) {
                                pendingEvents.add(shareEvent);
                            } else {
                                // Wrapping the single event in a list reuses dispatchEvents, so it is
                                // reported exactly as a queued one would be.
                                Vector<ShareEvent> singleEvent = new Vector<ShareEvent>();
                                singleEvent.add(shareEvent);
                                garladorSdk.dispatchEvents(singleEvent);
                            }
                        }
                    }

                    @Override
                    public void sentShareOpened(@NonNull SentShareOpenedEvent event) {
                        Log.d(TAG, "Got event: " + event);

                        // Sent-side events carry no URL; only their first-session flag reaches
                        // native code, through handleRemoteState.
                        final ShareEvent shareEvent = new ShareEvent(ShareEventType.SENT_SHARE_OPENED, event.isFirstSession(), "");
                        synchronized (GarladorSdk.lock) {
                            GarladorSdk garladorSdk = GameServices.getInstance().get(GarladorSdk.class);
                            if (garladorSdk == null) {
                                pendingEvents.add(shareEvent);
                            } else {
                                Vector<ShareEvent> singleEvent = new Vector<ShareEvent>();
                                singleEvent.add(shareEvent);
                                garladorSdk.dispatchEvents(singleEvent);
                            }
                        }
                    }

                    @Override
                    public void shareCompleted() {
                        Log.d(TAG, "shareCompleted");
                    }

                    @Override
                    public void shareDismissed() {
                        Log.d(TAG, "shareDismissed");
                    }

                    @Override
                    public void sharePossiblyCompleted() {
                        Log.d(TAG, "sharePossiblyCompleted");
                    }
                }));
                // After start, sets a dynamic GIF colour table and a fallback image asset for
                // shares; both are skipped if start left no instance.
                Garlador garlador = Garlador.getInstance();
                if (garlador != null) {
                    garlador.setGifColorTable(GifColorTable.DYNAMIC);
                    garlador.getDefaultShareConfig().fallbackImageAsset("sharing/sharing.png");
                }
            }
        });

    }

    /**
     * Checks for either of two ARC system features through the application context's
     * PackageManager.
     */
    private static boolean isArcDevice(Activity activity) {
        PackageManager packageManager = activity.getApplicationContext().getPackageManager();
        return packageManager.hasSystemFeature("org.chromium.arc")
                || packageManager.hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * Display size from getRealSize, without window decorations subtracted; showPreview scales its
     * fractions against it.
     */
    private Point getRealScreenSize() {
        Point outputPoint = new Point();
        this.activity.getWindowManager()
                .getDefaultDisplay()
                .getRealSize(outputPoint);
        return outputPoint;
    }

    /**
     * NEW_TASK is needed because the start comes from an application context rather than an
     * activity; SINGLE_TOP reuses a CATSActivity already on top instead of stacking another.
     */
    private static void startGameActivity(Application application) {
        Context context = application.getApplicationContext();
        Intent intent = new Intent(context, CATSActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Stores the handle, computes chromeOsDevice and caches the activity, GL surface and layout
     * container from GameServices, so the methods that post to the UI thread work either way; then
     * it stops if the SDK is unavailable. Otherwise it registers itself, then drains pendingEvents
     * under the lock. Because it registers before draining, listener events arriving after
     * registration go straight to dispatchEvents instead of the queue.
     */
    public GarladorSdk(long nativeHandle) {
        this.nativeHandle = nativeHandle;

        chromeOsDevice = isChromeOsDevice(GameServices.getInstance().getActivity());
        this.activity = GameServices.getInstance().getActivity();
        this.surfaceView = GameServices.getInstance().get(GLSurfaceView.class);
        this.container = GameServices.getInstance().get(RelativeLayout.class);
        if (!GarladorSdk.isAvailable()) {
            return;
        }
        GameServices.getInstance().put(GarladorSdk.class, this);
        synchronized (GarladorSdk.lock) {
            this.dispatchEvents(GarladorSdk.pendingEvents);
            GarladorSdk.pendingEvents.clear();
        }
    }

    /**
     * Posts a frame capture of the cached GL surface to the UI thread; the SDK instance is looked
     * up when the runnable runs.
     */
    public void captureFrame() {
        Log.d(TAG, "captureFrame()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Garlador garlador = Garlador.getInstance();
                if (garlador != null) {
                    garlador.captureFrame(GarladorSdk.this.surfaceView);
                }
            }
        });
    }

    /**
     * Unregisters this instance, so later listener events are queued in pendingEvents again.
     */
    public void cleanup() {
        GameServices.getInstance().put(GarladorSdk.class, null);
    }

    /**
     * Stops and destroys the preview, detaches it from any parent and clears the field. After
     * that, pause and resume do nothing and showPreview can build a new preview.
     */
    public void hidePreview() {
        Log.d(TAG, "hidePreview()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!GarladorSdk.isAvailable()) {
                    return;
                }
                if (GarladorSdk.this.preview != null) {
                    GarladorSdk.this.preview.stop();
                    GarladorSdk.this.preview.destroy();
                    ViewGroup parent = (ViewGroup) GarladorSdk.this.preview.getParent();
                    if (parent != null)
                        parent.removeView(GarladorSdk.this.preview);
                    GarladorSdk.this.preview = null;
                }
            }
        });
    }

    /**
     * Runs on the calling thread, unlike most methods here; it selects OpenGL ES 3 capture and
     * initialises the SDK's render-thread support.
     */
    public void init() {
        Log.d(TAG, "init()");

        Garlador garlador = Garlador.getInstance();
        if (garlador == null) {
            return;
        }
        garlador.setCaptureMethod(Garlador.CaptureMethod.OPENGLES3);
        Garlador.initRenderThread();

    }

    public void notifyRenderComplete() {
        Garlador.notifyRenderComplete();
    }

    /**
     * Hides the preview without releasing it; resumePreview makes it visible again.
     */
    public void pausePreview() {
        Log.d(TAG, "pausePreview()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GarladorSdk.this.preview != null) {
                    GarladorSdk.this.preview.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * The URL string is parsed inside the runnable and shared with "source" set to "game".
     */
    public void presentShare(final String url) {
        Log.d(TAG, "presentShare()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Garlador garlador = Garlador.getInstance();
                if (garlador == null) {
                    return;
                }
                garlador.share(GarladorSdk.this.activity, new ShareConfig()
                        .url(Uri.parse(url))
                        .data(buildShareData(true)));
            }
        });
    }

    public void presentShareImage(final String url) {
        Log.d(TAG, "presentShareImage()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Garlador garlador = Garlador.getInstance();
                if (garlador == null) {
                    return;
                } else {
                    // deleteRecording(null) is called before the share is built; the share carries
                    // "source" set to "store".
                    garlador.deleteRecording(null);
                }
                garlador.share(GarladorSdk.this.activity, new ShareConfig()
                        .url(Uri.parse(url))
                        .data(buildShareData(false)));
            }
        });
    }

    public void requestEvents() {
        Garlador garlador = Garlador.getInstance();
        if (garlador == null) {
            return;
        }
        garlador.getShares(new Garlador.ShareCallback() {
            @Override
            public void shares(@NonNull List<Share> shares) {

            }
        });
    }

    public void resumePreview() {
        Log.d(TAG, "resumePreview()");

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GarladorSdk.this.preview != null) {
                    GarladorSdk.this.preview.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void setDebug(boolean enable) {
        Log.d(TAG, String.format("setDebug(%s)", enable ? "true" : "false"));
        Garlador.setDebug(enable);
    }

    /**
     * The value is applied to the default recording config on the UI thread, so it affects
     * recordings started after the runnable runs.
     */
    public void setFrameRate(final int frameRate) {
        Log.d(TAG, String.format("setFrameRate(%d)", frameRate));
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Garlador garlador = Garlador.getInstance();
                if (garlador == null) {
                    return;
                }
                garlador.getDefaultRecordingConfig().frameRate(frameRate);
            }
        });
    }

    /**
     * The delay is in milliseconds and is passed unchanged to the default recording config.
     */
    public void setLastFrameDelay(final int lastFrameDelayMillis) {
        Log.d(TAG, String.format("setLastFrameDelay(%d)", lastFrameDelayMillis));
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Garlador garlador = Garlador.getInstance();
                if (garlador == null) {
                    return;
                }
                garlador.getDefaultRecordingConfig().lastFrameDelay(lastFrameDelayMillis);
            }
        });
    }

    public void setMaxFrames(final int maxFrames) {
        Log.d(TAG, String.format("setMaxFrames(%d)", maxFrames));
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Garlador garlador = Garlador.getInstance();
                if (garlador == null) {
                    return;
                }
                garlador.getDefaultRecordingConfig().maxFrames(maxFrames);
            }
        });
    }

    /**
     * The playback rate is set apart from the capture rate that setFrameRate sets.
     */
    public void setPlaybackFrameRate(final int frameRate) {
        Log.d(TAG, String.format("setPlaybackFrameRate(%d)", frameRate));
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Garlador garlador = Garlador.getInstance();
                if (garlador == null) {
                    return;
                }
                garlador.getDefaultRecordingConfig().playbackFrameRate(frameRate);
            }
        });
    }

    /**
     * Not posted to the UI thread; the share runnables read the field when they run.
     */
    public void setReferralEnabled(boolean enable) {
        this.referralEnabled = enable;
    }

    public void setSharingText(final String sharingText) {
        Log.d(TAG, String.format("setSharingText('%s')", sharingText));
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Garlador garlador = Garlador.getInstance();
                if (garlador == null) {
                    return;
                }
                garlador.getDefaultShareConfig().message(sharingText);
            }
        });
    }

    // Position and size are fractions of the real screen size.
    public void showPreview(final float x, final float y, final float width, final float height) {
        Log.d(TAG, String.format("showPreview(%f, %f, %f, %f)", x, y, width, height));
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!GarladorSdk.isAvailable()) {
                    return;
                }
                // A preview still shown goes first; on the UI thread this runs at once.
                hidePreview();
                // An OutOfMemoryError while building the preview is caught and handled like a
                // missing preview.
                try {
                    Garlador garlador = Garlador.getInstance();
                    if (garlador != null)
                        GarladorSdk.this.preview = garlador.renderPreviewOfGif();
                } catch (OutOfMemoryError exception) {
                    GarladorSdk.this.preview = null;
                    exception.printStackTrace();
                }
                if (GarladorSdk.this.preview != null) {
                    Log.d(TAG, String.format("Preview contains %d frames", GarladorSdk.this.preview.getNumberOfFrames()));
                }
                // A preview with zero frames is discarded too, so the field stays non-null only
                // when there are frames to play.
                if (GarladorSdk.this.preview == null || GarladorSdk.this.preview.getNumberOfFrames() < 1) {
                    Log.e(TAG, "Failed to create GIF preview");
                    GarladorSdk.this.preview = null;
                    return;
                }
                GarladorSdk.this.preview.setScaleType(ImageView.ScaleType.FIT_XY);
                // The preview is added to the container with default params; the params set below
                // replace them.
                GarladorSdk.this.container.addView(GarladorSdk.this.preview);
                GarladorSdk.this.preview.start();

                Point screenSize = GarladorSdk.this.getRealScreenSize();
                int screenWidth = screenSize.x;
                int screenHeight = screenSize.y;
                // Fractions scale the real screen size and truncate toward zero. On a 1080x1920
                // screen, x=0.1, y=0.2, width=0.5 and height=0.25 give a 540x480 box with left
                // margin 108 and top margin 384.
                int boxWidth = (int) (screenWidth * width);
                int boxHeight = (int) (screenHeight * height);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(boxWidth, boxHeight);
                layoutParams.leftMargin = (int) (screenWidth * x);
                layoutParams.topMargin = (int) (screenHeight * y);
                GarladorSdk.this.preview.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Recording captures from the cached GL surface until stopRecording is called.
     */
    public void startRecording() {
        Log.d(TAG, "startRecording()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Garlador garlador = Garlador.getInstance();
                if (garlador != null) {
                    garlador.startRecording(GarladorSdk.this.surfaceView);
                }
            }
        });
    }

    public void stopRecording() {
        Log.d(TAG, "stopRecording()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Garlador garlador = Garlador.getInstance();
                if (garlador != null) {
                    garlador.stopRecording();
                }
            }
        });
    }

    public void submitDebugData() {
        Garlador.submitDebugData("");
    }

    /**
     * LINK_CLICKED has no case in dispatchEvents, and no ShareEvent of that type is created in
     * this class.
     */
    enum ShareEventType {
        RECEIVED_SHARE_OPENED,
        SENT_SHARE_OPENED,
        LINK_CLICKED,
    }

    /**
     * Holder that the listener queues or dispatches; url is empty for sent-side events and never
     * null for received ones.
     */
    static class ShareEvent {
        public ShareEventType type;
        public boolean firstSession;
        public String url;

        public ShareEvent(ShareEventType type, boolean firstSession, String url) {
            this.type = type;
            this.firstSession = firstSession;
            this.url = url;
        }
    }

}
