import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageEncoder
{
	/**
	 * Encodes an image to a PNG image format.
	 *
	 * @param image The source image.
	 * @return the encoded image stream or null if encoding failed.
	 */
	public static byte[] encodePng(Image image)
	{
		// Any failure, including running out of memory, is reported only by a null result.
		try
		{
			return encodePngSynced(image, false);
		}
		catch (Throwable t)
		{
			// Do nothing
		}

		return null;
	}


	/**
	 * Encodes an image to a PNG image format.
	 *
	 * @param image The source image.
	 * @param synced Set the synchronized mode.
	 * @return the encoded image stream.
	 */
	public static byte[] encodePngSynced(Image image, boolean synced) throws IOException
	{
		return encodePngFull(image, 2 /*COLOR_TRUECOLOR*/, 0 /*PNG_FILTER_NONE*/, -1, synced);
	}


	/**
	 * Encodes an image to a PNG image format.
	 *
	 * @param image The source image.
	 * @param colorType The type of color format.
	 * @param filterType The filter type applied before compression.
	 * @param compressionLevel The level of compression.
	 * @param synced Set the synchronized mode.
	 * @return the encoded image stream.
	 */
	public static byte[] encodePngFull(Image image, int colorType, int filterType, int compressionLevel, boolean synced)
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dost = new DataOutputStream(baos);

		writePng(image, dost, colorType, filterType, compressionLevel, synced);

		byte[] png = baos.toByteArray();
		// The bytes are taken from the buffer first, so closing the stream does not affect the
		// result.
		dost.close();

		return png;
	}


	/**
	 * Encodes an image to a PNG image format.
	 *
	 * @param image The source image.
	 * @param out The stream to write output.
	 * @param colorType The image color format.
	 * @param filter The filter to be applied.
	 * @param compressionLevel The level of compression.
	 * @param synced Set the synchronized mode.
	 */
	private static void writePng(Image image, DataOutputStream out, int colorType, int filter, int compressionLevel,
		boolean synced) throws IOException
	{
		if (colorType != 0 /*COLOR_GREYSCALE*/
			&& colorType != 2 /*COLOR_TRUECOLOR*/
			&& colorType != 3 /*COLOR_INDEXED*/
			&& colorType != 4 /*COLOR_GREYSCALE_ALPHA*/
			&& colorType != 6 /*COLOR_TRUECOLOR_ALPHA*/
			&& colorType != 7 /*COLOR_INDEXED_ALPHA*/)
		{
			throw new IllegalArgumentException(Integer.toString(colorType));
		}

		if (synced)
		{
			// Only the busy state is set here; this method never clears it.
			AppCanvas.instance.setBusy(true, AppCanvas.instance.currentSession);
		}

		boolean useAlpha = false;

		// Indexed with alpha is written as indexed color plus a tRNS chunk
		if (colorType == 7 /*COLOR_INDEXED_ALPHA*/)
		{
			colorType = 3 /*COLOR_INDEXED*/;
			useAlpha = true;
		}

		if (colorType == 3 /*COLOR_INDEXED*/)
		{
			// Indexed rows always use filter None, while a filter above 4 means every filter is
			// tried for each row.
			filter = 0 /*PNG_FILTER_NONE*/;
		}
		else if (filter > 4/*PNG_FILTER_PAETH*/)
		{
			filter = -1 /*PNG_FILTER_OPTIMIZED*/;
		}

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		ByteArrayOutputStream bffr = new ByteArrayOutputStream();
		DataOutputStream dost = new DataOutputStream(bffr);

		// Write header
		out.writeLong(-8552249625308161526L);	// PNG signature
		dost.writeInt(1229472850);				// "IHDR"
		dost.writeInt(imageWidth);
		dost.writeInt(imageHeight);
		dost.writeByte(8);						// bit depth
		dost.writeByte(colorType);
		dost.writeByte(0);						// compression
		dost.writeByte(0);						// filter
		dost.writeByte(0);						// interlace
		writeChunk(out, bffr.toByteArray());
		bffr.reset();

		boolean enablePNG = false;

		// Write palette
		PaletteBuilder pb = null;

		if (colorType == 3 /*COLOR_INDEXED*/)
		{
			// Each palette entry is ARGB, and only the low byte of every shift is written, so red,
			// green and blue come out as single bytes.
			pb = new PaletteBuilder(image, 256, 711512, true, useAlpha, null);

			int[] palette = pb.getPalette();
			dost.writeInt(1347179589);				// "PLTE"

			for (int ii = 0; ii < palette.length; ii++)
			{
				dost.write(palette[ii] >> 16);		// write red
				dost.write(palette[ii] >> 8);		// write green
				dost.write(palette[ii]);			// write blue
			}

			writeChunk(out, bffr.toByteArray());
			bffr.reset();

			// Write Alpha Chunk
			if (useAlpha)
			{
				dost.writeInt(1951551059);			// "tRNS"

				for (int ii = 0; ii < palette.length; ii++)
				{
					dost.write(palette[ii] >> 24);	// write alpha
				}

				writeChunk(out, bffr.toByteArray());
				bffr.reset();
			}
		}

		// Create Image Data chunks
		dost.writeInt(1229209940);					// "IDAT"
		DeflaterStream cs = new DeflaterStream(bffr, new DeflaterSettings(compressionLevel, enablePNG));
		int pixelSize;

		switch (colorType)
		{
			case 2 /*COLOR_TRUECOLOR*/:
				pixelSize = 3;
				break;
			case 0 /*COLOR_GREYSCALE*/:
				pixelSize = 1;
				break;
			case 3 /*COLOR_INDEXED*/:
				pixelSize = 1;
				break;
			case 4 /*COLOR_GREYSCALE_ALPHA*/:
				pixelSize = 2;
				break;
			case 6 /*COLOR_TRUECOLOR_ALPHA*/:
			default:
				pixelSize = 4;
				break;
		}

		// Each row starts with one filter-type byte; for example, truecolor 10 pixels wide gives 1
		// + 30 = 31 bytes.
		int scanSize = 1 + imageWidth * pixelSize;
		int[] scanCurrent = new int[scanSize];
		// scanPrior starts as all zeros, which is the row the Up, Average and Paeth filters use
		// above the first row.
		int[] scanPrior = new int[scanSize];

		int[] argb = new int[imageWidth];

		int colorIndex, filterPlus, filterMinus, filterAverage, filterPaeth;
		int optimal;

		byte[][] buffer = new byte[5 /*filter type*/][scanSize];
		int[] estimate = new int[buffer.length];
		int[] filterCount = new int[buffer.length];

		for (int ii = 0; ii < imageHeight; ii++)
		{
			int avg_method, col;
			image.getRGB(argb, 0, imageWidth, 0, ii, imageWidth, 1);

			// Scan Lines
			int kk = 0;

			if (colorType == 0 /*COLOR_GREYSCALE*/)
			{
				for (int jj = 0; jj < imageWidth; jj++)
				{
					scanCurrent[++kk] = (((argb[jj] >> 16) & 0xFF) + ((argb[jj] >> 8) & 0xFF)
						+ (argb[jj] & 0xFF)) / 3;
				}
			}
			else if (colorType == 2 /*COLOR_TRUECOLOR*/)
			{
				for (int jj = 0; jj < imageWidth; jj++)
				{
					scanCurrent[++kk] = (argb[jj] >> 16) & 0xFF;
					scanCurrent[++kk] = (argb[jj] >> 8) & 0xFF;
					scanCurrent[++kk] = argb[jj] & 0xFF;
				}
			}
			else if (colorType == 3 /*COLOR_INDEXED*/)
			{
				for (int jj = 0; jj < imageWidth; jj++)
				{
					scanCurrent[++kk] = pb.indexOf(argb[jj]);
				}
			}
			else if (colorType == 4 /*COLOR_GREYSCALE_ALPHA*/)
			{
				for (int jj = 0; jj < imageWidth; jj++)
				{
					scanCurrent[++kk] = (((argb[jj] >> 16) & 0xFF) + ((argb[jj] >> 8) & 0xFF)
						+ (argb[jj] & 0xFF)) / 3;
					scanCurrent[++kk] = (argb[jj] >>> 24);
				}
			}
			else if (colorType == 6 /*COLOR_TRUECOLOR_ALPHA*/)
			{
				for (int jj = 0; jj < imageWidth; jj++)
				{
					scanCurrent[++kk] = (argb[jj] >> 16) & 0xFF;
					scanCurrent[++kk] = (argb[jj] >> 8) & 0xFF;
					scanCurrent[++kk] = argb[jj] & 0xFF;
					scanCurrent[++kk] = (argb[jj] >>> 24);
				}
			}

			// Process Filters
			int runFilters = (filter < 0) ? (0 /*PNG_FILTER_NONE*/) : filter;
			int min = (filter >= 0) ? filter : (buffer.length - 1);

			for (avg_method = runFilters; avg_method <= min; avg_method++)
			{
				buffer[avg_method][0] = (byte)avg_method;
				estimate[avg_method] = 0;

				// The first pixel has no left neighbor, so a and c are taken as 0 as the filter
				// rules require.
				for (col = 1; col <= pixelSize; col++)
				{
					colorIndex = scanCurrent[col];
					filterAverage = predict(avg_method, 0, scanPrior[col], 0);

					// Each residual is stored as a signed byte, so the sums of absolute values
					// used to choose the filter stay small.
					buffer[avg_method][col] = (byte)(colorIndex - filterAverage);

					if (filter == -1 /*PNG_FILTER_OPTIMIZED*/)
					{
						estimate[avg_method] += Settings.absInt(buffer[avg_method][col]);
					}
				}

				for (col = pixelSize + 1; col < buffer[0].length; col++)
				{
					colorIndex = scanCurrent[col];
					filterPlus = scanCurrent[col - pixelSize];
					filterMinus = scanPrior[col];
					filterPaeth = scanPrior[col - pixelSize];
					filterAverage = predict(avg_method, filterPlus, filterMinus, filterPaeth);
					buffer[avg_method][col] = (byte)(colorIndex - filterAverage);

					if (filter == -1 /*PNG_FILTER_OPTIMIZED*/)
					{
						estimate[avg_method] += Settings.absInt(buffer[avg_method][col]);
					}
				}

				if (filter >= 0)
				{
					break;
				}
			}

			// Find smallest size of filtered data
			System.arraycopy(scanCurrent, 0, scanPrior, 0, scanSize);

			if (filter >= 0)
			{
				optimal = filter;
			}
			else
			{
				optimal = 0;

				// Filter 0 wins on ties because only a strictly smaller estimate replaces it.
				for (col = 1; col < buffer.length; col++)
				{
					if (estimate[col] < estimate[optimal])
					{
						optimal = col;
					}
				}
			}

			// Write data to compression Stream
			cs.write(buffer[optimal]);
			filterCount[optimal]++;

			// Write ImageData in 64K chunks
			if (bffr.size() >= 0x10000)
			{
				writeChunk(out, bffr.toByteArray());
				bffr.reset();
				dost.writeInt(1229209940);			// "IDAT"
			}
		}

		AppCanvas.refresh();
		System.gc();

		// finish flushes what is left of the compressed stream into the last IDAT chunk.
		cs.finish();
		writeChunk(out, bffr.toByteArray());
		bffr.reset();

		// PNG End Chunk
		dost.writeInt(1229278788);					// "IEND"
		writeChunk(out, bffr.toByteArray());
		bffr.close();

		System.gc();
	}


	/**
	 * Performs a prediction function.
	 *
	 * @param filter The type of the filter.
	 * @param a Filtered data.
	 * @param b Filtered data.
	 * @param c Filtered data.
	 * @return the predicted data.
	 */
	private static int predict(int filter, int a, int b, int c)
	{
		int value;

		switch (filter)
		{
			case 0 /*PNG_FILTER_NONE*/:
				value = 0;
				break;
			case 1 /*PNG_FILTER_SUB*/:
				value = a;
				break;
			case 2 /*PNG_FILTER_UP*/:
				value = b;
				break;
			case 3 /*PNG_FILTER_AVERAGE*/:
				value = (a + b) / 2;
				break;
			case 4 /*PNG_FILTER_PAETH*/:
				int estimate, dist1, dist2, dist3;

				estimate = a + b - c;
				dist1 = Settings.absInt(estimate - a);		// distance to a
				dist2 = Settings.absInt(estimate - b);		// distance to b
				dist3 = Settings.absInt(estimate - c);		// distance to c

				if (dist1 <= dist2 && dist1 <= dist3)
				{
					value = a;
				}
				else if (dist2 <= dist3)
				{
					value = b;
				}
				else
				{
					value = c;
				}

				break;
			default:
				value = 0;
				break;
		}

		return value;
	}


	/**
	 * The CRC32 calculated on the preceding bytes in the chunk, including each
	 * chunk type field and chunk data field, but not including the Length field.
	 *
	 * @param out output stream used for write.
	 * @param bffr buffer used for write.
	 */
	private static void writeChunk(DataOutputStream out, byte[] bffr) throws IOException
	{
		// The buffer starts with the 4-byte chunk type, which the CRC covers but the length field
		// does not count.
		out.writeInt(bffr.length - 4);  	// 4 bytes for chunk type field
		out.write(bffr);
		crc.reset();
		crc.update(bffr);
		out.writeInt((int)(crc.getValue()));
	}


	/**
	 * Creates a RunningChecksum instance used to write PNG chunks.
	 */
	private static RunningChecksum crc = new RunningChecksum();


	/**
	 * Encodes an image to a 24 bit BMP image format.
	 *
	 * @param image The source image.
	 * @param synced Set the synchronized mode.
	 * @return the encoded BMP image stream.
	 */
	public static byte[] encodeBmp(Image image, boolean synced)
	{
		try
		{
			if (synced)
			{
				AppCanvas.instance.setBusy(true, AppCanvas.instance.currentSession);
			}

			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			int scanLineLength = imageWidth * 3;
			// BMP rows are padded to a multiple of 4 bytes; width 5 gives 15 bytes plus 1 byte of
			// padding.
			int padding = (4 - scanLineLength % 4) % 4;
			int hdrSize = 14 + 40;
			int imageDataSize = imageHeight * (scanLineLength + padding);
			int fileSize = hdrSize + imageDataSize;

			ByteBuffer byteBuffer = new ByteBuffer(fileSize);
			DataOutputStream dataOutputStream = new DataOutputStream(byteBuffer);

			// Header
			dataOutputStream.writeByte('B');					// char bfType1 
			dataOutputStream.writeByte('M');					// char bfType2
			// BMP fields are little-endian, but DataOutputStream writes big-endian, so each value
			// is reversed first.
			dataOutputStream.writeInt(reverseInt(fileSize));	// unsigned long bfSize (file size)
			dataOutputStream.writeInt(0);						// unsigned long bfReserved
			dataOutputStream.writeInt(reverseInt(hdrSize));		// unsigned long bfOffBits

			// Bitmap info
			dataOutputStream.writeInt(reverseInt(40));			// uint32 biSize
			dataOutputStream.writeInt(reverseInt(imageWidth));	// LONG width
			dataOutputStream.writeInt(reverseInt(imageHeight));	// LONG height

			dataOutputStream.writeShort(reverseShort((short)1));	// uint16 biPlanes
			dataOutputStream.writeShort(reverseShort((short)24));	// uint16 biBitCount
			dataOutputStream.writeInt(0 /*BI_RGB*/);			// uint32 biCompression uncompressed
			dataOutputStream.writeInt(0);						// uint32 biSizeImage
			dataOutputStream.writeInt(0);						// LONG biXPelsPerMeter
			dataOutputStream.writeInt(0);						// LONG biYPelsPerMeter
			dataOutputStream.writeInt(0);						// uint32 biClrUsed
			dataOutputStream.writeInt(0);						// uint32 biClrImportant

			// Write image body, bottom-up (no compression)
			int argb[] = new int[imageWidth];

			// BMP stores rows from the bottom up, each pixel in blue, green, red order.
			for (int ii = imageHeight - 1; ii >= 0 ; ii--)
			{
				image.getRGB(argb, 0, imageWidth, 0, ii, imageWidth, 1);

				for (int jj= 0; jj < imageWidth; jj++)
				{
					int outValue = argb[jj]; // strip the alpha

					dataOutputStream.writeByte(outValue & 0xFF);
					dataOutputStream.writeByte((outValue >>> 8) & 0xFF);
					dataOutputStream.writeByte((outValue >>> 16) & 0xFF);
				}

				for (int jj = 0; jj < padding; jj++)
				{
					dataOutputStream.writeByte(0);
				}
			}

			AppCanvas.refresh();

			byte[] bmp = byteBuffer.toByteArray();
			byteBuffer.close();

			// The header size has to match the bytes written.
			if (bmp.length != fileSize)
			{
				throw new RuntimeException("bad math");
			}

			return bmp;
		}
		catch (Throwable t)
		{
			// Rethrows the original throwable unchanged, even though the method declares no
			// checked exception.
			throw ImageEncoder.<RuntimeException>sneakyThrow(t);
		}
	}


	/**
	 * Rethrows any throwable without declaring it.
	 *
	 * @param t The throwable to rethrow.
	 * @return never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T)t;
	}


	/**
	 * Reverses an int type.
	 *
	 * @param i The int to reverse
	 * @return the reversed value.
	 */
	private static int reverseInt(int i)
	{
		return ((i & 0xFF) << 24) | ((i >> 8 & 0xFF) << 16) | ((i >> 16 & 0xFF) << 8) | (i >>> 24);
	}


	/**
	 * Reverses a short type.
	 *
	 * @param s The short to reverse
	 * @return the reversed value.
	 */
	private static short reverseShort(short s)
	{
		return (short)(((s & 0xFF) << 8) | (((s >> 8) & 0xFF)));
	}
}
