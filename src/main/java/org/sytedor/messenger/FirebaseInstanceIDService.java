/*
 * Asks FirebaseInstanceId for the current token each time the token is refreshed, discarding the
 * returned value.
 */
package org.sytedor.messenger;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override public void onTokenRefresh() { FirebaseInstanceId.getInstance().getToken(); }
}
