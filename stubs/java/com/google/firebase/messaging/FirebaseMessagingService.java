// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the start intent carries a data
// message's fields as string extras, as Google Play services delivers one.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {

  public void onMessageReceived(RemoteMessage remoteMessage) {
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Map<String, String> data = new HashMap<>();
    Bundle extras = intent.getExtras();
    for (String key : extras.keySet()) {
      data.put(key, extras.getString(key));
    }
    // Runs on the caller's thread; Firebase calls onMessageReceived on a background thread.
    onMessageReceived(new RemoteMessage(data));
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
