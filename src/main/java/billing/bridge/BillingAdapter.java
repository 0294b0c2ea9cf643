/*
 * Hands a BillingService to native code.
 */
package billing.bridge;

import com.zf.billing.BillingService;

public class BillingAdapter {
    private final BillingService billing;

    public BillingAdapter(BillingService billing) {
        this.billing = billing;
    }
}
