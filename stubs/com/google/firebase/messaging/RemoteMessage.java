/* Stand-in for Firebase Cloud Messaging's RemoteMessage (not served here): a message delivered to the service. */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
  public RemoteMessage(Bundle bundle) {}
}
