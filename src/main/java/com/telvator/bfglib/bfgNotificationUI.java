/*
 * Picks at most one prompt from the "prompts" setting and shows it as an Android alert,
 * remembering in the persisted "notificationsshown.pb" table when each prompt was last shown. A
 * settings-updated notification drives dataUpdated, which selects the first eligible prompt into
 * m_alertData and posts displayAlert. displayAlert builds and shows the dialog, or defers until
 * the branding screen completes. A button press or dismissal goes through alertView, which reports
 * the choice, follows any link and writes the prompt's modified date back to the table, so
 * dataUpdated skips the prompt until that date changes. m_alertView doubles as the "dialog is
 * open" flag shared by these methods.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class bfgNotificationUI implements DialogInterface.OnDismissListener
{
	/**
	 * Non-null only while a dialog is showing; dataUpdated will not pick a new prompt, and
	 * onDismiss will only record a cancel, while it is set.
	 */
	AlertDialog m_alertView;
	/**
	 * The prompt chosen by dataUpdated; displayAlert clears it when it cannot show it, and
	 * alertView reads it after a press to find the link and messageId.
	 */
	Hashtable<String, Object> m_alertData;
	Runnable m_displayAlertRunner;
	/**
	 * Set by initialize and cleared by destroy; sharedInstance returns null outside that span.
	 */
	private static bfgNotificationUI z_sharedInstance = null;
	private static final String z_NotificationsMessageID = "messageId";
	private static final String z_NotificationsModifedTime = "modifiedDateTime";
	private static final String z_NotificationsShowOnce = "showOncePerUser";
	private static final String z_NotificationsShown = "notificationsshown.pb";

	public static final String BFGRATING_NOTIFICATION_ALERT_UI_CLOSED = "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";
	public static final String BFGRATING_NOTIFICATION_ALERT_UI_OPENED = "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";

	public bfgNotificationUI()
	{
		// Registers for the startup-settings update with dataUpdated as the handler; the runnable
		// below is built once and reused by every post from dataUpdated.
		NSNotificationCenter.defaultCenter().addObserver(this, "dataUpdated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);

		m_displayAlertRunner = 
			new Runnable() 
			{
				@Override
				public void run() 
				{
					displayAlert();
				}
			};
	}

	public static void initialize()
	{
		if (z_sharedInstance == null)
			z_sharedInstance = new bfgNotificationUI();
	}

	public static void destroy()
	{
		if (z_sharedInstance != null)
		{
			// Unregisters the instance before clearing its fields and the singleton reference.
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance.m_alertData = null;
			z_sharedInstance.m_alertView = null;
			z_sharedInstance.m_displayAlertRunner = null;
			z_sharedInstance = null;
		}
	}

	public static bfgNotificationUI sharedInstance()
	{
		return z_sharedInstance;
	}

	/**
	 * Chooses which key of a prompt's shown-record holds its date: show-once prompts use the fixed
	 * key "showOncePerUser", others the app identifier, so one record can track both modes
	 * separately. E.g. a record holding only {"showOncePerUser": d} finds nothing once the prompt
	 * switches to per-app tracking, so the prompt shows again.
	 */
	private String getBundleKey(boolean showOnce)
	{
		String bundleKey;
		if (showOnce)
			bundleKey = z_NotificationsShowOnce;
		else
			bundleKey = bfgUtils.getAppIdentifier();
		
		return bundleKey;
	}
	
	// ---------------------------------------------------------------
	// Notification method for BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED
	// ---------------------------------------------------------------
	public void dataUpdated(NSNotification aNotification)
	{
		// A dialog is already open; its data must not be replaced while alertView may still read
		// it.
		if (m_alertView != null)
			return;
		
		// Cleared first so that a pass with no eligible prompt leaves nothing for displayAlert.
		m_alertData = null;
		Vector<Hashtable<String, Object>> notifications = (Vector<Hashtable<String, Object>>) bfgSettings.get("prompts");
		
		if (notifications != null)
		{
			boolean rateAnAlert = false;
			
			// Maps messageId to that prompt's shown-record, as written by alertView.
			Hashtable<String, Object> bundleReleaseVersions = bfgUtils.getPasteboardItem(z_NotificationsShown);
			// look at all of the registered notifications to see if any pass
			for (int i = 0; i < notifications.size(); ++i)
			{
				boolean passed = false;
				Hashtable<String, Object> notification = notifications.elementAt(i);
				String messageId = notification.get(z_NotificationsMessageID).toString();
				
				// check if the notification has been presented before and if so, check to see if it's the same as type as dictated by current setting
				Hashtable<String, String> bundleSettings = (Hashtable<String, String>) bundleReleaseVersions.get(messageId);
				// Only prompts with a stored record need the date check; a prompt with no record
				// passes outright.
				if (bundleSettings != null)
				{
					boolean showOnce = bfgUtils.readBooleanFromDictionary(notification,  z_NotificationsShowOnce, false);
					String bundleKey = getBundleKey(showOnce);
					
					String notificationDateTime = bundleSettings.get(bundleKey);

					try
					{
						if (notificationDateTime != null)
						{
							DateFormat df = bfgUtils.sharedInstance().getDateFormatterCurrentZone();
							
							Date settingsModifiedDate = df.parse(notificationDateTime);							
							Date notificationModifiedDate = df.parse((String)notification.get(z_NotificationsModifedTime));
							
							// Eligible only if the prompt was modified after it was last shown:
							// e.g. stored 1 Jan and modifiedDateTime 1 Mar gives compareTo < 0, so
							// it shows again; equal dates keep it hidden.
							passed = (settingsModifiedDate.compareTo(notificationModifiedDate) < 0);
						}
						else
						{
							// A record without this mode's key counts as never shown.
							passed = true;
						}
						
					}
					catch (Exception e)
					{
						Log.d("bfgNotificationUI", "Exception occurred parsing notification dates");
						// An unparsable date errs toward showing the prompt.
						passed = true;
					}
					
				}
				else
					passed = true;
				
				// The first passing prompt in list order wins; later ones are only considered by a
				// later update.
				if (passed)
				{
					rateAnAlert = true;
					m_alertData = notification;
					break;
				}
			}
			
			if (rateAnAlert && m_alertData != null)
			{
				// Shown through bfgManager's post rather than inline, so displayAlert runs as a
				// separate task.
				bfgManager.post(m_displayAlertRunner);
			}
		}
	}
	
	/**
	 * Runs once branding finishes: after 500 ms it unregisters from the branding event and reruns
	 * dataUpdated, which re-selects the prompt that displayAlert dropped when it deferred.
	 */
	public void _handleBrandingSequenceComplete(NSNotification notification)
	{
		bfgManager.postDelayed(
				new Runnable()
				{
					@Override
					public void run() 
					{
						NSNotificationCenter.defaultCenter().removeObserver(bfgNotificationUI.this, bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED, null);
						bfgNotificationUI.this.dataUpdated(null);
					}
				}, 500);
	}
	
	@SuppressWarnings("unused")
	public void displayAlert()
	{
		// Returns when dataUpdated chose nothing or the choice was cleared before this task ran.
		if (m_alertData == null)
			return;
		
		Activity topController = bfgManager.sharedInstance().getTopMostViewController();

		// With no activity to host the dialog, the prompt is dropped in the final else.
		if (topController != null)
		{
			if (topController instanceof bfgBrandingViewController)
			{
				// Branding is on top: the prompt is dropped and selection is redone by
				// _handleBrandingSequenceComplete once branding completes.
				m_alertData = null;
				NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED, null);
				return;	
			}
			
			if (topController.isFinishing())
			{
				// A finishing activity cannot host the dialog; the prompt is dropped until the
				// next settings update.
				m_alertData = null;
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(topController);

			String strTitle = (String)m_alertData.get("title");
			String strMessage = (String)m_alertData.get("message");
			String strCancelButtonTitle = (String)m_alertData.get("cancelButtonTitle");

			if (strTitle != null)
				builder.setTitle(strTitle);

			if (strMessage != null)
				builder.setMessage(strMessage);

			if(strCancelButtonTitle != null)
			{
				builder.setNegativeButton(strCancelButtonTitle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The cancel button passes index 0, which alertView treats as "no".
						alertView(dialog, 0);
					}
				});
			}

			Hashtable<String, Object> otherButtonTitle = (Hashtable<String, Object>)m_alertData.get("otherButtonTitle");
			
			if (otherButtonTitle != null)
			{
				Set keys = otherButtonTitle.keySet();
				if (keys.size() > 0)
				{
					// Only the first key of otherButtonTitle becomes the positive label; alertView
					// takes the first key in the same iteration order, so the label and its link
					// come from one entry.
					Object value = keys.toArray()[0];
					builder.setPositiveButton(value.toString(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// id here is DialogInterface.BUTTON_POSITIVE (-1), which reaches the
							// default branch of alertView.
							alertView(dialog, id);
						}
					});
				}

			}

			m_alertView = builder.create();
			m_alertView.setOwnerActivity(topController);
			// The dismiss listener sends back-button or outside-tap dismissals through onDismiss.
			m_alertView.setOnDismissListener(this);

			bfgReporting.sharedInstance().logData(26, m_alertData.get(z_NotificationsMessageID).toString());
			
			// OPENED is posted before show; alertView posts the matching CLOSED.
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgNotificationUI.BFGRATING_NOTIFICATION_ALERT_UI_OPENED, null), 0);

			m_alertView.show();
		}
		else
			m_alertData = null;
	}

	/**
	 * Reports the choice, follows the link for any non-zero index, then persists the shown-record;
	 * index 0 means "no" (cancel button or dismissal), anything else "yes".
	 */
	private void alertView(DialogInterface dialog, int index)
	{
		switch(index)
		{
		case 0:
		{
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("button", "no");
			bfgReporting.sharedInstance().logEvent("notification_shown", data);
			bfgReporting.sharedInstance().logData(27, "cancel");
		}
		break;

		default:
		{
			// Reads link and linkType from the entry under the first key; with no entries url
			// stays null and only the report is sent.
			Hashtable<String, Hashtable<String, String>> otherButtonTitle = (Hashtable<String, Hashtable<String, String>>)m_alertData.get("otherButtonTitle");
			String url = null;
			String type = null;

			Iterator it = otherButtonTitle.keySet().iterator();
			if (it.hasNext())
			{
				String key = (String)it.next();
				Hashtable<String, String> temp = otherButtonTitle.get(key);
				if (temp != null)
				{
					url = temp.get("link");
					type = temp.get("linkType");
				}
			}

			if (url != null)
			{
				// "internal" links open in the in-app browser; any other type, or none, leaves the
				// app after tagging the session end as "notification".
				if ("internal".equalsIgnoreCase(type))
				{
					bfgManager.sharedInstance().showWebBrowser(url);
				}
				else
				{
					bfgManager.sharedInstance().setSessionEndEvent("notification");
					bfgManager.sharedInstance().navigateToURL(url);
				}
			}
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("button", "yes");
			bfgReporting.sharedInstance().logEvent("notification_shown", data);
			bfgReporting.sharedInstance().logData(27, "yes");
		}
		break;
		}

		// Once this is cleared, onDismiss ignores this dialog, so a press followed by dismissal is
		// recorded once.
		m_alertView = null;

		// save the data so you don't show again
		Hashtable<String, Object> bundleReleaseVersions = bfgUtils.getPasteboardItem(z_NotificationsShown);
		Object messageId = m_alertData.get(z_NotificationsMessageID);
		Object storedRelease = bundleReleaseVersions.get(messageId.toString());
		Hashtable<String, Object> release;

		if ((storedRelease != null) && (storedRelease instanceof Hashtable))
		{
			// The existing record is copied so that a key stored for the other mode is kept
			// alongside the one updated here.
			release = (Hashtable<String, Object>)((Hashtable)storedRelease).clone();
		}
		else
		{
			release = new Hashtable<String, Object>();
		}

		boolean showOnce = bfgUtils.readBooleanFromDictionary(m_alertData,  z_NotificationsShowOnce, false);
		String bundleKey = getBundleKey(showOnce);
		
		// Stash the modified date on the notification.  This allows tracking to resume if the date changes for an existing Notification 
		Object modifiedDateTime = m_alertData.get(z_NotificationsModifedTime);
		// Without modifiedDateTime the record is saved without this mode's key, and dataUpdated
		// then treats the prompt as never shown.
		if (modifiedDateTime != null)
			release.put(bundleKey, modifiedDateTime);

		bundleReleaseVersions.remove(messageId.toString());
		// The record is keyed by messageId.toString(), as dataUpdated looks it up.
		bundleReleaseVersions.put(messageId.toString(), release);
		// Writes the whole table back so the next dataUpdated sees the new date.
		bfgUtils.setPasteboardItem(z_NotificationsShown, bundleReleaseVersions);

		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgNotificationUI.BFGRATING_NOTIFICATION_ALERT_UI_CLOSED, null), 0);
		
		
	}

	public void onDismiss(DialogInterface dialog)
	{
		if (m_alertView != null)
		{
			// Only a dialog still marked open, that is not already handled by a button press, is
			// recorded as a cancel.
			if (m_alertView == dialog)
			{
				alertView(dialog, 0);
			}

		}
	}

}
