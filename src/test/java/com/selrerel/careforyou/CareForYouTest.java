/*
 * Drives the app under Robolectric through launch, push handling, the call screen and the ringing
 * path, and checks what reaches JS through the messages logged under the tag ReactNativeJS. A node
 * chat server runs for the whole class. ringFromCaller connects a socket.io client as caller A,
 * logs it in and pushes a call carrying the id from the login ack. It then waits for the app to
 * tell A that B1 is connected. Events that reach A are queued in toCaller as "event payload"
 * strings, and next() takes them in arrival order. Pushes are FCM intents whose string extras
 * become the message data.
 */
package com.selrerel.careforyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactRootView;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.wazo.callkeep.VoiceConnectionService;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelecomManager.IncomingCallRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CareForYouTest {
  /**
   * Callee B's fields, used both as the userB push field and as the call screen's userInCall
   * extra.
   */
  private static final String USER_B = "{\"userIdB\":\"B1\",\"userNameB\":\"Bob\"}";
  private static java.lang.Process chatServer;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled from socket.io threads and drained by the test thread, so it must be a blocking queue:
   * the test waits on it instead of sleeping.
   */
  private final BlockingQueue<String> toCaller = new LinkedBlockingQueue<>();
  private Socket caller;

  /**
   * The script path is resolved against the working directory the tests run in, and node must be
   * on the PATH.
   */
  @BeforeClass
  public static void startChatServer() throws Exception {
    // the socket.io clients retry until it listens
    chatServer = new ProcessBuilder("node", "stubs/chat-server/server.js").start();
  }

  @AfterClass
  public static void stopChatServer() {
    // destroy() ends the node process, so no server outlives the test run.
    chatServer.destroy();
  }

  @After
  public void closeCaller() {
    // JUnit makes a new instance for each test, so caller is null unless this test rang through
    // ringFromCaller.
    if (caller != null) caller.close();
  }

  @Test
  public void launchRunsTheAppAndKeepsItsReactContext() {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
    // Runs the task that ReactInstanceManager posted to the main looper, which creates the React
    // context and notifies listeners; until then getCurrentReactContext is null.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("newtel.careforyou", ((ReactRootView) shadowOf(main.get()).getContentView()).getJSModuleName());
    assertNotNull(MainActivity.getReactNativeContext());
    // MainActivity must hold the very context that the application's host manager created, not a
    // separate one.
    assertSame(((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext(),
        MainActivity.getReactNativeContext());
    assertFalse(MainActivity.isAppInBackground());
    // Pausing is expected to set the static background flag, the same flag that ringFromCaller
    // sets directly to take the background path.
    main.pause();
    assertTrue(MainActivity.isAppInBackground());
  }

  @Test
  public void callAndEndCallPushesInForegroundTellJs() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup();
    push(pushIntent("userA", "{\"userIdA\":\"A1\",\"userNameA\":\"Alice\"}", "userB", USER_B));
    push(pushIntent("endCall", "true"));

    List<String> log = jsLog();
    // The JS data keeps all of userA but only userIdB from userB, so Bob's name is dropped.
    assertEquals("{\"userIdA\":\"A1\",\"userNameA\":\"Alice\",\"userIdB\":\"B1\"}", receiveCallData(log.get(0)));
    // The endCall extra is the string "true", yet JS receives a JSON boolean.
    assertEquals("{\"endCall\":true}", receiveCallData(log.get(1)));
  }

  @Test
  public void callScreenRunsTheCallOverTheLockScreen() {
    Intent intent = new Intent(app, CallActivity.class).putExtra("userInCall", USER_B);
    ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, intent).setup();

    ReactRootView root = (ReactRootView) shadowOf(call.get()).getContentView();
    assertEquals("newtel.careforyou", root.getJSModuleName());
    assertEquals(USER_B, root.getAppProperties().getString("userInCall"));
    // While the call screen is up, it must hold a wake lock and keep the keyguard disabled.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // lock is a private field of CallActivity, read by reflection to check its keyguard state.
    KeyguardLock lock = ReflectionHelpers.getField(call.get(), "lock");
    assertFalse(shadowOf(lock).isEnabled());
    assertFalse(MainActivity.isAppInBackground());
    call.pause();
    assertTrue(MainActivity.isAppInBackground());
    // The default back action finishes the activity.
    call.get().invokeDefaultOnBackPressed();
    assertTrue(call.get().isFinishing());
    // Stopping and destroying must release the wake lock and re-enable the keyguard.
    call.stop().destroy();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(lock).isEnabled());
  }

  @Test
  public void permissionResultReachesCallKeep() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    String[] permissions = {"android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE"};
    // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. The first result is all granted, the
    // second has CALL_PHONE denied, and request code 42 must not reach CallKeep, so only two lines
    // are logged.
    main.onRequestPermissionsResult(1337, permissions, new int[] {0, 0});
    main.onRequestPermissionsResult(1337, permissions, new int[] {0, -1});
    main.onRequestPermissionsResult(42, permissions, new int[] {0, 0});

    assertEquals("[RNCallKeep hasPermissions true, RNCallKeep hasPermissions false]", jsLog().toString());
  }

  @Test
  public void callPushInBackgroundRingsThroughTelecom() throws Exception {
    IncomingCallRecord call = ringFromCaller();
    assertEquals(VoiceConnectionService.class.getName(), call.phoneAccount.getComponentName().getClassName());
    // The telecom phone account uses the app's name as its id.
    assertEquals(MainApplication.getApplicationName(), call.phoneAccount.getId());
    assertEquals("Alice", call.extras.getString("EXTRA_CALLER_NAME"));
  }

  @Test
  public void answerTellsTheCallerAndOpensTheCallScreen() throws Exception {
    // allowIncomingCall has the shadow telecom manager ask the connection service for the
    // connection, which is left ringing.
    Connection connection = telecom().allowIncomingCall(ringFromCaller());
    connection.onAnswer();
    // The answer goes out as a local broadcast delivered on the main looper, so idling the looper
    // runs the app's receiver.
    shadowOf(Looper.getMainLooper()).idle();

    // The app tells caller A over the socket that the call was answered.
    assertTrue(new JSONObject(next("statusAnswer")).getBoolean("statusAnswer"));
    assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
    // userInCall gets B's id, A's id and B's name as roomName, so "Bob" names the room.
    assertEquals("{\"userIdB\":\"B1\",\"userIdA\":\"A1\",\"roomName\":\"Bob\"}", started.getStringExtra("userInCall"));
  }

  @Test
  public void declineTellsTheCaller() throws Exception {
    // Reject sends the end-call broadcast, and idling the looper delivers it.
    telecom().allowIncomingCall(ringFromCaller()).onReject();
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(new JSONObject(next("statusAnswer")).getBoolean("statusAnswer"));
    // A declined call must not open the call screen.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void callerCancelShowsMissedCallAndEndsTheProcess() throws Exception {
    ringFromCaller();
    // A cancels through the chat server, and the cancel reaches the app on a socket thread, not
    // the test thread.
    caller.emit(Constants.CANCEL_CALL, new JSONObject().put("userIdB", "B1"));
    // Polls up to 100 times at 100 ms, about 10 s, because the kill happens asynchronously.
    for (int i = 0; i < 100 && !ShadowProcess.wasKilled(Process.myPid()); i++) Thread.sleep(100);

    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    // The first notification posted must be the missed call naming Alice, with a content intent
    // that opens MainActivity.
    Notification missed = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications().get(0);
    assertEquals("Missed Call!", missed.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Missed Call from Alice", missed.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.mipmap.missed_call, missed.getSmallIcon().getResId());
    assertEquals(MainActivity.class.getName(),
        shadowOf(missed.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void oldOrUnparsableCallPushShowsNoCallAndEndCallPushEndsTheProcess() {
    // Sets the app as if in the background and clears earlier kills, so the checks below see only
    // this test's.
    MainActivity.setAppInBackground(true);
    ShadowProcess.clearKilledProcesses();
    // FCM hands each push to the same service; on a phone the kill would end the process at once
    ServiceController<MyFirebaseMessagingService> service = push(callPush("A1", hoChiMinhTime(-20)));
    // The same service gets a second push, startId 2, whose time "yesterday" cannot be parsed; the
    // first push was 20 seconds old.
    service.withIntent(callPush("A1", "yesterday")).startCommand(0, 2);
    // Neither push rings, and neither ends the process.
    assertTrue(telecom().getAllIncomingCalls().isEmpty());
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));

    // An endCall push, unlike the call pushes, ends the process.
    service.withIntent(pushIntent("endCall", "true")).startCommand(0, 3);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  /**
   * Rings the app from a live caller A and returns the telecom record of the incoming call.
   */
  private IncomingCallRecord ringFromCaller() throws Exception {
    MainActivity.setAppInBackground(true);
    ShadowProcess.clearKilledProcesses();
    // each call rings in a new process on a phone: no receivers left from an earlier test
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // A's socket connects to the same chat server the app uses.
    caller = IO.socket(Constants.CHAT_SERVER_URL);
    // Listeners are registered before connecting, so no event from the server is missed.
    for (String event : new String[] {Constants.CONNECTED, Constants.STATUS_ANSWER}) {
      // Each event is prefixed with its name, which next() checks.
      caller.on(event, args -> toCaller.add(event + " " + args[0]));
    }
    // The login is emitted before connect, and socket.io buffers it until connected. The ack's
    // first argument becomes the push's socketIdA.
    caller.emit(Constants.LOGIN, new JSONObject().put("id", "A1"), (Ack) args -> toCaller.add("login " + args[0]));
    caller.connect();

    // The call push is stamped with the current Ho Chi Minh time, so it counts as fresh.
    push(callPush(next("login"), hoChiMinhTime(0)));
    assertEquals("B1", new JSONObject(next(Constants.CONNECTED)).getString("userIdB"));
    // Fails unless exactly one incoming call was added.
    return telecom().getOnlyIncomingCall();
  }

  /**
   * Takes the next message for A, waiting up to 10 s, checks that it is the expected event and
   * returns its payload: "login xyz" with event "login" gives "xyz".
   */
  private String next(String event) throws InterruptedException {
    String message = toCaller.poll(10, TimeUnit.SECONDS);
    assertNotNull("no " + event + " for caller A", message);
    assertTrue(message, message.startsWith(event + " "));
    return message.substring(event.length() + 1);
  }

  private static Intent callPush(String socketIdA, String time) {
    String userA = "{\"userIdA\":\"A1\",\"userNameA\":\"Alice\",\"socketIdA\":\"" + socketIdA + "\"}";
    return pushIntent("userA", userA, "userB", USER_B, "time", time);
  }

  /**
   * %tF and %<tT format the same time as yyyy-MM-dd and HH:mm:ss joined by T, with no zone. An
   * offset of -20 gives a time 20 seconds ago.
   */
  private static String hoChiMinhTime(int offsetSeconds) {
    return String.format("%tFT%<tT", LocalDateTime.now(ZoneId.of("Asia/Ho_Chi_Minh")).plusSeconds(offsetSeconds));
  }

  /**
   * Keys and values alternate as string extras; an odd count throws
   * ArrayIndexOutOfBoundsException.
   */
  private static Intent pushIntent(String... keysAndValues) {
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
    for (int i = 0; i < keysAndValues.length; i += 2) {
      intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
    }
    return intent;
  }

  private static ServiceController<MyFirebaseMessagingService> push(Intent push) {
    // Creates a fresh service and starts it with startId 1; onStartCommand turns the extras into
    // message data.
    return Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
  }

  private ShadowTelecomManager telecom() {
    return shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
  }

  private static List<String> jsLog() {
    // Returns the messages logged under ReactNativeJS, in the order they were logged.
    return ShadowLog.getLogsForTag("ReactNativeJS").stream().map(log -> log.msg).collect(Collectors.toList());
  }

  private static String receiveCallData(String jsCall) throws Exception {
    // A JS call logs as "emit receiveCall " followed by the map's JSON, and the data field of that
    // JSON is returned as a string.
    assertTrue(jsCall, jsCall.startsWith("emit receiveCall "));
    return new JSONObject(jsCall.substring("emit receiveCall ".length())).getString("data");
  }
}
