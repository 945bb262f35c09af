/*
 * Checks BeautyFilter.startBeauty, which takes a luma plane of WIDTH*HEIGHT bytes followed by V,U
 * pairs and returns three bytes per pixel. Level 0 gives the plain conversion, which serves as the
 * baseline. Levels from 10 to 510 must smooth skin-coloured areas, measured by a roughness sum
 * over horizontal neighbours. Row 0, column 0 and areas with neutral chroma must stay as in the
 * baseline.
 */
package com.brisaria.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class BeautyFilterTest {
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;

    /** Luma 150 with noise of up to 20 either way; every chroma pair skin-coloured (V 155, U 120). */
    private static byte[] noisySkinFrame() {
        // 64*48*3/2 = 4608 bytes: 3072 of luma, then 1536 of chroma, which is one V,U pair for
        // each 2x2 block.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // The fixed seed gives both calls in a test the same noise, so their outputs can be
        // compared byte by byte.
        Random noise = new Random(7);
        // nextInt(41) - 20 lies in -20..20, so luma lies in 130..170.
        for (int i = 0; i < WIDTH * HEIGHT; i++) frame[i] = (byte) (150 + noise.nextInt(41) - 20);
        for (int i = WIDTH * HEIGHT; i < frame.length; i += 2) {
            frame[i] = (byte) 155;
            frame[i + 1] = (byte) 120;
        }
        return frame;
    }

    /** Sum of the squared steps between horizontal neighbours in one channel of an RGB frame. */
    private static long roughness(byte[] rgb, int channel) {
        long sum = 0;
        for (int row = 0; row < HEIGHT; row++) {
            for (int col = 1; col < WIDTH; col++) {
                // & 0xff reads each byte as 0..255. Without it, values above 127 would turn
                // negative and give false steps.
                int step = (rgb[(row * WIDTH + col) * 3 + channel] & 0xff) - (rgb[(row * WIDTH + col - 1) * 3 + channel] & 0xff);
                sum += step * step;
            }
        }
        return sum;
    }

    @Test
    public void skinIsSmoothedAndComesBackAsRgb() {
        byte[] plain = new BeautyFilter().startBeauty(0, noisySkinFrame(), WIDTH, HEIGHT);
        byte[] smooth = new BeautyFilter().startBeauty(300, noisySkinFrame(), WIDTH, HEIGHT);
        assertEquals(WIDTH * HEIGHT * 3, smooth.length);
        // Measured on channel 1 of the output, smoothing must at least halve the roughness.
        assertTrue(roughness(smooth, 1) * 2 < roughness(plain, 1));

        // row 0 and column 0 stay as they are; every other column is smoothed, column 1 too
        assertArrayEquals(Arrays.copyOf(plain, WIDTH * 3), Arrays.copyOf(smooth, WIDTH * 3));
        int changedInColumn1 = 0;
        for (int row = 1; row < HEIGHT; row++) {
            assertEquals(plain[row * WIDTH * 3], smooth[row * WIDTH * 3]);
            if (plain[(row * WIDTH + 1) * 3 + 1] != smooth[(row * WIDTH + 1) * 3 + 1]) changedInColumn1++;
        }
        // More than 24 of the 47 rows checked must differ in column 1, which shows that smoothing
        // starts right after the untouched column.
        assertTrue(changedInColumn1 > HEIGHT / 2);
    }

    @Test
    public void onlyLevelsFrom10To510Smooth() {
        byte[] plain = new BeautyFilter().startBeauty(0, noisySkinFrame(), WIDTH, HEIGHT);
        // 9.9 and 510.1 lie just outside the range, so both must equal level 0 byte for byte.
        assertArrayEquals(plain, new BeautyFilter().startBeauty(9.9f, noisySkinFrame(), WIDTH, HEIGHT));
        assertArrayEquals(plain, new BeautyFilter().startBeauty(510.1f, noisySkinFrame(), WIDTH, HEIGHT));
        assertFalse(Arrays.equals(plain, new BeautyFilter().startBeauty(10, noisySkinFrame(), WIDTH, HEIGHT)));
        assertFalse(Arrays.equals(plain, new BeautyFilter().startBeauty(510, noisySkinFrame(), WIDTH, HEIGHT)));

        // the plain conversion: luma 235 with neutral chroma is 254 in every channel
        byte[] white = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(white, 0, WIDTH * HEIGHT, (byte) 235);
        Arrays.fill(white, WIDTH * HEIGHT, white.length, (byte) 128);
        // Every one of the 64*48*3 output bytes is checked.
        for (byte channel : new BeautyFilter().startBeauty(0, white, WIDTH, HEIGHT)) assertEquals((byte) 254, channel);
    }

    @Test
    public void onlySkinColouredAreasAreSmoothed() {
        byte[] frame = noisySkinFrame();
        // chroma pairs of the right half neutral grey instead of skin
        for (int row = 0; row < HEIGHT / 2; row++) {
            // Chroma row r covers luma rows 2r and 2r+1, so the first HEIGHT/2 chroma rows span
            // the whole frame. Columns 32..63 hold both V and U of the pairs for pixel columns
            // 32..63.
            for (int col = WIDTH / 2; col < WIDTH; col++) frame[WIDTH * HEIGHT + row * WIDTH + col] = (byte) 128;
        }
        byte[] plain = new BeautyFilter().startBeauty(0, frame.clone(), WIDTH, HEIGHT);
        // Level 100 is inside the smoothing range, so any change on the right half would mean that
        // grey areas were smoothed.
        byte[] smooth = new BeautyFilter().startBeauty(100, frame.clone(), WIDTH, HEIGHT);
        for (int row = 1; row < HEIGHT; row++) {
            // start is the first output byte of pixel column 32 in this row, and end is the end of
            // the row.
            int start = (row * WIDTH + WIDTH / 2) * 3;
            int end = (row + 1) * WIDTH * 3;
            assertArrayEquals(Arrays.copyOfRange(plain, start, end), Arrays.copyOfRange(smooth, start, end));
        }
    }
}
