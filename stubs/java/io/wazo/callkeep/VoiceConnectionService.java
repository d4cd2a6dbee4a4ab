// Stand-in for CallKeep's ConnectionService: the ringing connection of an incoming call, whose
// answer or reject is sent on as a local broadcast.
package io.wazo.callkeep;

import android.content.Intent;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public class VoiceConnectionService extends ConnectionService {
  private static final Map<String, Connection> currentConnections = new HashMap<>();

  public static Connection getConnection(String uuid) {
    return currentConnections.get(uuid);
  }

  @Override
  public Connection onCreateIncomingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
    Bundle extras = request.getExtras();
    String uuid = extras.getString("EXTRA_CALL_UUID");
    Connection connection = new Connection() {
      @Override
      public void onAnswer() {
        setActive();
        sendCallRequest("ACTION_ANSWER_CALL");
      }

      @Override
      public void onReject() {
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        currentConnections.remove(uuid);
        destroy();
        sendCallRequest("ACTION_END_CALL");
      }
    };
    connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
    connection.setCallerDisplayName(extras.getString("EXTRA_CALLER_NAME"), TelecomManager.PRESENTATION_ALLOWED);
    connection.setRinging();
    currentConnections.put(uuid, connection);
    return connection;
  }

  private void sendCallRequest(String action) {
    // Sends the bare action with no extras; CallKeep's broadcasts carry the call's attributes as
    // extras.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
  }
}
