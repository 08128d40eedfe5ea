/*
 * Turns off SessionHelper's merchant, customer, store and warehouse id filters for a stretch of
 * code, then turns back on, at close, only those this instance turned off, so try-with-resources
 * can bracket unfiltered work. Each disable method sets its bit in disableFlag before calling
 * SessionHelper, and close reads those bits.
 */
package com.calvatro.project.support.session;

public class AutoEnabledFilter implements AutoCloseable{
    private static final int DISABLE_MERCHANT_ID_FLAG = 0x1;
    private static final int DISABLE_CUSTOMER_ID_FLAG = 0x2;
    private static final int DISABLE_STORE_ID_FLAG = 0x4;
    private static final int DISABLE_WAREHOUSE_ID_FLAG = 0x8;

    /**
     * Bits for the filters this instance turned off; disabling merchant then store gives 0x1 | 0x4
     * = 5, so close re-enables those two only.
     */
    private int disableFlag;

    public AutoEnabledFilter disableFilterMerchantIds() {
        disableFlag |= DISABLE_MERCHANT_ID_FLAG;
        SessionHelper.disableFilterMerchantIds();
        return this;
    }

    public AutoEnabledFilter disableFilterCustomerIds() {
        disableFlag |= DISABLE_CUSTOMER_ID_FLAG;
        SessionHelper.disableFilterCustomerIds();
        return this;
    }

    public AutoEnabledFilter disableFilterStoreIds() {
        disableFlag |= DISABLE_STORE_ID_FLAG;
        SessionHelper.disableFilterStoreIds();
        return this;
    }

    public AutoEnabledFilter disableFilterWarehouseIds() {
        disableFlag |= DISABLE_WAREHOUSE_ID_FLAG;
        SessionHelper.disableFilterWarehouseIds();
        return this;
    }

    /**
     * Sets all four bits, but returns void, so it ends a call chain.
     */
    public void disable() {
        disableFilterMerchantIds();
        disableFilterCustomerIds();
        disableFilterStoreIds();
        disableFilterWarehouseIds();
    }

    @Override
    public void close() throws Exception {
        // A filter this instance never turned off is left as it is.
        if ((disableFlag & DISABLE_MERCHANT_ID_FLAG) != 0) {
            SessionHelper.enableFilterMerchantIds();
        }

        if ((disableFlag & DISABLE_CUSTOMER_ID_FLAG) != 0) {
            SessionHelper.enableFilterCustomerIds();
        }

        if ((disableFlag & DISABLE_STORE_ID_FLAG) != 0) {
            SessionHelper.enableFilterStoreIds();
        }

        if ((disableFlag & DISABLE_WAREHOUSE_ID_FLAG) != 0) {
            SessionHelper.enableFilterWarehouseIds();
        }
    }
}
