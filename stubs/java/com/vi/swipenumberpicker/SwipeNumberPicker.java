// Stand-in for the swipe number picker library (not served here): a small working widget that
// shows its value (android:text in the layout) and moves it by one within android:min and
// android:max on a horizontal swipe, after asking its listener.
package com.vi.swipenumberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class SwipeNumberPicker extends TextView {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final int min;
    private final int max;
    private int value;
    private float downX;
    private OnValueChangeListener listener;

    public SwipeNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = attrs.getAttributeIntValue(ANDROID, "min", 0);
        max = attrs.getAttributeIntValue(ANDROID, "max", 100);
        value = Math.max(min, Math.min(max, Integer.parseInt(getText().toString())));
        setText(String.valueOf(value));
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) { this.listener = listener; }

    public int getValue() { return value; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            int next = dx > 20 ? value + 1 : dx < -20 ? value - 1 : value;
            if (next != value && next >= min && next <= max
                    && (listener == null || listener.onValueChange(this, value, next))) {
                value = next;
                setText(String.valueOf(value));
            }
        }
        return true;
    }
}
