/*
 * Hands the activity to Device as soon as it is created, then asks for camera, microphone,
 * location and media permissions in one request with code 0. Every activity result is passed on to
 * Device, so the results of the pickers that Device starts reach it.
 */
package com.garlebex.ichat2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brisaria.mobile.Device;

public class MainActivity extends Activity {
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Device.setActivity(this);
        requestPermissions(PERMISSIONS, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Called after the superclass, whatever the request code, so Device sees cancelled results
        // too.
        Device.processActivityResult(requestCode, resultCode, data);
    }
}
