/*
 * Every broadcast it gets receives the same result data, fixed at construction, whatever the
 * intent's action or extras.
 */
package com.solsalix.libandroidutilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Test double of the bundle app's receiver for the play query: it answers what the test sets. */
public class MyReceiver extends BroadcastReceiver {

	private final String answer;

	public MyReceiver(String answer) {
		this.answer = answer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		setResultData(answer);
	}
}
