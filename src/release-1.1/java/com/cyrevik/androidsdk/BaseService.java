/*
 * Abstract Service base that BeaconService extends for its background work.
 */
package com.cyrevik.androidsdk;

import android.app.Service;

public abstract class BaseService extends Service {
}
