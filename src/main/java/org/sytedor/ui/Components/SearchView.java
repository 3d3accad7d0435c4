/*
 * EditText with no background or padding, kept to one vertically centred 16dp line, with a grey
 * hint and a search key on the keyboard.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Borderless one-line search field.
 */
public class SearchView extends EditText {

    public SearchView(Context context) {
        super(context);
        setBackgroundDrawable(null);
        setSingleLine(true);
        setLines(1);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setHintTextColor(Color.GRAY);
        setHint("Поиск");
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening a full-screen editor in
        // landscape, so the field stays in view.
        setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setPadding(0, 0, 0, 0);
    }

    /**
     * Shows or hides the caret.
     */
    public void setCursor(boolean visible) {
        setCursorVisible(visible);
    }
}
