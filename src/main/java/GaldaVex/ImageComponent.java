/*
 * Holds an image with its x,y position and a link to a following component.
 */
package GaldaVex;

import java.awt.image.BufferedImage;

class ImageComponent
{

	
	public BufferedImage image;
	public int x;
	public int y;

	public ImageComponent nextImage;

	// constructor
	ImageComponent(BufferedImage img, int px, int py)
	{
		this.image = img;
		this.x = px;
		this.y = py;
	}

}
