/*
 * Static helpers for camera preview frames and sensor values. YUV420SP frames are decoded to luma
 * or ARGB at full or half resolution, RGB frames are gamma-corrected through a lookup table, and
 * histograms are built from the results. Smaller helpers cover maxima, clamping, EXIF orientation
 * codes and a low-pass filter. Nothing is kept between calls except the constants.
 */
package com.evrorex.procameralite;

public class Macros {

	// ############################################################################################
	static final float ALPHA = 0.25f;

	public static double RAD2DEG = 0.01745329252;
	public static double gravitySquared = 96.1703842225;
	
	

	/**
	 * Copies the first width*height bytes, the Y plane, into luma as values 0..255; for example,
	 * byte -1 becomes 255. luma must hold at least that many entries.
	 */
	public static void decodeYUV420SPLuma(int[] luma, byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;

		for (int yp = 0; yp < frameSize; yp++) {

			luma[yp] = yuv420sp[yp];
			// make sure byte value is unsigned
			if (luma[yp] < 0) {
				luma[yp] += 256;
			}
		}

	}

	// ############################################
	public static void decodeYUV420SPLuma_Fast(int[] luma, byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;

		// Steps by two, so only even indices of luma are filled and odd ones keep their old
		// values.
		for (int yp = 0; yp < frameSize; yp += 2) {

			luma[yp] = yuv420sp[yp];
			// make sure byte value is unsigned
			if (luma[yp] < 0) {
				luma[yp] += 256;
			}
		}

	}

	// ############################################################################################

	public static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {
		// A Y plane of width*height bytes is followed by interleaved chroma, one pair for each 2x2
		// block. rgb must hold width*height entries.
		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j++) {
			// Chroma row j>>1 serves two luma rows, so rows 0 and 1 both start reading at
			// frameSize.
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (255 & yuv420sp[yp]);

				// make sure byte is unsigned
				if (y < 0) {
					y += 256;
				}

				// A chroma pair is read at each even column and reused at the next odd one. V
				// comes first, then U, as in the NV21 layout.
				if ((i & 1) == 0) {
					v = yuv420sp[uvp++];
					// shift chroma to a signed range
					if (v < 0) {
						// This equals the unsigned byte minus 128: byte 200 is stored as -56 and
						// becomes 72, and byte 50 becomes -78.
						v += 128;
					} else {
						v -= 128;
					}
					u = yuv420sp[uvp++];
					// shift chroma to a signed range
					if (u < 0) {
						u += 128;
					} else {
						u -= 128;
					}

				}

				// ######################################## start

				// fixed-point YUV to RGB using shifts
				 int y1192 = y+(y>>3)+(y>>5)+(y>>7);

		          // y1192 approximates 1.164*y using shifts; y=128 gives 128+16+4+1 = 149.
		          int r = y1192+(v<<1)+(v>>6);

		          int g = y1192 - u + (u>>3)+(u>>4) - (v>>1)+(v>>3);

		          int b = y1192 + u + (u>>1) +(u>>4)+(u>>5);

				// The shifted sums can fall outside 0..255, so each channel is clamped before
				// packing.
				r = clamp(r, 0, 255);
				g = clamp(g, 0, 255);
				b = clamp(b, 0, 255);

				// Packs the pixel as 0xAARRGGBB with alpha forced to opaque.
				rgb[yp] = 0xff000000 + ((r << 16) & 0xff0000) + ((g << 8) & 0xff00) + (b & 0xff);

				// ######################### end

			}
		}
	}

	// ############################################################################################

	public static void decodeYUV420SP_Fast(int[] rgb, byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;

		// Half-resolution pass over even rows and columns. Width and height must be even so that
		// the 2x2 writes stay inside rgb.
		for (int j = 0, yp = 0; j < height; j += 2) {
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i += 2, yp += 2) {
				int y = (255 & yuv420sp[yp]);

				// make sure byte is unsigned
				if (y < 0) {
					y += 256;
				}

				// i is always even here, so a fresh chroma pair is read for every sample.
				if ((i & 1) == 0) {
					v = yuv420sp[uvp++];
					// shift chroma to a signed range
					if (v < 0) {
						v += 128;
					} else {
						v -= 128;
					}
					u = yuv420sp[uvp++];
					// shift chroma to a signed range
					if (u < 0) {
						u += 128;
					} else {
						u -= 128;
					}

				}

				// ######################################## start

				// fixed-point YUV to RGB using shifts
				 int y1192 = y+(y>>3)+(y>>5)+(y>>7);

		          int r = y1192+(v<<1)+(v>>6);

		          int g = y1192 - u + (u>>3)+(u>>4) - (v>>1)+(v>>3);

		          int b = y1192 + u + (u>>1) +(u>>4)+(u>>5);


				r = clamp(r, 0, 255);
				g = clamp(g, 0, 255);
				b = clamp(b, 0, 255);

				// one sample fills a 2x2 block of pixels
				rgb[yp + 1 + width] = rgb[yp + width] = rgb[yp + 1] = rgb[yp] = 0xff000000 + ((r << 16) & 0xff0000)
						+ ((g << 8) & 0xff00) + (b & 0xff);

				// ######################### end

			}
			// The inner loop has already moved yp forward one row; this skips the odd row, which
			// the 2x2 writes have filled.
			yp += width;
		}
	}

	// ############################################################################################
	// ############################################################################################
	// ===== Apply Gamma Correction ========================================
	public static int[] gammaCorrection(int[] rgb, int width, int height, double gamma) {

		final int frameSize = width * height;
		 // The table uses 1/gamma, so gamma 2.2 maps 64 to (64/255)^0.4545*255 = 136, which
		 // brightens the midtones.
		 double gamma_new = 1/gamma; 
		final int[] gamma_LUT = gamma_LUT(gamma_new);
		// Results go into a new array, so the input frame is not modified. Alpha is set to opaque.
		final int[] gamma_cor = new int[frameSize];

		for (int i = 0; i < frameSize; i++) {
			// extract red green and blue
			int red = rgb[i] >> 16 & 0xff;
			int green = rgb[i] >> 8 & 0xff;
			int blue = rgb[i] & 0xff;

			red = gamma_LUT[red];
			green = gamma_LUT[green];
			blue = gamma_LUT[blue];
			gamma_cor[i] = 0xff000000 + ((red << 16) & 0xff0000) + ((green << 8) & 0xff00) + (blue & 0xff);

		}

		return gamma_cor;

	}

	// ====creating Gamma LUT ==============================================
	private static int[] gamma_LUT(double gamma_new) {
		int[] gamma_LUT = new int[256]; // initialization
		for (int i = 0; i < gamma_LUT.length; i++) {
			// The cast truncates. For any positive exponent, entry 0 stays 0 and entry 255 stays
			// 255.
			gamma_LUT[i] = (int) (Math.pow(i / (double) 255, gamma_new) * 255);
		}
		return gamma_LUT;
	}

	// ############################################################################################

	public static void calculateIntensityHistogramLuma(int[] luma, int[] histogram, int width, int height) {

		// histogram needs at least 256 bins, and luma values must be in 0..255, as
		// decodeYUV420SPLuma produces. The bins are cleared first so the counts cover this frame
		// only.
		final int frameSize = width * height;
		for (int bin = 0; bin < 256; bin++) {
			histogram[bin] = (0);
		}

		for (int pix = 0; pix < frameSize; pix++) {
			histogram[luma[pix]]++;

		}

	}

	// ############################################################################################

	public static void calculateIntensityHistogramRGB(int[] rgb, int[] histogramRED, int[] histogramGRN,
			int[] histogramBLU, int width, int height) {

		final int frameSize = width * height;
		
		for (int bin = 0; bin < 256; bin++) {
			histogramBLU[bin] = (0);
			histogramGRN[bin] = (0);			
			histogramRED[bin] = (0);
		}

		// samples every third pixel
		for (int pix = 0; pix < frameSize; pix+=3) {			
			// Each channel counts ceil(frameSize/3) samples; for example, 7 pixels give samples at
			// 0, 3 and 6.
			int pixVal = (rgb[pix] >> 16) & 0xff;
			histogramRED[pixVal]++;
			pixVal = (rgb[pix] >> 8) & 0xff;
			histogramGRN[pixVal]++;
			pixVal = (rgb[pix]) & 0xff;
			histogramBLU[pixVal]++;
		}

	}

	/**
	 * Starts from 0, so an empty array, or one holding only negative values, returns 0.
	 */
	public static byte max(byte[] array) {
		byte max_val = 0;
		for (int bin = 0; bin < array.length; bin++) {
			if (array[bin] > max_val) {
				max_val = array[bin];
			}
		}
		return max_val;
	}

	
	public static int max(int[] array){
	       int max_val = 0;
	       // Starts from 0 as above, so empty or all-negative input returns 0.
	       for(int bin = 0; bin < array.length; bin++) {
	         if (array[bin] > max_val) {
	            max_val = array[bin];
	         }
	       }
	       return max_val;
	}
	
	//ignores first and last bin
	public static int maxH(int[] array){
	       int max_val = 0;
	       // Arrays shorter than three elements give 0.
	       for(int bin = 1; bin < array.length-1; bin++) {
	         if (array[bin] > max_val) {
	            max_val = array[bin];
	         }
	       }
	       return max_val;
	}
	
    public static int max(int a, int b, int c) {
        return Math.max(Math.max(a, b), c);
    }
    
    public static int min(int a, int b, int c) {
        return Math.min(Math.min(a, b), c);
    }
	
	
	

	// ### clamp int
	public static int clamp(int v, int minValue, int maxValue) {
		// If minValue exceeds maxValue the result is minValue, because the outer max is applied
		// last.
		return Math.max(minValue, Math.min(v, maxValue));

	}

	// ####### EXIF Angle Reference
	public static int EXIForientation(int angle) {
		// Maps rotation degrees to EXIF orientation tag values. Any angle other than 0, 90, 180 or
		// 270 returns 0.
		int orientation = 0;

		if (angle == 0) {
			orientation = 1;
		}
		if (angle == 90) {
			orientation = 8;
		}
		if (angle == 180) {
			orientation = 3;
		}
		if (angle == 270) {
			orientation = 6;
		}
		return orientation;
	}

	/**
	 * Exponential smoothing with ALPHA 0.25, updated in place: from output 0, input 4 gives 1,
	 * then 1.75. A null output returns input itself, which callers can keep as the next output.
	 * output must be at least as long as input.
	 */
	public static float[] lowPass(float[] input, float[] output) {

		if (output != null) {
			for (int i = 0; i < input.length; i++) {
				output[i] = output[i] + ALPHA * (input[i] - output[i]);
			}

			return output;

		}

		return input;

	}

}
