// Stand-in for Amazon In-App Purchasing (com.amazon.device.iap; billing is not rebuilt and the SDK is
// not served): only the members AmazonBillingService uses.
package com.amazon.device.iap.model;

import java.util.UUID;

/** Names one request; its answer carries the same id. */
public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
