package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The purchasingObserver class receives notifications from Amazon Mobile SDK. These notifications 
 * include callbacks related to product data requests, a user purchase and the retrieval of purchase history.
 *
 */
public class bfgPurchasingObserver implements PurchasingListener {

    private static final String TAG  = "bfgPurchasingObserver";

    /** The activity associated with this purchasing observer. */
    private final Activity mActivity;

    /**
     * Synchronized because entries are removed from AsyncTask background threads.
     */
    private Set<String> mUnfiltertedPurchaseUpdateRequests;

    public bfgPurchasingObserver(final Activity activity) {
        mActivity = activity;
        mUnfiltertedPurchaseUpdateRequests = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Gets an instance of SharedPreferences.Editor for the current user.
     * @return an instance of SharedPreferences.Editor for the current user.
     */
    private SharedPreferences.Editor getSharedPreferencesEditor() {
        // Each call opens an editor on the file of whichever user is current at that moment, so
        // edits follow user switches.
        return getSharedPreferencesForCurrentUser().edit();
    }

    /**
     * Gets an instance of SharedPreferences for the current user.
     *
     * @return an instance of SharedPreferences for the current user.
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() {
        // Get the string representation of the user ID.
        String currentUser = bfgPurchase.sharedInstance().getCurrentUser();
        // The preferences file is named after the current user ID, so each Amazon user has a
        // separate private store. After a user switch, later reads see the other file.
        return mActivity.getSharedPreferences(currentUser, Context.MODE_PRIVATE);
    }

    /**
     * Initiates a purchase request for additional data from the Amazon Appstore.
     * @param reset
     *            If true, this is the first page of data.
     *            If false, then this is a second request for additional data.
     */
    public void initiatePurchaseUpdatesRequest(boolean reset) {
        // reset true restarts purchase history from the first page; false continues after the last
        // page delivered.
        PurchasingService.getPurchaseUpdates(reset).toString();
    }

    /*
     * A task for execution after an ProductDataResponse callback.
     */
    private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {

        // Process the ProductDataResponse returned by Amazon Mobile SDK.
        @Override
        protected Void doInBackground(ProductDataResponse... products) {
            // Only the first response is processed; each callback executes a task with exactly
            // one.
            ProductDataResponse response = products[0];

            switch (response.getRequestStatus()) {
                case NOT_SUPPORTED:
                    for(String sku : response.getUnavailableSkus())
                        Log.v(TAG,"Unavailable SKU:" + sku);
                    // Falls through to process the returned product data as well.
                case SUCCESSFUL:
                    // Get the products return from Amazon Mobile SDK.
                    Map<String, Product> productData = response.getProductData();
                    for (String key : productData.keySet()) {
                        // The cast requires the shared bfgPurchase instance to be a
                        // bfgPurchaseAmazon, otherwise this throws ClassCastException.
                        Product product = productData.get(key);

                        ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onProductInfoRetrieved(product);

                        String str_buffer = String.format(
                            "Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n"
                           ,product.getTitle()
                           ,product.getProductType()
                           ,product.getSku()
                           ,product.getPrice()
                           ,product.getDescription());
                        Log.v(TAG, str_buffer);
                    }
                    break;
                default:
                    break;
            }

            return null;
        }

    }

    /**
     * The response is handled in an AsyncTask so the singleton update and logging run off the
     * callback.
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {
        // At this point you can check whether the request was successful and inspect its contents.
        new ProductDataAsyncTask().execute(productDataResponse);
    }

    /** The purchase task that is called after the purchase flow ends.
     *  This could be scheduled for an AsyncTask or handled another way if the workflow happens to fit.
     * 
     *  @return true if the purchase request succeeded and false if the request failed.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseResponse... responses) {
            PurchaseResponse response = responses[0];

            // Read before any change so a response for a different Amazon user can be detected.
            String currentUserBeforeResponse = bfgPurchase.sharedInstance().getCurrentUser();

            // Null user data means nobody is signed in, so the purchase is neither reported nor
            // fulfilled.
            if(response.getUserData() == null) {
                // There is no user logged into the Amazon client.
                Log.d(TAG,"No user currently logged into the Amazon client." );
                return false;
            }

            // On a user switch the new user is stored and history is refetched from the first page
            // before this purchase is reported.
            if (!response.getUserData().toString().equals(currentUserBeforeResponse)) {
                // Set the UserID to the response user data.
                bfgPurchase.sharedInstance().setCurrentUser(response.getUserData().toString());

                // Initiate a PurchaseUpdates request and discard any prior responses from previous users.
                initiatePurchaseUpdatesRequest(true);
            }

            ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onPurchaseTaskComplete(response);
            // Only SUCCESSFUL sends a fulfillment notice. ALREADY_PURCHASED also returns true but
            // fulfils nothing, and every other status returns false.
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    printReceipt(response.getReceipt());

                    // Fulfill the Item that was purchased
                    PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                    return true;
                case INVALID_SKU:
                    return false;
                case ALREADY_PURCHASED:
                    return true;
                case FAILED:
                    return false;
                case NOT_SUPPORTED:
                    return false;
                default:
                    return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // The purchase was successful.
            }
        }
    }
    
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        new PurchaseAsyncTask().execute(response);
    }

    /**
     * Complete any processing of the response to the purchase update request.
     * This could be scheduled for an AsyncTask or handled another way if the workflow happens to fit.
     *
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... responses) {
            PurchaseUpdatesResponse response = responses[0];

            String currentUserBeforeResponse = bfgPurchase.sharedInstance().getCurrentUser();

            if(response.getUserData() == null) {
                // There is no user logged into the Amazon client.
                Log.d(TAG,"No user currently logged into the Amazon client." );
                return false;
            }

            // Unlike a purchase response, an update batch for another user is dropped rather than
            // adopted, so a stale page never reaches the purchase singleton.
            if (!response.getUserData().toString().equals(currentUserBeforeResponse)) {
                // The Amazon user is not the expected one.
                return false;
            }

            String requestId = response.getRequestId().toString();
            if (mUnfiltertedPurchaseUpdateRequests.contains(requestId)) {
                mUnfiltertedPurchaseUpdateRequests.remove(requestId);
            }

            ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onPurchaseUpdatesTaskComplete(response);
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    final List<Receipt> receipts = response.getReceipts();
                    for (Receipt receipt : receipts) {
                        switch(receipt.getProductType()) {
                            default:
                                printReceipt(receipt);
                                break;
                        }
                    }

                    // Paging repeats with reset false until hasMore is false, and only the final
                    // page triggers the last-batch callback.
                    if (response.hasMore()) {
                        // There are more purchases, so make another request to retrieve those purchases.
                        initiatePurchaseUpdatesRequest(false);
                    }
                    else {
                        // The last batch of purchases have been processed.
                        ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onPurchaseUpdatesLastBatchProcessed();
                    }
                    return true;
                case FAILED:
                    return false;
                case NOT_SUPPORTED:
                    return false;
                default:
                    return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
            }
        }
    }
    
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        new PurchaseUpdatesAsyncTask().execute(response);
    }

    private void printReceipt(final Receipt receipt) {
    }

    private class UserDataResponseAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(UserDataResponse... responses) {
            UserDataResponse response = responses[0];
            // On failure the current user stays as it was and no history request is made.
            if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
                final UserData userData = response.getUserData();
                bfgPurchase.sharedInstance().setCurrentUser(userData.toString());
                return true;
            }
            return false;
        }

        /**
         * Runs after doInBackground has stored the user, so update responses are compared against
         * the new user.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // The current user is now set; request the purchase updates from the start.
                initiatePurchaseUpdatesRequest(true);
            }
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        new UserDataResponseAsyncTask().execute(response);
    }
}
