/*
 * Compound view that shows a title and an editable value, built from the layout_edit_text resource
 * by every constructor.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alraro.lollicam.R;

public class EditTextView extends RelativeLayout {

    private TextView titleView;
    private EditText valueView;

    public EditTextView(Context context) {
        super(context);
        initViews();
    }

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout's children, so the lookups below
        // must come after it.
        inflate(getContext(), R.layout.layout_edit_text, this);

        titleView = (TextView) findViewById(R.id.edit_text_title);
        valueView = (EditText) findViewById(R.id.edit_text_value);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTextValue(String value) {
        valueView.setText(value);
    }

    public String getTextValue() {
        return valueView.getText().toString();
    }

    public void setTextChangedListener(TextWatcher textWatcher) {
        // Watchers are added, not replaced, so each call leaves the earlier ones active.
        valueView.addTextChangedListener(textWatcher);
    }

    public void setEnableEditText(boolean enable) {
        valueView.setEnabled(enable);
    }
}
