/*
 * A source of images looked up by name, along with the names it can supply.
 */
package com.raldavel.util.io;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface ImageProvider
{
    public BufferedImage getImage( String name ) throws IOException;
    public String[] getImageNames();
}
