/*
 * Drives the captcha flow against the test server and checks the captcha dialog's cancel path. The
 * first test makes the server demand a captcha for messages.send and sends a message through
 * MessagesController. It then waits for the app to start CaptchaActivity, reads the sid from the
 * image URL, types the server's key for that sid and confirms. Finally it drains the controller
 * and checks that the server holds the message and that its id was written back onto the local
 * message. The second test starts the activity directly, types a code and cancels.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytedor.ServerTestCase;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKMessage;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.MessagesController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CaptchaActivityTest extends ServerTestCase {

    @Test
    public void theTypedCodeLetsTheRequestThrough() throws Exception {
        MessagesController controller = startMessages();
        // Armed before the send, so the very first messages.send call is answered with a captcha
        // demand instead of being stored.
        server.store.demandCaptcha("messages.send");
        VKMessage message = new VKMessage();
        message.peer_id = 3;
        message.body = "Это не спам";
        message.from_id = VK.getInstance().userId;
        message.random_id = Helper.rand();
        message.date = Helper.getUnix();
        message.out = true;
        message.status = 3;
        controller.sendMessage(message, 3, message.body, "", "", 0, message.random_id);

        // A one-element array lets the lambda keep the intent it polled; getNextStartedActivity
        // takes the intent off Robolectric's queue, so the first non-null value must be kept
        // rather than fetched again.
        final Intent[] started = {null};
        await("the captcha screen", 10000, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(CaptchaActivity.class.getName(), started[0].getComponent().getClassName());
        String image = started[0].getStringExtra("img");
        // The sid is the image URL's last path segment without its extension, e.g. a URL ending in
        // /captcha/7.png gives 7, which the server's store maps to the expected key.
        String sid = Uri.parse(image).getLastPathSegment().replace(".png", "");
        Robolectric.buildActivity(CaptchaActivity.class, started[0]).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = findInput(shadowOf(dialog).getView());
        input.setText(server.store.captchaKey(sid));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Draining runs the retried send and its reply before the server's newest message is read.
        drain(controller);
        JSONObject sent = server.store.messages.lastEntry().getValue();
        assertEquals("Это не спам", sent.getString("text"));
        // Equal ids show the app copied the server's message id onto its own copy of the message.
        assertEquals(sent.getInt("id"), message.id);
    }

    @Test
    public void cancelSendsNoCodeWhateverWasTyped() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptchaActivity.class).putExtra("img", server.url + "/captcha/1.png");
        Robolectric.buildActivity(CaptchaActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = findInput(shadowOf(dialog).getView());
        // the code is typed as it is shown: no suggestions, a visible password
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, input.getInputType() & InputType.TYPE_MASK_VARIATION);
        input.setText("abc12");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the negative button posted, so the static fields below hold the
        // cancel's outcome.
        shadowOf(Looper.getMainLooper()).idle();
        // After cancel the activity reports itself ready yet keeps no key, even though text was
        // typed.
        assertTrue(CaptchaActivity.isReady);
        assertNull(CaptchaActivity.lastKey);
    }

    /**
     * Depth-first search for the first EditText in the dialog's view tree; returns null when there
     * is none.
     */
    private static EditText findInput(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findInput(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
