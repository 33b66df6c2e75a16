/*
 * Small Android helpers: a short toast, bringing the app's own launch activity to the front, a
 * broadcast kept inside the app's package, and a builder for an insertion-ordered map that toJson
 * turns into a JSON string.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppUtils {

  public static void showToast(Context context, String text) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
  }

  /** Brings the app itself to the front, with the uri as data when there is one. */
  public static void openUri(Context context, Uri uri) {
    // The launch intent is null when the package has no main launcher activity, and then nothing
    // is started.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (intent == null) return;
    if (uri != null) intent.setData(uri);
    // NEW_TASK is needed because the context may be an Application rather than an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public static JsonBuilder newJsonBuilder(int capacity) {
    return new JsonBuilder(capacity);
  }

  public static String toJson(Map<String, Object> map) {
    return new JSONObject(map).toString();
  }

  /** Kept inside the app's own package, so no other app hears it. */
  public static void sendLocalBroadcast(Context context, Intent intent) {
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  public static class JsonBuilder {
    private final Map<String, Object> map;

    JsonBuilder(int capacity) {
      // LinkedHashMap keeps the keys in the order they were put.
      map = new LinkedHashMap<>(capacity);
    }

    public JsonBuilder put(String key, Object value) {
      map.put(key, value);
      return this;
    }

    public Map<String, Object> build() {
      // Returns the builder's own map, not a copy, so later puts still change it.
      return map;
    }
  }
}
