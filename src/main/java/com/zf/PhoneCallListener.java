/*
 * Follows the phone's call state: when a call starts ringing or is taken the game is paused, and
 * when the phone is idle again it is resumed. While a call lasts isInCall is true, so the view's
 * own pause and resume leave native code alone.
 */
package com.zf;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneCallListener extends PhoneStateListener {
	private final GameSurfaceView view;
	private final ZSoundPlayer soundPlayer;
	private boolean inCall = false;

	public PhoneCallListener(GameSurfaceView view, ZSoundPlayer soundPlayer) {
		this.view = view;
		this.soundPlayer = soundPlayer;
	}

	public boolean isInCall() {
		return inCall;
	}

	@Override
	public void onCallStateChanged(int state, String phoneNumber) {
		boolean call = state != TelephonyManager.CALL_STATE_IDLE;
		// Ringing and off-hook both count as a call, so going from one to the other changes
		// nothing.
		if (call == inCall)
			return;
		inCall = call;
		if (inCall)
			view.pauseIfActive();
		else
			view.resumeIfActive();
	}
}
