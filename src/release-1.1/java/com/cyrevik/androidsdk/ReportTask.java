package com.cyrevik.androidsdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs one upload off the main thread; the type field carries the token.
 */
class ReportTask extends AsyncTask<Void, Void, Void> {

    final Context context;
    final String type;
    final BeaconReporter reporter;

    ReportTask(BeaconReporter reporter, String type, Context context) {
        this.reporter = reporter;
        this.type = type;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        reporter.syncEvents(type, context);
        return null;
    }

}
