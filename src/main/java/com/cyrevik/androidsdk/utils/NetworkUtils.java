/*
 * Runs HTTP requests over HttpURLConnection for the SDK. fetchCached does a conditional gzip-aware
 * GET for protobuf data, remembering each URL's Last-Modified header in the "cache" preferences
 * and sending it back as If-Modified-Since. postGzipJson sends a gzip-compressed JSON body and
 * reports whether the reply was 200. Both tag requests with a user agent from buildUserAgent, and
 * readFully drains a response stream into memory.
 */
package com.cyrevik.androidsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * @hide
 */
public class NetworkUtils {

  /**
   * Fetches the url, sending the cached Last-Modified value as If-Modified-Since.
   * Returns null if the response is not 200 or the request fails.
   */
  public static byte[] fetchCached(Context context, String urlString) {
    InputStream contentStream = null;
    HttpURLConnection connection = null;
    byte[] content = null;

    // Entries are keyed by the full URL string, so URLs differing only in query string are cached
    // separately.
    SharedPreferences preferences
      = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
    String cachedLastModified = preferences.getString(urlString, null);

    try {
      URL url = new URL(urlString);
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(5000);
      connection.setRequestProperty("accept", "application/x-protobuf");
      connection.setRequestProperty("accept-encoding", "gzip");
      connection.setRequestProperty("user-agent", buildUserAgent(context));
      if (cachedLastModified != null) {
        connection.setRequestProperty("If-Modified-Since", cachedLastModified);
      }

      contentStream = connection.getInputStream();
      int status = connection.getResponseCode();

      // A 304 not-modified reply is not 200, so the caller gets null here just as on a failure and
      // cannot tell the two apart from the result.
      if (status != HttpURLConnection.HTTP_OK) {
        return null;
      }

      // Because accept-encoding was set by hand, the connection hands back the body still
      // compressed, so it is unwrapped here only when the server declares gzip.
      if ("gzip".equals(connection.getContentEncoding()))
        contentStream = new GZIPInputStream(contentStream);

      contentStream = new BufferedInputStream(contentStream);
      // content is assigned only after the whole body was read, which is what the finally block
      // checks before caching Last-Modified.
      content = readFully(contentStream);
      return content;
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (connection != null) {
        // Only a response whose body was read in full updates the cache, so a failed fetch is
        // not answered with not-modified later.
        String lastModified = connection.getHeaderField("Last-Modified");
        if (content != null && !TextUtils.isEmpty(lastModified)) {
          preferences.edit().putString(urlString, lastModified).apply();
        }
        // Runs on every path, including the early non-200 return and caught exceptions.
        connection.disconnect();
      }
    }

    // Reached only after an exception was caught and printed.
    return null;
  }

  /**
   * @hide
   */
  public static boolean postGzipJson(Context context, String urlString, String jsonString) {
    HttpURLConnection connection = null;

    try {
      URL url = new URL(urlString);
      connection = (HttpURLConnection) url.openConnection();
      // Enabling output turns the request into a POST with a body.
      connection.setDoOutput(true);
      connection.setRequestProperty("user-agent", buildUserAgent(context));
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Content-Encoding", "gzip");
      // The body is gzipped on the fly, matching the Content-Encoding header set above.
      GZIPOutputStream gzipOutputStream = new GZIPOutputStream(connection.getOutputStream());
      // The writer uses the platform default charset to encode the JSON.
      OutputStreamWriter writer = new OutputStreamWriter(gzipOutputStream);
      writer.write(jsonString);
      writer.flush();
      // Closing finishes the gzip trailer, which must happen before getResponseCode sends the
      // request and reads the reply.
      writer.close();

      int status = connection.getResponseCode();

      // Only an exact 200 counts as success, so other 2xx codes such as 201 or 204 return false.
      if (status != HttpURLConnection.HTTP_OK) {
        return false;
      }

      return true;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (connection != null)
        connection.disconnect();
    }

    return false;
  }

  /**
   * Reads as stream fully and returns a
   * newly allocated byte array holding
   * all bytes from the stream.
   *
   * @param inputStream the stream
   * @return byte array containing the content from the stream
   * @throws IOException
   */
  public static byte[] readFully(InputStream inputStream) throws IOException {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int read;
    // Reads in chunks of up to 1024 bytes until end of stream, e.g. a 2500 byte body arrives as
    // 1024, 1024 and 452; the stream is not closed here.
    while ((read = inputStream.read(buf, 0, buf.length)) != -1) {
      byteArrayOutputStream.write(buf, 0, read);
    }
    byteArrayOutputStream.flush();
    return byteArrayOutputStream.toByteArray();
  }

  private static String buildUserAgent(Context context) {
    // Stay empty if the package lookup fails, so the user agent still formats.
    String packageName = "";
    String packageVersion = "";

    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    Configuration config = context.getResources().getConfiguration();

    final int w;
    final int h;

    // In landscape w takes the width and in portrait the sides are swapped, so a 1080 by 1920
    // portrait screen gives w 1920 and h 1080, printed as 1080X1920.
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      w = displayMetrics.widthPixels;
      h = displayMetrics.heightPixels;
    } else {
      w = displayMetrics.heightPixels;
      h = displayMetrics.widthPixels;
    }

    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
        context.getPackageName(),
        PackageManager.GET_CONFIGURATIONS
      );

      packageName = packageInfo.packageName;
      packageVersion = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException ignored) {
      // generic default
    }

    // Argument 12, the model, appears twice: inside the parentheses before Build and again after
    // the manufacturer.
    return String.format(
      "%1$s/%2$s (%3$s; U; Android %4$s; %5$s-%6$s; %12$s Build/%7$s; %8$s; gzip) %9$dX%10$d %11$s %12$s SDK/%13$s %14$s",
      packageName,                                        // 1  package name
      packageVersion,                                     // 2  version name
      System.getProperty("os.name", "Linux"),             // 3  os name
      Build.VERSION.RELEASE,                              // 4  android version
      config.locale.getLanguage().toLowerCase(),          // 5  lang
      config.locale.getCountry().toLowerCase(),           // 6  country
      Build.ID,                                           // 7  build number
      Build.BRAND,                                        // 8  brand
      h,                                                  // 9  shorter side
      w,                                                  // 10 longer side
      Build.MANUFACTURER,                                 // 11 manufacturer
      Build.MODEL,                                        // 12 model
      "2.9.1",                                            // 13 SDK Version
      "playservices"                                      // 14 play services flag
    );
  }

}
