/*
 * Drives the ImageShowdown window through its buttons on the Swing event thread, after loading
 * JPEG pictures that were written to a temporary folder, through the file chooser that Change
 * opens. Helpers find buttons by their text and the two canvases as the first and second
 * ScrollPane of the content pane, and they read the right canvas's image after each step. Steps
 * run in a fixed order: GrayImg first, then Smooth or Binary, then Filter, Unskew or Split, and
 * several tests check which buttons a step enables.
 */
package GaldaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.ScrollPane;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageShowdownTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ImageShowdown window;

	@Before
	public void startWindow() throws Exception
	{
		// A fresh window is built and shown before each test and disposed after it, so no window
		// state carries between tests.
		SwingUtilities.invokeAndWait(() ->
		{
			window = new ImageShowdown();
			window.show();
		});
	}

	@After
	public void closeWindow() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> window.dispose());
	}

	private JButton button(String text)
	{
		for (Component c : window.getContentPane().getComponents())
		{
			if (c instanceof JButton && text.equals(((JButton) c).getText()))
				return (JButton) c;
		}
		throw new AssertionError("no button " + text);
	}

	private void press(String... texts) throws Exception
	{
		for (String text : texts)
		{
			JButton b = button(text);
			// Each button must be enabled before it is clicked, so steps pressed out of order fail
			// here.
			assertTrue(text + " enabled", b.isEnabled());
			SwingUtilities.invokeAndWait(b::doClick);
		}
	}

	/** index 0: the left canvas, 1: the right one */
	private picContainer canvas(int index)
	{
		int found = 0;
		for (Component c : window.getContentPane().getComponents())
		{
			// found++ compares the count before incrementing, so index 0 matches the first
			// ScrollPane and 1 the second.
			if (c instanceof ScrollPane && found++ == index)
				return (picContainer) ((ScrollPane) c).getComponent(0);
		}
		throw new AssertionError("no canvas " + index);
	}

	private static <T> T find(Container parent, Class<T> type)
	{
		// The search is depth-first, so a match nested inside a child is returned before later
		// siblings are checked; null means no match anywhere below parent.
		for (Component c : parent.getComponents())
		{
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container)
			{
				T inner = find((Container) c, type);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}

	/** Presses Change and picks the file in the chooser that it opens. */
	private void choose(File file) throws Exception
	{
		// invokeLater leaves this thread free to poll for the chooser while the click is still
		// being handled on the event thread.
		SwingUtilities.invokeLater(button("Change")::doClick);
		// This polls up to 100 times at 100 ms, about ten seconds in all, looking through every
		// showing window for a JFileChooser.
		for (int tries = 0; tries < 100; tries++)
		{
			for (Window w : Window.getWindows())
			{
				JFileChooser fc = w.isShowing() ? find(w, JFileChooser.class) : null;
				if (fc != null)
				{
					SwingUtilities.invokeAndWait(() ->
					{
						fc.setSelectedFile(file);
						fc.approveSelection();
					});
					// The empty task waits until events queued by the approval have run, so the
					// loaded image is in place when choose returns.
					SwingUtilities.invokeAndWait(() -> { });
					return;
				}
			}
			Thread.sleep(100);
		}
		fail("no file chooser showed");
	}

	private File save(BufferedImage img, String name) throws Exception
	{
		File file = new File(folder.getRoot(), name);
		// JPEG is lossy, so the tests read pixels back from the canvases and judge dark or light
		// against margins rather than exact drawn values.
		ImageIO.write(img, "jpg", file);
		return file;
	}

	private BufferedImage right()
	{
		return canvas(1).firstImage.image;
	}

	private static int gray(int rgb)
	{
		// This is the integer mean of the three channels; for (200, 100, 30) it gives 110.
		return (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 3;
	}

	@Test
	public void changeLoadsOnlyJpgFiles() throws Exception
	{
		BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D pen = ImageProcessorTest.pen(img);
		pen.fillRect(20, 20, 40, 30);

		choose(save(img, "picture.jpeg"));
		// A picture saved as .jpeg leaves the left canvas empty, while the same picture saved as
		// .jpg is shown at full size.
		assertNull(canvas(0).firstImage);

		choose(save(img, "picture.jpg"));
		BufferedImage shown = canvas(0).firstImage.image;
		assertEquals(120, shown.getWidth());
		assertEquals(80, shown.getHeight());
		assertTrue(gray(shown.getRGB(40, 35)) < 50);
		assertTrue(button("GrayImg").isEnabled());
	}

	@Test
	public void grayImgAveragesTheChannels() throws Exception
	{
		BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D pen = ImageProcessorTest.pen(img);
		pen.setColor(new Color(200, 100, 30));
		pen.fillRect(0, 0, 30, 40);
		choose(save(img, "colour.jpg"));
		press("GrayImg");

		// The expected gray comes from the loaded image on the left, not from the drawn colour,
		// because JPEG has changed the pixels.
		BufferedImage original = canvas(0).firstImage.image;
		for (int x = 0; x < 60; x++)
		{
			for (int y = 0; y < 40; y++)
			{
				int g = gray(original.getRGB(x, y));
				assertEquals(g << 16 | g << 8 | g, right().getRGB(x, y) & 0xFFFFFF);
			}
		}
		assertTrue(button("Smooth").isEnabled() && button("Binary").isEnabled());
		assertFalse(button("Filter").isEnabled() || button("Unskew").isEnabled() || button("Split").isEnabled());
	}

	private static long roughness(BufferedImage img, int x1, int x2, int y1, int y2)
	{
		long sum = 0;
		for (int x = x1; x < x2; x++)
			for (int y = y1; y < y2; y++)
				sum += Math.abs(gray(img.getRGB(x, y)) - gray(img.getRGB(x + 1, y)));
		return sum;
	}

	@Test
	public void smoothEvensNoiseAndKeepsDarkStrokes() throws Exception
	{
		BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D pen = ImageProcessorTest.pen(img);
		java.util.Random random = new java.util.Random(3);
		// Noise fills only the left 40 columns and comes from a fixed seed, so every run sees the
		// same picture; the measured window, 2 to 37 by 2 to 57, stays inside the noise and off
		// its edges.
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 60; y++)
				img.setRGB(x, y, new Color(100 + random.nextInt(60), 130, 130).getRGB());
		pen.fillRect(50, 10, 20, 40);
		choose(save(img, "noisy.jpg"));
		press("GrayImg");
		long before = roughness(right(), 2, 37, 2, 57);
		press("Smooth");

		assertTrue(roughness(right(), 2, 37, 2, 57) < before / 2);
		// The centre of the black block, which spans 50 to 69 by 10 to 49, must stay near black
		// after smoothing.
		assertTrue(gray(right().getRGB(60, 30)) < 20);
	}

	@Test
	public void binaryLeavesOnlyBlackAndWhite() throws Exception
	{
		BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D pen = ImageProcessorTest.pen(img);
		pen.setColor(Color.LIGHT_GRAY);
		pen.fillRect(0, 0, 40, 60);
		pen.setColor(Color.DARK_GRAY);
		pen.fillRect(10, 10, 50, 20);
		choose(save(img, "gray.jpg"));
		press("GrayImg", "Binary");

		for (int x = 0; x < 80; x++)
			for (int y = 0; y < 60; y++)
			{
				int rgb = right().getRGB(x, y) & 0xFFFFFF;
				assertTrue(rgb == 0 || rgb == 0xFFFFFF);
			}
		// (30, 20) lies in the dark bar, and (20, 45) lies in the light gray area below it.
		assertEquals(0, right().getRGB(30, 20) & 0xFFFFFF);
		assertEquals(0xFFFFFF, right().getRGB(20, 45) & 0xFFFFFF);
		assertTrue(button("Filter").isEnabled() && button("Unskew").isEnabled() && button("Split").isEnabled());
	}

	@Test
	public void filterRemovesSpecksAndKeepsLetters() throws Exception
	{
		BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D pen = ImageProcessorTest.pen(img);
		pen.fillRect(10, 10, 4, 30);
		pen.fillRect(10, 36, 20, 4);
		pen.fillRect(50, 20, 2, 2);
		choose(save(img, "speck.jpg"));
		press("GrayImg", "Binary");
		assertEquals(0, right().getRGB(50, 20) & 0xFFFFFF);
		press("Filter");

		// The whole 10 by 10 neighbourhood of the 2 by 2 speck must turn white, while points on
		// the stem and foot of the L stay black.
		for (int x = 46; x < 56; x++)
			for (int y = 16; y < 26; y++)
				assertEquals(0xFFFFFF, right().getRGB(x, y) & 0xFFFFFF);
		assertEquals(0, right().getRGB(11, 20) & 0xFFFFFF);
		assertEquals(0, right().getRGB(25, 38) & 0xFFFFFF);
	}

	@Test
	public void unskewLevelsThePage() throws Exception
	{
		choose(save(ImageProcessorTest.page(400, 400, 7), "skewed.jpg"));
		press("GrayImg", "Binary");
		// The page is drawn turned by 7 degrees, so a nonzero angle must be measured before Unskew
		// and zero after it.
		assertNotEquals(0, ImageProcessor.getSkewAngle(ImageProcessor.getBoolMap(right())));
		press("Unskew");

		assertEquals(0, ImageProcessor.getSkewAngle(ImageProcessor.getBoolMap(right())));
	}

	@Test
	public void splitShowsAPiecePerLetterInRows() throws Exception
	{
		// two lines of one word each: a matra on top with letters hanging below, the second line
		// reaching the bottom edge
		BufferedImage img = new BufferedImage(120, 70, BufferedImage.TYPE_INT_RGB);
		Graphics2D pen = ImageProcessorTest.pen(img);
		// Each entry holds the top row and the letter count of one line; the second line starts at
		// 45, so its 25-row letters reach row 69, the last row of the image.
		int[][] lines = { { 10, 3 }, { 45, 4 } };
		for (int[] line : lines)
		{
			pen.fillRect(10, line[0], 10 * line[1], 3);
			for (int letter = 0; letter < line[1]; letter++)
				pen.fillRect(10 + 10 * letter, line[0], 4, 25);
		}
		choose(save(img, "words.jpg"));
		press("GrayImg", "Binary", "Split");

		List<ImageComponent> pieces = new ArrayList<>();
		for (ImageComponent c = canvas(1).firstImage.nextImage; c != null; c = c.nextImage)
			pieces.add(c);
		assertEquals(7, pieces.size());
		// Pieces must come in reading order: the first three share y 2, the last four share a
		// larger y, and x grows within a line; indices 0 and 3 start a line, so they skip the x
		// check.
		for (int i = 0; i < 7; i++)
		{
			assertEquals(i < 3 ? 2 : pieces.get(3).y, pieces.get(i).y);
			if (i != 0 && i != 3)
				assertTrue(pieces.get(i).x > pieces.get(i - 1).x);
		}
		assertTrue(pieces.get(3).y > 2);
	}

	@Test
	public void splitKeepsEveryColumnOfAWordWithNarrowGaps() throws Exception
	{
		// five letters without a matra, 3 blank columns apart: no gap alone reaches the word
		// separator of a 25-row line, only their sum does
		BufferedImage img = new BufferedImage(120, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D pen = ImageProcessorTest.pen(img);
		// Letters start at x 10, 23, 36, 49 and 62, each 10 wide, which leaves 3 blank columns
		// between them.
		for (int letter = 0; letter < 5; letter++)
			pen.fillRect(10 + 13 * letter, 10, 10, 25);
		choose(save(img, "gaps.jpg"));
		press("GrayImg", "Binary");
		// Black pixels are counted after Binary, so the count matches the picture that Split cuts
		// up; equal totals mean no column was lost between pieces.
		int ink = black(right());
		press("Split");

		int shown = 0;
		for (ImageComponent c = canvas(1).firstImage.nextImage; c != null; c = c.nextImage)
			shown += black(c.image);
		assertEquals(ink, shown);
	}

	private static int black(BufferedImage img)
	{
		int count = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if ((img.getRGB(x, y) & 0xFFFFFF) == 0)
					count++;
		return count;
	}
}
