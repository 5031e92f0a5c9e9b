/*
 * Converts images to gray or black-and-white pixel maps and back, and cleans those maps for text.
 * Each conversion averages a pixel's red, green and blue into a gray level from 0 to 255. Maps are
 * indexed [x][y], and the synthesizeImage overloads turn them back into images. main runs
 * getBinaryImage, whose cut comes from getThreshold over getGrayHistogram, then getBoolMap, then
 * getSkewAngle, which scores angles with getVariance, and finally removeSkew.
 */
package GaldaVex;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImageProcessor
{
	
	public static final int BLACKPIXEL = 0;
	public static final int WHITEPIXEL = 0xFFFFFF;
	
	public static final double PI = Math.PI;
	
	/**
	 * The first index is x and the second is y; true becomes black, matching getBoolMap, which
	 * reads black as true.
	 */
	public static BufferedImage synthesizeImage(boolean[][] map)
	{
		int imgWidth = map.length;
		int imgHeight = map[0].length;

		BufferedImage img = new BufferedImage(imgWidth, imgHeight,
				BufferedImage.TYPE_INT_RGB);

		for (int i = 0; i < imgWidth; i++)
		{
			for (int j = 0; j < imgHeight; j++)
			{
				img.setRGB(i, j,(map[i][j] == true) ? BLACKPIXEL : WHITEPIXEL);
			}
		}

		return img;
	}
	
	/**
	 * Copies the rectangle between the two corners, both included, so x1=2 and x2=4 give width 3,
	 * and map[x1][y1] becomes pixel (0,0).
	 */
	public static BufferedImage synthesizeImage(boolean[][] map,int x1,int y1,int x2,int y2)
	{
		int imgWidth = x2-x1+1;
		int imgHeight = y2-y1+1;

		BufferedImage img = new BufferedImage(imgWidth, imgHeight,
				BufferedImage.TYPE_INT_RGB);

		for (int i = 0; i < imgWidth; i++)
		{
			for (int j = 0; j < imgHeight; j++)
			{
				img.setRGB(i, j,(map[i+x1][j+y1] == true) ? BLACKPIXEL : WHITEPIXEL);
			}
		}

		return img;
	}

	public static int unsignedByteToInt(byte b)
	{
		return b & 0xFF;
	}

	public static BufferedImage synthesizeImage(byte[][] grayMap)
	{
		int imgWidth = grayMap.length;
		int imgHeight = grayMap[0].length;

		BufferedImage img = new BufferedImage(imgWidth, imgHeight,
				BufferedImage.TYPE_INT_RGB);

		for (int i = 0; i < imgWidth; i++)
		{
			for (int j = 0; j < imgHeight; j++)
			{
				// Bytes are signed, so gray 200 is stored as -56; masking restores 200 before it
				// fills the blue, green and red bytes.
				int intPixel = unsignedByteToInt(grayMap[i][j]);
				img.setRGB(i, j, intPixel | intPixel << 8 | intPixel << 16);
			}
		}

		return img;
	}
	
	public static BufferedImage synthesizeImage(int[][] grayMap)
	{
		int imgWidth = grayMap.length;
		int imgHeight = grayMap[0].length;

		BufferedImage img = new BufferedImage(imgWidth, imgHeight,
				BufferedImage.TYPE_INT_RGB);

		for (int i = 0; i < imgWidth; i++)
		{
			for (int j = 0; j < imgHeight; j++)
			{
				img.setRGB(i, j, grayMap[i][j] | grayMap[i][j] << 8 | grayMap[i][j] << 16);
			}
		}

		return img;
	}
	

	public static int[] getGrayHistogram(BufferedImage img)
	{

		int grayHist[] = new int[256];
		int temp;
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();
		for (int i = 0; i < imgWidth; i++)
		{
			for (int j = 0; j < imgHeight; j++)
			{
				temp = img.getRGB(i, j);
				// average of the red, green and blue components
				grayHist[(((temp & 0xFF0000) >> 16) + ((temp & 0xFF00) >> 8) + (temp & 0xFF)) / 3]++;
			}
		}
		return grayHist;
	}

	/**
	 * Iterative two-means threshold: bins at or below the integer part of thresh form the low side
	 * and bins above it the high side, and thresh moves to the midpoint of the two mean grays
	 * until it changes by less than 1.
	 */
	public static double getThreshold(int grayHist[])
	{
		double thresh=0.5,tempThresh=0;
		double lowerGrayMean=0,upperGrayMean=0;
		int lowerSize=0,upperSize=0;

		while(true)
		{
			lowerGrayMean=0;
			upperGrayMean=0;
			lowerSize=0;
			upperSize=0;

			//for lower limit
			for(int i=(int)thresh;i>=0;i--)
			{
				if(grayHist[i]>0)
				{
					lowerSize+=grayHist[i];
					// Running weighted mean: n pixels at level i move the mean by n/size*(i-mean),
					// so the first nonempty bin sets it to exactly i.
					lowerGrayMean+=((double)grayHist[i]/(lowerSize))*(i-lowerGrayMean);
				}
			}

			//for upper limit		
			for(int i=255;i>thresh;i--)
			{
				if(grayHist[i]>0)
				{
					upperSize+=grayHist[i];
					upperGrayMean+=((double)grayHist[i]/(upperSize))*(i-upperGrayMean);
				}
			}

			// Example: half the pixels at 0 and half at 255 give means 0 and 255, so thresh goes
			// from 0.5 to 127.5, repeats, and is returned. An empty side counts as mean 0.
			tempThresh=(upperGrayMean+lowerGrayMean)/2;

			if(Math.abs(tempThresh-thresh)<1)
				return thresh;
			else
				thresh=tempThresh;		

		}
	}
	
	/**
	 * Builds an ARGB image so that the source alpha byte can be carried over.
	 */
	public static BufferedImage getGrayImage(BufferedImage img)
	{
	
		int imgWidth=img.getWidth();
		int imgHeight=img.getHeight();
		
		BufferedImage grayImage=new BufferedImage(imgWidth,imgHeight,BufferedImage.TYPE_INT_ARGB);
	
		int temp,gray;
		for(int i=0;i<imgWidth;i++)
		{
			for(int j=0;j<imgHeight;j++)
			{
				temp=img.getRGB(i,j);
				gray=(((temp & 0xFF0000)>>16)+((temp & 0xFF00)>>8)+(temp & 0xFF))/3;
				
				temp=temp & 0xFF000000;//to protect the alpha channel from being modified
				temp=temp|(gray<<16)|(gray<<8)|gray;// applying grayscale to rgb components
				
				grayImage.setRGB(i,j,temp);
			}
		}
	return grayImage;
	}
	
	public static byte[][] getByteGrayMap(BufferedImage img)
	{

		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();

		byte[][] grayMap = new byte[imgWidth][imgHeight];

		int temp, gray;

		for (int i = 0; i < imgWidth; i++)
		{  
			for (int j = 0; j < imgHeight; j++)
			{
				temp = img.getRGB(i, j);

				gray = (((temp & 0xFF0000) >> 16) + ((temp & 0xFF00) >> 8) + (temp & 0xFF)) / 3;

				grayMap[i][j] = (byte) gray;
			}
		}

		return grayMap;
	}
	
	public static int[][] getIntGrayMap(BufferedImage img)
	{

		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();

		int[][] grayMap = new int[imgWidth][imgHeight];

		int temp, gray;

		for (int i = 0; i < imgWidth; i++)
		{    
			for (int j = 0; j < imgHeight; j++)
			{
				temp = img.getRGB(i, j);

				gray = (((temp & 0xFF0000) >> 16) + ((temp & 0xFF00) >> 8) + (temp & 0xFF)) / 3;

				grayMap[i][j] = gray;
			}
		}

		return grayMap;
	}
	
	public static boolean[][] getBoolMap(BufferedImage img)
	{
	
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();

		boolean[][] boolMap = new boolean[imgWidth][imgHeight];

		int temp, gray;

		for (int i = 0; i < imgWidth; i++)
		{    
			for (int j = 0; j < imgHeight; j++)
			{
				temp = img.getRGB(i, j);

				gray = (((temp & 0xFF0000) >> 16) + ((temp & 0xFF00) >> 8) + (temp & 0xFF)) / 3;

				// Only a gray of exactly 0 counts as ink, which suits the pure black and white
				// output of getBinaryImage; gray 1 reads as false.
				boolMap[i][j] = gray==0;
			}
		}

		return boolMap;

	}

	public static BufferedImage getBinaryImage(BufferedImage img)
	{
		int imgWidth=img.getWidth();
		int imgHeight=img.getHeight();
		double thresh=0;
		
		// Example: with threshold 127.5, gray 127 becomes black and 128 becomes white; the
		// histogram uses the same channel average.
		thresh=getThreshold(getGrayHistogram(img));
		BufferedImage imgBin=new BufferedImage(imgWidth,imgHeight,BufferedImage.TYPE_INT_RGB);
		
		int temp,gray;
		
		
		
		for(int i=0;i<imgWidth;i++)
		{
			for(int j=0;j<imgHeight;j++)
			{
				
				temp=img.getRGB(i,j);
				gray=(((temp & 0xFF0000)>>16)+((temp & 0xFF00)>>8)+(temp & 0xFF))/3;
				
				 // for black pixel, the rgb value will be 0 for other it will be greater than that
				
				if(gray<=thresh)
					imgBin.setRGB(i,j,BLACKPIXEL);
				else
					imgBin.setRGB(i,j,WHITEPIXEL);
			}
			
		}
		
			return imgBin;
	}
		
	/**
	 * Multiplies (n-i)/(r-i) for each i below r in doubles and rounds, so C(5,2) = (5/2)*(4/1) =
	 * 10.
	 */
	private static long nCr(int n, int r)
	{
		double sum = 1;
		for (int i = 0; i < r; i++)
		{
			sum *= ((double) (n - i) / (r - i));
		}
		return Math.round(sum);
	}
	
	// pass mask size 3,5
	public static BufferedImage getSmoothGrayImage(BufferedImage img,int size)
	{
		// Edge-preserving smoothing: a neighbour's weight is 255 minus its gray difference from
		// the centre, so similar pixels dominate. size 3 gives k=1 and a 3x3 window; size 4 gives
		// k=2 and a 5x5 window.
		int[][] grayMap = getIntGrayMap(img);
			
		int k=size/2;
			int neighbour=0;
			int imgWidth = grayMap.length;
			int imgHeight = grayMap[0].length;
			long weightedSum=0;
			long totalWeight=0;
			long weight;
			int[][] smoothMap = new int[imgWidth][imgHeight];
			
			for(int i=0;i<imgWidth;i++)
			{
				for(int j=0;j<imgHeight;j++)
				{
					
				// collect ref(grayMap[i][j]) and next (kxk) neighbours;
					weightedSum=0;
					totalWeight=0;
				// pick up any neighbour if doesnot exist consider 255[white];
				
					for(int m=i-k;m<=(i+k);m++)
					{
						for(int n=j-k;n<=(j+k);n++)
						{
							
							if(m>-1 && m<imgWidth && n>-1 && n<imgHeight)
							{
								neighbour=grayMap[m][n];
							}
							else
							{
								// Cells past the edge act as white; beside a centre of 100, each
								// one weighs 100.
								neighbour=255;//white
							}
						
							weight=255-Math.abs(neighbour-grayMap[i][j]);
							weightedSum+=weight*neighbour;//ref pixel will also be counted in this weightedSum
							totalWeight+=weight;	
						}
					}
				
					// The centre itself always adds weight 255, so totalWeight is never zero and
					// the result stays within 0..255.
					smoothMap[i][j] = (int)(weightedSum/totalWeight);
				}					
			}

			return synthesizeImage(smoothMap);
		
	}
	
	/**
	 * Clears, in place, true pixels inside any size x size box whose one-cell frame is all false,
	 * and counts cells outside the map as false. The first index is compared to length as a row.
	 * Example: size 3 tests 5x5 frames and clears the 3x3 inside each one.
	 */
	public static void eliminateSpots(boolean[][] charPixelMap,int size)
	{
		
		int minRow=0,minCol=0;
		int maxRow=charPixelMap.length;
		int maxCol=charPixelMap[0].length;
		
		int top,bottom;
		boolean remove=true;
		
		size=size+2;//to insert a peripheral white border
		
		// Starting at -size+1 lets frames hang past the top and left edges, which catches spots on
		// the border.
		for(int i=minCol-size+1;i<maxCol;i++)// starting from (minCol-size+1)
		{
			for(int j=minRow-size+1;j<maxRow;j++)
			{			
				remove = true;
				for(int m=j;m<j+size;m++)
				{
					for (int n : new int[] { i, i + size - 1 })
					{
						if(m<maxRow && m>minRow-1)
						{
							if(n>minCol-1 && n<maxCol)
							{
								if(charPixelMap[m][n])
								{
									remove=false;
									break;
								}
							}
						}
					}
					if(!remove)
						break;
				}
				if(!remove)// not this spot
				continue;
				
				top=j;
				bottom=j+size-1;
				
				// ensuring that the test spot is not part of a character
				for(int p=i;p<i+size;p++)
				{
					if(p<maxCol && p>minCol-1)
					{
						if(top>minRow-1 && top<maxRow)
						{
							if(charPixelMap[top][p])
							{
								remove=false;
								break;
							}
						}
						if(bottom>minRow-1 && bottom<maxRow)
						{
							if(charPixelMap[bottom][p])
							{
								remove=false;
								break;
							}
						}
					}
				}
				
				if(!remove)// not this spot
				continue;
				
				
				// the border is all white, so clear everything inside it
				
				
				for(int w=i+1;w<i+size-1;w++)
				{
					for(int h=j+1;h<j+size-1;h++)
					{
						if(w<maxCol && w>minCol-1)
							if(h<maxRow && h>minRow-1)
								charPixelMap[h][w]= false;	
					}
				
				}

			}
			
		}
	}
	
	/**
	 * From each start row at x=0, steps along (cos, -sin) and counts true pixels until leaving the
	 * map, then returns the population variance of those counts. At the text's slant, lines run
	 * either through text rows or between them, so the counts spread the most.
	 */
	public static double getVariance(boolean pixelMap[][],int angle)
	{
		int imgWidth=pixelMap.length;
		int imgHeight=pixelMap[0].length;
		
		int left=0,right=imgHeight-1;
		
		double radian=PI*angle/180;
		double c=Math.cos(radian);
		double s=Math.sin(radian);
		
		float x;
		float y;
		
		int ix,jy;
		
		// shrink the start range so that the slanted lines stay inside the image
		
		int temp=(int)Math.round(imgWidth*Math.tan(radian));
		
		// Example: width 100 at 5 degrees gives round(100*0.0875) = 9, so lines start from row 9
		// and can rise 9 rows across; a negative angle trims the bottom instead.
		if(temp>0)
			left+=temp;
		else
			right+=temp;
		
		int arrSize=right-left+1;
		
		int hist[]=new int[arrSize];
		double mean=0;
		for(int i=0;i<arrSize;i++)
		{
			
			x=0;
			y=i+left;
			
			ix=0;
			jy=Math.round(y);
			hist[i]=0;
			while(true)
			{	
								
				if(pixelMap[ix][jy])
					   hist[i]++;
				
				x+=c;
				y-=s;
				
				ix=Math.round(x);
				jy=Math.round(y);
				
				if(ix<imgWidth)
				{				
					if(!(jy>=0 && jy<imgHeight))
						break;// out of skew area
				}
				else
				{
					break;// out of skew area
				}				
			}
			mean+=(hist[i]-mean)/(i+1);// incremental mean
		}
		
		double var=0;
		for(int i=0;i<arrSize;i++)
		{
			var+=(((mean-hist[i])*(mean-hist[i]))-var)/(i+1);// incremental variance
		}
		
		return var;
	}
	
	/**
	 * Tries each whole degree from -maxAngle up to maxAngle-1 and keeps the first angle with the
	 * largest variance. maxAngle is the map's diagonal angle rounded down, capped at 20.
	 */
	public static int getSkewAngle(boolean[][] pixelMap)
	{
		
		// Starting at -1 means the first angle is always taken, since a variance is never
		// negative.
		double maxVar=-1,currVar=0;
		int  finalAngle=0;
		
		int minAngle,maxAngle;
		// for angle = atan(y/x)
		maxAngle=(int)(Math.atan((double)pixelMap[0].length/pixelMap.length)*180/PI);
		if(maxAngle>20)
			maxAngle=20;
		minAngle=-maxAngle;
		
		for(int i=minAngle;i<maxAngle;i++)
		{
			currVar=getVariance(pixelMap,i);
			if(currVar>maxVar)
			{
				maxVar=currVar;
				finalAngle=i;
			}
		}
		return finalAngle;
	}
	
	/**
	 * Rotates the map by angle degrees about its centre into a map sized to the rotated rectangle;
	 * angle 0 returns the same array.
	 */
	public static boolean[][] removeSkew(boolean[][] pixelMap,int angle)
	{
		if(angle==0)
			return pixelMap;
		
		double radian=PI*angle/180;
		
		double c=Math.cos(radian);
		double s=Math.sin(radian);
		double t=Math.tan(radian);
		
		int imgWidth=pixelMap.length;
		int imgHeight=pixelMap[0].length;
		
		double xCent=imgWidth/2.0;
		double yCent=imgHeight/2.0;
		
		// Bounding box of the rotated rectangle: width*cos + height*|sin| wide, width*|sin| +
		// height*cos high, rounded up so that every rounded target index fits.
		int newWidth=(int)Math.ceil((imgWidth*c)+(imgHeight*Math.abs(s)));
		int newHeight=(int)Math.ceil((imgWidth*Math.abs(s))+(imgHeight*c));
		
		boolean[][] newPixelMap=new boolean[newWidth][newHeight];
		
		int newX,newY;
		
		double offsetX,offsetY;
		
		// The offsets put the rotated shape's leftmost corner at x=0 and its topmost corner at
		// y=0. For angle>0, source (0,0) maps to (height*sin, 0) and (0,height) maps to (0,
		// height*cos); the negative branch does the same with |sin|.
		if(angle>0)
		{
			offsetX=yCent*s-xCent*(1-c);
			offsetY=xCent*s-yCent*(1-c);
		}
		else
		{
			offsetX=-yCent*s-xCent*(1-c);
			offsetY=-xCent*s-yCent*(1-c);
		}
			
		
		for(int i=0;i<imgWidth;i++)
		{
			for(int j=0;j<imgHeight;j++)
			{
				//rotating axis anticlockwise since screen axis are already in CW + (x-xCent)*(-sin) and (y-yCent)*cos	
				newX=(int)Math.round((i-xCent)*c - (j-yCent)*s + xCent  + offsetX );
				newY=(int)Math.round((j-yCent)*c + (i-xCent)*s + yCent  + offsetY);
					
				newPixelMap[newX][newY]=pixelMap[i][j];	
				
			}
		}
		
		return newPixelMap;
		
	}
	
	
	/**
	 * Binarizes one file, marks black as true, estimates and undoes the skew, and saves the result
	 * as a JPEG.
	 */
	public static void main(String[] args) throws Exception
	{
		boolean[][] pixelMap=getBoolMap(getBinaryImage(ImageIO.read(new File("/home/ocruser/javaProg/images/skewNeg.jpg"))));
		
			pixelMap=removeSkew(pixelMap,getSkewAngle(pixelMap));
			ImageIO.write(synthesizeImage(pixelMap),"JPG",new File("/home/ocruser/javaProg/preprocessing/unSkewed.jpg"));
	}
	
}
