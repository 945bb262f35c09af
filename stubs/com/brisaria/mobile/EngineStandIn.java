/*
 * Stand-in for the app's native engine, which can't be had here. Under Robolectric it shadows
 * Device's native callbacks: it keeps each call with its arguments, in order, for whoever runs
 * the app to read, and prints a line for each. It answers nothing.
 */
package com.brisaria.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadowed callback goes through keep, which appends to one static list, so calls build up
 * until clear() empties it; calls() returns a new list, filtered by name when names are given, and
 * toString shows byte arrays only by their length.
 */
@Implements(Device.class)
public class EngineStandIn {

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) text.append(", ");
                Object arg = args[i];
                text.append(arg instanceof byte[] ? "byte[" + ((byte[]) arg).length + "]" : String.valueOf(arg));
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    /** The calls so far, in order, optionally only those of one callback. */
    public static synchronized List<Call> calls(String... names) {
        List<Call> kept = new ArrayList<>();
        for (Call call : calls) {
            if (names.length == 0 || Arrays.asList(names).contains(call.name)) kept.add(call);
        }
        return kept;
    }

    public static synchronized void clear() {
        calls.clear();
    }

    private static synchronized void keep(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        System.out.println("engine <- " + call);
    }

    @Implementation
    protected static void fetchGPS(float lat, float lon) {
        keep("fetchGPS", lat, lon);
    }

    @Implementation
    protected static void openRecorderResult(boolean isSuccess) {
        keep("openRecorderResult", isSuccess);
    }

    @Implementation
    protected static void fetchRecorder(byte[] yBuffer, int yPitch, byte[] uvBuffer, int uvPitch, int width, int height, boolean isYUV) {
        keep("fetchRecorder", yBuffer, yPitch, uvBuffer, uvPitch, width, height, isYUV);
    }

    @Implementation
    protected static void openAudioResult(boolean isSuccess) {
        keep("openAudioResult", isSuccess);
    }

    @Implementation
    protected static void fetchAudio(byte[] data, int length, int sampleRate, int audioEncoding, int channels) {
        keep("fetchAudio", data, length, sampleRate, audioEncoding, channels);
    }

    @Implementation
    protected static void fetchCameraAndPickerResult(byte[] imgData, int imgDataSize, int width, int height) {
        keep("fetchCameraAndPickerResult", imgData, imgDataSize, width, height);
    }

    @Implementation
    protected static void fetchVideoPickerResult(boolean isSuccess, String videoPath) {
        keep("fetchVideoPickerResult", isSuccess, videoPath);
    }
}
