/*
 * Tests ImageProcessor's static steps one at a time on small hand-built histograms, maps and
 * images, and builds synthetic pages of black blocks that the window tests also use. Boolean maps
 * are indexed map[x][y], and skew is checked by measuring it, removing it and measuring again.
 */
package GaldaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ImageProcessorTest
{
	/**
	 * Paints the picture white and returns a black pen on it.
	 */
	static Graphics2D pen(BufferedImage img)
	{
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		// A new TYPE_INT_RGB image starts all black, so the whole picture is filled white before
		// the pen turns black.
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		return g;
	}

	/**
	 * A white page with rows of black word blocks, turned by the given degrees about its centre.
	 */
	static BufferedImage page(int width, int height, double degrees)
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = pen(img);
		g.rotate(Math.toRadians(degrees), width / 2.0, height / 2.0);
		// The rotation is set before drawing, so every block comes out turned; a 400 by 400 page
		// gets 7 rows of 5 blocks, spanning 100 to 280 down and 100 to 260 across.
		for (int y = height / 4; y < 3 * height / 4; y += 30)
		{
			for (int x = width / 4; x < 3 * width / 4; x += 40)
			{
				g.fillRect(x, y, 30, 12);
			}
		}
		g.dispose();
		return img;
	}

	@Test
	public void thresholdIsMidpointOfRunningMeans()
	{
		int[] hist = new int[256];
		// The lower mean is (10 + 3 * 20) / 4 = 17.5, and the expected threshold is (17.5 + 200) /
		// 2.
		hist[10] = 1;
		hist[20] = 3;
		hist[200] = 4;
		// lower mean 17.5, upper mean 200
		assertEquals(108.75, ImageProcessor.getThreshold(hist), 1e-9);
	}

	@Test
	public void eliminateSpotsClearsOnlyBlobsWithinSize()
	{
		boolean[][] map = new boolean[20][20];
		map[0][0] = map[0][1] = map[1][0] = map[1][1] = true;
		for (int x = 10; x < 12; x++)
		{
			for (int y = 10; y < 13; y++)
			{
				map[x][y] = true;
			}
		}
		// With argument 2 the four-cell block in the corner is cleared, while the six-cell block
		// at columns 10 and 11, rows 10 to 12, survives.
		ImageProcessor.eliminateSpots(map, 2);
		assertFalse(map[0][0] || map[0][1] || map[1][0] || map[1][1]);
		for (int x = 10; x < 12; x++)
		{
			for (int y = 10; y < 13; y++)
			{
				assertTrue(map[x][y]);
			}
		}
	}

	@Test
	public void byteGrayMapKeepsValuesAbove127()
	{
		BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xC8C8C8);
		img.setRGB(1, 0, 0xFFFFFF);
		// Both 200 and 255 lie above 127, where a signed byte turns negative, so the round trip
		// shows whether they come back unchanged.
		BufferedImage back = ImageProcessor.synthesizeImage(ImageProcessor.getByteGrayMap(img));
		assertEquals(0xC8C8C8, back.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xFFFFFF, back.getRGB(1, 0) & 0xFFFFFF);
	}

	@Test
	public void smoothingWeighsTheOriginalNeighbours()
	{
		// a darker stripe down the middle smooths the same on both sides
		BufferedImage img = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 7; x++)
		{
			for (int y = 0; y < 5; y++)
			{
				img.setRGB(x, y, x == 3 ? 0x646464 : 0xC8C8C8);
			}
		}
		BufferedImage smooth = ImageProcessor.getSmoothGrayImage(img, 3);
		for (int y = 0; y < 5; y++)
		{
			for (int d = 1; d < 4; d++)
			{
				// Each column d steps left of the stripe must match the one d steps right, which
				// fails if smoothing reads values it has already written during its scan.
				assertEquals(smooth.getRGB(3 - d, y), smooth.getRGB(3 + d, y));
			}
		}
	}

	@Test
	public void skewAngleIsFoundAndRemoved()
	{
		boolean[][] map = ImageProcessor.getBoolMap(page(400, 400, -12));
		int angle = ImageProcessor.getSkewAngle(map);
		// The reported angle has the opposite sign to the rotation used to draw the page.
		assertEquals(12, angle);
		assertEquals(0, ImageProcessor.getSkewAngle(ImageProcessor.removeSkew(map, angle)));
	}

	@Test
	public void skewCodeFitsMapsOfAnySize()
	{
		boolean[][] full = new boolean[800][600];
		for (boolean[] column : full)
		{
			java.util.Arrays.fill(column, true);
		}
		// Only the length of the result is checked: it must be at least the 800 columns of the
		// input.
		assertTrue(ImageProcessor.removeSkew(full, -8).length >= 800);
		// a single level line of text on a wide map
		assertEquals(0, ImageProcessor.getSkewAngle(ImageProcessor.getBoolMap(page(500, 160, 0))));
	}
}
