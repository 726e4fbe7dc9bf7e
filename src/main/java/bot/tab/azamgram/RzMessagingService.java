/*
 * Receives Firebase Cloud Messaging callbacks, stores the push token and maps data payloads onto
 * Push notifications. onNewToken saves the token, marks it unsent and uploads it on a worker
 * thread when a session exists; postToken marks it sent only after the backend accepts it.
 * onMessageReceived rebuilds the data map from the raw bundle if needed, then branches on "type"
 * to ring, cancel or post a message.
 */
package bot.tab.azamgram;

import collection.DataMap;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM receiver: stores the push token and turns data messages into call and message notifications.
 */
public class RzMessagingService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    // pushSent is reset first, so a failed upload leaves the token marked unsent.
    Push.prefs(this).edit().putString("pushToken", token).putBoolean("pushSent", false).apply();
    // The upload runs on a new thread because Android forbids network calls on the main thread.
    if (!Push.session(this).isEmpty()) new Thread(() -> postToken(token)).start();
  }

  public static void registerToken(RzMessagingService s, String token) { s.postToken(token); }

  private void postToken(String token) {
    String body = "{\"token\":\"" + token + "\",\"platform\":\"android\"}";
    if (Push.api(this, "POST", "/push/register", body) != null)
      Push.prefs(this).edit().putBoolean("pushSent", true).apply();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Copies only the String bundle values, skipping the reserved "google." and "gcm." keys and
    // the transport keys from, message_type and collapse_key.
    if (message.data == null) {
      DataMap m = new DataMap();
      for (String k : message.bundle.keySet()) {
        Object v = message.bundle.get(k);
        if (v instanceof String && !k.startsWith("google.") && !k.startsWith("gcm.")
          && !k.equals("from") && !k.equals("message_type") && !k.equals("collapse_key"))
          m.put(k, (String) v);
      }
      message.data = m;
    }
    Map<String, String> d = message.data;
    String type = d.getOrDefault("type", null);
    if (type == null) return; // no message type → nothing to do
    if ("call".equals(type)) {
      Push.showCall(this, parseInt(d.getOrDefault("call_id", null)),
        sender(d) != null ? sender(d) : "Connexta", "1".equals(d.getOrDefault("video", null)));
    } else if ("cancel".equals(type)) {
      int cid = parseInt(d.getOrDefault("call_id", null));
      Push.cancelCall(this, cid);
      // The tag "missed" plus the call id, for example "missed42", gives each call its own
      // missed-call alert.
      Push.showMessage(this, "📞 Missed call", "from " + (sender(d) != null ? sender(d) : ""),
        d.getOrDefault("url", null), "missed" + cid);
    } else if ("ended".equals(type)) {
      Push.cancelCall(this, parseInt(d.getOrDefault("call_id", null)));
    } else if ("dm".equals(type) || "reminder".equals(type) || d.getOrDefault("title", null) != null) {
      Push.showMessage(this, d.getOrDefault("title", null), d.getOrDefault("body", null),
        d.getOrDefault("url", null), d.getOrDefault("url", null));
    }
  }

  /**
   * Returns 0 for null or non-numeric input.
   */
  public static int parseInt(String s) {
    try {
      return Integer.parseInt(s);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Falls back to "from" when "sender" is absent or empty, and may still return null.
   */
  public static String sender(Map<String, String> d) {
    String s = d.get("sender");
    if (s == null || s.isEmpty()) s = d.get("from");
    return s;
  }
}
