/*
 * Records reporting events and session data. A single-fire event is logged only the first time its
 * name is seen: the names are kept as a string vector in bfgSettings, and the list is saved before
 * the event is logged. Errors go straight to FlurryAgent. endLogSession queues the current session
 * table on mRequestQueue, then logs device, time and playtime values under numeric keys through
 * the shared instance, and the dashboard values only when the dashboard is active. It then starts
 * a new table, sends the session data and resets the dashboard counters.
 */
package com.telvator.bfglib.bfgreporting;

import android.os.Build;

import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class bfgReportingInternal extends bfgReporting {

    @Override
    public void _logSingleFireEvent(String event) {
        // A null result means no list has been stored yet, so an empty vector is started below.
        Vector<String> userLogs = bfgSettings.getStringVector("singlefireevents", null);
        if (userLogs != null) {
            for (int i = userLogs.size() - 1; i >= 0; i--) {
                String log = userLogs.elementAt(i);
                // compareTo returning 0 means the strings are equal, so a repeat name returns
                // before anything is saved or logged.
                if (log.compareTo(event) == 0) {
                    return;
                }
            }
        } else {
            userLogs = new Vector<String>();
        }
        userLogs.add(event);

        // The list is stored and written before logging, so the name is already recorded when
        // logEvent runs.
        bfgSettings.set("singlefireevents", userLogs);
        bfgSettings.write();

        bfgReporting.sharedInstance().logEvent(event);
    }


    @Override
    public void _logError(String errorID, String message, Exception exception) {
        // The exception's toString text, which is its class name plus any message, is passed as
        // the error class argument, so exception must not be null.
        FlurryAgent.onError(errorID, message, exception.toString());
    }

    @Override
    public void _logError(String errorID, String message, String errorClass) {
        FlurryAgent.onError(errorID, message, errorClass);
    }

    public void beginLogSession() {
        // A new table is created before the send.
        sessionEventData = new Hashtable<>();
        sendLogSessionData();
    }

    public void endLogSession() {

        // The table built up during the session is queued before the closing values below are
        // logged.
        mRequestQueue.addToQueue(sessionEventData);

        // Locale.US and UTC give a fixed, offset-free form such as "yyyy-MM-dd HH:mm:ss".
        SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateForm.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcDateString = dateForm.format(bfgTimeManager.sharedInstance().adjustedDate());
        // The delta is converted from milliseconds to seconds, so 1500 ms becomes "1.5".
        String deltaPlaytimeString = Double.toString(bfgTimeManager.sharedInstance().getForgivingDeltaInMilliseconds()/1000.0);

        // A dashboard request still pending at session end is recorded with response code "0", and
        // its flag is cleared.
        if (_dynamicGDNInProgress) {
            _gdnDynamicResponseCode.add("0");
            _dynamicGDNInProgress = false;
        }
        if (_staticGDNInProgress) {
            _gdnStaticResponseCode.add("0");
            _staticGDNInProgress = false;
        }

        bfgReporting r = bfgReporting.sharedInstance();
        r.logData(0, "_GUID_");
        r.logData(1, "_IP_");
        r.logData(3, "android");
        r.logData(4, Build.VERSION.RELEASE);
        r.logData(65, String.valueOf(Build.VERSION.SDK_INT));
        r.logData(5, Build.MANUFACTURER + "|" + Build.MODEL);
        r.logData(6, bfgUtils.getResolution());
        r.logData(9, "1");
        // The version is written as eight hex digits with leading zeros, so 0x30201 becomes
        // "00030201".
        r.logData(2, String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
        r.logData(10, utcDateString);
        r.logData(12, bfgUtils.userPreferredLanguage());
        r.logData(13, (String)bfgSettings.get("session_id", ""));
        r.logData(7, bfgUtils.bfgUDID());
        r.logData(8,bfgUtils.getAppIdentifier());
        // Locale.US keeps a dot as the decimal mark, and %f gives six decimals, so 12.5 becomes
        // "12.500000".
        r.logData(11, String.format(Locale.US, "%f", bfgSettings.getDouble("game_playtime", 0.0)));
        r.logData(68, deltaPlaytimeString);

        // The dashboard values are added only when the stored setting is exactly 1.
        if (bfgSettings.getInteger("dashboard_active", 0) == 1) {
            r.logDataArray(67, _gdnDynamicResponseCode);
            r.logData(58, Integer.toString(_gdnTabTapCount));
            r.logData(59, Integer.toString(_gdnIconTapCount));
            r.logData(60, Integer.toString(_gdnFeatureTapCount));

            r.logData(61, (_gdnStaticShown) ? "1" : "0");
            r.logData(62, (_gdnDynamicShown) ? "1" : "0");
            r.logData(63, (_gdnNotShown) ? "1" : "0");
            r.logData(64, (_gdnNoInternet) ? "1" : "0");

            r.logDataArray(66, _gdnStaticResponseCode);
        }

        bfgReachability reachability = bfgReachability.reachabilityForInternetConnection();

        // The status is read twice. Key 35 is "1" only over Wi-Fi, and key 34 is "0" only when
        // not reachable. Any other status gives 35 = "0" and 34 = "1".
        if (reachability.currentReachabilityStatus() == bfgReachability.REACHABLE_VIA_WIFI) {
            r.logData(35, "1");
        }
        else {
            r.logData(35, "0");
        }

        if (reachability.currentReachabilityStatus() == bfgReachability.NOT_REACHABLE) {
            r.logData(34, "0");
        }
        else {
            r.logData(34, "1");
        }

        // The next session starts with an empty table before the data is sent and the counters are
        // reset.
        sessionEventData = new Hashtable<>();

        bfgReporting.sharedInstance().sendLogSessionData();
        resetGDNCounters();
    }
}
