// Stand-in for the swipe number picker library's listener (not served here).
package com.vi.swipenumberpicker;

public interface OnValueChangeListener {
    /** Returns true to accept the new value. */
    boolean onValueChange(SwipeNumberPicker view, int oldValue, int newValue);
}
