/*
 * Drives Device's microphone capture and per-user playback on Robolectric's ShadowAudioRecord and
 * ShadowAudioTrack. The recording test feeds a numbered byte pattern from a scripted microphone
 * and stops during the seventh reading. It then checks that fetchAudio got exactly the first 32000
 * bytes, in two chunks of 16000 with their format arguments. The playback test sends data for
 * three ids around openAudio and closeAudio and checks that only the two sent after open play,
 * each on its own track. It also checks that every writing thread has ended and every track is
 * stopped after close.
 */
package com.brisaria.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import com.garlebex.ichat2.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Before
    public void launch() {
        EngineStandIn.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void microphoneChunksCarryTheMicrophoneBytesInOrderAndNoneAfterStop() throws Exception {
        // twice, so that the second recording is seen to start clean
        for (int recording = 0; recording < 2; recording++) {
            // Cleared on each pass, so the second pass counts only its own chunks.
            EngineStandIn.clear();
            byte[] sent = recordUntilStop();
            List<EngineStandIn.Call> chunks = EngineStandIn.calls("fetchAudio");
            // readings of 8000 bytes gather in 20000, so two go out together: after the third
            // and the fifth reading, not after the seventh, which returned after stop
            assertEquals(2, chunks.size());
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            for (EngineStandIn.Call chunk : chunks) {
                byte[] data = (byte[]) chunk.args[0];
                assertEquals(16000, data.length);
                // The four arguments after the bytes must be 16000, 16000, 16-bit PCM encoding and
                // mono input, in that order.
                assertArrayEquals(new Object[]{16000, 16000, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO},
                        Arrays.copyOfRange(chunk.args, 1, 5));
                received.write(data);
            }
            // supplied holds every reading, including the bytes that were never sent, so only its
            // first 32000 bytes, the worth of the two chunks, are compared.
            assertArrayEquals(Arrays.copyOf(sent, 32000), received.toByteArray());
        }
    }

    /**
     * Records until the microphone's seventh reading, which would send a chunk, and stops while it
     * is under way. As on a device, that reading returns once the recorder is stopped, and stop
     * returns only after the reading loop has ended.
     */
    private static byte[] recordUntilStop() throws Exception {
        ByteArrayOutputStream supplied = new ByteArrayOutputStream();
        // Released as the seventh reading begins, which tells the test thread to call stop.
        CountDownLatch seventhReading = new CountDownLatch(1);
        // A one-element array, so the provider lambda can store the AudioRecord that the anonymous
        // source later polls.
        AudioRecord[] record = new AudioRecord[1];
        ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
            int readings = 0;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The seventh reading polls every 10 ms and returns only once the record has left
                // the recording state.
                if (++readings == 7) {
                    seventhReading.countDown();
                    while (record[0].getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
                    }
                }
                for (int i = 0; i < sizeInBytes; i++) {
                    // Each byte is its position in the whole stream modulo 251, so a dropped,
                    // repeated or reordered block changes the bytes compared at the end.
                    audioData[offsetInBytes + i] = (byte) ((supplied.size() + i) % 251);
                }
                // Records exactly what was handed out, whether or not it is ever sent.
                supplied.write(audioData, offsetInBytes, sizeInBytes);
                return sizeInBytes;
            }
        };
        // Every AudioRecord the code creates reads from this microphone, and the last one created
        // is kept in record[0].
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            record[0] = audioRecord;
            return microphone;
        });
        Device.startAudioRecording(20000);
        shadowOf(Looper.getMainLooper()).idle();
        // The recording must have opened: the first openAudioResult carries true.
        assertArrayEquals(new Object[]{true}, EngineStandIn.calls("openAudioResult").get(0).args);

        assertTrue(seventhReading.await(5, TimeUnit.SECONDS));
        // Read before stop so the thread can be checked afterwards. No join follows, so stop
        // itself must wait for the thread to end.
        Thread recordingThread = Device.recordingThread;
        Device.stopAudioRecording();
        assertFalse(recordingThread.isAlive());
        return supplied.toByteArray();
    }

    @Test
    public void eachUserPlaysOnItsOwnTrackUntilClose() throws Exception {
        Map<AudioTrack, ByteArrayOutputStream> written = new LinkedHashMap<>();
        Set<Thread> players = ConcurrentHashMap.newKeySet();
        // Runs on whichever thread writes to a track, and those threads are collected to check
        // that they end after close.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            players.add(Thread.currentThread());
            // Writes arrive from several threads, so the map is guarded by its own monitor, which
            // also wakes the waiting test.
            synchronized (written) {
                written.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);
                written.notifyAll();
            }
            // each write lasts a while, and close comes during it
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(200));
        });

        // Sent before openAudio, so id 3 must never play, and only two tracks appear below.
        Device.playAudio(3, filled(640, 3), 640, 16000, AudioFormat.ENCODING_PCM_16BIT, 1);
        Device.openAudio(16000);
        shadowOf(Looper.getMainLooper()).idle();
        Device.playAudio(7, filled(640, 7), 640, 16000, AudioFormat.ENCODING_PCM_16BIT, 1);
        Device.playAudio(9, filled(640, 9), 640, 16000, AudioFormat.ENCODING_PCM_16BIT, 1);
        synchronized (written) {
            // Waits up to 5 seconds for the first writes of both ids, checking again every 100 ms
            // or on notify.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            while (written.size() < 2 && System.nanoTime() < end) written.wait(100);
        }
        Device.closeAudio();
        shadowOf(Looper.getMainLooper()).idle();
        // Close, with the looper idled, must already have ended every writing thread, since
        // nothing joins them here.
        for (Thread player : players) assertFalse(player.isAlive());

        synchronized (written) {
            assertEquals(2, written.size());
            byte[][] tracks = new byte[2][];
            int i = 0;
            for (Map.Entry<AudioTrack, ByteArrayOutputStream> entry : written.entrySet()) {
                tracks[i++] = entry.getValue().toByteArray();
                assertEquals(AudioTrack.PLAYSTATE_STOPPED, entry.getKey().getPlayState());
            }
            // The map keeps the order of first writes, which can vary between threads, so the
            // tracks are sorted by their first byte, putting 7 before 9.
            Arrays.sort(tracks, (a, b) -> a[0] - b[0]);
            assertArrayEquals(filled(640, 7), tracks[0]);
            assertArrayEquals(filled(640, 9), tracks[1]);
        }
    }

    /**
     * Returns length bytes, each set to value.
     */
    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }
}
