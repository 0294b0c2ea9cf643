/*
 * The platform's in-app billing as the game sees it.
 */
package com.zf.billing;

public interface BillingService {
}
