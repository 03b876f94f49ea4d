/*
 * Connects a game to Google Play in-app billing. SKUs come from a bundled plist or from setIabInfo
 * and are sorted into consumable, entitlement and subscription lists. registerIab builds an
 * IabHelper; once setup succeeds it queries inventory, caches SkuDetails and writes them to a
 * plist in app storage. purchaseItem launches the Play flow with the advertising id as payload.
 * The purchase listener checks that payload, then either grants (and consumes) directly or posts
 * an encrypted receipt to one of two verification servers, falling back to the other on failure.
 * Static fields such as iabHelper, currentPurchaseSku, iabSynced and serverList tie these
 * callbacks together, so registerIab must run before purchases and setServerVerification before
 * any server check.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.android.iab.IabBroadcastReceiver;
import com.android.iab.IabHelper;
import com.android.iab.IabResult;
import com.android.iab.Inventory;
import com.android.iab.Purchase;
import com.android.iab.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.fenvabex.utils.max.R;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import wj.utils.WJUtils;

/**
 * Most state is static, so every instance shares the helper, the SKU lists and the pending
 * purchase. The instance is passed to IabBroadcastReceiver so that receivedBroadcast is called on
 * purchase-update broadcasts.
 */
public class LBGoogleIabUtils implements IabBroadcastReceiver.IabBroadcastListener {
	
	private static final String LOG_TAG = "STUDIO_GP_IAB";

	// (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10201;
    /**
     * 604800 seconds, added to the current time whenever an owned or newly bought subscription is
     * seen.
     */
    private static final long WEEK_SECONDS = 60 * 60 * 24 * 7;
	
    /**
     * setIabInfo files IAB_RESERVED under entitlements, the same as IAB_ENTITLEMENT.
     */
    public enum LBIabType {
        IAB_RESERVED,
        IAB_CONSUMABLE,
        IAB_ENTITLEMENT,
        IAB_SUBSCRIPTION,
    };

    /**
     * Relative path used twice: readLocalIabInfo opens it under the APK assets, and
     * mInfoSyncListener writes the refreshed plist to the same path under getFilesDir.
     */
    private static String IAP_FOLDER_PATH = "store";
    private static String IAP_FILE_NAME = "productInfo.plist";
	
    /**
     * Set to true only after a successful inventory sync and never reset in this class;
     * purchaseItem does nothing until then.
     */
    private static boolean iabSynced = false;
    /**
     * SKU to details from inventory syncs; put overwrites older entries.
     * generateVerificationRequest reads price and currency from it, so a SKU must have been synced
     * before it is verified.
     */
    private static Map<String, SkuDetails> detailMap = new HashMap<>();
	
	// If true, perform server validation, any consumable items will be shipped only if the server validation is successful.
	private static boolean serverVerification = false;
	
	private static Activity targetActivity = null;
	private static LBMaxUtils utils = null;
	/**
	 * Set when a server-verified purchase comes back as already owned, so the later success path
	 * shows the "owned" alert for entitlements and subscriptions; cleared by the next successful
	 * purchase.
	 */
	private static boolean purchaseRetryStatus = false;
	/**
	 * Set only when a purchase is sent for server verification; finishTransaction consumes it, and
	 * the retry listener clears it when nothing is owned.
	 */
	private static Purchase currentPurchase = null;
	/**
	 * SKU of the purchase in flight. It is cleared once the purchase is granted or consumed, after
	 * any HTTP 200 verification reply, or when inventory shows nothing owned.
	 */
	private static String currentPurchaseSku = null;

	// Will listen for intent notifications from Google Play services
	IabBroadcastReceiver mBroadcastReceiver;
	
	// The helper object
    private static IabHelper iabHelper;
    
    // CommerceItemList to cache IAB Product Information.
    private static ArrayList<String> consumableItems = new ArrayList<String>();
    private static ArrayList<String> entitlementItems = new ArrayList<String>();
    private static ArrayList<String> subscriptionItems = new ArrayList<String>();
    
    /**
     * XOR0 applies to even byte positions and XOR1 to odd ones, in both encryptRequest and
     * decryptResponse, so the two directions must keep the same values.
     */
    private final byte XOR0 = 9;
    private final byte XOR1 = 7;
    /**
     * Both strings are used as UTF-8 bytes. AES requires a 16, 24 or 32 byte key and a 16 byte IV,
     * so changing their lengths makes Cipher.init throw.
     */
    private final String AES_KEY = "AES_KEY_16_BYTES";
    private final String AES_IV = "AES_IV_16_BYTES_";
    
    /**
     * Created lazily by the first executeServerVerification call and reused after that.
     */
    private static OkHttpClient httpClient = null;
	
	private static String serverURL1 = "https://iap-verify-a.example/iapvg";
	private static String serverURL2 = "https://iap-verify-b.example/iapvg";
	
	/**
	 * Holds exactly two URLs after setServerVerification; index 0 is tried first and index 1 only
	 * after a failure. It stays empty until that method runs, and get(0) and get(1) assume both
	 * entries.
	 */
	private static ArrayList<String> serverList = new ArrayList<>();
    
    private static boolean IabLogEnabled = false;

    /**
     * Seconds since the epoch; 0 means no subscription has been seen in this run. Later code only
     * moves it forward.
     */
    private long subscriptionExpiryTime = 0L;

    public static void enableIabLog() {
    	IabLogEnabled = true;
    }

    public void checkSubscriptionExpiryTime() {
        // Sends the expiry to the game as a decimal string under code 127, for example "0" when no
        // subscription has been seen.
        WJUtils.call_cpp_back(0, new Long(subscriptionExpiryTime).toString(), 127);
    }

    private void IabLog(String msg) {
    	if(IabLogEnabled) {
    		Log.d(LOG_TAG, msg);
    	}
    }
    
    public static void setServerVerification(boolean serverVerification) {
    	LBGoogleIabUtils.serverVerification = serverVerification;
    	// Clearing first lets repeated calls rebuild the list instead of growing it past two
    	// entries.
    	serverList.clear();
    	// The system properties iap.verify.url1 and iap.verify.url2 point the two servers elsewhere.
    	String url1 = System.getProperty("iap.verify.url1", serverURL1);
    	String url2 = System.getProperty("iap.verify.url2", serverURL2);
    	// Load Balancing
    	if((System.currentTimeMillis() % 2) == 0) {
    		serverList.add(url1);
    		serverList.add(url2);
    	} else {
    		serverList.add(url2);
    		serverList.add(url1);
    	}
    }
    
    // This method should be called before the IAB setup in registerIab completes.
    public static void setIabInfo(LBIabType type, String sku) {
    	if(type == LBIabType.IAB_CONSUMABLE) {
    		consumableItems.add(sku);
    	} else if(type == LBIabType.IAB_ENTITLEMENT) {
    		entitlementItems.add(sku);
    	} else if(type == LBIabType.IAB_SUBSCRIPTION) {
    		subscriptionItems.add(sku);
    	} else {
    		entitlementItems.add(sku);
    	}
    }
    
    public void registerIab(Activity targetActivity, LBMaxUtils utils) {
    	// When Play services are missing, iabHelper stays null, so purchase, retry and refresh
    	// calls later return early.
    	if(!isGooglePlayServicesAvailable(targetActivity)) {
    		return;
    	}
    	LBGoogleIabUtils.targetActivity = targetActivity;
    	LBGoogleIabUtils.utils = utils;
    	String base64PublicKey = WJUtils.getMetaData("GOOGLE_IAB_SIGNATURE_BASE64");
		if(base64PublicKey == null || base64PublicKey.length() == 0) {
			WJUtils.alert("GooglePlay IAB", "Please set GooglePlay IAB Base64 Public Key in AndroidManifext.xml.");
			return;
		}
		
		// The plist must fill the SKU lists before setup finishes, because the setup callback
		// calls refreshIabInfo, which builds its query from those lists.
		readLocalIabInfo();
		iabHelper = new IabHelper(targetActivity, base64PublicKey);
		
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                	IabLog("Google IAB Helper Setup Fails.");
                    // Disposes the helper and nulls it, so later purchase and refresh calls become
                    // no-ops.
                    unRegisterIab();
                } else {
                	// Have we been disposed of in the meantime? If so, quit.
                	if(iabHelper == null) {
                		return;
                	}
	        		// Dynamically register for broadcast messages about updated purchases.
	                // The receiver must be registered after IabHelper is setup.
	                mBroadcastReceiver = new IabBroadcastReceiver(LBGoogleIabUtils.this);
	                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
	                LBGoogleIabUtils.targetActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);
                	IabLog("Google IAB Helper Setup Success.");
                	// Starts the first inventory sync; purchases stay blocked until
                	// mInfoSyncListener marks the sync done.
                	refreshIabInfo();
                }
            }
        });
    }

    public void unRegisterIab() {
    	try {
			// Exceptions here, such as unregistering a receiver that was never registered, are
			// caught and only printed.
			if (mBroadcastReceiver != null) {
				targetActivity.unregisterReceiver(mBroadcastReceiver);
			}
			
            if (iabHelper != null) {
                // Disposal waits for any running async operation; setting the field to null makes
                // every listener in this class return on its next callback.
                iabHelper.disposeWhenFinished();
                iabHelper = null;
            }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Expects a root array of dicts with a productID string and an optional productType string:
	 * "1" means consumable, "2" entitlement, and any other number subscription. A dict without
	 * productType counts as "1"; a missing asset is logged and leaves the lists unchanged.
	 */
	public void readLocalIabInfo() {
		try {
			InputStream is = targetActivity.getAssets().open(IAP_FOLDER_PATH + "/" + IAP_FILE_NAME);
			
			PListXMLParser parser = new PListXMLParser();
			PListXMLHandler handler = new PListXMLHandler();
			parser.setHandler(handler);
			parser.parse(is);
			
			PList iabList = ((PListXMLHandler) parser.getHandler()).getPlist();
			Array iabItemArray = (Array)(iabList.getRootElement());
			String iabId;
			int iabType;
			com.longevitysoft.android.xml.plist.domain.String defaultIabType = new com.longevitysoft.android.xml.plist.domain.String();
			// Fallback used by getConfigurationWithDefault when a dict has no productType, making
			// such items consumable.
			defaultIabType.setValue("1");
			for(PListObject obj : iabItemArray) {
				Dict iabItemInfoDict = (Dict)obj;
				iabId = iabItemInfoDict.getConfiguration("productID").getValue();
				iabType = Integer.parseInt(iabItemInfoDict.getConfigurationWithDefault("productType", defaultIabType).getValue());
				if(iabType == 1) {
					setIabInfo(LBIabType.IAB_CONSUMABLE, iabId);
				} else if(iabType == 2) {
					setIabInfo(LBIabType.IAB_ENTITLEMENT, iabId);
				} else {
					setIabInfo(LBIabType.IAB_SUBSCRIPTION, iabId);
				}
				Log.d(LOG_TAG, "Read Local Iab Info - Iab ID : " + iabId + ", Iab Type - " + iabType);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "Read Local Iab Info Error - IOException.");
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "Read Local Iab Info Error - IllegalStateException.");
		}
	}
    
    public void refreshIabInfo() {
        if (iabHelper != null) {
        	try {
        		ArrayList<String> moreItemList = new ArrayList<>(consumableItems);
        		moreItemList.addAll(entitlementItems);
        		ArrayList<String> moreSubsSkus = new ArrayList<>();
        		moreSubsSkus.addAll(subscriptionItems);
        		// Consumables and entitlements are queried as in-app SKUs and subscriptions as
        		// subs; true asks for SKU details. If another async call is running, the query is
        		// skipped and iabSynced stays unchanged until a later refresh.
        		iabHelper.queryInventoryAsync(true, moreItemList, moreSubsSkus, mInfoSyncListener);
    		} catch (IabHelper.IabAsyncInProgressException e) {
    			e.printStackTrace();
    		}
        }
    }

    /**
     * The host activity must forward its results here. Returns true only when the helper handled
     * the result, such as a RC_REQUEST purchase result; it returns false once the helper is
     * disposed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	IabLog("IabUtils onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            return false;
        } else {
        	IabLog("onActivityResult handled by IABHelper.");
            return true;
        }
    }
    
    // Notifies the game of a successful purchase.
    public void onSuccessfulPurchase(String sku) {
    	// Notifies both the LBMaxUtils interface and WJUtils, so registerIab must have set utils
    	// first.
    	utils.getInterface().iapSuccess(sku);
		WJUtils.iapSuccess(sku);
    }

    /**
     * Grants through the WJUtils singleton's interface, then extends the expiry. Example: at
     * nowTime 1000, the expiry becomes 605800 unless it is already later.
     */
    public void onSuccessfulSubscription(Purchase purchase) {
    	WJUtils.getInstance().getInterface().iapSuccess(purchase.getSku());
		WJUtils.iapSuccess(purchase.getSku());
    	IabLog("Subscription Purchase Success : " + purchase.getSku());

    	// Calculate the expiry time of subscription items based on the current purchase events.
    	long nowTime = System.currentTimeMillis() / 1000;
		if(nowTime + WEEK_SECONDS > subscriptionExpiryTime) {
			subscriptionExpiryTime = nowTime + WEEK_SECONDS;
		}
    }
    
    public void purchaseItem(String param) {
    	// Ignored until registration and the first inventory sync have both succeeded.
    	if(iabHelper == null || !iabSynced) { return; }

		String sku;
    	// verifyDeveloperPayload expects the advertising id, with or without server verification.
    	String userPayload = utils.getGAID(targetActivity);

		if(serverVerification) {
			sku = param;
			// Cache current purchase data in Case the Receipt isn't validated in this launch.
			currentPurchaseSku = param;
		} else {
			sku = param;
			currentPurchaseSku = param;
		}

		// currentPurchaseSku has already been assigned when an empty SKU is rejected here.
		if(sku == null || sku.length() == 0) { return; }
		try {
			IabLog("Purchase Request Parameter - SKU : " + sku);
			
			// Only subscription SKUs use the subs flow; every other SKU, including one in none of
			// the lists, goes through the in-app flow.
			if(subscriptionItems.contains(sku)) {
				iabHelper.launchSubscriptionPurchaseFlow(targetActivity, sku, RC_REQUEST, mPurchaseFinishedListener, userPayload);
			} else {
				iabHelper.launchPurchaseFlow(targetActivity, sku, RC_REQUEST, mPurchaseFinishedListener, userPayload);
			}
		} catch (IabHelper.IabAsyncInProgressException e) {
			IabLog("Error launching purchase flow. Another async operation in progress.");
		}
    }
	
	/**
	 * Queries owned items without details; mPurchaseRetryListener then resumes whatever purchase
	 * matches currentPurchaseSku.
	 */
	public void retryPurchase() {
		if (iabHelper == null) return;
		try {
			iabHelper.queryInventoryAsync(mPurchaseRetryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			IabLog("Iab Query Inventory in Progress.");
		}
	}
	
	/**
	 * Writes the synced details in the same plist layout that readLocalIabInfo reads (productID
	 * key), plus title, description and prices. The file is overwritten, and mkdir creates only
	 * the last directory level. The price is micros divided by 1000000, for example 990000 becomes
	 * 0.99. Returns false on IOException.
	 */
	private boolean printIabInfo(String iapFile, Map<String, SkuDetails> detailMap) {
		boolean success = false;
		try {
			File file = new File(iapFile.substring(0, iapFile.lastIndexOf('/')));
			if (!file.exists()) file.mkdir();
			FileWriter fw = new FileWriter(iapFile, false);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			bw.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
			bw.write("<plist version=\"1.0\">\n");
			bw.write("<array>\n");
			
			for(String name: detailMap.keySet()) {
				IabLog("Print IAP Detail for Key : " + name);
				SkuDetails detail = detailMap.get(name);
				StringBuilder buffer = new StringBuilder();
				buffer.append("\t<dict>\n");
				buffer.append("\t\t<key>productName</key>\n");
				buffer.append("\t\t<string>").append(detail.getTitle()).append("</string>\n");
				buffer.append("\t\t<key>productID</key>\n");
				buffer.append("\t\t<string>").append(name).append("</string>\n");
				buffer.append("\t\t<key>productDescription</key>\n");
				buffer.append("\t\t<string>").append(detail.getDescription()).append("</string>\n");
				buffer.append("\t\t<key>productPriceNumber</key>\n");
				buffer.append("\t\t<string>").append(detail.getPriceAmountMicros() / 1000000.0f).append("</string>\n");
				buffer.append("\t\t<key>productPrice</key>\n");
				buffer.append("\t\t<string>").append(detail.getPrice()).append("</string>\n");
				buffer.append("\t\t<key>productCurrencyCode</key>\n");
				buffer.append("\t\t<string>").append(detail.getPriceCurrencyCode()).append("</string>\n");
				buffer.append("\t</dict>\n");
				IabLog(buffer.toString());
				bw.write(buffer.toString());
			}
			
			bw.write("</array>\n");
			bw.write("</plist>");
			bw.close();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Consumes the purchase cached during server verification; the consume callback clears only
	 * currentPurchaseSku, not currentPurchase.
	 */
	public void finishTransaction(String param) {
		if (currentPurchase == null) {
			IabLog("Empty Cached Purchase when try to consume current purchase.");
		} else {
			try {
				iabHelper.consumeAsync(currentPurchase, mConsumeFinishedListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				IabLog("Google IaB Async Consuming in Progress");
			}
		}
	}

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase){
        	// Runs when the helper finishes the flow started by purchaseItem. It decides between
        	// failure handling, the payload check, and direct or server-verified granting.
        	IabLog("Purchase finished: " + result + ", purchase: " + purchase);
    		
            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;
            
            if (result.isFailure()) {
            	IabLog("Google IAB Error Purchasing: " + result);
				// Response 7 is the already-owned case. With verification on, the owned purchase
				// is fetched and sent to the server again; otherwise consumables are fetched to be
				// consumed, entitlements are granted directly, and subscriptions are granted when
				// a purchase object came back.
				if(result.getResponse() == 7) {
					// Item Already Owned
					if(serverVerification) {
						try {
							purchaseRetryStatus = true;
							iabHelper.queryInventoryAsync(mPurchaseRetryListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							IabLog("Google IAB Async Consuming in Progress.");
							return;
						}
					} else {
						if (consumableItems.contains(currentPurchaseSku)) {
							try {
								// Try to consume outstanding consumable items.
								iabHelper.queryInventoryAsync(mPurchaseRetryListener);
							} catch (IabHelper.IabAsyncInProgressException e) {
								IabLog("Google IAB Async Consuming in Progress.");
								return;
							}
						} else {
							String failTitle = targetActivity.getString(R.string.purchase_fail_title);
							String failMsg = targetActivity.getString(R.string.purchase_owned_msg);
							WJUtils.alert(failTitle, failMsg);
							if (entitlementItems.contains(currentPurchaseSku)) {
								onSuccessfulPurchase(currentPurchaseSku);
							} else if (purchase != null) {
								onSuccessfulSubscription(purchase);
							}
							currentPurchaseSku = null;
						}
					}
				} else {
					String failTitle = targetActivity.getString(R.string.purchase_fail_title);
					String failMsg = targetActivity.getString(R.string.purchase_fail_msg);
					WJUtils.alert(failTitle, failMsg);
					// The game receives code 129 with "1" for a user cancel (-1005) and "2" for
					// any other failure.
					if(result.getResponse() == -1005) {
						//User Cancelled
						WJUtils.call_cpp_back(0, "1", 129);
					} else {
						//User Fail
						WJUtils.call_cpp_back(0, "2", 129);
					}
				}
                return;
            }
            
            // The payload check runs before any grant; a mismatch returns with currentPurchaseSku
            // still set.
            if(!verifyDeveloperPayload(purchase)) {
            	IabLog("Google IAB Error purchasing. Authenticity verification failed.");
                return;
            }
            IabLog("Google IAB Purchase successful. ");
			purchaseRetryStatus = false;
			// Subscriptions skip the server even when verification is on, so their expiry is set
			// locally right away.
			if(serverVerification && !subscriptionItems.contains(purchase.getSku())) {
				// Perform Server Validation to verify the receipt of current purchase.
				currentPurchase = purchase;
				executeServerVerification(purchase, serverList.get(0));
				IabLog("Send Purchase Info for Server Verification.");
			} else {
				IabLog("Without Server Verification. Consume all consumable Items Directly.");
		        try {
					if(consumableItems.contains(purchase.getSku())) {
						// Consumption starts asynchronously and the grant happens at once, without
						// waiting for the consume result; if consumeAsync throws, the grant is
						// skipped and currentPurchaseSku stays set.
						iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
						onSuccessfulPurchase(purchase.getSku());
					} else if(entitlementItems.contains(purchase.getSku())) {
						onSuccessfulPurchase(purchase.getSku());
					} else if(subscriptionItems.contains(purchase.getSku())) {
						onSuccessfulSubscription(purchase);
					}
		        } catch (IabHelper.IabAsyncInProgressException e) {
					IabLog("Google IAB Async Consuming in Progress.");
					return;
				}
				currentPurchaseSku = null;
			}
        }
        
    };

    // Listener that's called when we finish querying the items and subscriptions we own
	// Receiving both info sync and subscription verification callbacks.
	// Based on the current subscription item in the inventory deciding whether to push event into game.
	public IabHelper.QueryInventoryFinishedListener mInfoSyncListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			IabLog("Query Inventory in IAB Info Sync finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				IabLog("IAB Failed to query inventory: " + result);
				return;
			}

			// Set before the details are processed, so purchases are allowed even if writing the
			// cache file fails.
			iabSynced = true;

			List<String> skuList = inv.getAllSku();
			for(String sku : skuList) {
				detailMap.put(sku, inv.getSkuDetails(sku));
			}

			String iapCacheFile = targetActivity.getFilesDir().getAbsolutePath() + "/" + IAP_FOLDER_PATH + "/" + IAP_FILE_NAME;
			printIabInfo(iapCacheFile, detailMap);

			// Look for an owned subscription and extend the expiry time.
			IabLog("Subscription Item Count : " + subscriptionItems.size());
			if(subscriptionItems.size() > 0) {
				List<String> ownedSkuList = inv.getAllOwnedSkus();
				for(String ownedSku : ownedSkuList) {
					if(subscriptionItems.contains(ownedSku)) {
						IabLog("Valid Subscription Found : " + ownedSku);
						long nowTime = System.currentTimeMillis() / 1000;
						if((nowTime + WEEK_SECONDS) > subscriptionExpiryTime) {
							subscriptionExpiryTime = nowTime + WEEK_SECONDS;
						}
						break;
					}
				}
				// Stays 0 only if neither this sync nor an earlier purchase set an expiry; once
				// set, "0" is never sent again in this run.
				if(subscriptionExpiryTime <= 0L) {
					IabLog("No Valid Subscription Found. Purchase List Size : " + ownedSkuList.size());
                    WJUtils.call_cpp_back(0, "0", 127);
				}
			}
		}
	};

    // Listener that's called when we finish querying the items and subscriptions we own
	private IabHelper.QueryInventoryFinishedListener mPurchaseRetryListener = new IabHelper.QueryInventoryFinishedListener() {
	    // Used by retryPurchase and by the already-owned path. If nothing is owned, both pending
	    // fields are cleared. Otherwise the purchase for currentPurchaseSku is either re-verified
	    // on the first server or granted, with consumables also consumed.
	    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        	IabLog("Purchase Retry Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;
            
            // Is it a failure?
            if (result.isFailure()) {
            	IabLog("IAB Failed to query inventory: " + result);
                return;
            }
            
			List<String> ownedSkuList = inv.getAllOwnedSkus();
			if(ownedSkuList.size() <= 0) {
				currentPurchase = null;
				currentPurchaseSku = null;
				return;
			}

            // Handle the pending purchase of the current sku.
			if(ownedSkuList.indexOf(currentPurchaseSku) < 0) {
				IabLog("Current Purchase Sku not in the owned Sku List");
			}
            Purchase purchase = inv.getPurchase(currentPurchaseSku);
            if (purchase == null) return;
            if(serverVerification) {
            	executeServerVerification(purchase, serverList.get(0));
            	IabLog("Purchase Retry - With Server Verification, Send Purchase Info to Server.");
            } else {
				IabLog("Purchase Retry - Without Server Verification. Consume the Item Directly.");
				try {
					// Without verification, every owned non-consumable, subscriptions included, is
					// granted through onSuccessfulPurchase here.
					if(consumableItems.contains(purchase.getSku())) {
						iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
						onSuccessfulPurchase(purchase.getSku());
					} else {
						// Non-consumable items.
						onSuccessfulPurchase(purchase.getSku());
					}
				} catch (IabHelper.IabAsyncInProgressException e) {
					IabLog("Google IAB Async Consuming in Progress.");
				}
            }
	    }
	};
    
    // Called when consumption is complete
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			IabLog("Consumption finished. Purchase: " + purchase + ", result: " + result);

			// If we were disposed of in the meantime, quit.
			if (iabHelper == null) return;

			// The result is only logged; the grant has already happened by the time consumption
			// finishes.
			if (result.isSuccess()) {
				IabLog("IAB Consumption Success.");
			} else {
				IabLog("IAB Consumption Failure.");
			}
			IabLog("IAB End consumption flow.");
			// Clears the pending SKU only when it matches, so consuming an unrelated purchase
			// leaves the current one pending.
			if (purchase.getSku().equals(currentPurchaseSku)) {
				currentPurchaseSku = null;
			}
		}
	};
	
	/** Verifies the developer payload of a purchase. */
    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        IabLog("User Payload : " + payload);
        
        // Compares with the advertising id read now, so an id that changes between launch and
        // return of the flow fails the check.
        return payload.equals( utils.getGAID(targetActivity) );
    }
	
	// What to do if IABBroadCastListener Received Brocast Notification.
	@Override
	public void receivedBroadcast() {
		IabLog("Received broadcast notification.");
	}

	public boolean isGooglePlayServicesAvailable(Context context) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		final int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
		// Any status other than SUCCESS, for example an update being required, counts as
		// unavailable.
		return status == ConnectionResult.SUCCESS;
	}

	/**
	 * Encrypts the receipt request and posts it asynchronously. OkHttp runs the callbacks off the
	 * main thread, which is why the grant is posted with runOnUiThread. Network errors, non-200
	 * codes and a non-zero rt fall back through onServerValidationFailed.
	 */
	public void executeServerVerification(final Purchase purchase, final String serverURL) {
		if(httpClient == null) {
			httpClient = new OkHttpClient();
		}
		String requestData = generateVerificationRequest(purchase);
		// A null media type sends the encrypted Base64 text without a Content-Type.
		RequestBody body = RequestBody.create(null, requestData);
		String versionName = "1.0";
		try {
			// Falls back to "1.0" when the package info lookup fails.
			versionName = targetActivity.getPackageManager().getPackageInfo(targetActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Request request = new Request.Builder()
				.url(serverURL)
				.addHeader("AID", targetActivity.getPackageName())
				.addHeader("PF", "G")
				.addHeader("AVS", versionName)
				.addHeader("Auth", "I")
				.addHeader("Connection", "close")
				.post(body)
				.build();
		Call call = httpClient.newCall(request);
		IabLog("Server URL : " + serverURL);
		IabLog("Header Test : " + request.headers().toString());
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException exception) {
				IabLog("Server Validation Request Failed.");
				onServerValidationFailed(purchase, serverURL);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				IabLog("Response Code : " + response.code());
				if(response.code() == 200) {
					try {
						String responseText = response.body().string();
						IabLog("Original Response Body : " + responseText);
						// decryptResponse returns an empty string on any failure, and parsing that
						// throws JSONException, which ends in the malformed-JSON branch.
						String plainResponseText = decryptResponse(responseText);
						IabLog("Plain Response Text : " + plainResponseText);
						JSONObject rootObject = new JSONObject(plainResponseText);
						// org.json throws JSONException rather than returning null when "data" is
						// missing, so that case also lands in the catch below.
						JSONObject dataObject = rootObject.getJSONObject("data");
						if (dataObject != null) {
							int rtCode = dataObject.optInt("rt", -1);
							IabLog("Server Return Code : " + rtCode);
							// rt 0 means accepted; any other value, including the default -1 when
							// rt is absent, tries the other server.
							if (rtCode == 0) {
								targetActivity.runOnUiThread(new Runnable() {
									@Override
									 public void run() {
										 try {
											 if(consumableItems.contains(purchase.getSku())) {
												 iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
												 onSuccessfulPurchase(purchase.getSku());
											 } else if(entitlementItems.contains(purchase.getSku())) {
												 if(purchaseRetryStatus) {
													 String failTitle = targetActivity.getString(R.string.purchase_fail_title);
													 String failMsg = targetActivity.getString(R.string.purchase_owned_msg);
													 WJUtils.alert(failTitle, failMsg);
												 }
												 onSuccessfulPurchase(purchase.getSku());
											 } else if(subscriptionItems.contains(purchase.getSku())) {
												 if(purchaseRetryStatus) {
													 String failTitle = targetActivity.getString(R.string.purchase_fail_title);
													 String failMsg = targetActivity.getString(R.string.purchase_owned_msg);
													 WJUtils.alert(failTitle, failMsg);
												 }
												 onSuccessfulSubscription(purchase);
											 }
										 } catch (IabHelper.IabAsyncInProgressException e) {
											 IabLog("Google IAB Async Consuming in Progress.");
											 return;
										 }
									 }
								});
							} else {
								onServerValidationFailed(purchase, serverURL);
							}
						} else {
							onServerValidationFailed(purchase, serverURL);
						}
					} catch (JSONException e) {
						IabLog("Malformed Json returned.");
					}
					// Runs after any 200 reply, including rejected or malformed ones, and before
					// the posted grant executes.
					currentPurchaseSku = null;
				} else {
					onServerValidationFailed(purchase, serverURL);
				}
			}
		});
	}

	public void onServerValidationFailed(Purchase purchase, String serverURL) {
		// Example with the list [B, A]: if B fails, A is tried; if A fails, an alert is shown and
		// no further attempt is made.
		if(serverURL.equals(serverList.get(0))) {
			executeServerVerification(purchase, serverList.get(1));
		} else {
			String failTitle = targetActivity.getResources().getString(R.string.receipt_validation_fail_title);
			String failMsg = targetActivity.getResources().getString(R.string.receipt_validation_fail_msg);
			WJUtils.alert(failTitle, failMsg);
		}
	}
	
	/**
	 * Builds {data:{bid, price, currency, receipt, signature}, response-auth, lang, tm} and
	 * returns it encrypted. The receipt is the original purchase JSON Base64-encoded without line
	 * breaks, and the price is micros divided by 1000000. Returns an empty string on
	 * JSONException.
	 */
	private String generateVerificationRequest(Purchase purchase) {
		String result = "";
		try {
			JSONObject rootObject = new JSONObject();
			JSONObject dataObject = new JSONObject();
			dataObject.put("bid", purchase.getSku());
			dataObject.put("price", (float)detailMap.get(purchase.getSku()).getPriceAmountMicros() / 1000000.0f);
			dataObject.put("currency", detailMap.get(purchase.getSku()).getPriceCurrencyCode());
			dataObject.put("receipt", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP).trim());
			dataObject.put("signature", purchase.getSignature());
			rootObject.put("data", dataObject);
			rootObject.put("response-auth", "I");
			rootObject.put("lang", "100");
			rootObject.put("tm", System.currentTimeMillis());
			String plainRequestText = rootObject.toString();
			IabLog("Plain Request Body : " + plainRequestText);
			result = encryptRequest(plainRequestText);
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return result;
	}

	/**
	 * XORs each byte by position parity (byte 0 with XOR0, byte 1 with XOR1, and so on), then
	 * encrypts with AES/CBC/PKCS5 using the fixed key and IV. The output is Base64 DEFAULT, which
	 * inserts line breaks. Returns an empty string on any exception.
	 */
	private String encryptRequest(String plainText) {
		String result = "";
		try {

			byte[] byteArray = plainText.getBytes();
			for (int i = 0; i < byteArray.length; i++) {
				if(i % 2 == 0) {
					int dummy = byteArray[i] ^ XOR0;
					byteArray[i] = (byte) (dummy & 0xFF);
				} else {
					int dummy = byteArray[i] ^ XOR1;
					byteArray[i] = (byte) (dummy & 0xFF);
				}
			}
			IvParameterSpec iv = new IvParameterSpec(AES_IV.getBytes("UTF-8"));
			SecretKeySpec keySpec = new SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);

			byte[] cipherByteArray = cipher.doFinal(byteArray);
			result = Base64.encodeToString(cipherByteArray, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reverses encryptRequest in the opposite order: Base64 decode, AES decrypt, then the same
	 * parity XOR, which undoes itself when applied twice. Returns an empty string on any
	 * exception.
	 */
	private String decryptResponse(String plainText) {
		String result = "";
		try {
			byte[] aesCipher = Base64.decode(plainText.getBytes("UTF-8"), Base64.DEFAULT);
			IvParameterSpec iv = new IvParameterSpec(AES_IV.getBytes("UTF-8"));
			SecretKeySpec keySpec = new SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

			byte[] plainByteArray = cipher.doFinal(aesCipher);
			for (int i = 0; i < plainByteArray.length; i++) {
				if(i % 2 == 0) {
					int dummy = plainByteArray[i] ^ XOR0;
					plainByteArray[i] = (byte) (dummy & 0xFF);
				} else {
					int dummy = plainByteArray[i] ^ XOR1;
					plainByteArray[i] = (byte) (dummy & 0xFF);
				}
			}
			// Decoded with the platform default charset, matching the getBytes() call used when
			// encrypting.
			result = new String(plainByteArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
