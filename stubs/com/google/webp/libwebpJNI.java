// Stand-in for libwebp's JNI binding: hands the decoding to TwelveMonkeys' WebP reader.
package com.google.webp;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class libwebpJNI
{
	private static ImageReader reader(byte[] data) throws Exception
	{
		ImageReader reader = new WebPImageReaderSpi().createReaderInstance();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
		return reader;
	}

	/**
	 * 1 with the size filled in, 0 when the data is not WebP.
	 */
	public int WebPGetInfo(byte[] data, long size, int[] width, int[] height)
	{
		try
		{
			ImageReader reader = reader(data);
			width[0] = reader.getWidth(0);
			height[0] = reader.getHeight(0);
			return 1;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Four bytes A,R,G,B a pixel, row by row; null when the data is not WebP.
	 */
	public byte[] WebPDecodeARGB(byte[] data, long size, int[] width, int[] height)
	{
		try
		{
			BufferedImage image = reader(data).read(0);
			width[0] = image.getWidth();
			height[0] = image.getHeight();
			byte[] argb = new byte[width[0] * height[0] * 4];
			int i = 0;
			for (int y = 0; y < height[0]; y++)
			{
				for (int x = 0; x < width[0]; x++)
				{
					int pixel = image.getRGB(x, y);
					argb[i++] = (byte)(pixel >>> 24);
					argb[i++] = (byte)(pixel >>> 16);
					argb[i++] = (byte)(pixel >>> 8);
					argb[i++] = (byte)pixel;
				}
			}
			return argb;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
