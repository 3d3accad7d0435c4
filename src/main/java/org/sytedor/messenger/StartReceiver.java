/*
 * Reacts to any broadcast it receives by posting, through UI.post, a runnable that calls
 * MessagesController.getInstance().start().
 */
package org.sytedor.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.sytedor.ui.UI;

public class StartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                MessagesController.getInstance().start();
            }
        });
    }
}
