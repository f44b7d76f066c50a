// Stand-in for the Kontagent SDK: one analytics session.
package com.kontagent.session;

import java.util.Map;

public interface ISession
{
	boolean start();

	void stop();

	boolean isStarted();

	void setCustomId(String customId);

	void sendDeviceInformation(Map<String, String> deviceInfo);

	void customEvent(String name, Map<String, String> params);

	void revenueTracking(int valueInCents, Map<String, String> params);
}
