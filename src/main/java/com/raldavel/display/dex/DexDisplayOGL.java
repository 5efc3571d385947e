/*
 * Opens a Swing frame on the last screen device, holding a SubjectDisplayPanel given that device's
 * display-mode size in pixels.
 */
package com.raldavel.display.dex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class DexDisplayOGL
{

    public static void main(String[] args)
    {
       new DexDisplayOGL();
    }

    
    
    public DexDisplayOGL()
    {      
        GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();    
        // Uses the last device; with a single screen this is the same as the first.
        GraphicsDevice dev = screens[screens.length-1];
        Dimension screenSizePixels = new Dimension(dev.getDisplayMode().getWidth(),dev.getDisplayMode().getHeight());  
        SubjectDisplayPanel panel = new SubjectDisplayPanel( screenSizePixels );
        
       // Create a JFrame
       JFrame frame = new JFrame(dev.getDefaultConfiguration());
       frame.getContentPane().setLayout(new BorderLayout());
       frame.getContentPane().add(panel, BorderLayout.CENTER);
       // The close button does nothing, so the window has to be closed some other way.
       frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
       frame.setSize(1524, 1024);
       frame.setVisible(true);
    }
}
