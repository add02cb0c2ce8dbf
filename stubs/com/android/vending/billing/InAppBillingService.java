// Stand-in for Google Play's billing service, which is not rebuilt: it answers unpaid unless a test's own call pays.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	public final Map<String, String> catalog = new HashMap<>();
	private final Set<String> paid = new HashSet<>();
	private final List<String[]> owned = new ArrayList<>();
	private final Context context;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	public void pay(String sku) {
		paid.add(sku);
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalog.containsKey(sku)) details.add(catalog.get(sku));
		}
		// These answers carry no RESPONSE_CODE, so readers get Bundle's default of 0; Play's
		// service sets the code itself.
		Bundle answer = new Bundle();
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent result = new Intent().putExtra("RESPONSE_CODE", 1);
		if (paid.remove(sku)) {
			String token = UUID.randomUUID().toString();
			String json = new JSONObject(Map.of("productId", sku, "purchaseToken", token)).toString();
			// Ownership is recorded when the buy intent is made, not when a purchase screen
			// completes as it is on Play.
			owned.add(new String[] {type, token, json});
			result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json);
		}
		Bundle answer = new Bundle();
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> purchases = new ArrayList<>();
		for (String[] purchase : owned) {
			if (purchase[0].equals(type)) purchases.add(purchase[2]);
		}
		Bundle answer = new Bundle();
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.removeIf(purchase -> purchase[1].equals(purchaseToken)) ? 0 : 8;
	}
}
