/*
 * Robolectric tests that drive the Amazon in-app purchase flow end to end. They build a game
 * activity, take the shared purchase instance as bfgPurchaseAmazon, and feed hand-built Amazon SDK
 * responses into a bfgPurchasingObserver as if the SDK had answered. setUp answers a user-data
 * request for u1 and waits until the store reports that user, so every test starts with a current
 * user. A Recorder collects the four purchase and restore notifications the store posts, and the
 * tests poll it with waitFor rather than asserting at once.
 */
package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.telvator.bfglib.TestSupport;
import com.telvator.bfglib.TestSupport.GameActivity;
import com.telvator.bfglib.TestSupport.Recorder;
import com.telvator.bfglib.bfgSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseTest
{
	private GameActivity game;
	/**
	 * Shared singleton. The cast in setUp fails with ClassCastException unless the shared instance
	 * is the Amazon store.
	 */
	private bfgPurchaseAmazon store;
	/**
	 * Receives the fake SDK responses. It is built on the game activity, so it is created after
	 * the activity.
	 */
	private bfgPurchasingObserver amazon;
	/**
	 * Its heard list keeps notifications in arrival order, and later tests index into it by
	 * position.
	 */
	private Recorder recorder;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		TestSupport.setBaseContext(RuntimeEnvironment.getApplication());
		// Non-empty token and secret are needed because the PlayHaven stub's configure throws on
		// an empty or null value. The Kontagent key k1 reappears as the prefix of the expected "k1
		// revenue 99" line.
		Hashtable<String, Object> playhaven = new Hashtable<String, Object>();
		playhaven.put("token", "t");
		playhaven.put("secret", "s");
		bfgSettings.set("playhaven", playhaven);
		bfgSettings.set("kontagent", new Hashtable<String, Object>(Collections.singletonMap("api_key1", "k1")));
		bfgSettings.set("kochava", new Hashtable<String, Object>(Collections.singletonMap("app_id", "kapp")));
		// setup() runs the activity through create, start and resume before the store is used.
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		store = (bfgPurchaseAmazon)bfgPurchase.sharedInstance();
		amazon = new bfgPurchasingObserver(game);
		recorder = new Recorder().listen("NOTIFICATION_VERIFICATION_SUCCEEDED", "NOTIFICATION_PURCHASE_FAILED", "NOTIFICATION_RESTORE_SUCCEEDED", "NOTIFICATION_RESTORE_FAILED");
		// A SUCCESSFUL user-data response for u1 makes u1 the current user. The purchase-switch
		// test relies on this starting state.
		amazon.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user("u1")).build());
		// The stored user is compared with the toString text of a freshly built UserData with the
		// same id and marketplace, so the check depends on that text and not on object identity.
		TestSupport.waitFor(() -> user("u1").toString().equals(store.getCurrentUser()), 10);
	}

	/**
	 * The marketplace is fixed to US, so two calls with the same id give the same toString text.
	 */
	private static UserData user(String id)
	{
		return new UserDataBuilder().setUserId(id).setMarketplace("US").build();
	}

	private static Receipt receipt(String sku, Date cancelled)
	{
		// The receipt id is "r-" plus the sku. A null cancel date means the receipt is not
		// cancelled, and a non-null one makes updates leave it out.
		return new ReceiptBuilder().setReceiptId("r-" + sku).setSku(sku).setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).setCancelDate(cancelled).build();
	}

	/** Starts a purchase and answers it as Amazon would. */
	private void purchase(String sku, PurchaseResponse.RequestStatus status, String userId) throws Exception
	{
		// startPurchase puts an entry in mPurchaseRequests that maps a request id to the sku. The
		// reply below must carry that id to be matched to this purchase.
		store.startPurchase(sku);
		// The table is private, so it is read through reflection. Renaming the field breaks every
		// purchase test.
		Field requests = bfgPurchaseAmazon.class.getDeclaredField("mPurchaseRequests");
		requests.setAccessible(true);
		String requestId = null;
		// The store's request id is found by scanning for the entry whose value is this sku. If
		// the sku was started more than once, whichever matching key the iteration reaches last is
		// used.
		for (Object key : ((Hashtable)requests.get(store)).keySet())
			if (sku.equals(((Hashtable)requests.get(store)).get(key)))
				requestId = (String)key;
		// The reply carries the given status and user, which may differ from the current user,
		// together with an uncancelled receipt for the sku.
		amazon.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(RequestId.fromString(requestId)).setRequestStatus(status)
				.setUserData(user(userId)).setReceipt(receipt(sku, null)).build());
	}

	private void updates(String userId, PurchaseUpdatesResponse.RequestStatus status, boolean hasMore, List<Receipt> receipts)
	{
		// Each page gets a fresh request id that the store never issued. hasMore tells the store
		// whether more pages follow.
		amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
				.setUserData(user(userId)).setReceipts(receipts).setHasMore(hasMore).build());
	}

	private static String lastLog(String tag)
	{
		// This throws IndexOutOfBoundsException when nothing was logged under the tag, so a
		// tracker that stayed silent fails the test.
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
		return items.get(items.size() - 1).msg;
	}

	@Test
	public void successfulPurchaseIsVerifiedAndReachesEveryTracker() throws Exception
	{
		// The two prices use different formats: "$0.99" and "0,99 €" with a decimal comma. The
		// assertions below expect both to be parsed to "0.99", and the currency of sku1 to be "$".
		amazon.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
				.setProductData(Map.of("sku1", TestSupport.product("sku1", "$0.99"), "sku2", TestSupport.product("sku2", "0,99 €"))).setUnavailableSkus(Collections.<String>emptySet()).build());
		TestSupport.waitFor(() -> store.productInformation("sku1") != null, 10);
		assertEquals("0.99", store.productInformation("sku1").get("price"));
		assertEquals("$", store.productInformation("sku1").get("currency"));
		assertEquals("0.99", store.productInformation("sku2").get("price"));

		// The purchase is made as u1, the current user from setUp, so it is verified.
		purchase("sku1", PurchaseResponse.RequestStatus.SUCCESSFUL, "u1");
		TestSupport.waitFor(() -> recorder.heard.size() == 1, 10);
		assertEquals("NOTIFICATION_VERIFICATION_SUCCEEDED", recorder.heard.get(0).getName());
		assertEquals("sku1", recorder.heard.get(0).getObject());
		// store=null and quantity=1 are what the PlayHaven stub logs for the Purchase the store
		// reports. Bought is one of that stub's Result values.
		assertEquals("track purchase sku=sku1 price=0.99 store=null quantity=1 result=Bought", lastLog("PlayHaven"));
		assertTrue(lastLog("MobileAppTracker").startsWith("action purchase revenue=0.99 currency=$"));
		assertTrue(lastLog("Kochava").startsWith("event revenue {\"revenue\":0.99"));
		// Kontagent receives the price in cents: 0.99 becomes 99.
		assertEquals("k1 revenue 99", lastLog("Kontagent"));
	}

	@Test
	public void statusesPostTheirNotificationsWithTheStartedProduct() throws Exception
	{
		// Three different failure statuses. ALREADY_PURCHASED is expected to post a restore
		// success, and the other two post a purchase failure.
		purchase("skuA", PurchaseResponse.RequestStatus.FAILED, "u1");
		purchase("skuB", PurchaseResponse.RequestStatus.ALREADY_PURCHASED, "u1");
		purchase("skuC", PurchaseResponse.RequestStatus.INVALID_SKU, "u1");
		TestSupport.waitFor(() -> recorder.heard.size() == 3, 10);
		assertTrue(recorder.names().containsAll(Arrays.asList("NOTIFICATION_PURCHASE_FAILED", "NOTIFICATION_RESTORE_SUCCEEDED")));
		// Each notification is checked against its own sku instead of its position, so the test
		// does not depend on the order in which the three arrive.
		for (int i = 0; i < 3; i++)
		{
			String product = (String)recorder.heard.get(i).getObject();
			assertEquals(product.equals("skuB") ? "NOTIFICATION_RESTORE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED", recorder.heard.get(i).getName());
		}

		// Pages of purchase updates: cancelled receipts are left out, the last page restores the rest.
		updates("u1", PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, true, Arrays.asList(receipt("kept1", null), receipt("gone", new Date())));
		// hasMore is false, so this is the last page. Only after it are kept1 and kept2 expected,
		// at indexes 3 and 4 after the three purchase notifications.
		updates("u1", PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, false, Arrays.asList(receipt("kept2", null)));
		TestSupport.waitFor(() -> recorder.heard.size() == 5, 10);
		assertEquals(Arrays.asList("kept1", "kept2"), Arrays.asList(recorder.heard.get(3).getObject(), recorder.heard.get(4).getObject()));

		// A FAILED updates response with no receipts is expected to post
		// NOTIFICATION_RESTORE_FAILED.
		updates("u1", PurchaseUpdatesResponse.RequestStatus.FAILED, false, Collections.<Receipt>emptyList());
		TestSupport.waitFor(() -> recorder.heard.size() == 6, 10);
		assertEquals("NOTIFICATION_RESTORE_FAILED", recorder.heard.get(5).getName());
	}

	@Test
	public void purchaseForAnotherUserSwitchesUserAndTheOldUsersUpdatesAreDropped() throws Exception
	{
		// u1's history is part way through when a purchase for u2 arrives.
		updates("u1", PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, true, Arrays.asList(receipt("earlier", null)));
		// u2 is not the current user, yet the purchase is still expected to be verified, and the
		// store switches its current user to u2.
		purchase("sku1", PurchaseResponse.RequestStatus.SUCCESSFUL, "u2");
		TestSupport.waitFor(() -> recorder.heard.size() == 1, 10);
		assertEquals(user("u2").toString(), store.getCurrentUser());

		// This is u1's final page. Neither "old" nor "earlier" from u1's first page may be posted,
		// because u1 is no longer current.
		updates("u1", PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, false, Arrays.asList(receipt("old", null)));
		updates("u2", PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, false, Arrays.asList(receipt("new", null)));
		TestSupport.waitFor(() -> recorder.heard.size() == 2, 10);
		// Idling and then checking the count again catches any late notification for u1 that would
		// arrive after the wait above had already passed.
		TestSupport.idle(500);
		assertEquals(2, recorder.heard.size());
		// Index 0 is the verification of sku1, and index 1 must come from u2's page.
		assertEquals("new", recorder.heard.get(1).getObject());
	}
}
