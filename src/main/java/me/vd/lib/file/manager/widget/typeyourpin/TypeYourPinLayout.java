/*
 * Horizontal PIN entry widget in which a hidden 1x1 EditText takes the keystrokes while a row of
 * dot views shows how many characters have been entered. init reads the PIN length, input type and
 * sizes from resources, then adds the edit field followed by one dot per PIN character. A text
 * watcher on the field fills or empties dots as the length changes and tells the listener when the
 * length reaches pinLength. Tapping the layout refocuses the field and shows the soft keyboard.
 */
package me.vd.lib.file.manager.widget.typeyourpin;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import me.vd.lib.file.manager.R;

public class TypeYourPinLayout extends LinearLayout {
    private EditText pinEditText;
    private TypeYourPinListener listener;
    private int pinLength;
    /**
     * One dot per PIN character, in order; dot i shows whether character i has been entered.
     */
    List<View> pinViews = new ArrayList<>();

    public TypeYourPinLayout(Context context) {
        super(context);
        init();
    }

    public TypeYourPinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TypeYourPinLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setTypeYourPinInterface(TypeYourPinListener listener) {
        this.listener = listener;
    }

    private void init() {
        pinLength = getResources().getInteger(R.integer.type_your_pin_lenght);
        int inputType = getResources().getInteger(R.integer.type_your_pin_input_type);
        int marginSize = getResources().getDimensionPixelSize(R.dimen.type_your_pin_margins);
        int pinHeight = getResources().getDimensionPixelSize(R.dimen.type_your_pin_size);
        int pinWidth = getResources().getDimensionPixelSize(R.dimen.type_your_pin_size);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPinSize(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        setOnClickListener(v -> requestPinEditTextFocus());
        setFocusableInTouchMode(false);


        // 隐藏的 1x1 输入框，实际接收输入
        int pyPinLength = pinLength;
        pinEditText = new EditText(getContext());
        setPinSize(pinEditText, 1, 1);
        pinEditText.setInputType(inputType);
        // The length filter caps the text at pinLength, which keeps the dot indexes used by the
        // watcher inside pinViews.
        pinEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pyPinLength)});
        addView(pinEditText);
        setupEditTextPinListener(pinEditText);
        requestPinEditTextFocus();

        int pinLength = this.pinLength;
        for (int i = 1; i <= pinLength; i++) {
            View pinView = new View(getContext());
            boolean isLast = i == pinLength;
            // Size is set first because the margin helpers act only on views that already carry
            // margin-capable params. Every dot gets a left margin and only the last gets a right
            // one, so the gaps are even and both ends of the row have a margin.
            setPinSize(pinView, pinWidth, pinHeight);
            setEmptyBackground(pinView);
            setMarginLeft(pinView, marginSize);
            if (isLast) {
                setMarginRight(pinView, marginSize);
            }
            pinViews.add(pinView);
            addView(pinView);
        }
    }

    public void requestPinEditTextFocus() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when the input method service is unavailable or the field has not been
        // created yet.
        if (imm != null && pinEditText != null) {
            pinEditText.requestFocus();
            imm.showSoftInput(pinEditText, 0);
        }
    }

    private static void setPinSize(View v, int width, int height) {
        // Inside this LinearLayout subclass, LayoutParams resolves to LinearLayout's nested type,
        // which extends MarginLayoutParams, so the margin helpers can change it.
        ViewGroup.LayoutParams lp = new LayoutParams(width, height);
        v.setLayoutParams(lp);
    }

    public static void setMarginLeft(View v, int marginL) {
        // The other three margins are kept; a view whose params lack margins is left unchanged.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            setMargins(v, marginL, marginParams.topMargin, marginParams.rightMargin, marginParams.bottomMargin);
        }
    }

    public static void setMarginRight(View v, int marginR) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            setMargins(v, marginParams.leftMargin, marginParams.topMargin, marginR, marginParams.bottomMargin);
        }
    }


    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    private void setupEditTextPinListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Length before the edit, captured in beforeTextChanged and compared in onTextChanged
            // to tell growth from shrinking.
            int previousLength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();

                // When the text grows, the dot at the new last index is filled and, at full
                // length, the whole PIN goes to the listener; with pinLength 4, going from "123"
                // to "1234" fills dot 3 and calls onPinTyped("1234").
                if (previousLength < length) {
                    pinViews.get(length - 1).setBackground(getResources().getDrawable(R.drawable.type_your_pin_rounded_shape_filled));
                    if (listener != null && pinLength == length) {
                        listener.onPinTyped(s.toString());
                    }
                } else {
                    // A change that keeps the same length also lands here, so it empties the dot
                    // at that index when there is one.
                    if (length < pinViews.size()) {
                        // Going from "123" to "12" empties dot 2; the bounds check covers a change
                        // made at full length.
                        setEmptyBackground(pinViews.get(length));
                    }
                    if (listener != null) {
                        // Fires on every change that does not grow the text, including a
                        // same-length replacement.
                        listener.onPinUnTyped();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setEmptyBackground(View view) {
        view.setBackground(getResources().getDrawable(R.drawable.type_your_pin_rounded_shape_transparent));
    }

    public void clearInput(){
        // setText passes through the watcher, which calls onPinUnTyped and empties only the dot at
        // the new length, so the loop then clears every dot.
        pinEditText.setText("");
        for(View v:pinViews) {
            setEmptyBackground(v);
        }
    }
}
