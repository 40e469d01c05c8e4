// Stand-in for Amazon In-App Purchasing (com.amazon.device.iap; billing is not rebuilt and the SDK is
// not served): only the members AmazonBillingService uses. Like Amazon's test store it reads the
// catalogue from amazon.sdktester.json on external storage (a JSON object keyed by SKU with title,
// description, price, smallIconUrl, itemType). Nothing is paid: every purchase FAILS unless a test
// calls setPurchasesSucceedForTest(true), the test's own switch.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class PurchasingService {
    /** This stand-in is a test store. */
    public static final boolean IS_SANDBOX_MODE = true;

    static final String CATALOGUE_FILE = "amazon.sdktester.json";

    private static final UserData user = new UserData(UUID.randomUUID().toString(), Locale.getDefault().getCountry());
    /** Receipts of successful purchases not yet fulfilled, by receipt id. */
    private static final Map<String, Receipt> unfulfilled = new LinkedHashMap<String, Receipt>();
    private static PurchasingListener listener;
    private static boolean purchasesSucceed;

    /** The test's switch: with true, purchases of catalogue SKUs succeed (unpaid) from now on. */
    public static void setPurchasesSucceedForTest(boolean succeed) {
        purchasesSucceed = succeed;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /** Answers with onProductDataResponse: the catalogue's SKUs as products, the others unavailable. */
    public static RequestId getProductData(final Set<String> skus) {
        final PurchasingListener to = listener;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Product> products = new HashMap<String, Product>();
                Set<String> unavailable = new HashSet<String>();
                ProductDataResponse.RequestStatus status = ProductDataResponse.RequestStatus.SUCCESSFUL;
                try {
                    JSONObject catalogue = readCatalogue();
                    for (String sku : skus) {
                        Product product = product(catalogue, sku);
                        if (product != null) {
                            products.put(sku, product);
                        } else {
                            unavailable.add(sku);
                        }
                    }
                } catch (Exception e) {
                    status = ProductDataResponse.RequestStatus.FAILED;
                }
                to.onProductDataResponse(new ProductDataResponse(status, products, unavailable));
            }
        });
        return new RequestId();
    }

    /** Answers with onPurchaseResponse: FAILED (unpaid) unless the test's switch is on and the SKU is in the catalogue. */
    public static RequestId purchase(final String sku) {
        final PurchasingListener to = listener;
        final RequestId requestId = new RequestId();
        onMainThread(new Runnable() {
            @Override
            public void run() {
                Receipt receipt = null;
                if (purchasesSucceed) {
                    try {
                        Product product = product(readCatalogue(), sku);
                        if (product != null) {
                            receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date());
                            unfulfilled.put(receipt.getReceiptId(), receipt);
                        }
                    } catch (Exception e) {
                        // An unreadable catalogue fails the purchase.
                    }
                }
                PurchaseResponse.RequestStatus status = receipt != null
                        ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED;
                to.onPurchaseResponse(new PurchaseResponse(requestId, user, status, receipt));
            }
        });
        return requestId;
    }

    /**
     * Answers with onPurchaseUpdatesResponse: the receipts of successful purchases not yet
     * fulfilled. They come back whether or not reset is set, as Amazon returns unfulfilled
     * consumables until they are fulfilled.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final PurchasingListener to = listener;
        final RequestId requestId = new RequestId();
        onMainThread(new Runnable() {
            @Override
            public void run() {
                to.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, user,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(unfulfilled.values())));
            }
        });
        return requestId;
    }

    /** FULFILLED takes the receipt out of the purchase updates; no answer comes. */
    public static void notifyFulfillment(final String receiptId, final FulfillmentResult fulfillmentResult) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (fulfillmentResult == FulfillmentResult.FULFILLED) {
                    unfulfilled.remove(receiptId);
                }
            }
        });
    }

    private static void onMainThread(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** The catalogue file's JSON, or an empty catalogue when there is no file. */
    private static JSONObject readCatalogue() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), CATALOGUE_FILE);
        if (!file.exists()) {
            return new JSONObject();
        }
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static Product product(JSONObject catalogue, String sku) {
        JSONObject item = catalogue.optJSONObject(sku);
        if (item == null) {
            return null;
        }
        return new Product(sku, ProductType.valueOf(item.optString("itemType", "CONSUMABLE")),
                item.optString("title"), item.optString("description"), item.optString("price"),
                item.optString("smallIconUrl"));
    }
}
