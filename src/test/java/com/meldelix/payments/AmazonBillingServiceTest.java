/*
 * Drives the Amazon billing service through MeldelixEconomy, with a catalogue file listing one
 * SKU, a. Every answer reaches the game as a UnitySendMessage log line named Store.<callback> with
 * a JSON body. messages() idles the main looper first, because PurchasingService posts its answers
 * there. One test sees purchases refused and malformed requests rejected; the other turns
 * purchases on and follows a receipt until it is fulfilled.
 */
package com.meldelix.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.meldelix.economy.MeldelixEconomy;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingServiceTest {
    private BillingServiceBase billing;

    @Before
    public void setUp() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        // Creates the directory so the file write below has somewhere to go.
        dir.mkdirs();
        // The price is a JSON number here; the product message carries it as the string "0.99".
        Files.write(new File(dir, "amazon.sdktester.json").toPath(), ("{\"a\":{\"title\":\"Coins\",\"description\":\"100 coins\","
                + "\"price\":0.99,\"smallIconUrl\":\"http://icon\",\"itemType\":\"CONSUMABLE\"}}").getBytes());
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        billing = MeldelixEconomy.getBillingService("Store");
        // Binding sends the first message, the initialization callback with sandbox_mode true.
        assertTrue(billing.bindService());
    }

    @After
    public void tearDown() {
        // Turns the static switch back off, so purchases are refused again after this test.
        PurchasingService.setPurchasesSucceedForTest(false);
    }

    @Test
    public void theGameAsksTheStoreAndIsRefusedPayment() throws Exception {
        billing.getItemSkus("[\"a\",\"b\"]");
        billing.purchase("{\"product_id\":\"a\"}");
        billing.getPurchases("{\"reset\":true}");
        billing.consume("{\"receipt_id\":\"r1\",\"fulfillment_result\":\"FULFILLED\"}");
        // Each "{" fails to parse and is answered at once; the valid requests above are answered
        // only when messages() idles the looper, so they come after these four.
        billing.getItemSkus("{");
        billing.purchase("{");
        billing.getPurchases("{");
        billing.consume("{");
        String bad = " {\"error\":\"End of input at character 1 of {\"}";
        // Malformed getPurchases answers on the purchase callback. The valid getPurchases finds no
        // receipts and consume gets no answer, so neither adds a line; b is missing from products.
        assertEquals(Arrays.asList("Store.OnIAPInitializationCallback {\"sandbox_mode\":true}",
                "Store.OnIAPGetProductsCallback" + bad, "Store.OnIAPPurchaseCallback" + bad,
                "Store.OnIAPPurchaseCallback" + bad, "Store.OnIAPFinishPurchaseCallback" + bad,
                "Store.OnIAPGetProductsCallback {\"products\":[{\"title\":\"Coins\",\"description\":\"100 coins\","
                        + "\"price\":\"0.99\",\"product_id\":\"a\",\"sm_icon_url\":\"http:\\/\\/icon\","
                        + "\"product_type\":\"CONSUMABLE\"}]}",
                "Store.OnIAPPurchaseCallback {\"error\":\"onPurchaseResponse failed with status FAILED\"}"), messages());
    }

    @Test
    public void aPaidPurchaseStaysInTheUpdatesUntilFulfilled() throws Exception {
        PurchasingService.setPurchasesSucceedForTest(true);
        billing.purchase("{\"product_id\":\"a\"}");
        billing.getPurchases("{\"reset\":false}");
        List<String> out = messages();
        // Three lines: initialization, the purchase receipt, and the updates that repeat that
        // receipt.
        assertEquals(3, out.size());
        // The JSON body starts after the first space, which ends the callback name.
        JSONObject receipt = new JSONObject(out.get(1).substring(out.get(1).indexOf(' ')));
        assertEquals("a", receipt.getString("product_id"));
        assertEquals("CONSUMABLE", receipt.getString("product_type"));
        // purchase_date is in the form 2024-01-31T12:00:00Z, seconds and all.
        assertTrue(receipt.getString("purchase_date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertTrue(out.get(2).contains(receipt.getString("receipt_id")));

        billing.consume("{\"receipt_id\":\"" + receipt.getString("receipt_id") + "\",\"fulfillment_result\":\"FULFILLED\"}");
        billing.getPurchases("{\"reset\":true}");
        // Still three lines: once the receipt is fulfilled, the updates are empty and send
        // nothing.
        assertEquals(3, messages().size());
    }

    /**
     * Returns every message logged in this test so far, not only the new ones.
     */
    private static List<String> messages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            out.add(item.msg);
        }
        return out;
    }
}
