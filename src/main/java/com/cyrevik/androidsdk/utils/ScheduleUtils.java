package com.cyrevik.androidsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyrevik.androidsdk.BeaconServiceCallback;
import com.cyrevik.androidsdk.expression.ExpressionEvaluator;
import com.cyrevik.androidsdk.expression.ExpressionTokenizer;
import com.cyrevik.wire.Messages.Campaign;

import java.util.Calendar;
import java.util.Map;

/**
 * @hide
 */
public class ScheduleUtils {

  public static boolean isActiveNow(Campaign campaign) {
    Calendar now = Calendar.getInstance();
    int minutesOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

    Campaign.Record.Metrics metrics = campaign.record.metrics;
    long startTime = metrics.start.timeMillis;
    long endTime = metrics.end.timeMillis;

    long currentTime = now.getTimeInMillis();

    // Outside the start/end date range the schedule is inactive whatever the weekday flags say.
    if (startTime <= currentTime && endTime >= currentTime) {
      // To make it easier to aggregate the weekdays, all days are shifted so
      // we have Monday at position 0.
      int dayRelative = now.get(Calendar.DAY_OF_WEEK) - 2;
      if (dayRelative == -1) dayRelative = 6;
      int dayPrevious = dayRelative == 0 ? 6 : dayRelative - 1;

      return isInWindow(
        metrics.startMinute,
        metrics.endMinute,
        minutesOfDay,
        metrics.weekdays,
        dayRelative,
        dayPrevious
      );
    }

    return false;
  }

  private static boolean isInWindow(
    int windowStart,
    int windowEnd,
    int minutesOfDay,
    boolean[] flags,
    int dayRelative,
    int dayPrevious) {

    // && binds tighter than ||. A window with end < start crosses midnight, and its early-morning
    // part counts toward the previous day's flag. start == end means active from start to
    // midnight. The start minute itself is excluded.
    return (windowEnd < windowStart && minutesOfDay < windowEnd && flags[dayPrevious])
      || (minutesOfDay > windowStart && flags[dayRelative])
      && ((windowEnd > windowStart && minutesOfDay <= windowEnd)
      || windowEnd < windowStart || windowEnd == windowStart);
  }

  public static boolean passesFilter(Campaign campaign, BeaconServiceCallback callback) {
    // The order matters: a disabled segment or an inactive schedule rejects before the audience
    // expression is evaluated.
    if (!campaign.record.platform.android) {
      return false;
    }

    if (!ScheduleUtils.isActiveNow(campaign)) {
      return false;
    }

    String audienceMessage = campaign.record.audience;

    if (TextUtils.isEmpty(audienceMessage)) {
      return true; // scheduled to always enter if no segment message is set.
    }
    if (callback == null) {
      return false; // Do not enter if a segment message is set but no callback is available.
    }

    // The audience message is an expression evaluated against the callback's context data.
    return matchesContext(audienceMessage, callback.onHandleContextData());
  }

  private static boolean matchesContext(String audienceMessage, Map<String, ?> context) {
    ExpressionTokenizer.TokenList tokenList = ExpressionTokenizer.tokenize(
      audienceMessage.getBytes()
    );

    return new ExpressionEvaluator(tokenList, context).evaluate();

  }

  public static boolean isRefreshDue(Context context, Campaign campaign) {
    long lastRunTime = getLastRunTime(context, campaign);
    long now = System.currentTimeMillis();

    // The interval is in minutes. An id never recorded has time 0, so it is due at once.
    return lastRunTime + campaign.record.interval * 60L * 1000L < now;
  }

  private static long getLastRunTime(Context context, Campaign campaign) {
    SharedPreferences prefs = context.getSharedPreferences(
      "beaconservice_data",
      Context.MODE_PRIVATE
    );

    return prefs.getLong(campaign.id, 0);
  }

  public static void recordRun(Context context, Campaign campaign) {
    long now = System.currentTimeMillis();

    SharedPreferences prefs = context.getSharedPreferences(
      "beaconservice_data",
      Context.MODE_PRIVATE
    );

    SharedPreferences.Editor editor = prefs.edit();

    // The key is campaign.id, so campaigns with the same id share one run time.
    editor.putLong(campaign.id, now);
    editor.apply();
  }

}
