/*
 * On a click, calls goHome on the owning WebActivity and then finishes that activity.
 */
package com.cyrevik.androidsdk;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    final WebActivity activity;

    CloseClickListener(WebActivity webActivity) {

        activity = webActivity;
    }

    @Override
    public void onClick(View v) {
        activity.goHome();
        activity.finish();
    }
}
