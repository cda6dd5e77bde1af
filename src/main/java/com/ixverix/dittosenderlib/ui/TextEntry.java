/*
 * Edit field that tells one listener about edits only when the text really changed, masks password
 * input types with asterisks and uppercases input for capitalization flags. beforeTextChanged
 * snapshots the text into cache and afterTextChanged compares the result with it, so both must
 * keep running as a pair on the view's own Editable.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.Utilities;

public class TextEntry extends AppCompatEditText implements TextWatcher, DittoView {

    private TextEntryListener listener;

    private String cache;

    public TextEntry(Context context) {
        super(context);
        initialize(context, null);
    }

    public TextEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public TextEntry(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    @Override
    public void initialize(Context context, AttributeSet attrs) {
        setTextColor(ContextCompat.getColor(context, R.color.color_ditto_text_black));
        setTextSize(Utilities.getDimension(context, R.dimen.edit_text_text_size));
        // The view watches its own text to drive the listener.
        addTextChangedListener(this);
        listener = null;
        cache = "";
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        cache = getText().toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Ignores editables other than the view's own, in case this watcher is added elsewhere.
        if(s != getText()) return;
        // Edits that leave the same text, such as replacing "a" with "a", are not reported.
        if(s.toString().equals(cache)) return;
        if(listener != null) listener.onChange(this);
    }

    @Override
    public void setInputType(int type) {
        super.setInputType(type);
        // Matches the whole type value, so only these exact constants select a case; a type that
        // also carries a class flag matches none.
        switch(type) {
            case InputType.TYPE_NUMBER_VARIATION_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                setTransformationMethod(new PasswordTransformer());
                break;
            case InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS:
            case InputType.TYPE_TEXT_FLAG_CAP_SENTENCES:
            case InputType.TYPE_TEXT_FLAG_CAP_WORDS:
                // Each matching call appends another AllCaps filter rather than replacing one.
                addInputFilter(new InputFilter.AllCaps());
                break;
        }
    }

    /**
     * Appends to the current filters, keeping their order, since setFilters replaces the whole
     * array.
     */
    public void addInputFilter(InputFilter newFilter) {
        InputFilter[] filters = getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = newFilter;
        setFilters(newFilters);
    }

    public TextEntryListener getListener() {
        return listener;
    }

    public void setListener(TextEntryListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps the displayed text for a Password view of the source.
     */
    private class PasswordTransformer extends PasswordTransformationMethod {

        private static final String TAG = "DT-PassTransform";

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new Password(source);
        }
    }

    /**
     * Read-only view of the source that keeps its length but shows every character as an asterisk.
     */
    private class Password implements CharSequence {

        private static final String TAG = "DT-Pass";

        private CharSequence source;

        public Password(CharSequence source) {
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // A new char array is all '\0', so replacing those gives end - start asterisks: 2 to 5
            // gives three.
            return new String(new char[end - start]).replace('\0', '*');
        }
    }
}
