/*
 * Describes a purchase: its package, product ids, auto-renew flag and an expiration date for a
 * given product.
 */
package com.quatalio.rainrain.models;

import java.util.Date;
import java.util.List;

public interface RRPurchase {

    Date getExpirationDateFor(RRProduct product);

    String getPackageName();

    List<String> getProductIds();

    boolean isAutoRenewing();
}
