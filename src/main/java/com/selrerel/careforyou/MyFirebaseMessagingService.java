/*
 * Turns each push message into an incoming call. getDataJSON fills the shared fields first. If the
 * app is in the foreground, the data goes to JS as a "receiveCall" event. Otherwise, if the
 * message time is at most 15 seconds old, a socket.io connection logs in as user B and
 * TelecomManager raises a native incoming call through VoiceConnectionService. A local broadcast
 * then reports answer or decline over the socket, and answering opens CallActivity. A server
 * cancel or timeout posts a missed-call notification and ends the process.
 */
package com.selrerel.careforyou;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.wazo.callkeep.VoiceConnectionService;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
  private Socket mSocket;
  private JSONObject userDataA;
  private String name;
  private JSONObject userDataB;
  private JSONObject dataToProps;
  private String dateTimeString;
  private JSONObject receiveCallData;
  private String mySocketId;
  private boolean isReceiverRegistered = false;
  private String uuid;
  /**
   * Set by a background message carrying an endCall key; onMessageReceived then kills the process
   * in the same call.
   */
  private boolean endCall = false;

  /**
   * Acknowledgement for the login emit; the server's first argument is kept as this client's
   * socket id.
   */
  private Ack setSocketId = args -> {
    mySocketId = (String) args[0];
  };
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // A new id for every message. displayIncomingCall hands it to Telecom, and the answer path
    // looks the connection up by it, so a later message replaces the id the receiver will use.
    uuid = UUID.randomUUID().toString();

    getDataJSON(remoteMessage);
    if (MainActivity.isAppInBackground()) {
      if (endCall) {
        android.os.Process.killProcess(android.os.Process.myPid());
      }
      // Example: a message stamped 10:00:00 and handled at 10:00:12 gives 12, so the call is
      // shown; at 10:00:20 it gives 20 and the message is dropped.
      if(diffTime()<= 15) {
        configSocket();
        displayIncomingCall();
      }
    }
    // Foreground messages reach JS only once a React context exists; otherwise nothing is done
    // with them.
    if (!MainActivity.isAppInBackground() && MainActivity.getReactNativeContext() != null) {
      WritableMap params = Arguments.createMap();
      params.putString("data", receiveCallData.toString());
      MainActivity.getReactNativeContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("receiveCall", params);
    }
  }

  /**
   * Parses the data map, whose userA and userB values are JSON strings parsed again here. In the
   * foreground, receiveCallData becomes either {endCall:true} or userA's object plus userIdB. In
   * the background, endCall is set, or name, dataToProps and dateTimeString are filled. A missing
   * key throws JSONException, which is printed, and the fields not yet reached keep their previous
   * values.
   */
  private void getDataJSON(RemoteMessage remoteMessage) {
    JSONObject data;
    try {
      data = new JSONObject(remoteMessage.getData());
      if (data.has("userA")) {
        userDataA = new JSONObject(data.getString("userA"));
      }
      if (data.has("userB")) {
        userDataB = new JSONObject(data.getString("userB"));
      }
      if (!MainActivity.isAppInBackground()) {
        if (data.has("endCall")) {
          receiveCallData = new JSONObject();
          receiveCallData.put("endCall", true);
        } else {
          receiveCallData = new JSONObject(data.getString("userA"));
          receiveCallData.put("userIdB", userDataB.getString("userIdB"));
        }
      } else {
        if (data.has("endCall")) {
          endCall = true;
        } else {
          name = userDataA.getString("userNameA");
          dataToProps = new JSONObject();
          dataToProps.put("userIdB", userDataB.getString("userIdB"));
          dataToProps.put("userIdA", userDataA.getString("userIdA"));
          // The room name is user B's name.
          dataToProps.put("roomName", userDataB.getString("userNameB"));
          dateTimeString = data.getString("time");
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Opens a new socket for each call. The login and _connected emits come before connect();
   * socket.io buffers them until the connection opens.
   */
  private void configSocket() {
      try {
      mSocket = IO.socket(Constants.CHAT_SERVER_URL);
    } catch (URISyntaxException e) {
      // A malformed server URL crashes the service rather than continuing without a socket.
      throw new RuntimeException(e);
    }
      try {
      JSONObject dataLogin = new JSONObject();
      dataLogin.put("id", userDataB.getString("userIdB"));
      dataLogin.put("name", userDataB.getString("userNameB"));
      mSocket.emit(Constants.LOGIN, dataLogin, setSocketId);
      JSONObject dataConnected = new JSONObject();
      dataConnected.put("userIdA", userDataA.getString("userIdA"));
      dataConnected.put("socketIdA", userDataA.getString("socketIdA"));
      dataConnected.put("userIdB", userDataB.getString("userIdB"));
      mSocket.emit(Constants.CONNECTED, dataConnected);
      // All three server events end the ringing the same way, through hideIncomingCall.
      mSocket.on(Constants.CANCEL_CALL, hideIncomingCall);
      mSocket.on(Constants.TIMEOUT_CALLING, hideIncomingCall);
      mSocket.on(Constants.HIDE_MODAL_RECEIVE_CALL, hideIncomingCall);
      mSocket.connect();
    } catch (JSONException ignored) {
    }
  }

  /**
   * Registers the answer/end receiver before the call is raised, so a broadcast from the call UI
   * is not missed. The caller name serves as both the tel: address and the display name.
   */
  private void displayIncomingCall() {
    registerReceiver();
    ComponentName componentName = new ComponentName(MainApplication.getAppContext(), VoiceConnectionService.class);
    String applicationName = MainApplication.getApplicationName();

    PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(componentName, applicationName);
    TelecomManager telecomManager = (TelecomManager) MainApplication.getAppContext().getSystemService(Context.TELECOM_SERVICE);
    Bundle extras = new Bundle();
    extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(PhoneAccount.SCHEME_TEL, name, null));
    extras.putString("EXTRA_CALLER_NAME", name);
    extras.putString("EXTRA_CALL_UUID", uuid);
    telecomManager.addNewIncomingCall(phoneAccountHandle, extras);
  }
  /**
   * Formats the current time as wall-clock text in Asia/Ho_Chi_Minh, then parses it and the
   * message time with the device default zone. The two are thus compared as clock readings in that
   * zone. Integer division truncates to whole seconds, and the result is negative if the message
   * time is ahead.
   */
  private long diffTime() {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      Date date = sdf.parse(dateTimeString);
      Date currentTime = new Date();
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
      String currentTimeString = simpleDateFormat.format(currentTime);
      simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      Date current = simpleDateFormat.parse(currentTimeString);
      long diff = current.getTime() - date.getTime();
      diff = diff / 1000;
      return diff;
    } catch (ParseException e) {

    }
    // Returning 30, above the 15-second limit, means a message whose time cannot be parsed never
    // rings.
    return 30L;
  }
  private void answerCall() {
    // open the call screen with the caller data
    Intent launcherIntent = new Intent(MainApplication.getAppContext(), CallActivity.class);
    // dataToProps is filled only by a background message without endCall; CallActivity reads this
    // extra as its userInCall prop.
    launcherIntent.putExtra("userInCall",dataToProps.toString());
    launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // NEW_TASK is needed to start an activity from a service context.
    launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(launcherIntent);
  }
  private void registerReceiver() {
    // Prevents a second registration while one receiver is waiting; the receiver unregisters
    // itself and clears the flag on its first broadcast.
    if (!isReceiverRegistered) {
      VoiceBroadcastReceiver voiceBroadcastReceiver = new VoiceBroadcastReceiver();
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("ACTION_END_CALL");
      intentFilter.addAction("ACTION_ANSWER_CALL");
      LocalBroadcastManager.getInstance(MainApplication.getAppContext()).registerReceiver(
        voiceBroadcastReceiver, intentFilter);
      isReceiverRegistered = true;
    }
  }

  private void showMissedCall() {
    NotificationCompat.Builder mBuilder =
      new NotificationCompat.Builder(this)
        .setSmallIcon(R.mipmap.missed_call)
        .setContentTitle("Missed Call!")
        .setContentText("Missed Call from " + name)
        .setAutoCancel(true);
    Intent notificationIntent = new Intent(this, MainActivity.class);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
    mBuilder.setContentIntent(contentIntent);
      NotificationManager mNotificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Notification id 0 is always used, so a newer missed call replaces the earlier
      // notification.
      mNotificationManager.notify(0, mBuilder.build());
  }
  /**
   * Called by socket.io when the server cancels or times out the call. It notifies, detaches the
   * three listeners and disconnects before killing the process.
   */
  private Emitter.Listener hideIncomingCall = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      showMissedCall();
      mSocket.off(Constants.CANCEL_CALL);
      mSocket.off(Constants.TIMEOUT_CALLING);
      mSocket.off(Constants.HIDE_MODAL_RECEIVE_CALL);
      mSocket.disconnect();
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  };
  /**
   * Acts on one answer or end broadcast: it unregisters first, then drops the server cancel
   * listeners so a late cancel cannot kill the process mid-answer.
   */
  private class VoiceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
      isReceiverRegistered = false;
      mSocket.off(Constants.CANCEL_CALL);
      mSocket.off(Constants.TIMEOUT_CALLING);
      mSocket.off(Constants.HIDE_MODAL_RECEIVE_CALL);
      switch (intent.getAction()) {
        case "ACTION_END_CALL":
          try {
            JSONObject data = new JSONObject();
            data.put("userIdA", userDataA.getString("userIdA"));
            data.put("socketIdA", userDataA.getString("socketIdA"));
            data.put("userIdB", userDataB.getString("userIdB"));
            // false tells the server that user B declined; the answer branch sends true.
            data.put("statusAnswer", false);
            mSocket.emit(Constants.STATUS_ANSWER, data);
            mSocket.disconnect();
          } catch (JSONException e) {
          }
          break;
        case "ACTION_ANSWER_CALL":
          try {
            JSONObject data = new JSONObject();
            data.put("userIdA", userDataA.getString("userIdA"));
            data.put("socketIdA", userDataA.getString("socketIdA"));
            data.put("userIdB", userDataB.getString("userIdB"));
            data.put("statusAnswer", true);
            mSocket.emit(Constants.STATUS_ANSWER, data);
            mSocket.disconnect();
          } catch (JSONException e) {
          }
          // The Telecom connection created for this uuid is ended with onReject even on answer;
          // the call then goes on in CallActivity.
          Connection connection = VoiceConnectionService.getConnection(uuid);
          if (connection != null) {
            connection.onReject();
          }
          answerCall();
          break;
      }
    }
  }
}
