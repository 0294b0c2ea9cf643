/*
 * Ranks the apps that can receive a share. The targets are the activities that take ACTION_SEND
 * of an image, or of an MP4 video when one is shared. Each target has a score that is pushed three
 * days ahead each time the player picks it, so the apps picked lately come first; the scores are
 * kept in the SDK's preferences. Picks and removals are applied on the cache's own thread through
 * pooled tasks, and refresh runs there after start. A refresh drops the scores of apps that are
 * gone; trim drops the scores that have run out.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

class CacheManager {
    private static final String SCORES_KEY = "garlador-share-target-scores";
    private static CacheManager instance;

    final ConcurrentLinkedQueue<CacheRefreshTask> refreshTaskPool = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<PendingValuesTask> pendingValuesTaskPool = new ConcurrentLinkedQueue<>();

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private final Handler handler = MediaFiles.createHandler("ShareTargetCache");
    /**
     * Score of each target key that has been picked, guarded by this object's monitor.
     */
    private final Map<String, Long> scores;

    static synchronized CacheManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new CacheManager(context.getApplicationContext());
        }
        return instance;
    }

    private CacheManager(Context context) {
        this.context = context;
        this.prefs = DependencyManager.getInstance().getPreferences();
        Map<String, Long> stored = gson.fromJson(prefs.getString(SCORES_KEY, "{}"), new LongMapTypeToken().getType());
        this.scores = stored != null ? stored : new HashMap<String, Long>();
        handler.post(obtainRefreshTask(null));
    }

    /**
     * The targets for a share, picked ones first, each ranked by the behavior of its package.
     */
    @NonNull
    List<ShareTarget> getTargets(boolean forceMp4, @NonNull Map<String, Integer> behaviors) {
        Map<String, ScoredEntry> entries = new HashMap<>();
        for (ShareTarget target : queryTargets(forceMp4 ? "video/mp4" : "image/*")) {
            Integer rank = behaviors.get(target.getPackageName());
            if (rank != null) {
                target.setRank(rank);
            }
            entries.put(target.getKey(), target);
        }
        List<ShareTarget> targets = new ArrayList<>();
        for (ScoredEntry entry : new ScoredEntries(entries).getSortedEntries()) {
            targets.add((ShareTarget) entry);
        }
        return targets;
    }

    /**
     * The player picked a target; its score is raised on the cache's thread.
     */
    void onTargetSelected(@NonNull String packageName, @NonNull String activity) {
        PendingValuesTask task = pendingValuesTaskPool.poll();
        if (task == null) {
            task = new PendingValuesTask(this);
        }
        task.setPendingValues(packageName, activity);
        handler.post(task);
    }

    /**
     * A plain chooser offers the media to every app that takes the intent, so each may read it.
     */
    void onSimpleShare(@Nullable Uri media, @NonNull Intent intent) {
        if (media == null) {
            return;
        }
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            context.grantUriPermission(info.activityInfo.packageName, media, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    synchronized void put(@NonNull String packageName, @NonNull String activity) {
        String key = ScoredEntry.joinKey(packageName, activity);
        ScoredEntry entry = new ScoredEntry(activity, null, packageName, 0);
        Long score = scores.get(key);
        if (score != null) {
            entry.setScore(score);
        }
        entry.touch();
        scores.put(key, entry.getScore());
        save();
    }

    synchronized void remove(@NonNull String key) {
        if (scores.remove(key) != null) {
            save();
        }
    }

    /**
     * Drops the scores that have fallen behind the present.
     */
    synchronized void trim() {
        long now = HawkSigner.getNowMs();
        Iterator<Long> it = scores.values().iterator();
        while (it.hasNext()) {
            if (it.next() < now) {
                it.remove();
            }
        }
        save();
    }

    /**
     * Looks the targets up again and removes, on the cache's thread, the scores of those gone.
     */
    void refresh() {
        Set<String> installed = new HashSet<>();
        for (ShareTarget target : queryTargets("image/*")) {
            installed.add(target.getKey());
        }
        for (ShareTarget target : queryTargets("video/mp4")) {
            installed.add(target.getKey());
        }
        List<String> gone = new ArrayList<>();
        synchronized (this) {
            for (String key : scores.keySet()) {
                if (!installed.contains(key)) {
                    gone.add(key);
                }
            }
        }
        for (String key : gone) {
            handler.post(obtainRefreshTask(key));
        }
    }

    @NonNull
    private List<ShareTarget> queryTargets(@NonNull String mimeType) {
        PackageManager pm = context.getPackageManager();
        Intent send = new Intent(Intent.ACTION_SEND).setType(mimeType);
        List<ShareTarget> targets = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(send, 0)) {
            ShareTarget target = new ShareTarget(info.activityInfo.name, info.loadLabel(pm),
                    info.activityInfo.packageName, info.getIconResource());
            // Until the server's behaviors rank it, the type the app takes picks its file: the
            // image (bit 4: fallback, PNG or GIF) or the MP4 (bit 8).
            target.addFlags(mimeType.equals("video/mp4") ? 8 : 4);
            synchronized (this) {
                Long score = scores.get(target.getKey());
                if (score != null) {
                    target.setScore(score);
                }
            }
            targets.add(target);
        }
        return targets;
    }

    private CacheRefreshTask obtainRefreshTask(@Nullable String removal) {
        CacheRefreshTask task = refreshTaskPool.poll();
        if (task == null) {
            task = new CacheRefreshTask(this);
        }
        task.setPendingValue(removal);
        return task;
    }

    private void save() {
        prefs.edit().putString(SCORES_KEY, gson.toJson(scores)).apply();
    }
}
