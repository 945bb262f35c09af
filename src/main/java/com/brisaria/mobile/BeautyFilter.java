/*
 * Smooths skin in a YUV 4:2:0 frame and returns the frame as packed RGB, three bytes per pixel.
 * startBeauty stores the frame and its size. For a smooth level from 10 to 510 it builds
 * summed-area tables of luma and squared luma with initIntegral, and _startSkinSmooth pulls each
 * skin-coloured pixel's luma toward its local mean, writing into the caller's array, before
 * decodeYUV420RGB converts it. Other levels go straight to conversion. The tables are static, so
 * every instance shares them, and they limit width to 1024 and width times height to 1048576.
 */
package com.brisaria.mobile;

public class BeautyFilter {
	void initMagicBeautify(){
		
	}
	
	static int MATRIX_LENGTH = 1048576;
	static int MATRIX_COL_LENGTH = 1024;
	static long []mIntegralMatrix = new long[MATRIX_LENGTH];
	static long []mIntegralMatrixSqr = new long[MATRIX_LENGTH];
	static long []columnSum  = new long[MATRIX_COL_LENGTH];
	static long []columnSumSqr = new long[MATRIX_COL_LENGTH];
	
	byte[] storedBitmapPixels = null;
	byte[] mImageData_yuv = null;
	int mImageWidth;
	int mImageHeight;
	
	float mSmoothLevel = 10.f;
	float mWhitenLevel = 5.f;
	int avg_cb = 120;
	int avg_cr = 155;
	int skinRange = 22;
	
	byte[] startBeauty(float smoothlevel, byte[] imgdata, int width, int height){
		mImageData_yuv = imgdata;
		mImageWidth = width;
		mImageHeight = height;
		
		if(smoothlevel>=10 && smoothlevel <=510){
			initIntegral();
			mSmoothLevel = smoothlevel;
			storedBitmapPixels = _startSkinSmooth( mSmoothLevel);
		}else{
			storedBitmapPixels = decodeYUV420RGB(mImageData_yuv, mImageWidth,
					mImageHeight);
		}
		return storedBitmapPixels;
	}
	
	byte[] _startSkinSmooth(float smoothlevel){
		
		int i, j, yp, uvp;
		int Y, Cr, Cb;
		int height;
		int width;
		
		int frameSize, jump, startY, startX;
		int endY, endX, bottomRight, boxArea;
		float mean, var;

		width = this.mImageWidth;
		height = this.mImageHeight;

		frameSize = this.mImageWidth * this.mImageHeight;

		if (width > height) {
			// The box half-size is 2% of the longer side, truncated; a 640x480 frame gives jump
			// 12, a 25-pixel box before clamping.
			jump = (int) (width * 0.02);
		} else {
			jump = (int) (height * 0.02);
		}

		for (i = 1; i < height; i++) {
			yp = i * width + 1;
			uvp = frameSize + (i >> 1) * width;
			Y = 0;
			Cr = 0;
			Cb = 0;

			for (j = 1; j < width; j++) {
				Y = (this.mImageData_yuv[yp] & 0xff) - 16;

				if (Y < 0) {
					Y = 0;
				}

				// column 1 reads the pair of columns 0 and 1, each even column the next pair
				if (j == 1 || (j & 0x1) == 0) {
					Cr = (this.mImageData_yuv[uvp++] & 0xff);
					Cb = (this.mImageData_yuv[uvp++] & 0xff);
				}

				// only pixels whose chroma falls in the skin range are smoothed
				if ((Cb > (avg_cb - skinRange))
						&& (Cb < (avg_cb + skinRange))
						&& (Cr > (avg_cr - skinRange))
						&& (Cr < (avg_cr + skinRange))) {

					startY = i - jump;
					startX = j - jump;
					endY = i + jump;
					endX = j + jump;

					if (endY >= height - 1) {
						endY = height - 1;
					}

					if (endX >= width - 1) {
						endX = width - 1;
					}

					// Clamping the start to 1 keeps the row above and the column left of the box,
					// at startY-1 and startX-1, inside the tables.
					if (startY <= 1) {
						startY = 1;
					}

					if (startX <= 1) {
						startX = 1;
					}

					boxArea = (endY - startY + 1) * (endX - startX + 1);
					bottomRight = endY * width + endX;
					int topLeft = (startY - 1) * width + (startX - 1);
					int bottomLeft = endY * width + (startX - 1);
					int topRight = (startY - 1) * width + endX;

					// Both sums are longs divided by an int, so mean and the first term of var are
					// truncated to whole values before they become floats.
					mean = (mIntegralMatrix[bottomRight]
							+ mIntegralMatrix[topLeft] - mIntegralMatrix[bottomLeft] - mIntegralMatrix[topRight])
							/ boxArea;

					var = (mIntegralMatrixSqr[bottomRight]
							+ mIntegralMatrixSqr[topLeft]
							- mIntegralMatrixSqr[bottomLeft] - mIntegralMatrixSqr[topRight])
							/ boxArea - mean * mean;

					// f nears 1 in detailed areas and 0 in flat ones; with var 90 and level 10, f
					// is 0.9 and Y becomes mean + 0.9*(Y - mean), keeping most of the pixel.
					float f = var / (var + smoothlevel);

					Y = (int) (Math.ceil(mean - f * mean + f * Y)) ;

					this.mImageData_yuv[yp] = (byte) (Y + 16);
				}
				yp++;
			}
		}

		storedBitmapPixels = decodeYUV420RGB(this.mImageData_yuv, mImageWidth,
				mImageHeight);
		return storedBitmapPixels;
	}
	
	

	// builds the summed-area tables of luma and squared luma
	void initIntegral() {
		int i, j, yp, Y;

		Y = (mImageData_yuv[0] & 0xff) - 16;

		columnSum[0] = Y;
		columnSumSqr[0] = Y * Y;

		mIntegralMatrix[0] = columnSum[0];
		mIntegralMatrixSqr[0] = columnSumSqr[0];

		for (i = 1; i < this.mImageWidth; i++) {
			Y = (mImageData_yuv[i] & 0xff) - 16;

			columnSum[i] = Y;
			columnSumSqr[i] = Y * Y;

			mIntegralMatrix[i] = columnSum[i];
			mIntegralMatrix[i] += mIntegralMatrix[i - 1];
			mIntegralMatrixSqr[i] = columnSumSqr[i];
			mIntegralMatrixSqr[i] += mIntegralMatrixSqr[i - 1];
		}

		for (i = 1; i < this.mImageHeight; i++) {

			yp = i * this.mImageWidth;

			Y = (mImageData_yuv[yp] & 0xff) - 16;
			columnSum[0] += Y;
			columnSumSqr[0] += Y * Y;
			mIntegralMatrix[yp] = columnSum[0];
			mIntegralMatrixSqr[yp] = columnSumSqr[0];

			for (j = 1; j < this.mImageWidth; j++) {

				Y = (mImageData_yuv[yp + j] & 0xff) - 16;

				// columnSum[j] holds column j's total from row 0 through row i, so adding it to
				// the left neighbour makes each entry the sum over the rectangle from the origin
				// to (i, j).
				columnSum[j] += Y;
				columnSumSqr[j] += Y * Y;

				mIntegralMatrix[yp + j] = mIntegralMatrix[yp + j - 1]
						+ columnSum[j];

				mIntegralMatrixSqr[yp + j] = mIntegralMatrixSqr[yp + j - 1]
						+ columnSumSqr[j];
			}
		}
	}
	
	private byte[] decodeYUV420RGB(byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;

		final byte[] ret = new byte[frameSize * 3];
		int retIndex = 0;

		for (int j = 0, yp = 0; j < height; j++) {
			// Chroma starts after the luma plane as interleaved V,U pairs, one row of pairs for
			// every two luma rows, and each pair is shared by two adjacent pixels.
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & yuv420sp[yp]) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				// Fixed-point conversion with 10 fractional bits; clamping to 262143 before the
				// shift keeps each channel in 0..255. For raw luma 116 with neutral chroma, y is
				// 100, every channel is 119200, and 119200 >> 10 gives 116.
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
				g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
				b = b < 0 ? 0 : (b > 262143 ? 262143 : b);

				ret[retIndex++] = (byte) ((r >> 10) & 0xff);
				ret[retIndex++] = (byte) ((g >> 10) & 0xff);
				ret[retIndex++] = (byte) ((b >> 10) & 0xff);
			}
		}
		return ret;
	}
	
}
