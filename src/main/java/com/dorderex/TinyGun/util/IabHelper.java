/*
 * Binds to Google Play's in-app billing service and wraps its calls as callback-based operations.
 * queryInventoryAsync, launchPurchaseFlow and consumeAsync all go through start. start throws
 * while another operation is marked in progress, runs the service call on a new thread, and posts
 * the listener call back to the main thread. A purchase stays in progress after its screen opens,
 * until handleActivityResult receives that screen's result. disposeWhenFinished asks for the
 * service to be unbound, which happens once nothing is in progress.
 */
package com.dorderex.TinyGun.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play In-app Billing, API version 3: one async operation at a time, the service called off the UI thread.
 */
public class IabHelper {
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ERROR = 6;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
	}

	private final Context mContext;
	/**
	 * Job results are posted through this main-looper handler, so listeners run on the UI thread
	 * whichever thread did the work.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	/**
	 * Set by start and again by a purchase whose screen opened. Cleared when a job's result
	 * reaches the main thread or a purchase result arrives. While it is set, start throws and
	 * disposal waits.
	 */
	private boolean mAsyncInProgress;
	private boolean mDisposeAfterAsync;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private int mRequestCode;
	/**
	 * Non-null only while a purchase screen is open; handleActivityResult uses it and mRequestCode
	 * to recognise that screen's result.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// A binder that does not yield the billing interface reports BILLING_UNAVAILABLE
				// instead of success (0).
				listener.onIabSetupFinished(new IabResult(mService == null ? BILLING_UNAVAILABLE : 0));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// If binding cannot start, the listener hears of the failure before startSetup returns.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE));
		}
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		start("queryInventory", new Job() {
			final Inventory inv = new Inventory();

			@Override
			int work() throws Exception {
				// Each step runs only while the previous ones returned 0, so the listener gets the
				// first failing code.
				int response = queryPurchases(inv, "inapp");
				if (response == 0) response = queryPurchases(inv, "subs");
				if (response == 0 && querySkuDetails) response = querySkuDetails(inv, "inapp", moreItemSkus);
				if (response == 0 && querySkuDetails) response = querySkuDetails(inv, "subs", moreSubsSkus);
				return response;
			}

			@Override
			void done(IabResult result) {
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
			final OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		start("launchPurchaseFlow", new Job() {
			PendingIntent buyIntent;

			@Override
			int work() throws Exception {
				Bundle answer = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", "");
				buyIntent = answer.getParcelable("BUY_INTENT");
				return answer.getInt("RESPONSE_CODE");
			}

			@Override
			void done(IabResult result) {
				if (result.isSuccess()) {
					try {
						act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
						// The job's result runnable cleared mAsyncInProgress just before done;
						// setting it again keeps other operations and disposal waiting for
						// handleActivityResult.
						mRequestCode = requestCode;
						mPurchaseListener = listener;
						mAsyncInProgress = true;
						return;
					} catch (IntentSender.SendIntentException e) {
						result = new IabResult(ERROR);
					}
				}
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code, or one arriving with no purchase pending, is left for
		// the caller to handle.
		if (mPurchaseListener == null || requestCode != mRequestCode) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		mAsyncInProgress = false;
		int response = ERROR;
		Purchase purchase = null;
		// A cancelled screen or missing data stays ERROR: RESULT_CANCELED gives response 6 and a
		// null purchase.
		if (resultCode == Activity.RESULT_OK && data != null) response = data.getIntExtra("RESPONSE_CODE", ERROR);
		if (response == 0) {
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			} catch (JSONException e) {
				response = ERROR;
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response), purchase);
		// The purchase was the operation in progress, so a disposal requested in the meantime
		// happens now.
		disposeIfFinished();
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		start("consume", new Job() {
			@Override
			int work() throws Exception {
				return mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
			}

			@Override
			void done(IabResult result) {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void disposeWhenFinished() {
		mDisposeAfterAsync = true;
		disposeIfFinished();
	}

	private void disposeIfFinished() {
		if (mAsyncInProgress || !mDisposeAfterAsync) return;
		// Clearing mServiceConn makes a second disposal skip unbindService; clearing mService
		// makes later start calls report BILLING_UNAVAILABLE.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	private int queryPurchases(Inventory inv, String itemType) throws Exception {
		Bundle answer = mService.getPurchases(3, mContext.getPackageName(), itemType, null);
		int response = answer.getInt("RESPONSE_CODE");
		if (response == 0) {
			// Purchases are keyed by sku, so a later record for the same sku replaces an earlier
			// one. A missing list throws, which Job.run turns into ERROR.
			for (String json : answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
				Purchase purchase = new Purchase(json);
				inv.mPurchaseMap.put(purchase.getSku(), purchase);
			}
		}
		return response;
	}

	private int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws Exception {
		// With no sku list there is nothing to ask for, which counts as success, so the query
		// chain goes on.
		if (skus == null) return 0;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle answer = mService.getSkuDetails(3, mContext.getPackageName(), itemType, query);
		int response = answer.getInt("RESPONSE_CODE");
		if (response == 0) {
			for (String json : answer.getStringArrayList("DETAILS_LIST")) {
				SkuDetails details = new SkuDetails(json);
				inv.mSkuMap.put(details.getSku(), details);
			}
		}
		return response;
	}

	private void start(String operation, Job job) throws IabAsyncInProgressException {
		// With no service bound, the job's done runs at once on the calling thread with
		// BILLING_UNAVAILABLE, and the in-progress flag is not set.
		if (mService == null) {
			job.done(new IabResult(BILLING_UNAVAILABLE));
			return;
		}
		if (mAsyncInProgress) throw new IabAsyncInProgressException();
		mAsyncInProgress = true;
		if (mDebugLog) Log.d("IabHelper", "Starting async operation: " + operation);
		new Thread(job).start();
	}

	/** An async operation: work runs off the UI thread, then done runs on it. */
	private abstract class Job implements Runnable {
		abstract int work() throws Exception;

		abstract void done(IabResult result);

		@Override
		public void run() {
			int response;
			try {
				// Any exception from the service call or from parsing its answer becomes ERROR
				// instead of escaping the worker thread.
				response = work();
			} catch (Exception e) {
				response = ERROR;
			}
			final IabResult result = new IabResult(response);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The flag is cleared before done, so a listener can start the next operation
					// from its callback. disposeIfFinished then unbinds only if disposal was
					// requested and nothing new began.
					mAsyncInProgress = false;
					done(result);
					disposeIfFinished();
				}
			});
		}
	}
}
