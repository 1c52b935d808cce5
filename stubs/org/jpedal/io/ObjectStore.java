// Stand-in for the JPedal PDF decoder API (its modified build is not available from a registry): saves rendered page images.
package org.jpedal.io;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ObjectStore {

    /**
     * Writes the image in the format (jpg, png, tiff, ...) to the path; returns true when it
     * could not be saved.
     */
    public boolean saveStoredImage(String path, BufferedImage image, boolean pathIsFull, boolean unclipped, String format) {
        String f = format.toLowerCase();
        BufferedImage out = image;
        if ((f.equals("jpg") || f.equals("jpeg")) && image.getColorModel().hasAlpha()) {
            out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        try {
            return !ImageIO.write(out, f.equals("tif") ? "tiff" : f, new File(path));
        } catch (IOException e) {
            return true;
        }
    }
}
