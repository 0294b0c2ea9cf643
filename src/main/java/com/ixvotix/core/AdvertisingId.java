/*
 * Provides the advertising id that ad code uses and keeps it cached. After a
 * DelayedGAIDUpdateStarted event, it reads the Google advertising id and the limit-ad-tracking
 * flag by reflection on the ad scheduler threads. If no id has been cached fifteen seconds later,
 * it falls back to a random UUID kept in the activity's private preferences. Each change is sent
 * as an Updated event on the ad event bus. Once the delayed update has begun, every activity
 * resume starts another read. A flag guarded by this object's monitor stops two reads from running
 * at once.
 */
package com.ixvotix.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import services.GameServices;

public class AdvertisingId {

	public AdvertisingId(final ZAdContext zadContext) {
		m_zadContext = zadContext;
		GameServices.getInstance().getEventBus().register(this);
	}

	/**
	 * Returns null until either a Google advertising id or the locally generated fallback has been
	 * cached.
	 */
	public String get() { return m_cachedAdvertisingId; }

	public boolean isAdTrackingLimited() { return m_cachedAdTrackingLimited; }

	/**
	 * Event sent on the ad event bus whenever the cached id or tracking flag changes; as an inner
	 * class, each instance also holds a reference to its AdvertisingId.
	 */
	public class Updated {
		public final String newAdvertisingId;
		public final boolean isAdTrackingLimited;

		public Updated(final String newAdvertisingId, final boolean isAdTrackingLimited) {
			this.newAdvertisingId = newAdvertisingId;
			this.isAdTrackingLimited = isAdTrackingLimited;
		}
	}

	/**
	 * Returns the id saved in the activity's private preferences, or creates a random UUID, saves
	 * it with apply and returns it, so later calls read the same value back. Without an activity
	 * it returns an empty string and saves nothing.
	 */
	private String getZadUniqueId() {
		Activity activity = GameServices.getInstance().getActivity();
		if (activity == null) {
			ZLog.warningTagged("Ads","ZAD unique id requested before activity creation.");
			return "";
		}

		String preferencesString = restoreZadUniqueId();

		// A null and an empty stored value both count as absent, so either leads to a new id.
		if (preferencesString != null && preferencesString.length() > 0) {
			return preferencesString;
		}
		String zadUniqueId = UUID.randomUUID().toString();
		SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(c_zadUniqueIdPreferencesKey, zadUniqueId);
		editor.apply();
		return zadUniqueId;
	}

	/**
	 * Called only after getZadUniqueId has checked for an activity; returns null when the key has
	 * never been written.
	 */
	private String restoreZadUniqueId() {
		SharedPreferences preferences = GameServices.getInstance().getActivity().getPreferences(Context.MODE_PRIVATE);
		return preferences.getString(c_zadUniqueIdPreferencesKey, null);
	}

	@Subscribe
	public void onDestroy(GameActivityOnDestroyCalled message) {
		GameServices.getInstance().getEventBus().unregister(this);
	}

	@Subscribe
	public void onResume(GameActivityOnResumeCalled message) {
		// Before the delayed update has started, resumes trigger nothing; afterwards every resume
		// re-reads the Google id with no delay.
		if (m_isDelayedGAIDUpdateStarted) {
			m_zadContext.getAdThreadScheduler().schedule(new GoogleAdvertisingIdUpdater(), 0, TimeUnit.SECONDS);
		}
	}

	/**
	 * Runs on the main thread; setting the flag here is what enables the re-read in onResume.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDelayedGAIDUpdateStarted(DelayedGAIDUpdateStarted message) {
		m_isDelayedGAIDUpdateStarted = true;
		ZLog.infoTagged("Ads","ZAD delayed GAID update started");
		scheduleAdvertisingIdUpdate();
	}

	/**
	 * Schedules the Google read after one second and a separate check after fifteen seconds. If
	 * the read at one second fails, the id is still null at fifteen seconds, so the stored or new
	 * UUID is cached and an Updated event is sent. If the read succeeded, the check does nothing.
	 */
	private void scheduleAdvertisingIdUpdate() {
		m_zadContext.getAdThreadScheduler().schedule(new GoogleAdvertisingIdUpdater(), c_idUpdateInitialDelayInSeconds, TimeUnit.SECONDS);
		// Fall back to a locally generated id if no Google advertising id arrived in time
		m_zadContext.getAdThreadScheduler().schedule(new Runnable() {
			@Override
			public void run() {
				// Checked and set under the lock that a Google read sets the id under, so a real id
				// that arrives meanwhile is never replaced.
				synchronized (AdvertisingId.this) {
					if (m_cachedAdvertisingId == null) {
						m_cachedAdvertisingId = getZadUniqueId();
						m_zadContext.getAdEventBus().post(new Updated(m_cachedAdvertisingId, m_cachedAdTrackingLimited));
					}
				}
			}
		}, c_maxGoogleWaitingTimeInSeconds, TimeUnit.SECONDS);
	}

	private class GoogleAdvertisingIdUpdater implements Runnable {
		private final static String s_playServicesUtilClassName = "com.google.android.gms.common.GooglePlayServicesUtil";
		private final static String s_advertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

		private final static int GOOGLE_PLAY_SUCCESS_CODE = 0;

		/**
		 * Reports true only when the reflected call returns an Integer equal to
		 * GOOGLE_PLAY_SUCCESS_CODE; a null result or any exception gives false.
		 */
		public boolean areGooglePlayServicesAvailable(Context context) {
			boolean playServicesAvailable = false;
			try {
				Object result = new ReflectionHelper.MethodBuilder("isGooglePlayServicesAvailable").setStatic(Class.forName(s_playServicesUtilClassName)).addParameter(Context.class, context).execute();
				playServicesAvailable = (result != null) && (((Integer) result).intValue() == GOOGLE_PLAY_SUCCESS_CODE);
			} catch (Exception e) {
				playServicesAvailable = false;
			}
			return playServicesAvailable;
		}

		@Override
		public void run() {
			// The check and set happen under the AdvertisingId monitor, so when two updaters run
			// at once on the scheduler's threads, only one reads the id and the other returns at
			// once.
			synchronized (AdvertisingId.this) {
				if (m_updatingAdvertisingInfo) {
					return;
				}
				m_updatingAdvertisingInfo = true;
			}

			try {
				ZLog.debugTagged("Ads", "Updating ID...");

				Context context = GameServices.getInstance().getContext();

				Object idInfo = new ReflectionHelper.MethodBuilder("getAdvertisingIdInfo").setStatic(AdvertisingIdClient.class).addParameter(Context.class, context).execute();

				// The previous values are kept so that an Updated event goes out only on a real
				// change. Going from null to a new id sends one; a resume read that returns the
				// same id and flag sends none.
				String oldAdvertisingId = m_cachedAdvertisingId;
				boolean oldAdTrackingLimited = m_cachedAdTrackingLimited;

				reflectedCacheAdvertisingId(idInfo);
				reflectedCacheIsLimitAdTrackingEnabled(idInfo);

				if (!m_cachedAdvertisingId.equals(oldAdvertisingId) || (m_cachedAdTrackingLimited != oldAdTrackingLimited)) {
					String newInfoStr = "New info:\n";
					newInfoStr += "---> ID: " + m_cachedAdvertisingId + "\n";
					newInfoStr += "---> AdTrackingLimited: " + m_cachedAdTrackingLimited;
					ZLog.infoTagged("Ads", newInfoStr);

					m_zadContext.getAdEventBus().post(new Updated(m_cachedAdvertisingId, m_cachedAdTrackingLimited));
				}
			}
			catch (Exception e) {
				ZLog.errorTaggedWithThrowable("Ads", "Unable to obtain Google AdvertisingIdClient.Info via reflection.", e);
			}
			finally {
				// Cleared in finally so that a failed read does not block every later update.
				synchronized (AdvertisingId.this) {
					m_updatingAdvertisingInfo = false;
				}
			}
		}

		/**
		 * A null, empty or failing getId leaves the cached id as it was, so an earlier Google id
		 * or the fallback UUID survives.
		 */
		void reflectedCacheAdvertisingId(Object idInfo) {
			try {
				String advertisingId = (String) new ReflectionHelper.MethodBuilder(idInfo, "getId").execute();
				if (advertisingId == null || advertisingId.length() <= 0) {
					return;
				}
				synchronized (AdvertisingId.this) {
					m_cachedAdvertisingId = advertisingId;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * A null result or a failure keeps the previous flag, which starts as false.
		 */
		void reflectedCacheIsLimitAdTrackingEnabled(Object idInfo) {
			try {
				Boolean isAdTrackingLimited = (Boolean) new ReflectionHelper.MethodBuilder(idInfo, "isLimitAdTrackingEnabled").execute();
				if (isAdTrackingLimited == null) {
					return;
				}
				m_cachedAdTrackingLimited = isAdTrackingLimited;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private final ZAdContext m_zadContext;
	/**
	 * Null means no id yet; the fifteen-second check bases its fallback on this.
	 */
	private volatile String m_cachedAdvertisingId = null;
	private boolean m_cachedAdTrackingLimited = false;
	private static final String c_zadUniqueIdPreferencesKey = "ZAD_PREFS_ADVERTISING_ID_KEY";

	private static final long c_idUpdateInitialDelayInSeconds = 1;
	private static final long c_maxGoogleWaitingTimeInSeconds = 15;
	/**
	 * Read and written only while holding the AdvertisingId monitor.
	 */
	private boolean m_updatingAdvertisingInfo = false;
	private boolean m_isDelayedGAIDUpdateStarted = false;
}
