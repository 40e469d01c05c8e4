// Stand-in for Amazon In-App Purchasing (com.amazon.device.iap; billing is not rebuilt and the SDK is
// not served): only the members AmazonBillingService uses.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus) {
        this.requestStatus = requestStatus;
        this.productData = productData;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /** The products found, keyed by SKU. */
    public Map<String, Product> getProductData() {
        return productData;
    }

    /** The asked-for SKUs that the catalogue does not hold. */
    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
