/*
 * Unpacks each received broadcast into its action, an int region change type and the extras
 * bundle, and hands all three to a subclass through onAction.
 */
package com.cyrevik.androidsdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class ActionReceiver extends BroadcastReceiver {

  public static final String INTENT_ACTION_UPDATE = "com.cyrevik.UPDATE";
  public static final String INTENT_ACTION_NOTIFICATION = "com.cyrevik.NOTIFICATION";

  public static final int REGION_ENTER = 1;
  public static final int REGION_EXIT = 2;

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing "_type" extra is read as REGION_ENTER, so an exit broadcast has to set it
    // explicitly.
    onAction(intent.getAction(), intent.getIntExtra("_type", REGION_ENTER), intent.getExtras());
  }

  public abstract void onAction(String action, int regionChangeType, Bundle bundle);

}
