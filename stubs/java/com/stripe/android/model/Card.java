// Stand-in for the Stripe SDK's card model (billing, not rebuilt here), with the plain checks:
// number digits, length and Luhn; month 1-12; year not past; CVC of 3 or 4 digits.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        // Spaces and dashes that group the digits are not part of the number.
        this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? "" : cvc.trim();
    }

    public boolean validateNumber() {
        if (!number.matches("[0-9]{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpMonth() { return expMonth != null && expMonth >= 1 && expMonth <= 12; }

    public boolean validateExpYear() { return expYear != null && expYear >= Calendar.getInstance().get(Calendar.YEAR); }

    public boolean validateCVC() { return cvc.matches("[0-9]{3,4}"); }

    public boolean validateCard() { return validateNumber() && validateExpMonth() && validateExpYear() && validateCVC(); }

    public String getLast4() { return number.length() < 4 ? number : number.substring(number.length() - 4); }
}
