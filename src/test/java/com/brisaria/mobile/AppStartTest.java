/*
 * Starts MainActivity under Robolectric and checks how Device is wired to it. Device must report
 * the activity as current, and the permission request must include camera, microphone and fine
 * location. A cancelled video pick reaches fetchVideoPickerResult as false with an empty path, the
 * device id is the Android ID, and GPS fixes reach fetchGPS as float pairs. Each test begins with
 * an empty EngineStandIn record and a freshly set-up activity.
 */
package com.brisaria.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.garlebex.ichat2.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // The record is cleared before the activity is built, so calls made while it starts stay
        // in the record.
        EngineStandIn.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startHandsTheActivityAndItsResultsToDevice() {
        assertSame(activity, Device.getCurrentActivity());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_FINE_LOCATION)));

        Device.pickVideoFromGallery("Pick a video");
        // The cancel carries no intent, so the single result holds false and an empty string
        // instead of a path.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        List<EngineStandIn.Call> results = EngineStandIn.calls("fetchVideoPickerResult");
        assertEquals(1, results.size());
        assertArrayEquals(new Object[]{false, ""}, results.get(0).args);
    }

    @Test
    public void deviceIdIsTheAndroidId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07b5e68");
        assertEquals("3f2a9c41d07b5e68", Device.getSerialID());
    }

    @Test
    public void everyFixReachesTheEngineAsFloats() {
        // a repeated start still listens once
        Device.startGPS();
        // With two listeners, each simulated fix would arrive twice, giving four fetchGPS calls
        // instead of two.
        Device.startGPS();
        // Runs any main-looper work that startGPS queued before the fixes are simulated.
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.2304, 121.4737));
        // A fix from the network provider must also arrive, after the GPS one.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, -33.8688, 151.2093));
        shadowOf(Looper.getMainLooper()).idle();

        List<EngineStandIn.Call> fixes = EngineStandIn.calls("fetchGPS");
        assertEquals(2, fixes.size());
        // The doubles arrive narrowed to float, for example 31.2304 becomes 31.2304f, so the
        // expected values are float literals.
        assertArrayEquals(new Object[]{31.2304f, 121.4737f}, fixes.get(0).args);
        assertArrayEquals(new Object[]{-33.8688f, 151.2093f}, fixes.get(1).args);
    }

    /**
     * Builds a Location carrying only a provider, a latitude and a longitude.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
