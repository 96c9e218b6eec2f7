// The host's setup of the app: the application Robolectric starts (named in
// src/test/resources/robolectric.properties, for ./start.sh and every test alike) is the app's own
// AttendeeApp, with the device's programs that the host lacks installed before it starts: the
// device calendar (DeviceCalendar). The GL thread stand-in (GLThreadShadow) is registered there too.
package com.dranovio.stubs.host;

import com.dranovio.attendee.AttendeeApp;

import org.robolectric.Robolectric;

public class HostApp extends AttendeeApp {
	@Override
	public void onCreate() {
		Robolectric.setupContentProvider(DeviceCalendar.class, DeviceCalendar.AUTHORITY);
		super.onCreate();
	}
}
