/*
 * Process-wide registry that lazily creates and hands out the SDK's shared services. initialize
 * must run once with a context before getInstance is called. Each getter builds its service on
 * first use under its own lock, so creating one service never blocks another. ApiClient is the
 * exception: only createApiClient builds it, and getApiClient throws until then. That also makes
 * getEventQueue fail before then, because the EventQueue constructor fetches the ApiClient from
 * this registry.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

class DependencyManager {
    /**
     * Guarded by the class monitor through the static synchronized initialize and getInstance.
     */
    private static DependencyManager instance;
    /**
     * One lock per service field, and each getter holds only its own lock, except that EventQueue
     * creation runs under eventQueueLock and takes gsonLock and apiClientLock inside it.
     */
    private final Object apiClientLock = new Object();
    private final Object cacheManagerLock = new Object();
    private final Object eventQueueLock = new Object();
    private final Object gsonLock = new Object();
    private final Object recordingManagerLock = new Object();
    private final Object sharingManagerLock = new Object();
    private final Object referralCodeStoreLock = new Object();
    private final Object sessionTrackerLock = new Object();
    private final Object idProviderLock = new Object();
    private final Object sharedPreferencesLock = new Object();
    private final Object shareServiceLock = new Object();
    private final Object bitmapFrameIOLock = new Object();
    private final Object recordingStoreLock = new Object();

    private SessionTracker sessionTracker;

    private ApiClient apiClient;

    private final Context context;
    private CacheManager cacheManager;
    private EventQueue eventQueue;
    private SharingManager sharingManager;
    private ReferralCodeStore referralCodeStore;
    private RecordingStore recordingStore;
    private Gson gson;
    private ShareService shareService;
    private IdProvider idProvider;
    private SharedPreferences sharedPreferences;
    private BitmapFrameIO bitmapFrameIO;
    private RecordingManager recordingManager;

    @NonNull
    ApiClient createApiClient(@NonNull AppConfig appConfig, @NonNull DeviceId deviceId, @NonNull String baseUrl,
                              @NonNull String packageName, @NonNull String versionName, @Nullable String userAgent, @Nullable String sdkName) {
        // Only the first call's arguments are used; later calls return the existing client and
        // ignore theirs. The client's HTTP cache goes in Garlador/http under the app cache
        // directory.
        synchronized (apiClientLock) {
            if (apiClient == null) {
                File rootDir = new File(context.getCacheDir(), "Garlador");
                File cacheDir = new File(rootDir, "http");
                apiClient = new ApiClient(appConfig, deviceId, baseUrl, packageName, versionName, userAgent, sdkName, cacheDir);
            }
            return apiClient;
        }
    }

    /**
     * As with createApiClient, context and uri are used only by the first call.
     */
    @NonNull
    SessionTracker getSessionTracker(@NonNull Context context,  @NonNull Uri uri) {
        synchronized (sessionTrackerLock) {
            if (sessionTracker == null) {
                sessionTracker = new SessionTracker(context, uri);
            }
            return sessionTracker;
        }
    }

    /**
     * Throws a RuntimeException rather than creating an instance, since no context is available
     * here.
     */
    @NonNull
    static synchronized DependencyManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("The DependencyManager must be initialized with a context");
        }
        return instance;
    }

    /**
     * The context from the first call is kept for the process; later calls return the same
     * instance whatever context they pass.
     */
    @NonNull
    static synchronized DependencyManager initialize(Context context) {
        if (instance == null) {
            instance = new DependencyManager(context);
        }
        return instance;
    }

    private DependencyManager(Context context) {
        this.context = context;
    }

    /**
     * Throws IllegalStateException until createApiClient has run.
     */
    @NonNull
    ApiClient getApiClient() {
        synchronized (apiClientLock) {
            if (apiClient == null) {
                throw new IllegalStateException("APIClient is null!");
            } else {
                return apiClient;
            }
        }
    }

    @NonNull
    RecordingStore getRecordingStore() {
        synchronized (recordingStoreLock) {
            if (recordingStore == null) {
                recordingStore = new RecordingStore(context);
            }
            return recordingStore;
        }
    }

    @NonNull
    ReferralCodeStore getReferralCodeStore() {
        synchronized (referralCodeStoreLock) {
            if (referralCodeStore == null) {
                referralCodeStore = new ReferralCodeStore();
            }
            return referralCodeStore;
        }
    }

    @NonNull
    IdProvider getIdProvider() {
        synchronized (idProviderLock) {
            if (idProvider == null) {
                idProvider = new RandomIdProvider();
            }
            return idProvider;
        }
    }

    @NonNull
    SharedPreferences getPreferences() {
        synchronized (sharedPreferencesLock) {
            if (sharedPreferences == null) {
                // Opened once in MODE_PRIVATE and then reused for the process.
                sharedPreferences = context.getSharedPreferences("garlador-shared-preferences", Context.MODE_PRIVATE);
            }
            return sharedPreferences;
        }
    }

    @NonNull
    CacheManager getCacheManager() {
        synchronized (cacheManagerLock) {
            if (cacheManager == null) {
                // Delegates to CacheManager.getInstance rather than calling a constructor, so the
                // instance comes from CacheManager itself.
                cacheManager = CacheManager.getInstance(context);
            }
            return cacheManager;
        }
    }

    @NonNull
    ShareService getShareService() {
        synchronized (shareServiceLock) {
            if (shareService == null) {
                shareService = new ShareService();
            }
            return shareService;
        }
    }

    @NonNull
    EventQueue getEventQueue() {
        synchronized (eventQueueLock) {
            if (eventQueue == null) {
                // Requires createApiClient to have run: the constructor calls getGson and
                // getApiClient and registers the queue as the client's requeue handler.
                eventQueue = new EventQueue(context);
            }
            return eventQueue;
        }
    }

    @NonNull
    SharingManager getSharingManager() {
        synchronized (sharingManagerLock) {
            if (sharingManager == null) {
                sharingManager = new SharingManager(context);
            }
            return sharingManager;
        }
    }

    @NonNull
    BitmapFrameIO getBitmapFrameIO() {
        synchronized (bitmapFrameIOLock) {
            if (bitmapFrameIO == null) {
                bitmapFrameIO = new BitmapFrameIO();
            }
            return bitmapFrameIO;
        }
    }

    @NonNull
    Gson getGson() {
        synchronized (gsonLock) {
            if (gson == null) {
                // Built once with all custom adapters, so every component that serializes dates,
                // URIs, shares, recordings, overlays or timed actions through this Gson uses the
                // same rules; the BaseOverflowStrategy serializer gets the stored context.
                gson = new GsonBuilder()
                        .registerTypeAdapterFactory(new DateTypeAdapterFactory())
                        .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                        .registerTypeAdapter(RingBuffer.class, new RingBufferSerializer())
                        .registerTypeAdapter(Share.class, new ShareSerializer())
                        .registerTypeAdapter(NotificationEvent.class, new NotificationEventDeserializer())
                        .registerTypeAdapter(Recording.class, new RecordingSerializer())
                        .registerTypeAdapter(FrameOverlay.class, new FrameOverlay.Serializer())
                        .registerTypeAdapter(BaseOverflowStrategy.class, new BaseOverflowStrategy.Serializer(context))
                        .registerTypeAdapter(TimedAction.class, new InstrumentedActionSerializer()).create();
            }
            return gson;
        }
    }

    @NonNull
    RecordingManager getRecordingManager() {
        synchronized (recordingManagerLock) {
            if (recordingManager == null) {
                recordingManager = new RecordingManager(context);
            }
            return recordingManager;
        }
    }
}
