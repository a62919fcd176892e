// Stand-in for the Answers analytics purchase event (not served here): it keeps what it is given.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent {
    String fields = "";

    public PurchaseEvent putItemPrice(BigDecimal price) { fields += " price=" + price; return this; }
    public PurchaseEvent putCurrency(Currency currency) { fields += " currency=" + currency; return this; }
    public PurchaseEvent putItemName(String name) { fields += " name=" + name; return this; }
    public PurchaseEvent putSuccess(boolean success) { fields += " success=" + success; return this; }
}
