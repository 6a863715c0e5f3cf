/*
 * doInBackground passes the captured token and context to BeaconReporter.syncEvents. Each
 * BeaconReporter.sync call makes a new instance, because an AsyncTask can execute only once.
 */
package com.cyrevik.androidsdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs one upload off the main thread for the token.
 */
class ReportTask extends AsyncTask<Void, Void, Void> {

    final Context context;
    final String token;
    final BeaconReporter reporter;

    ReportTask(BeaconReporter reporter, String token, Context context) {
        this.reporter = reporter;
        this.token = token;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        reporter.syncEvents(token, context);
        return null;
    }

}
