/*
 * Reports app sessions, named events and verified purchases to MobileAppTracker, gated by an
 * optional date window read from the "hasoffers" settings table. The shared instance registers for
 * three notifications when first created. The tracker stays null until a UDID-updated notification
 * runs setup, and until then the event, resume and purchase paths record nothing. On resume the
 * user id and referral sources are refreshed and another session is measured. A
 * purchase-verification notification looks up the product record, picks a price and records a
 * purchase event, plus a paywall event when the paywall was the last purchase screen shown.
 */
package com.telvator.bfglib.bfgreporting;

import android.provider.Settings;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mobileapptracker.MobileAppTracker;

import java.util.Hashtable;

public class bfgHasOffers {

    private static final String TAG = "bfgHasOffers";
    public static final String ADVERTISER_ID = "YOUR_ADVERTISER_ID";
    public static final String CONVERSION_KEY = "YOUR_CONVERSION_KEY";

    private static final String HO_PURCHASE_EVENT_NAME = "purchase";
    private static final String HO_PAY_WALL_PURCHASE_EVENT_NAME = "purchased_pay_wall";

    private static bfgHasOffers z_sharedInstance = null;

    private MobileAppTracker mMobileAppTracker = null;

    /**
     * Enabled when neither start_datetime nor end_datetime is set; if either is present,
     * bfgUtils.isDateEnabled decides, receiving null for the one that is missing.
     */
    public boolean isEnabled() {
        String startString=(String)getHOSetting("start_datetime",null);
        String endString=(String)getHOSetting("end_datetime",null);
        if(startString==null&&endString==null){
            return true;
        }
        return bfgUtils.isDateEnabled(startString,endString);
    }

    public static void initialize() {
        sharedInstance();
    }

    /**
     * Unregisters and drops the tracker, so a later sharedInstance call builds a new instance that
     * registers again and needs another setup.
     */
    public static void destroy() {
        if(z_sharedInstance!=null){
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance.mMobileAppTracker=null;
            z_sharedInstance=null;
        }
    }

    public static bfgHasOffers sharedInstance() {
        if(z_sharedInstance==null){
            z_sharedInstance = new bfgHasOffers();
            // The second argument matches the name of a handler method below; the third is the
            // notification it answers.
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance,
                             "notification_bfgudid_updated",
                             "BFUDID_NOTIFICATION_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance,
                             "notification_verification_succeeded",
                             "NOTIFICATION_VERIFICATION_SUCCEEDED",null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance,
                             "notification_on_resume",
                             "bfg_app_resume", null);
        }
        return z_sharedInstance;
    }

    /**
     * Returns defaultValue when the settings table is absent or has no entry for the key.
     */
    public static Object getHOSetting(String key, Object defaultValue) {
        Hashtable ht = (Hashtable)bfgSettings.get("hasoffers");
        Object ret = defaultValue;
        if(ht!=null && ht.get(key)!=null){
            ret=ht.get(key);
        }
        return ret;
    }

    private void trackSimplePurchase(double price, String currencyCode) {
        String bfgudid=(String)bfgSettings.get("BFGUDID");
        // Nothing is recorded before setup has created the tracker or while the BFGUDID setting is
        // absent.
        if(mMobileAppTracker!=null&&bfgudid!=null&&isEnabled()){
            mMobileAppTracker.measureAction(
                HO_PURCHASE_EVENT_NAME, price,
                currencyCode, bfgudid);
            // A purchase made while the paywall was the last purchase screen shown is recorded
            // twice, as the generic purchase event and as the paywall event, with the same price.
            if(bfgGameReporting.sharedInstance().getPurchaseLocation() ==
               bfgGameReporting.BFG_PURCHASE_TYPE_PAYWALL){
                    mMobileAppTracker.measureAction(
                        HO_PAY_WALL_PURCHASE_EVENT_NAME,
                        price, currencyCode, bfgudid);
                }
        }
    }

    public void sendEvent(String eventName){
        if(isEnabled()&&eventName!=null&&mMobileAppTracker!=null){
            mMobileAppTracker.measureAction(eventName);
        }
    }

    private void setup(boolean resendUserId) {
        // Once the tracker exists every later call returns here, so resendUserId only matters on
        // the first enabled call.
        if(isEnabled()==false||mMobileAppTracker!=null){
            return;
        }

        MobileAppTracker.init(
            bfgManager.getBaseContext(), ADVERTISER_ID, CONVERSION_KEY);
        mMobileAppTracker=MobileAppTracker.getInstance();

        // Prefer the Google advertising id; fall back to the Android id if it is unavailable.
        final Thread t =new Thread(){
            public void run() {
                try{
                    AdvertisingIdClient.Info adInfo=
                        AdvertisingIdClient.getAdvertisingIdInfo(
                            bfgManager.getBaseContext());
                    mMobileAppTracker.setGoogleAdvertisingId(
                        adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                }catch(Exception e){
                    // Any failure of the advertising-id lookup, including Play services being
                    // unavailable, falls back to the Android id.
                    mMobileAppTracker.setAndroidId(
                        Settings.Secure.getString(
                            bfgManager.getBaseContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID));
                }
            }
        };
        // The lookup runs on its own thread, so setUserId and measureSession below run without
        // waiting for the advertising id to be set.
        t.start();

        if(resendUserId){
            mMobileAppTracker.setUserId(bfgUtils.bfgUDID());
        }

        mMobileAppTracker.setReferralSources(
            bfgManager.getParentViewController());
        mMobileAppTracker.measureSession();
    }

    public void notification_bfgudid_updated(final NSNotification aNotification){
        // The notification object must be a Boolean; a null object would fail when unboxed.
        setup((Boolean)aNotification.getObject());
    }
    public void notification_on_resume(final NSNotification aNotification){
        if(mMobileAppTracker!=null){
            // The user id is only replaced when a real UDID exists, not the NO_UDID marker.
            if(!bfgUtils.bfgUDID().equals(bfgUtils.NO_UDID)){
                mMobileAppTracker.setUserId(bfgUtils.bfgUDID());
            }
            mMobileAppTracker.setReferralSources(bfgManager.getParentViewController());
            mMobileAppTracker.measureSession();
        }
    }
    public void notification_verification_succeeded(final NSNotification aNotification) {
        // The notification object is the product id; without a product record the prices stay null
        // and the currency stays "".
        String productId=(String)aNotification.getObject();
        Hashtable verifiedRecord=bfgPurchase.sharedInstance().productInformation(productId);

        String priceString=null;
        String priceMicrosString=null;
        String currencyCode="";

        if(verifiedRecord!=null) {
            priceString=(String)verifiedRecord.get("price");
        }
        if(verifiedRecord!=null) {
            priceMicrosString=(String)verifiedRecord.get("priceMicros");
        }
        if(verifiedRecord!=null) {
            currencyCode=(String)verifiedRecord.get("currency");
        }
        String fixedPriceString = bfgSettings.getString("reporting_price_override",
                                  null);
        // Price precedence is the override setting, then priceMicros divided by one million
        // ("990000" gives 0.99), then price; with none of them nothing is tracked, and a
        // non-numeric string throws NumberFormatException.
        if(fixedPriceString!=null) {
            double price=Double.parseDouble(fixedPriceString);
            trackSimplePurchase(price,currencyCode);
        }else if(priceMicrosString!=null) {
            double price=Double.parseDouble(priceMicrosString)/1000000.0;
            trackSimplePurchase(price,currencyCode);
        }else if(priceString!=null) {
            double price=Double.parseDouble(priceString);
            trackSimplePurchase(price,currencyCode);
        }
    }
}
