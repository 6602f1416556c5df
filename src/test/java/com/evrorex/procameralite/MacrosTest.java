/*
 * Unit tests fix the behaviour of the pixel and sensor helpers: decoding a YUV420SP frame (a
 * full-size luma plane followed by one chroma byte pair per 2x2 block) into luma or packed ARGB,
 * the fast variants of both decoders, gamma correction, intensity histograms, small max/min
 * helpers, EXIF orientation and a low-pass filter. Each test builds tiny arrays by hand so that
 * every expected value can be traced.
 */
package com.evrorex.procameralite;

import static org.junit.Assert.*;

import org.junit.Test;

public class MacrosTest {

	/**
	 * Takes bits 16..23 of a packed ARGB pixel, the red channel.
	 */
	private static int red(int pixel) {
		return (pixel >> 16) & 0xff;
	}

	@Test
	public void lumaIsUnsignedAndFastLumaWritesEvenIndicesOnly() {
		// Width 4, height 2: bytes 0..7 are luma and 8..11 chroma; (byte) 128 and (byte) 255 are
		// negative in Java, so the expected 128 and 255 show that the decoder reads bytes as
		// unsigned.
		byte[] frame = { 0, 127, (byte) 128, (byte) 255, 1, 2, 3, 4, 0, 0, 0, 0 };

		int[] luma = new int[8];
		Macros.decodeYUV420SPLuma(luma, frame, 4, 2);
		assertArrayEquals(new int[] { 0, 127, 128, 255, 1, 2, 3, 4 }, luma);

		int[] fast = { -1, -1, -1, -1, -1, -1, -1, -1 };
		Macros.decodeYUV420SPLuma_Fast(fast, frame, 4, 2);
		// The -1 left at indices 1, 3, 5 and 7 shows that the fast decoder skips odd indices; the
		// even ones take frame bytes 0, 2, 4 and 6.
		assertArrayEquals(new int[] { 0, -1, 128, -1, 1, -1, 3, -1 }, fast);
	}

	@Test
	public void rgbIsOpaqueClampedAndTintedRedByStrongV() {
		// Three 2x2 blocks: bright and neutral, mid grey with V at its top, dark with V at its bottom.
		byte[] frame = new byte[6 * 2 * 3 / 2];
		for (int row = 0; row < 2; row++) {
			// Columns 0..1 of each row are 255, columns 2..3 are 128, and columns 4..5 stay 0,
			// giving the three blocks.
			frame[row * 6] = frame[row * 6 + 1] = (byte) 255;
			frame[row * 6 + 2] = frame[row * 6 + 3] = (byte) 128;
		}
		// The 18-byte frame has 12 luma bytes, so chroma starts at offset 12 with one pair per
		// block.
		byte[] chroma = { (byte) 128, (byte) 128, (byte) 255, (byte) 128, 0, (byte) 128 };
		System.arraycopy(chroma, 0, frame, 12, chroma.length);

		int[] rgb = new int[12];
		Macros.decodeYUV420SP(rgb, frame, 6, 2);
		assertEquals(0xffffffff, rgb[0]);
		assertEquals(255, red(rgb[2]));
		assertTrue(((rgb[2] >> 8) & 0xff) < 200 && (rgb[2] & 0xff) < 200);
		// The dark block with low chroma would go below zero and is expected to clamp at red 0
		// while alpha stays 0xff.
		assertEquals(0, red(rgb[4]));
		assertEquals(0xff, rgb[4] >>> 24);
	}

	@Test
	public void fastRgbFillsEachBlockWithItsTopLeftColour() {
		int width = 8, height = 6;
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			// A bright band in columns 4..5 gives the blocks different luma, so a wrong block
			// mapping changes the colour.
			frame[y * width + 4] = frame[y * width + 5] = (byte) 230;
		}
		for (int i = width * height; i < frame.length; i++) {
			// The varied chroma bytes give every block its own colour.
			frame[i] = (byte) (i * 23);
		}

		int[] full = new int[width * height];
		int[] fast = new int[width * height];
		Macros.decodeYUV420SP(full, frame, width, height);
		Macros.decodeYUV420SP_Fast(fast, frame, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Clearing bit 0 of x and y picks the block's top-left pixel: pixel (5,3) is
				// compared with full-decoder pixel (4,2).
				assertEquals("pixel " + x + "," + y, full[(y & ~1) * width + (x & ~1)], fast[y * width + x]);
			}
		}
	}

	@Test
	public void gammaKeepsEndsRaisesMidAndForcesAlpha() {
		// Three pixels in one row with gamma 2.2; the inputs with alpha 0 test that alpha is
		// forced to 0xff.
		int[] out = Macros.gammaCorrection(new int[] { 0xff000000, 0x00ffffff, 0x00808080 }, 3, 1, 2.2);

		assertEquals(0xff000000, out[0]);
		assertEquals(0xffffffff, out[1]);
		assertEquals(0xff, out[2] >>> 24);
		assertTrue(red(out[2]) > 0x80);
	}

	@Test
	public void histogramsZeroBinsAndCountTheirPixels() {
		int[] histogram = new int[256];
		// Pre-filled with 7 so that the zero in bin 1 proves the bins are cleared before counting.
		java.util.Arrays.fill(histogram, 7);
		Macros.calculateIntensityHistogramLuma(new int[] { 0, 0, 5, 255 }, histogram, 2, 2);
		assertEquals(2, histogram[0]);
		assertEquals(1, histogram[5]);
		assertEquals(1, histogram[255]);
		assertEquals(0, histogram[1]);

		int[] r = new int[256], g = new int[256], b = new int[256];
		// b starts at 9 so that the 0 expected in b[0] proves clearing for this histogram too.
		java.util.Arrays.fill(b, 9);
		// Only pixels 0 and 3 of the six are counted.
		int[] rgb = { 0xff102030, -1, -1, 0xff102040, -1, -1 };
		Macros.calculateIntensityHistogramRGB(rgb, r, g, b, 3, 2);
		assertEquals(2, r[0x10]);
		assertEquals(2, g[0x20]);
		assertEquals(1, b[0x30]);
		assertEquals(1, b[0x40]);
		// Every uncounted pixel is -1, so counting one would put a hit in a 0xff bin; b[0] checks
		// that b was cleared.
		assertEquals(0, r[0xff] + g[0xff] + b[0xff] + b[0]);
	}

	@Test
	public void maxMinHelpers() {
		// All-negative bytes give 0, not -1.
		assertEquals(0, Macros.max(new byte[] { -3, -1 }));
		assertEquals(5, Macros.max(new byte[] { 2, 5, -7 }));
		assertEquals(9, Macros.max(new int[] { 9, 3, -1 }));
		assertEquals(3, Macros.maxH(new int[] { 9, 3, 1, 9 }));
		assertEquals(8, Macros.max(8, -2, 4));
		assertEquals(-2, Macros.min(8, -2, 4));
	}

	@Test
	public void exifOrientationAndLowPass() {
		assertEquals(1, Macros.EXIForientation(0));
		assertEquals(8, Macros.EXIForientation(90));
		assertEquals(3, Macros.EXIForientation(180));
		assertEquals(6, Macros.EXIForientation(270));
		// An angle other than 0, 90, 180 or 270 maps to 0.
		assertEquals(0, Macros.EXIForientation(45));

		float[] input = { 4, 8 };
		// With no output array the input array itself comes back.
		assertSame(input, Macros.lowPass(input, null));
		float[] output = { 0, 4 };
		assertSame(output, Macros.lowPass(input, output));
		// These values match moving each output a quarter of the way toward its input: 0 + (4 - 0)
		// / 4 = 1 and 4 + (8 - 4) / 4 = 5.
		assertArrayEquals(new float[] { 1, 5 }, output, 0);
	}
}
