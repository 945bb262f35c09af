/*
 * The README's example: starts the app (MainActivity) under Robolectric with the engine stand-in,
 * and does only the host's part: asks for the device id and starts GPS as the engine would, then
 * lets the simulated device report one location fix. Run it as the README says.
 */
package com.garlebex.ichat2;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.brisaria.mobile.Device;
import com.brisaria.mobile.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the simulated device's id
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07b5e68");
        System.out.println("device id: " + Device.getSerialID());

        Device.startGPS();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("the engine received: " + EngineStandIn.calls());
    }
}
