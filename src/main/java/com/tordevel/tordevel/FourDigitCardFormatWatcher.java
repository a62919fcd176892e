/*
 * afterTextChanged strips every non-digit character, then rebuilds the text with a space before
 * each block of four digits. It writes the result back only when it differs from what is there.
 * The formatting flag stops the replace call, which fires the watcher again, from re-entering it.
 */
package com.tordevel.tordevel;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups a card number in blocks of four digits while it is typed: "4242424242424242" shows as
 * "4242 4242 4242 4242".
 */
public class FourDigitCardFormatWatcher implements TextWatcher {

    private boolean formatting = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) return;
        String digits = s.toString().replaceAll("[^0-9]", "");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before positions 4, 8 and 12, so "12345" becomes "1234 5", and a pasted
            // "1234-5678" becomes "1234 5678".
            if (i > 0 && i % 4 == 0) grouped.append(' ');
            grouped.append(digits.charAt(i));
        }
        if (!grouped.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), grouped);
            formatting = false;
        }
    }
}
