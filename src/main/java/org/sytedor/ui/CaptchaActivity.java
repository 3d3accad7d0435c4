/*
 * Shows a non-cancelable dialog with the captcha image named by the "img" intent extra and a
 * single-line text field, then hands the answer back through two static fields. onCreate resets
 * isReady and builds the dialog. The Send button, the keyboard's send action, the Cancel button
 * and any dismissal all go through sendAnswer. sendAnswer writes lastKey, raises isReady and
 * finishes the activity.
 */
package org.sytedor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class CaptchaActivity extends Activity {

    /**
     * Reset to false in each onCreate and set to true by every sendAnswer call, so it marks that
     * lastKey holds this dialog's answer.
     */
    public static boolean isReady = false;
    /**
     * Holds the typed code after sendAnswer, or null when the field was left empty; Cancel also
     * ends up null because it empties the field before sendAnswer reads it.
     */
    public static String lastKey = "";
    /**
     * URI string of the captcha picture, read once from the launching intent and parsed by
     * Uri.parse when the dialog is built.
     */
    private String img;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        img = getIntent().getStringExtra("img");
        isReady = false;
        createAlert();
    }

    private void createAlert() {
        LinearLayout.LayoutParams lp;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setPadding(UI.dp(14), UI.dp(12), UI.dp(14), UI.dp(12));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // The density is floored at 1.75, so small screens still get a readable picture: density 3
        // gives 390 by 150 px, while density 1 is raised to 1.75 and gives 227 by 87 px after the
        // int casts.
        float im_density = Math.max(1.75f, UI.density);
        int im_w = (int) (im_density * 130);
        int im_h = (int) (im_density * 50);

        SimpleDraweeView dv = new SimpleDraweeView(this);
        dv.setBackgroundColor(Color.GRAY);
        dv.setImageURI(Uri.parse(img));

        lp = new LinearLayout.LayoutParams(im_w, im_h);
        lp.gravity = Gravity.CENTER;
        linearLayout.addView(dv, lp);

        input = new EditText(this);
        input.setSingleLine(true);
        input.setLines(1);
        input.setHint("Введите код");
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // The type flags are OR-ed onto the field's current input type, so the text class stays.
        // No suggestions plus the visible-password variation keep the keyboard from autocorrecting
        // or completing the code.
        input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, UI.dp(2), 0, 0);
        linearLayout.addView(input, lp);

        // Because the dialog is built non-cancelable, back and outside taps do not close it; only
        // the two buttons and the send action can.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Введите код с картинки")
                .setView(linearLayout)
                .setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendAnswer();
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is emptied, so sendAnswer (and the dismiss listener after it)
                        // stores null whatever was typed.
                        input.setText("");
                        sendAnswer();
                    }
                })
                .setCancelable(false).create();

        // The listeners below are attached after show; they still take effect because they are
        // only invoked on later focus, key and dismiss events.
        dialog.show();
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (dialog.getWindow() != null) {
                        // Keeps the soft keyboard open whenever the field has focus, so the code
                        // can be typed right away.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field on send returns false: nothing is stored, the dialog stays open
                // and the key event falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (!TextUtils.isEmpty(input.getText())) {
                        sendAnswer();
                        dialog.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        // AlertDialog buttons dismiss the dialog after their own listener runs, so a button press
        // reaches sendAnswer twice; both calls read the same field text and store the same value.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sendAnswer();
            }
        });
    }

    /**
     * Copies the field text into lastKey, or null when it is empty. It then raises isReady and
     * finishes the activity; repeated calls just rewrite the same result.
     */
    private void sendAnswer(){
        if(TextUtils.isEmpty(input.getText())){
            lastKey = null;
        } else {
            lastKey = String.valueOf(input.getText());
        }
        isReady = true;
        finish();
    }
}
