/*
 * Bridges Amazon in-app purchasing to a Unity game object. The public methods take JSON strings
 * from the game, parse them and start asynchronous PurchasingService requests. The inner listener
 * receives the responses and reports them back as UnityHelper success or error messages on the
 * matching callback. bindService has to run before the other calls, because responses are
 * delivered only to the listener it registers. The only state the two halves share is the target
 * game object name fixed at construction, and parse failures are reported at once as error
 * messages.
 */
package com.meldelix.payments;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonBillingService extends BillingServiceBase {
	
	/**
	 * Name of the Unity game object that receives every success and error message sent by this
	 * class and its listener.
	 */
	private String m_gameObjectName;
	/**
	 * Activity that was current when the service was constructed; it is used only to register the
	 * purchasing listener.
	 */
	private Context m_context;
	/**
	 * Single listener instance; as an inner class it reads m_gameObjectName when it builds
	 * replies.
	 */
	private PurchasingListener m_purchasingListener;
	
	/**
	 * Captures UnityPlayer.currentActivity at construction time, so the activity must already
	 * exist before this object is created.
	 */
	public AmazonBillingService(String parentObject) {
		m_gameObjectName = parentObject;
		m_context = UnityPlayer.currentActivity;
		m_purchasingListener = new PurchasingListenerImpl();
	}	

	//Function to bind the Service
	@Override
	public boolean bindService() {
		// At this point, Unity has been initialized and we have an activity
		// We can now register to start listening for events
		PurchasingService.registerListener(m_context, m_purchasingListener);
		Log.d("BillingServiceBase", "Amazon IS_SANDBOX_MODE=" + PurchasingService.IS_SANDBOX_MODE);
		
		// Only the Unity send is guarded; a failure there is reported as an initialization error,
		// yet the method still returns true because the listener is already registered.
		try {
			HashMap<String, Object> results = new HashMap<String, Object>();
			results.put("sandbox_mode", PurchasingService.IS_SANDBOX_MODE);
			
			UnityHelper.UnitySendSuccessMessage(m_gameObjectName, OnIAPInitializationCallback, results);
		} catch (Exception e) {
			Log.e("BillingServiceBase", "Failed to bind service", e);
			UnityHelper.UnitySendErrorMessage(m_gameObjectName, OnIAPInitializationCallback, e);
		}
				
		return true;
	}
	
	/**
	 * Left empty, so this class never removes the listener registered in bindService.
	 */
	@Override
	public void unbindService() {
		//PurchasingService has no unbind implementation
	}
	
	/**
	 * Requests product data for the given SKUs.
	 * 
	 * @param idsJson JSON array of SKUs, e.g. ["sku1", "sku2", "sku3", "sku4"]
	 */
	@Override
	public void getItemSkus(String idsJson) {
		// Results arrive later in onProductDataResponse; only a malformed payload is reported from
		// here.
		try {
			// convert to proper type
			HashSet<String> productIdsSet = new HashSet<String>();
			// Collecting into a set drops duplicates, so ["a","a","b"] requests just a and b; an
			// empty array is passed on as an empty set.
			JSONArray json = new JSONArray(idsJson);
			for (int i = 0; i < json.length(); i++) {
				productIdsSet.add(json.getString(i));
			}
			PurchasingService.getProductData(productIdsSet);
		} catch (JSONException e) {
			Log.e("BillingServiceBase", "An error occurred when parsing payload. Payload=" + idsJson);
			UnityHelper.UnitySendErrorMessage(m_gameObjectName, OnIAPGetProductsCallback, e);
		}
	}

	/**
	 * Initiates the purchase for a user by the specified product id.
	 * 
	 * @param purchaseData JSON object holding "product_id"
	 */
	@Override
	public void purchase(String purchaseData) {
		// The outcome is delivered to onPurchaseResponse; a payload without product_id fails here
		// and is reported on the purchase callback.
		try {
			JSONObject data = new JSONObject(purchaseData);
			String productId = data.getString("product_id");
			
			PurchasingService.purchase(productId);
		} catch (JSONException e) {
			Log.e("BillingServiceBase", "An error occurred when parsing payload. Payload=" + purchaseData);
			UnityHelper.UnitySendErrorMessage(m_gameObjectName, OnIAPPurchaseCallback, e);
		}
	}
	
	/**
	 * Requests the purchase updates available for the user.
	 * 
	 * @param shouldForceUpdateJson JSON object holding the "reset" flag
	 */
	@Override
	public void getPurchases(String shouldForceUpdateJson) {
		// Receipts arrive in onPurchaseUpdatesResponse and are reported on the purchase callback,
		// which is also where a parse failure goes, so the game sees both on one channel.
		try {
			JSONObject json = new JSONObject(shouldForceUpdateJson);
			boolean shouldForceUpdate= json.getBoolean("reset");
			
			PurchasingService.getPurchaseUpdates(shouldForceUpdate);
		} catch (JSONException e) {
			Log.e("BillingServiceBase", "An error occurred when parsing payload. Payload=" + shouldForceUpdateJson);
			UnityHelper.UnitySendErrorMessage(m_gameObjectName, OnIAPPurchaseCallback, e);
		}
		 
		
	}

	/**
	 * Notifies Amazon of the fulfillment result for a receipt.
	 * 
	 * @param payload JSON object holding "receipt_id" and "fulfillment_result"
	 */
	@Override
	public void consume(String payload)
	{
		// Nothing is sent to Unity on success; only a malformed payload produces a message, on the
		// finish-purchase callback.
		try {
			JSONObject data = new JSONObject(payload);
			String receiptId = data.getString("receipt_id");
			// The string must name a FulfillmentResult constant exactly, such as FULFILLED.
			FulfillmentResult fulfillmentResult = FulfillmentResult.valueOf(data.getString("fulfillment_result"));
			PurchasingService.notifyFulfillment(receiptId, fulfillmentResult);
		} catch (JSONException e) {
			Log.e("BillingServiceBase", "An error occurred when parsing payload. Payload=" + payload);
			UnityHelper.UnitySendErrorMessage(m_gameObjectName, OnIAPFinishPurchaseCallback, e);
		}		
	}

	/**
	 * Always false, because purchases complete through the listener rather than through an
	 * activity result.
	 */
	@Override
	public boolean handleActivity(int requestCode, int resultCode, Intent data) {
		//Amazon purchase processed without activity
		return false;
	}
	
	/**
	 * Turns each asynchronous PurchasingService response into Unity messages; it receives nothing
	 * until bindService has registered it.
	 */
	public class PurchasingListenerImpl implements PurchasingListener
	{
		@Override
		public void onUserDataResponse(UserDataResponse userDataResponse)
		{
			// User data is only logged; failed or unsupported requests are ignored and no message
			// reaches Unity.
			UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
	        switch (status)
	        {
	        case SUCCESSFUL:
	            final String userId = userDataResponse.getUserData().getUserId();
	            final String marketplace = userDataResponse.getUserData().getMarketplace();
	            Log.i("BillingServiceBase", "UserDataResponse with userId=" + userId + " marketplace=" + marketplace);
	            break;
	        case FAILED:
	        case NOT_SUPPORTED:
	            break;
	        }
		}
		
		@Override
		public void onProductDataResponse(ProductDataResponse productDataResponse)
		{
			ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
			switch (status) {
			case SUCCESSFUL:
				// Unavailable SKUs are only logged, so the game learns of them only by their
				// absence from the products array.
				for (final String s : productDataResponse.getUnavailableSkus()) {
					Log.v("BillingServiceBase", "Unavailable SKU:" + s);
				}

				try {
					JSONArray jsonProductsArray = new JSONArray();

					// Each product becomes one JSON object, giving a reply of {"products": [...]}
					// with one entry per available SKU; an empty map yields an empty array.
					final Map<String, Product> products = productDataResponse
							.getProductData();
					final Iterator<String> item = products.keySet().iterator();
					while (item.hasNext()) {
						final String key = item.next();
						final Product product = products.get(key);
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("title", product.getTitle());
						jsonObject.put("description", product.getDescription());
						jsonObject.put("price", product.getPrice());
						jsonObject.put("product_id", product.getSku());
						jsonObject.put("sm_icon_url", product.getSmallIconUrl());
						jsonObject.put("product_type", product.getProductType());
						jsonProductsArray.put(jsonObject);
					}

					HashMap<String, Object> results = new HashMap<String, Object>();
					results.put("products", jsonProductsArray);
					
					UnityHelper.UnitySendSuccessMessage(m_gameObjectName, OnIAPGetProductsCallback, results);
				} catch (JSONException e) {
					// A failure while building the JSON sends a numeric error code instead of the
					// exception.
					UnityHelper.UnitySendErrorMessage(m_gameObjectName, OnIAPGetProductsCallback, 10002);
				}

				
				break;
			case FAILED:
			// Any status other than SUCCESSFUL is turned into one error whose message names the
			// status.
			default:
				Log.v("BillingServiceBase", "onProductDataResponse failed");
				
				Exception exception = new Exception("onProductDataResponse failed with status " + status);
				UnityHelper.UnitySendErrorMessage(m_gameObjectName, OnIAPGetProductsCallback, exception);
				break;
			}
		}
		
		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse)
		{
			PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
			
			switch (status) {
			case SUCCESSFUL:
				// A successful purchase is reported through the same receipt path that purchase
				// updates use.
				processReceipt(purchaseResponse.getReceipt(), purchaseResponse.getRequestId(), purchaseResponse.getUserData());
				break;
			case FAILED:
			case NOT_SUPPORTED: 
			// FAILED and NOT_SUPPORTED fall through to this branch, which sends one error naming
			// the status.
			default:
				Log.v("BillingServiceBase", "onPurchaseResponse failed");
				
				Exception exception = new Exception("onPurchaseResponse failed with status " + status);
				UnityHelper.UnitySendErrorMessage(m_gameObjectName, OnIAPPurchaseCallback, exception);
			}
		}
		
		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
		{
			PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
			
			// Runs through all returned receipts and notifies of the receipt. It's up to the client 
			// to ensure that each receipt has been fulfilled and that once acknowledge the fulfillment 
			// with an the PurchasingService#notifyFulfillment call.
			switch (status) {
			case SUCCESSFUL:

				final List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
				
				// One success message is sent per receipt; an empty list sends nothing, so in that
				// case the game gets no reply at all.
				for (final Receipt r : receipts) {
					processReceipt(r, purchaseUpdatesResponse.getRequestId(), purchaseUpdatesResponse.getUserData());
				}
				break;
			case FAILED:
			default: 
				Log.v("BillingServiceBase", "onPurchaseUpdatesResponse failed");
				
				Exception exception = new Exception("onPurchaseUpdatesResponse failed with status " + status);
				UnityHelper.UnitySendErrorMessage(m_gameObjectName, OnIAPPurchaseCallback, exception);
			}
		}
		
		/**
		 * Flattens a receipt plus the request and user data into one success message on the
		 * purchase callback; any exception thrown while reading them, such as from a null field,
		 * becomes an error message on the same callback instead.
		 */
		private void processReceipt(Receipt receipt, RequestId requestId, UserData userData) {
	        try {
	        	
	        	//Ensure format conforms to ISO-8601
	        	TimeZone tz = TimeZone.getTimeZone("UTC");
	        	// The quoted Z is written as a literal, which matches only because the zone is set
	        	// to UTC next; a purchase at 14:05:09 UTC ends in T14:05:09Z.
	        	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	        	df.setTimeZone(tz);
	        	
	        	HashMap<String, Object> results = new HashMap<String, Object>();
				results.put("receipt_id", receipt.getReceiptId());
				results.put("product_id", receipt.getSku());
				results.put("product_type", receipt.getProductType());				
				results.put("purchase_date", df.format(receipt.getPurchaseDate()));
				// For purchase updates, every receipt from one batch carries the same request ID.
				results.put("request_id", requestId.toString());
				results.put("user_id", userData.getUserId());
				results.put("market_place", userData.getMarketplace());

				UnityHelper.UnitySendSuccessMessage(m_gameObjectName, OnIAPPurchaseCallback, results);
	        	
	        } catch (Exception e) {
	        	UnityHelper.UnitySendErrorMessage(m_gameObjectName, OnIAPPurchaseCallback, e);
	        }
		}		
		
	}
}
