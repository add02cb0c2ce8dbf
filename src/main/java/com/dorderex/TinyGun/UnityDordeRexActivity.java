/*
 * Hosts the Unity player and connects it to in-app billing. onCreate builds the billing helper and
 * starts its setup. Unity-invoked methods then start purchase, restore and price-query operations
 * on the helper, and each asynchronous listener reports back through UnitySendMessage. Product IDs
 * are sorted into consumable, permanent and subscription groups by string-array resources.
 * onActivityResult must forward results to the helper, or a launched purchase flow never reaches
 * its listener.
 */
package com.dorderex.TinyGun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorderex.TinyGun.util.IabHelper;
import com.dorderex.TinyGun.util.IabResult;
import com.dorderex.TinyGun.util.Inventory;
import com.dorderex.TinyGun.util.Purchase;
import com.dorderex.TinyGun.util.SkuDetails;
import com.dorderex.sdk.common.Log;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityDordeRexActivity extends UnityPlayerActivity
{
    /**
     * Set to this activity in onCreate and used later as the activity that launches the purchase
     * flow.
     */
    private Activity mContext = null;
	

	private final String CLOSE_LBS_CALLBACK_FUNC_NAME = "CB_CloseCALBSLayer";
	
	private final String CLOSE_USER_CENTER_CALLBACK_FUNC_NAME = "CB_CloseCAUserCenter";
	
	private final String USER_STATE_CHANGE_CALLBACK_FUNC_NAME = "CB_UserStateChange";
	
	private final String SHAKE_A_SHAKE_CALLBACK_FUNC_NAME = "CB_ShakeAShake";

	private final String INVITED_CHALLENGE_CALLBACK_FUNC_NAME = "CB_DefaultPageInvitedChallenge";

	private final String ACCEPTED_CHALLENGE_CALLBACK_FUNC_NAME = "CB_DefaultPageAcceptedChallenge";
	
	private final String SHARE_CALLBACK_FUNC_NAME = "CB_ShareToSocial";
	
	private final String PUSH_OPEN_PAGE_CALLBACK_FUNC_NAME = "CB_PushOpenPage";
	
	private final String COIN_CHANGE_CALLBACK_FUNC_NAME = "CB_CoinChange";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mContext = this;
		// The billing key is read from string resources. Setup runs asynchronously, and its
		// listener only prints the outcome without recording it in any field.
		Google_Purchase = new IabHelper(this,getString(R.string.google_purchase_key));
		Google_Purchase.enableDebugLogging(true);
		Google_Purchase.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if(!result.isSuccess()){
					System.out.print("google 内购初始化失败");
				}
				else{
					System.out.print("google 内购初始化完毕");
				}
			}

		});
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the helper makes the purchase and consume listeners skip their Unity callbacks
		// if they fire after the activity is destroyed.
		if (Google_Purchase != null) {
			Google_Purchase.disposeWhenFinished();
			Google_Purchase = null;
		}
		Google_Purchase=null;
	}


	//google内购
	private String TAG = "google purchase";
	private IabHelper Google_Purchase = null;
	private List<String> toquery = new ArrayList<String>();
	/**
	 * True while a price query is in flight; IDs requested during that time wait in toquery.
	 */
	private boolean isquery = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);

		// Pass on the activity result to the helper for handling
		if (Google_Purchase != null) {
			// The helper returns true when the result belongs to its pending purchase flow. Any
			// other result goes to the superclass.
			if (!Google_Purchase.handleActivityResult(requestCode, resultCode,
					data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}

	//内购购买
	public void CAIAPBuy(final String productID)
	{
		try
		{
			// Request code 10024 is what comes back through onActivityResult for this flow.
			Google_Purchase.launchPurchaseFlow(mContext, productID, 10024, new IabHelper.OnIabPurchaseFinishedListener() {
				
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					if(Google_Purchase!=null)
					{
						// A failure reports an empty ID to CB_TransactionFinish. A consumable
						// success is reported only after PurchaseConsume consumes it, while other
						// products are reported at once.
						if(result.isFailure())
						{
							System.out.print("购买失败");
							CallbackPay(Purchase_Finish_FUNC_NAME,"");

						}
						else
						{
							System.out.println("购买成功");
							if(QueryGoodsConsumable(productID))
							{
								PurchaseConsume(info);

							}
							else
							{
								CallbackPay(Purchase_Finish_FUNC_NAME,productID);

							}

						}
					}
				}
			});
		}
		catch(IabHelper.IabAsyncInProgressException e)
		{
			// Thrown when another asynchronous helper operation is still running; it is only
			// printed, so Unity gets no callback for this purchase.
			e.printStackTrace();
		}
	}

	//恢复内购
	public void CAIAPRestorePurchases()
	{
		// The three resource arrays are merged so a single inventory query covers every known
		// product.
		String[] consumeList = getResources().getStringArray(R.array.Consume);
		String[] permanentList = getResources().getStringArray(R.array.Permanent);
		String[] subscribeList = getResources().getStringArray(R.array.Subscribe);
		List<String> goodsList = new ArrayList<String>();
		goodsList.addAll(Arrays.asList(consumeList));
		goodsList.addAll(Arrays.asList(permanentList));
		goodsList.addAll(Arrays.asList(subscribeList));
		for(String item : goodsList) {
			System.out.println(item);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					// The first argument requests product details along with owned purchases.
					Google_Purchase.queryInventoryAsync(true, goodsList, null, new IabHelper.QueryInventoryFinishedListener() {

						@Override
						public void onQueryInventoryFinished(IabResult result,
										Inventory inv) {
							if(result.isFailure())
							{
								System.out.println("恢复购买查询商品失败");
							}
							else
							{
								if(inv==null)
								{
									System.out.println("查询成功，然而并没有什么商品哟");
								}
								else
								{
									// Owned permanent and subscription items are re-reported as
									// finished transactions. Owned consumables are consumed first,
									// so a purchase left unconsumed is delivered once consumption
									// succeeds.
									for(int i=0;i<permanentList.length;i++)
									{
										if(inv.hasPurchase(permanentList[i]))
										{
											System.out.println("恢复商品"+permanentList[i]);
											CallbackPay(Purchase_Finish_FUNC_NAME,permanentList[i]);
										}
									}
									for(int i=0;i<consumeList.length;i++)
									{
										if(inv.hasPurchase(consumeList[i]))
										{
											System.out.println("尝试消耗异常的消耗类商品"+consumeList[i]);

											PurchaseConsume(inv.getPurchase(consumeList[i]));
										}
									}
									for(int i=0;i<subscribeList.length;i++)
									{
										if(inv.hasPurchase(subscribeList[i]))
										{
											System.out.println("恢复商品"+subscribeList[i]);

											CallbackPay(Purchase_Finish_FUNC_NAME,subscribeList[i]);
										}
									}
								}
							}
						}
					});
				}
				catch(IabHelper.IabAsyncInProgressException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	//购买成功的消耗
	private void PurchaseConsume(final Purchase purchaseInfo)
	{
		// A failed consume is only printed and the item stays owned, so a later restore finds it
		// and tries again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					Google_Purchase.consumeAsync(purchaseInfo, new IabHelper.OnConsumeFinishedListener() {
						@Override
						public void onConsumeFinished(final Purchase purchase,
								IabResult result) {
							if(Google_Purchase!=null)
							{
								if(result.isSuccess())
								{
									System.out.println("消耗商品成功");

									CallbackPay(Purchase_Finish_FUNC_NAME,purchase.getSku());
								}
								else
								{
									System.out.println("消耗商品失败");
								}
							}
						}
					});
				}
				catch(IabHelper.IabAsyncInProgressException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	//查询该商品是否是消耗类商品
	public boolean QueryGoodsConsumable(String goodsID)
	{
		// Exact, case-sensitive match against the Consume array; an ID missing from that array
		// counts as non-consumable.
		boolean isConsumable = false;
		String[] goodsIDs=getResources().getStringArray(R.array.Consume);
		System.out.println("商品数量:"+goodsIDs.length);
		for(int i=0;i<goodsIDs.length;i++)
		{
			if(goodsID.equals(goodsIDs[i]))
			{
				isConsumable = true;
				break;
			}
		}
		return isConsumable;
	}
	
	//查询内购商品
	public void CAIAPQueryPrice(final String goodsID)
	{
		// Only one price query runs at a time. For example, if A, B and C arrive together, A is
		// queried while B and C are queued. When A finishes, C is taken from the end of the list
		// and queried, and then B, so queued IDs run last-in first-out.
		if(isquery)
		{
			toquery.add(goodsID);
		}
		else
		{
			final List<String> queryList = new ArrayList<String>();
			isquery= true;
			queryList.add(goodsID);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try
					{
						Google_Purchase.queryInventoryAsync(true,queryList,null,
								new IabHelper.QueryInventoryFinishedListener() {
									@Override
									public void onQueryInventoryFinished(IabResult result,
											Inventory inv) {
										if(result.isSuccess())
										{
											if(inv.hasDetails(goodsID))
											{
												SkuDetails detail = inv.getSkuDetails(goodsID);
												JSONObject myJson = new JSONObject();
												try {
													myJson.put("ItemID",detail.getSku());
													// The price arrives in micro-units, so 1990000
													// becomes 1.99.
													myJson.put("Price", detail.getPriceAmountMicros()/1000000.0);
													myJson.put("PriceString", detail.getPrice());
													// Unity receives a JSON object with ItemID, numeric
													// Price and the formatted PriceString. Every failure
													// path sends an empty string to the same method
													// instead.
													CallbackPay(Query_Finish_Func_Name, myJson.toString());
												} catch (JSONException e) {
													e.printStackTrace();
													CallbackPay(Query_Finish_Func_Name,"");
												}
											}
											else
											{
												System.out.println("没有商品详情:"+goodsID);
												CallbackPay(Query_Finish_Func_Name,"");
											}
										}
										else
										{
											System.out.println("查询商品失败:"+goodsID);
											CallbackPay(Query_Finish_Func_Name,"");
										}
										// The flag is cleared before dequeuing so that the
										// recursive call starts a new query instead of re-queueing
										// the ID.
										isquery = false;
										if(toquery.size()!=0)
										{
											String id = toquery.remove(toquery.size()-1);
											CAIAPQueryPrice(id);
										}
									}
								});
					}
					catch(IabHelper.IabAsyncInProgressException e)
					{
						e.printStackTrace();
					}
				}
			});
		}

	}
	/**
	 * Billing results go to a different Unity GameObject than the general callbacks below.
	 */
	private final String DORDEREX_MESSENGER_PAY="DordeRexIAPMessenger";
	private final String Purchase_Finish_FUNC_NAME="CB_TransactionFinish";
	private final String Query_Finish_Func_Name="CB_QueryFinish";
	private void CallbackPay(String funcName, String message)
	{
		// Unity delivers the message to the method funcName on the GameObject named
		// DORDEREX_MESSENGER_PAY.
		UnityPlayer.UnitySendMessage(DORDEREX_MESSENGER_PAY, funcName, message);
	}
	
	
	private final String DORDEREX_MESSENGER="DordeRexMessenger";
	private void Callback(String funcName, String message)
	{
		UnityPlayer.UnitySendMessage(DORDEREX_MESSENGER, funcName, message);
	}
	
	private void Callback(String funcName, int cba_key, boolean result, String json)
	{
		// Both arguments are spliced in unquoted, so json must already be valid JSON;
		// Callback("f", 3, true, "{}") sends {"cba_key":3,"result":true,"json":{}}.
		String message = "{\"cba_key\":"+cba_key+",\"result\":"+result+",\"json\":"+json+"}";
		UnityPlayer.UnitySendMessage(DORDEREX_MESSENGER, funcName, message);
	}
	
	private void Callback(String funcName, int cba_key, boolean result, String key, String value, String json)
	{
		// key is wrapped in quotes without escaping, and value is inserted raw, so value must
		// already be a JSON literal such as 5 or "\"x\"".
		String message = "{\"cba_key\":"+cba_key+",\"result\":"+result+",\""+key+"\":"+value+",\"json\":"+json+"}";
		UnityPlayer.UnitySendMessage(DORDEREX_MESSENGER, funcName, message);
	}
	
	
}
