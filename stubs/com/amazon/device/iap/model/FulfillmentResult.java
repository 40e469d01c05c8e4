// Stand-in for Amazon In-App Purchasing (com.amazon.device.iap; billing is not rebuilt and the SDK is
// not served): only the members AmazonBillingService uses.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
