/*
 * A Swing window that loads a JPEG into the left canvas and runs a chain of ImageProcessor steps
 * whose results replace the image on the right canvas. Every step except GrayImg reads the image
 * currently shown on canvas2, so steps build on each other, and buttons are enabled in stages so
 * the binary-only steps wait for a binary image. Split segments the binary map top-down:
 * splitAndShow finds text lines by row projection, wordExtraction cuts each line into words at
 * column gaps, and barnaExtraction cuts each word into pieces, appending every piece as an
 * ImageComponent to one linked list. The shared nextBarnaLocation cursor lays those pieces out
 * left to right, line by line.
 */
package GaldaVex;

import java.awt.Font;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * canvas1 keeps the image loaded from a file, while canvas2 shows the latest processed result.
 */
public class ImageShowdown extends JFrame {
    private JButton buttonBinaryImg;
    private JButton buttonFilter;
    private JButton buttonGrayImg;
    private JButton buttonNewImage;
    private JButton buttonSmooth;
    private JButton buttonSplit;
    private JButton buttonUnskew;
    private ScrollPane scrollPane1;
    private ScrollPane scrollPane2;
    private picContainer canvas1;
    private picContainer canvas2;
    private String imageDir;
    /**
     * Drawing position for the next extracted piece on canvas2: barnaExtraction moves x right
     * after each piece, wordExtraction adds a gap per word, splitAndShow starts a new row per
     * line, and buttonSplitActionPerformed resets it.
     */
    private Point nextBarnaLocation;

    public ImageShowdown() {
        // initComponents must run first, because initCanvases adds the canvases into the scroll
        // panes it creates.
        initComponents();
        initCanvases();
    }

    private void initCanvases()
    {
        canvas1 = new picContainer();
        canvas2 = new picContainer();
        nextBarnaLocation = new Point();
        // Starting folder for the file chooser, replaced with the last chosen path after each
        // selection.
        imageDir = "./GaldaVex/pic";
        // Runs after the pack() at the end of initComponents, so this fixed size is the one that
        // stays.
        setSize(800,550);
        scrollPane1.add(canvas1);
        scrollPane2.add(canvas2);
    }

    private void initComponents() {
        scrollPane1 = new ScrollPane();
        scrollPane2 = new ScrollPane();
        buttonNewImage = new JButton();
        buttonGrayImg = new JButton();
        buttonSmooth = new JButton();
        buttonBinaryImg = new JButton();
        buttonFilter = new JButton();
        buttonUnskew = new JButton();
        buttonSplit = new JButton();

        // With no layout manager, every component is placed only by the setBounds calls below.
        this.getContentPane().setLayout(null);
        this.setTitle("OCR_BANGLA");
        this.setFont(new Font("SansSerif", Font.PLAIN, 10));
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });
        this.getContentPane().add(scrollPane1);
        scrollPane1.setBounds(50,50,300,400);
        this.getContentPane().add(scrollPane2);
        scrollPane2.setBounds(450,50,300,400);
        buttonNewImage.setText("Change");
        buttonNewImage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonNewImageActionPerformed(evt);
            }
        });
        this.getContentPane().add(buttonNewImage);
        buttonNewImage.setBounds(150,470,81,25);
        buttonGrayImg.setText("GrayImg");
        // The processing buttons start disabled, and choosing a file is what unlocks GrayImg.
        buttonGrayImg.setEnabled(false);
        buttonGrayImg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonGrayImgActionPerformed(evt);
            }
        });
        this.getContentPane().add(buttonGrayImg);
        buttonGrayImg.setBounds(353,80,95,25);
        buttonSmooth.setText("Smooth");
        buttonSmooth.setEnabled(false);
        buttonSmooth.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonSmoothActionPerformed(evt);
            }
        });
        this.getContentPane().add(buttonSmooth);
        buttonSmooth.setBounds(353,150,95,25);
        buttonBinaryImg.setText("Binary");
        buttonBinaryImg.setEnabled(false);
        buttonBinaryImg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonBinaryImgActionPerformed(evt);
            }
        });
        this.getContentPane().add(buttonBinaryImg);
        buttonBinaryImg.setBounds(353,220,95,25);
        buttonFilter.setText("Filter");
        buttonFilter.setEnabled(false);
        buttonFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonFilterActionPerformed(evt);
            }
        });
        this.getContentPane().add(buttonFilter);
        buttonFilter.setBounds(353,300,95,25);
        buttonUnskew.setText("Unskew");
        buttonUnskew.setEnabled(false);
        buttonUnskew.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonUnskewActionPerformed(evt);
            }
        });
        this.getContentPane().add(buttonUnskew);
        buttonUnskew.setBounds(353,380,95,25);
        buttonSplit.setText("Split");
        buttonSplit.setEnabled(false);
        buttonSplit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonSplitActionPerformed(evt);
            }
        });
        this.getContentPane().add(buttonSplit);
        buttonSplit.setBounds(353,470,95,25);

        pack();
    }

    /*
     *  EVENT LISTENERS
     */

    private void buttonSplitActionPerformed(ActionEvent evt) {
        // Works on canvas2's current image, which the Binary step has already produced by the time
        // this button is enabled.
        boolean bwPixels[][] = ImageProcessor.getBoolMap(canvas2.firstImage.image);

        // Restarts the layout at the top-left of canvas2, since the cursor is otherwise left where
        // the previous split ended.
        nextBarnaLocation.setLocation(2,2);
        // The returned root has a null image, which paint skips, so drawing starts with the first
        // piece.
        canvas2.setImage(splitAndShow(bwPixels));
    }

    private void buttonUnskewActionPerformed(ActionEvent evt) {
        boolean imageMap[][] = ImageProcessor.getBoolMap(canvas2.firstImage.image);

        // The angle is measured on the same map that the rotation is then applied to.
        imageMap = ImageProcessor.removeSkew(imageMap,
                ImageProcessor.getSkewAngle(imageMap));
        canvas2.setImage(ImageProcessor.synthesizeImage(imageMap));
    }

    private void buttonFilterActionPerformed(ActionEvent evt) {
        boolean imageMap[][] = ImageProcessor.getBoolMap(canvas2.firstImage.image);

        // The call's return value is not used, and the map rendered next is the same array that
        // was passed in.
        ImageProcessor.eliminateSpots(imageMap, 2);
        canvas2.setImage(ImageProcessor.synthesizeImage(imageMap));
    }

    private void buttonBinaryImgActionPerformed(ActionEvent evt) {
        canvas2.setImage(ImageProcessor.getBinaryImage(canvas2.firstImage.image));
        // Filter, Unskew and Split need a binary image, so they are unlocked only here.
        buttonFilter.setEnabled(true);
        buttonUnskew.setEnabled(true);
        buttonSplit.setEnabled(true);
    }

    private void buttonSmoothActionPerformed(ActionEvent evt) {
        canvas2.setImage(ImageProcessor.getSmoothGrayImage(canvas2.firstImage.image, 3));
    }

    private void buttonGrayImgActionPerformed(ActionEvent evt) {
        // Gray conversion always starts from the original in canvas1, so whatever steps canvas2
        // held are discarded.
        canvas2.setImage(ImageProcessor.getGrayImage(canvas1.firstImage.image));
        buttonSmooth.setEnabled(true);
        buttonBinaryImg.setEnabled(true);
        // The new gray image is not binary, so the binary-stage buttons are locked again.
        buttonFilter.setEnabled(false);
        buttonUnskew.setEnabled(false);
        buttonSplit.setEnabled(false);
    }

    private void buttonNewImageActionPerformed(ActionEvent evt) {
        JFileChooser fc = new JFileChooser(imageDir);
        File imgFile;
        String fileName;

        if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            imgFile = fc.getSelectedFile();
            fileName = imgFile.getName();
            // Only names ending in lowercase "jpg" after the last dot are loaded; a name with no
            // dot is compared whole, because lastIndexOf gives -1 and substring(0) keeps every
            // character.
            if(fileName.substring(fileName.lastIndexOf('.')+1).equals("jpg"))
            {
                // On a read failure canvas1 keeps its previous image and a dialog names the file.
                if(!canvas1.setImage(imgFile))
                    JOptionPane.showMessageDialog(this, "Cannot read " + fileName);
            }
            // A new selection resets the pipeline to its first step.
            buttonGrayImg.setEnabled(true);
            buttonSmooth.setEnabled(false);
            buttonBinaryImg.setEnabled(false);
            buttonFilter.setEnabled(false);
            buttonUnskew.setEnabled(false);
            buttonSplit.setEnabled(false);
            // The next chooser opens from this path.
            imageDir = fc.getSelectedFile().getPath();
        }
    }

    //Exits the application when the window is closed
    final void exitForm(WindowEvent evt) {
        // Closing the window ends the whole JVM.
        System.exit(0);
    }

    //Main method
    public static void main(String[] args) {
        new ImageShowdown().show();
    }

    /**
     * Cuts one word into pieces by column projection over a band below matraY and appends each
     * piece after prevImage. It returns the last node appended, or prevImage if there was none, so
     * the caller can keep chaining. Each piece spans the full word height wordStartY..wordEndY,
     * whatever rows the band covers.
     */
    private ImageComponent barnaExtraction(boolean bwPixels[][],
                                 int wordStartX, int wordEndX, int wordStartY, int wordEndY, int matraY,
                                 ImageComponent prevImage)
    {
        int barnaHeight, barnaHeightWithoutMarks;
        int x,y,barnaSum;
        int barnaScanStartY, barnaScanEndY, barnaScanHeight;
        int barnaStartX=wordStartX, barnaEndX;
        int barnaWidth;
        ImageComponent newImage,tempImage;
        boolean barnaFlag;

        barnaHeight = wordEndY - wordStartY + 1;

        // Drops twice the top margin above the matra. For example, rows 10..49 (40 high) with
        // matraY=15 give 40-2*5=30. The scan then runs from row 15+5=20 to row 15+30-1=44, which
        // is 25 rows.
        barnaHeightWithoutMarks = barnaHeight - 2*(matraY-wordStartY);
        // Starting the band below matraY keeps the ink-heavy row found by splitAndShow out of the
        // column sums, so columns inked only in that row count as blank and pieces joined by it
        // come apart.
        barnaScanStartY = matraY + (barnaHeightWithoutMarks/6);
        barnaScanEndY = matraY + (7*barnaHeightWithoutMarks)/7 - 1;
        barnaScanHeight = barnaScanEndY - barnaScanStartY + 1;

        tempImage = prevImage;
        barnaFlag = false;
        for(x=wordStartX; x<=wordEndX; x++)
        {
            barnaSum = 0;
            for(y=0; y<barnaScanHeight; y++)
            {
                if(bwPixels[x][barnaScanStartY+y])
                barnaSum++;
            }

            // A column with ink in the band opens a piece, and the first blank column after it
            // closes the piece and is counted in its width: ink in columns 20..27 ends at 28 and
            // gives a width of 9.
            if((barnaFlag == false)&&(barnaSum>0))
            {
                barnaFlag = true;
                barnaStartX = x;
            }
            else if((barnaFlag == true)&&(barnaSum==0))
            {
                barnaFlag = false;
                barnaEndX = x;
                barnaWidth = barnaEndX - barnaStartX + 1;

                // The cut keeps every row of the word, including marks above and below the scanned
                // band.
                newImage = new ImageComponent( ImageProcessor.synthesizeImage(
                                                                    bwPixels,
                                                                    barnaStartX, wordStartY,
                                                                    barnaEndX, wordEndY),
                                                nextBarnaLocation.x, nextBarnaLocation.y
                                            );

                tempImage.nextImage = newImage;
                tempImage = newImage;

                // Leaves a 3-pixel gap before the next piece.
                nextBarnaLocation.x += barnaWidth+3;

            }
        }

        // A piece still open at the word's last column is closed at wordEndX, so it is not
        // dropped.
        if(barnaFlag==true)
        {

            newImage = new ImageComponent( ImageProcessor.synthesizeImage(
                                                                bwPixels,
                                                                barnaStartX, wordStartY,
                                                                wordEndX, wordEndY),
                                            nextBarnaLocation.x, nextBarnaLocation.y
                                        );

            tempImage.nextImage = newImage;
            tempImage = newImage;


            nextBarnaLocation.x += wordEndX - barnaStartX + 1 + 3;
        }

        return tempImage;
    }

    /**
     * Cuts one line into words and hands each to barnaExtraction, passing the list tail along so
     * the pieces stay in reading order. It returns the new tail.
     */
    private ImageComponent wordExtraction(boolean bwPixels[][],
                                                int lineStartY, int lineEndY, int matraY,
                                                ImageComponent prevImage)
    {
        // Column projection across the line's rows. Blank columns since the last ink column are
        // counted, and the word ends at the blank column met once the count has reached
        // lineHeight/5. A 40-row line gives 8, and for a gap starting at column g the end
        // becomes g+1.
        int wordStartX = 0, wordEndX;
        int lineHeight, lineWidth, wordSeparator, wordSum, whiteCount;
        int x,y;
        boolean wordFlag;
        ImageComponent tempImage;

        lineHeight = lineEndY-lineStartY+1;
        lineWidth = bwPixels.length;

        // Lines reach here spanning more than 5 rows from start to end, so lineHeight is at least
        // 7 and wordSeparator at least 1.
        wordSeparator = lineHeight/5;

        tempImage = prevImage;
        wordFlag = false;
        whiteCount=0;
        for(x=0; x<lineWidth; x++)
        {
            wordSum = 0;
            for(y=0; y<lineHeight; y++)
            {
                if(bwPixels[x][lineStartY+y])
                    wordSum++;
            }

            if((wordFlag == false)&&(wordSum>0))
            {
                wordFlag = true;
                wordStartX = x;
            }
            else if((wordFlag == true)&&(wordSum==0))
            {
                if(whiteCount>=wordSeparator)
                {
                    wordFlag = false;
                    wordEndX = x-whiteCount+1;
                    tempImage = barnaExtraction(bwPixels,
                                                wordStartX, wordEndX, lineStartY, lineEndY, matraY,
                                                tempImage);
                    // Adds a 10-pixel gap between words on the display, on top of the 3 after each
                    // piece.
                    nextBarnaLocation.x += 10;
                    whiteCount=0;
                }
                else
                {
                    whiteCount++;
                }
            }
            else if(wordSum>0)
            {
                // An ink column inside a word resets the gap count, so only consecutive blank
                // columns can end a word.
                whiteCount=0;
            }
        }

        // A word running to the right edge of the image is closed at the last column.
        if(wordFlag==true)
        {
            tempImage = barnaExtraction(bwPixels,
                                    wordStartX, lineWidth-1, lineStartY, lineEndY, matraY,
                                    tempImage);
        }
        return tempImage;
    }

    /**
     * Finds text lines by row projection and passes each to wordExtraction. It returns a root node
     * with a null image whose chain holds every extracted piece.
     */
    private ImageComponent splitAndShow(boolean bwPixels[][])
    {
        int lineStartY=0, lineEndY=0, matraY=0;
        int lineSum=0, lineMaxSum=0;
        int x, y, imageWidth, imageHeight;
        ImageComponent rootImage,tempImage;
        boolean lineFlag;

        imageWidth = bwPixels.length;
        // The map is indexed [x][y], so the outer length is the width and the inner length the
        // height.
        imageHeight = bwPixels[0].length;

        rootImage = new ImageComponent(null,0,0);
        tempImage = rootImage;

        lineFlag = false;
        for(y=0; y<imageHeight; y++)
        {
            lineSum=0;
            for(x=0; x<imageWidth; x++)
            {
                if(bwPixels[x][y])
                {
                    lineSum++;
                }
            }

            // Tracks the row with the most ink since the last line ended; the strict comparison
            // keeps the earliest row on a tie, and that row becomes the line's matraY.
            if(lineMaxSum<lineSum)
            {
                lineMaxSum = lineSum;
                matraY = y;
            }

            if((lineFlag == false)&&(lineSum>0))
            {
                lineFlag = true;
                lineStartY = y;
            }
            else if((lineFlag == true)&&(lineSum==0))
            {
                lineFlag = false;
                // lineEndY is the first blank row after the line, one past its last inked row.
                lineEndY = y;

                // Lines of 5 rows or fewer are not split, though the search state below is still
                // reset.
                if(lineEndY-lineStartY > 5)
                {
                    tempImage = wordExtraction(bwPixels, lineStartY, lineEndY, matraY, tempImage);
                    // The next line starts at x=2, below this one plus a 10-pixel gap; a line from
                    // row 10 to blank row 50 moves y down 50.
                    nextBarnaLocation.setLocation(2, nextBarnaLocation.y +lineEndY-lineStartY + 10);
                }
                lineMaxSum=0;
                // Resets the maximum and matraY so that the next line's densest row is searched
                // for afresh.
                matraY = lineEndY+1;
            }
        }

        // A line still open at the bottom edge is split using the last row as its end, unless it
        // spans 5 rows or fewer.
        if((lineFlag==false)||(imageHeight-1-lineStartY<=5))
        {
            return rootImage;
        }

        // The returned tail is not kept, since no line follows this one.
        wordExtraction(bwPixels, lineStartY, imageHeight-1, matraY, tempImage);
        return rootImage;
    }
}
