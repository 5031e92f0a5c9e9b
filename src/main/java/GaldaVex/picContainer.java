/*
 * A Canvas that paints a linked chain of ImageComponent nodes starting at firstImage, each drawn
 * at its own x,y. Loading a file or a single BufferedImage sizes the canvas to that image and
 * makes it the only node, while passing an ImageComponent replaces the whole chain without
 * resizing.
 */
package GaldaVex;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

class picContainer extends Canvas
{
    public ImageComponent firstImage;
    /**
     * Bit flags, combined in setImage(image, x, y), that record which dimensions must grow.
     */
    private final byte CHANGEHEIGHT = 2;
    private final byte CHANGEWIDTH = 1;

    picContainer()
    {

    }

    picContainer(File imgFile)
    {
        this.setImage(imgFile);
    }

    public boolean setImage(File imgFile)
    {
        try
        {
            // ImageIO.read returns null when no reader fits the file. The resulting exception is
            // printed, false is returned, and the old image stays.
            BufferedImage image = ImageIO.read(imgFile);
            setSize(image.getWidth(), image.getHeight());
            setImage(image,0,0);
            return true;
        }
        catch(Exception e)
        {
            System.out.println(e);
            return false;
        }
    }

    public void setImage(BufferedImage image)
    {
        setSize(image.getWidth(), image.getHeight());
        setImage(image,0,0);
    }

    public void setImage(BufferedImage image, int x, int y)
    {
        firstImage = new ImageComponent(image,x,y);

        int currentWidth = this.getWidth();
        int currentHeight = this.getHeight();
        int requiredWidth = x+image.getWidth();
        int requiredHeight = y+image.getHeight();
        byte change = 0;

        // This overload only grows the canvas: a 300x200 canvas given a 250x260 image at (0,0)
        // becomes 300x260.
        if(requiredWidth>currentWidth)
			change |= CHANGEWIDTH;
		if(requiredHeight>currentHeight)
            change |= CHANGEHEIGHT;
		if(change == (CHANGEWIDTH | CHANGEHEIGHT))
		    setSize(requiredWidth,requiredHeight);
		else if(change == CHANGEHEIGHT)
			setSize(currentWidth,requiredHeight);
		else if(change == CHANGEWIDTH)
			setSize(requiredWidth,currentHeight);
        repaint();
    }

    public void setImage(ImageComponent img)
    {
        firstImage = img;
        repaint();
    }

    public void paint(Graphics g)
    {
        ImageComponent img;

        img = firstImage;
        while(img != null)
        {
            // Nodes with no image, such as the root built by splitAndShow, are skipped, but their
            // successors are still drawn.
            if(img.image != null)
            {
                g.drawImage(img.image, img.x, img.y, this);
            }

            img = img.nextImage;
        }
    }



}
