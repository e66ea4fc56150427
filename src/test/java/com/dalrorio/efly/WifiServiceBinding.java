package com.dalrorio.efly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.dalrorio.network.WiFiDaemonService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the system's part: screens that bind WiFiDaemonService get the real service. */
public class WifiServiceBinding {
    public static WiFiDaemonService bind() {
        Application app = RuntimeEnvironment.getApplication();
        WiFiDaemonService service = Robolectric.buildService(WiFiDaemonService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WiFiDaemonService.class), service.onBind(null));
        return service;
    }
}
