package com.wellalin.wimshot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * A class that contains the common image manipulation methods
 */
public class ImageTools
{
    /**
     * Saves an array of images to files using the given path and format.
     * 
     * @param images
     * @param dir
     * @param format
     * @param createDirs
     * @return
     * @throws Exception
     */
    public File[] saveImages(Image[] images, File dir, String format, boolean createDirs) throws Exception
    {
        // An empty array returns an empty result without touching dir.
        final File[] result = new File[ images.length ];
        
        for (int i = 0; i < images.length; i++)
        {
            // Each image gets a unique name from File.createTempFile, e.g. "img" plus random
            // digits plus ".png"; format is both the suffix and the ImageIO writer name.
            result[i] = File.createTempFile("img", "." + format, dir);
            this.saveImage(images[i], result[i], format, createDirs);
        }
        
        return result;
    }

    /**
     * Writes an image to a file.
     * 
     * @param img
     * @param file
     * @param format
     * @throws Exception
     */
    public void saveImage(Image img, File file, String format, boolean createDirs) throws Exception
    {
        // A null image writes nothing and returns silently.
        if (img == null)
        {
            return;
        }
        else if ((!file.getParentFile().exists()) && createDirs)
        {
            file.getParentFile().mkdirs();
        }
            
        BufferedImage buffImg = useOrCreateBufferedImage(img);
        // format must name an ImageIO writer such as "png" or "jpg".
        ImageIO.write(buffImg, format, file);
    }
    
    /**
     * Saves the image under the given name in the given directory. 
     * 
     * @param img
     * @throws Exception
     */
    public void saveImage(Image img, String dir, String name, String format) throws Exception
    {
        File file = new File(dir, name);
        // Directories are never created here, so dir must already exist.
        saveImage(img, file, format, false);
    }
    
    /**
     * Keeps the buffered image if it is already of that type, otherwise
     * creates a new buffered image object.  Images returned by a cameras
     * getImage() method will sometimes return a BufferedImage disguised
     * as an AWT Image.
     * 
     * @param img
     * @return
     */
    private BufferedImage useOrCreateBufferedImage(Image img)
    {
        BufferedImage result = null;
        
        // Process the one possible case where we don't need to create a new image
        if (img instanceof BufferedImage)
        {
            // Returned as is, so later drawing on the result also changes the caller's image.
            result = (BufferedImage) img; 
        }
        // Otherwise, we'll create a new image buffer, render on it's graphics
        // element, and make that our new buffered image.
        else
        {
            // The copy is TYPE_INT_RGB, so any transparency becomes opaque; width and height must
            // already be known, because -1 makes the constructor throw.
            result = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = result.createGraphics();
            g.drawImage(img, null, null);
            g.dispose();
        }

        return result;
    }

    /**
     * Superimposes text on an image at the provided location; returns the image drawn on.
     * 
     * @param img
     * @param text
     * @param yPixels
     * @param fontSize
     * @param fontColor
     * @param antiAliasing
     * @return
     * @throws Exception
     */
    public BufferedImage overlayText(
        Image img, 
        String text, 
        int yPixels, 
        int fontSize, 
        Color fontColor,
        boolean antiAliasing) 
    throws Exception
    {
        final BufferedImage buffImg = useOrCreateBufferedImage(img);
        // Draws on the caller's image when it is already a BufferedImage; otherwise only the
        // returned copy carries the text.
        final Graphics2D g = (Graphics2D) buffImg.getGraphics();
        
        // Kick on anti-aliasing if necessary
        if (antiAliasing)
        {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        g.setColor(fontColor);
        // Where Verdana is not installed, AWT substitutes its default font.
        g.setFont(new Font("Verdana", Font.BOLD, fontSize));
        // yPixels is the text baseline, so glyphs extend upward from it; x is fixed at 10.
        g.drawString(text, 10, yPixels);

        return buffImg;
    }   
    
    /**
     * Returns a copy of quadrant 1 of the given image; the percentages are ignored.
     * 
     * @param bigImg
     * @param startPctX
     * @param endPctX
     * @return
     * @throws Exception
     */
    public BufferedImage getClip(Image bigImg, int startPctX, int endPctX) throws Exception
    {
        // Index 1 is the upper-right quadrant.
        return getQuadrant(bigImg, 1);
    }
    
    /**
     * Creates new image from quadrant of the original image.
     * 
     * @param bigImg original image
     * @param quadrant 0 = upper left, 1 = upper right, 2 = bottom right, 3 = bottom left
     * @return
     * @throws Exception
     */
    public BufferedImage getQuadrant(Image bigImg, int quadrant) throws Exception
    {
        // Get dimentions of original image
        int clip_wid = bigImg.getWidth(null) / 2;
        // Integer halving drops an odd last row or column, e.g. 801x601 gives 400x300 clips.
        int clip_hit = bigImg.getHeight(null) / 2;
        // Default to quadrant 0
        int inset_start_x = 0;
        int inset_start_y = 0;
        int inset_dx = 0;
        int inset_dy = 0;
        
        // Move inset starting points to specified quadrant
        switch (quadrant) {
            // Any quadrant outside 0 to 3 keeps these zero offsets and yields the upper-left
            // quadrant.
            case 1:
                inset_start_x = clip_wid;
                inset_dx = -clip_wid;
                break;
            case 2:
                inset_start_x = clip_wid;
                inset_dx = -clip_wid;
                inset_start_y = clip_hit;
                inset_dy = -clip_hit;
                break;
            case 3:
                inset_start_y = clip_hit;
                inset_dy = -clip_hit;
                break;
        }
        
        // Create new buffer, draw quadrant into it
        BufferedImage result = new BufferedImage(clip_wid, clip_hit, BufferedImage.TYPE_INT_RGB);
        Graphics2D result_graphics = result.createGraphics();        
        // Drawing shifted by the inset into a clip-sized buffer keeps just the chosen quadrant;
        // the caller's image is left as it is.
        result_graphics.drawImage(bigImg, inset_dx, inset_dy, null);      
        result_graphics.dispose ();        
     
        return result;
    }
}
