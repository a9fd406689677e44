/*
 * On each connectivity broadcast, starts a questionnaire sync check, but only when the device
 * currently reports network connectivity.
 */
package com.ralbelor.shruti.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralbelor.shruti.sync.QuestionnaireSyncHelper;
import com.ralbelor.shruti.util.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetworkUtil.hasNetConnectivity(context)) {
			QuestionnaireSyncHelper.checkToSyncQuestionnaire();
		}
	}

}
