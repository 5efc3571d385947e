package com.raldavel.util.gui;

import com.raldavel.util.Log;
import com.raldavel.util.OSUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JWindow;
import javax.swing.UIManager;

/**
 * For things like looking at the LAF & getting sizes, etc.
 * All features should not assume a monitor resolution or orientation, and
 * 		help facilitate dynamic movement between different monitors.
 * Also, setting a consistent look and feel makes GUI shrinking endeavors much easier!
 */
public class GUIUtils {
	
	public static void setLookAndFeel() {	
		// Any failure is logged, and the current look and feel stays in effect.
		try {
			// Use the system menu bar if we are on a mac, the iTunes look really doesn't fit with the app.
			// This has to be set before any GUI components are created.
			System.setProperty("apple.laf.useScreenMenuBar", "true");

			// use Postscript print dialog on macos
			if (OSUtils.isMacOS()) {
				System.setProperty("java.awt.printerjob", "sun.print.PSPrinterJob"); // This is the print rendering library used for mac printing.
			}
			
			// The system look and feel is set after the properties above, which must be in place
			// before any components are created.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());// get system look and feel
		} catch( Exception ex ) {
			Log.get().error( "Error setting look and feel", ex );
		}
	}
	
	/**
	 * Center any JDialog relative to parent
	 * If parent is null, uses dlg.getParent()
	 * @param dlg JDialog to center
	 */
	public static void centerDialogOnParent(JDialog dlg) {
		centerDialogOnParent(dlg, dlg.getParent());
	}

	/**
	 * A variant for passing in custom parent object
	 * @param dlg JDialog to center
	 * @param parent Container to center on, if null uses dlg.getParent()
	 */
	public static void centerDialogOnParent(JDialog dlg, Container parent) {
		if (parent == null)
			parent = dlg.getParent();
		// A missing or hidden parent falls back to centring on the screen.
		if (parent != null && parent.isVisible()) {
			Point pt = parent.getLocationOnScreen();
			Dimension dim = parent.getSize();
			Dimension dlgSize = dlg.getSize();
			// Offsets by half the size difference. A parent at (100,50) sized 800x600 with a
			// 400x300 dialog gives (300,200).
			int x = pt.x + (dim.width - dlgSize.width) / 2;
			int y = pt.y + (dim.height - dlgSize.height) / 2;
			dlg.setLocation(x, y);
		}
		else
			centerOnScreen(dlg);
	}
	
	/**
	 * Center any window on the display it belongs to
	 * @param dlg Window to center
	 */
	public static void centerOnScreen(Window dlg) {
		// Uses the display mode size measured from the display's origin. A 1920x1080 mode with an
		// 800x600 window gives (560,240) from that origin. A window larger than the display is
		// clamped to the origin instead of a negative offset.
		DisplayMode dm = dlg.getGraphicsConfiguration().getDevice().getDisplayMode();
		Rectangle screen = dlg.getGraphicsConfiguration().getBounds();
		Dimension d = dlg.getSize();
		int x = (dm.getWidth()-d.width)/2;
		int y = (dm.getHeight()-d.height)/2;
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		dlg.setBounds(screen.x + x, screen.y + y, d.width, d.height);
	}


	/**
	 * Shrinks dialog to fit on screen. Can use this after putting any autoscroll
	 * text on the jdialog to make sure whole thing fits on screen.
	 * @param dlg JDialog to fit on screen
	 */
	public static void fitDialogToScreen(JDialog dlg) {
		// Only shrinks. A dialog smaller than the display mode keeps its size, and the position
		// never changes.
		DisplayMode dm = dlg.getGraphicsConfiguration().getDevice().getDisplayMode();
		Dimension dim = dlg.getSize();
		if (dim.width > dm.getWidth())
			dim.width = dm.getWidth();
		if (dim.height > dm.getHeight())
			dim.height = dm.getHeight();
		dlg.setSize(dim);
	}
	
	/**
	 * Convenience for closing dialog and putting it as reusable
	 * @param dlg jdialog to close
	 */
	public static void closeDialog(JDialog dlg) {
		dlg.setVisible(false);
		dlg.dispose(); // this will reset the jdialog so it can reused
	}
		

	/**
	 * Convenience for closing jwindow and putting it as reusable
	 * @param window jwindow to close
	 */
	public static void closeWindow(JWindow window) {
		window.setVisible(false);
		window.dispose();
	}
	
	/**
	 * To set a font on all the sub components
	 * 
	 * @param parent Container where to apply font (recursively)
	 * @param newFont new font to apply
	 */
	public static void setFontRecursive(Container parent, Font newFont) {
	    // set font of parent
	    parent.setFont( newFont );
	    
	    // Containers are recursed so that nested children also get the font. Each container sets
	    // its own font at the top of its call.
	    Component[] children = parent.getComponents();
	    if (children == null || children.length == 0)
	    	return;
	    
	    for (Component c : children) {
	        if (c instanceof Container) {
	            setFontRecursive((Container) c, newFont);
	        } 
	        else {
	        		c.setFont( newFont );
	        }
	    }
	}
	
	public static void componentAdjustFontSizeBy(Component c, int sizeChange) {
		// The size change is in points and may be negative, so 12pt with -2 gives 10pt. Family and
		// style are kept.
		c.setFont(c.getFont().deriveFont((float)c.getFont().getSize()+sizeChange));
	}
}
