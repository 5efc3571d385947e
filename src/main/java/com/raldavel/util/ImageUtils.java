/*
 * Static image helpers: rendering-hint presets, a polygonal circle path, JPEG and PNG encoding,
 * turning one RGB value transparent, snapshotting a Swing component, and a debug image viewer.
 * showImage lazily creates a single ImageFrame kept in a static field under the ImageUtils class
 * lock. The frame clears that field when it is disposed, so the next call opens a fresh window.
 * Inside the frame, the image slider's value indexes the list of ImageHolders, and ImagePane
 * rescales the selected image by the zoom slider's percentage into a cached buffer that paint
 * draws. saveJpeg draws non-rendered images into an RGB buffer before handing them to writeJpeg.
 */
package com.raldavel.util;

import com.raldavel.util.gui.BKINFileChooser;
import com.raldavel.util.resources.ResourceStrings;
import com.mortennobel.imagescaling.ResampleOp;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImageUtils
{
    /**
     * Casts to Graphics2D, so a plain Graphics that is not a Graphics2D throws ClassCastException;
     * sets five hints for smooth, higher-quality output.
     */
    public static void setupQualityGraphics(Graphics g)
    {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /**
     * Sets only four hints and leaves stroke control alone, so calling this after
     * setupQualityGraphics keeps STROKE_PURE in place.
     */
    public static void setupFastGraphics(Graphics g)
    {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
    }

    /**
     * Builds a closed polygon centred on the origin, starting at (radius, 0). The angle step is
     * PI/steps, so steps counts segments per half turn; for example steps=4 gives an angle step of
     * PI/4 and vertices at 0, PI/4 ... 7PI/4, an octagon of eight corners.
     */
    public static GeneralPath createCircle(double radius, int steps)
    {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(Math.cos(0) * radius, Math.sin(0) * radius);

        double step = Math.PI / steps;
        double stop = 2 * Math.PI;
        for (double n = step; n < stop; n += step)
            gp.lineTo(Math.cos(n) * radius, Math.sin(n) * radius);

        gp.closePath();
        return gp;
    }

    /**
     * Uses quality 0.98, near the top of the 0..1 JPEG quality range.
     */
    public static void saveJpeg(Image image, File saveTo) throws IOException
    {
        saveJpeg(image, saveTo, .98f);
    }
    public static void saveJpeg(Image image, File saveTo, float quality) throws IOException
    {
        RenderedImage ri;
        // Other images are first drawn into an RGB buffer. Their size must already be known,
        // since getWidth(null) returns -1 while an image is still loading.
        if (image instanceof RenderedImage)
            ri = (RenderedImage)image;
        else
        {
            ri = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = ((BufferedImage)ri).createGraphics();
            g2d.drawImage(image, 0, 0, null);
            g2d.dispose();
        }

        // The file stream is closed in finally, so the file handle is released even when encoding
        // throws.
        FileOutputStream fout = new FileOutputStream(saveTo);
        try
        {
            writeJpeg(ri, new BufferedOutputStream(fout), quality);
        }
        finally
        {
            fout.close();
        }
    }

    /**
     * Takes the first JPEG writer ImageIO has registered; it.next() throws NoSuchElementException
     * if there is none. Quality must lie in 0..1, or ImageWriteParam rejects it. The caller keeps
     * ownership of fout, because closing the MemoryCacheImageOutputStream leaves the destination
     * stream open.
     */
    public static void writeJpeg(RenderedImage src, OutputStream fout, float quality) throws IOException
    {
        MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(fout);
        Iterator it = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter w = (ImageWriter)it.next();
        w.setOutput(out);
        ImageWriteParam jpegParam = w.getDefaultWriteParam();
        // Explicit mode is required before a compression type and quality can be set; the first
        // type the writer offers is used.
        jpegParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        String[] types = jpegParam.getCompressionTypes();
        jpegParam.setCompressionType(types[0]);
        jpegParam.setCompressionQuality(quality);
        w.write(null,  new IIOImage(src, null, null), jpegParam);
        w.dispose();
        // Flushes cached bytes to fout before the image stream is closed.
        out.flush();
        out.close();
    }

    /**
     * Same writer lookup as writeJpeg, with the PNG writer's default parameters and no compression
     * settings.
     */
    public static void writePNG(RenderedImage src, OutputStream fout) throws IOException
    {
        MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(fout);
        Iterator it = ImageIO.getImageWritersByFormatName("png");
        ImageWriter w = (ImageWriter)it.next();
        w.setOutput(out);
        w.write(src);
        w.dispose();
        out.flush();
        out.close();
    }

    /**
     * A TYPE_INT_ARGB input is edited in place and returned. Any other type is first copied into a
     * new ARGB image, so the caller's original stays unchanged. clearColor is a bare 0xRRGGBB
     * value: 0xFFFFFF turns every white pixel of any alpha into 0, which is transparent black.
     * 0xFFFFFFFF never matches, because the mask drops the alpha byte.
     */
    public static BufferedImage clearAlpha(BufferedImage orig, int clearColor)
    {
        if (orig.getType() != BufferedImage.TYPE_INT_ARGB)
        {
            BufferedImage tmpImg = new BufferedImage(orig.getWidth(), orig.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = tmpImg.createGraphics();
            g.drawImage(orig,  0, 0, null);
            g.dispose();
            orig = tmpImg;
        }

        // Reads the whole image into one array with a row stride equal to the width, so index n is
        // pixel (n % width, n / width).
        int[] arr = new int[orig.getWidth() * orig.getHeight()];
        orig.getRGB(0, 0, orig.getWidth(), orig.getHeight(), arr, 0, orig.getWidth());
        for (int n = 0; n < arr.length; ++n)
            if ((arr[n] &0x00ffffff) == clearColor)
                arr[n] = 0;
        orig.setRGB(0, 0,orig.getWidth(), orig.getHeight(), arr, 0, orig.getWidth());
        return orig;
    }

    /**
     * Like clearAlpha, but a pixel is also set to 0 wherever the arrays from toBinary and erode(3)
     * differ. Both arrays are computed from the ARGB image before any pixel is cleared, so they
     * reflect the original colours and are indexed like arr.
     */
    public static BufferedImage clearAlphaCleanEdges(BufferedImage orig, int clearColor)
    {
        if (orig.getType() != BufferedImage.TYPE_INT_ARGB)
        {
            BufferedImage tmpImg = new BufferedImage(orig.getWidth(), orig.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = tmpImg.createGraphics();
            g.drawRenderedImage(orig, new AffineTransform());
            g.dispose();
            orig = tmpImg;
        }

        ImageAlgorithms ia = new ImageAlgorithms(orig);
        int[] binary = ia.toBinary();
        int[] eroded = ia.erode(3);

        int[] arr = new int[orig.getWidth() * orig.getHeight()];
        orig.getRGB(0, 0, orig.getWidth(), orig.getHeight(), arr, 0, orig.getWidth());
        for (int n = 0; n < arr.length; ++n)
        {
            if ((arr[n] &0x00ffffff) == clearColor)
                arr[n] = 0;

            if (binary[n] != eroded[n])
                arr[n] = 0;
        }

        orig.setRGB(0, 0,orig.getWidth(), orig.getHeight(), arr, 0, orig.getWidth());
        return orig;
    }

    /**
     * Paints its image unscaled at the top-left corner and sets no preferred size, so its layout
     * size comes from the container.
     */
    public static class ImageView extends JComponent
    {
        BufferedImage m_bi;
        public ImageView(BufferedImage bi)
        {
            m_bi = bi;
        }

        @Override
        public void paint(Graphics g)
        {
            super.paint(g);
            g.drawImage(m_bi,  0, 0, null);
        }

        public BufferedImage getImage()
        {
           return m_bi;
        }
    }

    /**
     * Runs under the ImageUtils class lock, the same lock windowClosed takes, so a closing frame
     * cannot clear the field between the null check and addImage.
     */
    public static synchronized void showImage(String name, BufferedImage bi)
    {
        if (m_ImageFrame == null)
            m_ImageFrame = new ImageFrame();

        m_ImageFrame.addImage(name, bi);
    }
    /**
     * Null until the first showImage call, and null again once the frame is disposed.
     */
    private static ImageFrame m_ImageFrame = null;

    /**
     * Uses the component's current size, so a component that has not been laid out, with width or
     * height 0, makes the BufferedImage constructor throw. If painting fails or is interrupted,
     * the error is logged and the image is still returned, blank or partly drawn.
     */
    public static BufferedImage convertComponent(JComponent item)
    {
        BufferedImage bi = new BufferedImage(item.getWidth(), item.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bi.createGraphics();
        // Gives paint a clip equal to the image bounds, since code that reads getClipBounds would
        // otherwise see no clip.
        g2d.setClip(0, 0, bi.getWidth(), bi.getHeight());
        setupQualityGraphics(g2d);

        // invokeAndWait throws an Error when called on the event dispatch thread, so on that
        // thread the component is painted directly.
        if (SwingUtilities.isEventDispatchThread())
            item.paint(g2d);
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(() -> {
                    item.paint(g2d);
                });
            }
            catch (InterruptedException e)
            {
                Log.get().error("Error waiting for component to paint.", e);
            }
            catch (InvocationTargetException e)
            {
                Log.get().error("Error calling for component to paint.", e);
            }
        }
        g2d.dispose();

        return bi;
    }

    /**
     * Checks the name against the suffixes ImageIO can write, so a format that ImageIO can only
     * read returns false. endsWith is case-sensitive.
     */
    public static boolean isImageFileName(String strFileName)
    {
        for (String suffix : ImageIO.getWriterFileSuffixes())
            if (strFileName.endsWith("." + suffix))
                return true;

        return false;
    }


    /**
     * Frame for browsing, zooming and saving the images passed to showImage.
     */
    static class ImageFrame extends JFrame implements ActionListener, ChangeListener, WindowListener
    {
        /**
         * Created at declaration so it exists before the constructor's updateZoomLevel call uses
         * it.
         */
        ImagePane m_ImagePane = new ImagePane();
        /**
         * Images in the order they were added; the image slider's value is an index into this
         * list.
         */
        ArrayList<ImageHolder> m_alAllImages;
        JSlider m_sliderImageSelector;
        JLabel m_labSliderPosition;

        JButton m_btnSave;
        JButton m_btnClearAll;

        JSlider m_slideZoom;
        JLabel m_labZoomLevel;

        ImageFrame()
        {
            m_alAllImages = new ArrayList<ImageHolder>();
            m_sliderImageSelector = new JSlider(JSlider.HORIZONTAL);
            m_labSliderPosition = new JLabel();
            m_btnSave = new JButton("Save as");
            m_btnClearAll = new JButton("Clear all");
            // Horizontal orientation (0), range 10 to 200 percent, starting at 80 percent.
            m_slideZoom = new JSlider(0, 10, 200, 80);
            m_labZoomLevel = new JLabel();

            Container c = getContentPane();
            c.setLayout(new BorderLayout());

            JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
            c.add(toolbar, BorderLayout.NORTH);

            // ImagePane's preferred size is set to the zoomed image size in prePaint, so these
            // scroll bars follow the zoom.
            c.add(new JScrollPane(m_ImagePane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.CENTER);

            SpringUtilities.setSize(m_sliderImageSelector, 200, 25);
            SpringUtilities.setSize(m_labSliderPosition, 50, 25);
            SpringUtilities.setSize(m_labZoomLevel, 100, 25);
            SpringUtilities.setSize(m_slideZoom, 200, 25);
            toolbar.add(m_sliderImageSelector);
            toolbar.add(m_labSliderPosition);
            toolbar.add(m_btnClearAll);
            toolbar.add(m_btnSave);
            toolbar.add(m_slideZoom);
            toolbar.add(m_labZoomLevel);

            m_btnClearAll.addActionListener(this);
            m_btnSave.addActionListener(this);
            m_sliderImageSelector.addChangeListener(this);
            m_slideZoom.addChangeListener(this);
            addWindowListener(this);

            // Dispose on close so windowClosed fires and a new frame is created next time
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            // With no images yet, this only sets the label to "Zoom: 80%"; prePaint finds no
            // current image.
            updateZoomLevel();
            setSize(1024, 768);
            setVisible(true);
        }

        private void updateZoomLevel()
        {
            m_labZoomLevel.setText("Zoom: " + m_slideZoom.getValue() + "%");
            m_ImagePane.updateImage();
        }

        /**
         * The slider maximum is the list size, not size-1, so the slider can rest one past the
         * last image, where getCurrentImage returns null. Example: after three adds the range is
         * 0..3 and the value is 2. The explicit stateChanged(null) refreshes the view even when
         * setValue fires nothing: after clearAllImages the value is already 0, and adding one
         * image sets it to 0 again.
         */
        void addImage(String name, BufferedImage bi)
        {
            m_alAllImages.add(new ImageHolder(name, bi));

            m_sliderImageSelector.setMinimum(0);
            m_sliderImageSelector.setMaximum(m_alAllImages.size());
            m_sliderImageSelector.setValue(m_alAllImages.size() - 1);
            stateChanged(null);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (m_btnSave == e.getSource())
                saveCurrentImage();
            else if (m_btnClearAll == e.getSource())
                clearAllImages();
        }

        /**
         * Lowering the maximum to 0 pulls the slider value to 0. With the buffer nulled and no
         * images, prePaint returns false and paint draws nothing.
         */
        private void clearAllImages()
        {
            m_alAllImages.clear();
            m_sliderImageSelector.setMaximum(0);
            m_sliderImageSelector.setMinimum(0);
            m_labSliderPosition.setText("N/A");
            m_ImagePane.m_biBuffered = null;
            m_ImagePane.updateImage();
        }

        /**
         * Does nothing without a current image. The chooser is offered the image's name and a png
         * extension, the file is always PNG-encoded, and a write failure is shown in an error
         * dialog.
         */
        private void saveCurrentImage()
        {
            if (getCurrentImage() == null)
                return;

            BKINFileChooser chooser = new BKINFileChooser();
            if (chooser.doSaveDialog(this, "png", getCurrentImage().m_strName))
            {
                File writeTo = chooser.getSelectedFile();
                try
                {
                    ImageIO.write(getCurrentImage().m_bi, "png", writeTo);
                }
                catch (IOException ex)
                {
                    ResourceStrings.showErrorMsg(this, "Error saving: " + ex);
                }
            }
        }

        /**
         * Returns null when the list is empty or the slider sits at the extra position one past
         * the last index.
         */
        ImageHolder getCurrentImage()
        {
            if (m_alAllImages == null || m_sliderImageSelector == null || m_alAllImages.isEmpty() || m_sliderImageSelector.getValue() >= m_alAllImages.size())
                return null;

            int idx = m_sliderImageSelector.getValue();
            return m_alAllImages.get(idx);
        }

        /**
         * A null event comes from addImage and is handled like a move of the image slider. Because
         * of the early return, zoom changes are also ignored while no image is selected.
         */
        @Override
        public void stateChanged(ChangeEvent e)
        {
            if (getCurrentImage() == null)
                return;

            if ((e != null && e.getSource() == m_sliderImageSelector) || e == null)
            {
                setTitle(getCurrentImage().m_strName);
                m_labSliderPosition.setText(Integer.toString(m_sliderImageSelector.getValue()));
                m_ImagePane.updateImage();
            }
            else if (e.getSource() == m_slideZoom)
                updateZoomLevel();
        }

        /**
         * Caches the current image, scaled to the zoom level, in m_biBuffered; paint draws that
         * buffer instead of rescaling on every repaint.
         */
        class ImagePane extends JPanel implements MouseWheelListener
        {
            BufferedImage m_biBuffered = null;

            ImagePane()
            {
                addMouseWheelListener(this);
            }

            @Override
            public void paint(Graphics g)
            {
                super.paint(g);

                // When nothing is cached yet, paint tries to build the buffer itself and draws
                // nothing if there is no current image.
                if (m_biBuffered == null && !prePaint())
                    return;

                g.drawImage(m_biBuffered, 0, 0, null);
            }

            /**
             * A negative rotation (wheel up) zooms in by 5 points; any other value, including 0,
             * zooms out. Example: at 80, one notch up gives 85. At 195 a notch up gives 200, which
             * is not below the maximum and is ignored, so the wheel alone stays within 15..195.
             */
            @Override
            public void mouseWheelMoved(MouseWheelEvent e)
            {
                int currZoom = m_slideZoom.getValue();
                if (e.getWheelRotation() < 0)
                    currZoom += 5;
                else
                    currZoom -= 5;

                //Only apply when strictly inside the slider's range
                if (currZoom < m_slideZoom.getMaximum()
                && currZoom > m_slideZoom.getMinimum())
                {
                    m_slideZoom.setValue(currZoom);
                    updateZoomLevel();
                }
            }

            /**
             * Rebuilds the cached buffer before repainting, so a new selection or zoom level is
             * visible right away.
             */
            void updateImage()
            {
                prePaint();
                repaint();
            }

            /**
             * Scales both sides by zoom/100, rounding; for example a 640x480 image at 80 percent
             * gives 512x384. While the zoom slider is being dragged, a fast drawImage into an RGB
             * buffer keeps up with the motion. The drag's final change event has valueIsAdjusting
             * false, so the image is then resampled with ResampleOp for better quality.
             */
            private boolean prePaint()
            {
                if (getCurrentImage() == null)
                    return false;

                ImageHolder  imageHolder = getCurrentImage();
                BufferedImage bi = imageHolder.m_bi;

                double scale = m_slideZoom.getValue() / 100.0;
                int width = (int)Math.round(bi.getWidth() * scale);
                int height = (int)Math.round(bi.getHeight() * scale);

                if (!m_slideZoom.getValueIsAdjusting())
                {
                    ResampleOp resampleOp = new ResampleOp(width, height);
                    m_biBuffered = resampleOp.filter(bi, null);
                }
                else
                {
                    m_biBuffered = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = m_biBuffered.createGraphics();
                    g.drawImage(bi, 0, 0, width, height, null);
                    g.dispose();
                }

                // The new preferred size plus revalidate makes the enclosing scroll pane recompute
                // its scroll bars.
                setPreferredSize(new Dimension(width, height));
                revalidate();

                return true;
            }
        }

        /**
         * Pairs an image with the name used for the frame title and as the suggested save name.
         */
        class ImageHolder
        {
            String m_strName;
            BufferedImage m_bi;

            ImageHolder(String name, BufferedImage bi)
            {
                m_strName = name;
                m_bi = bi;
            }
        }

        /**
         * Fires because the frame is disposed on close; clearing the field under the class lock
         * makes the next showImage build a new frame.
         */
        @Override
        public void windowClosed(WindowEvent e)
        {
            synchronized (ImageUtils.class)
            {
                m_ImageFrame = null;
            }
        }


        /**
         * The remaining WindowListener callbacks are required by the interface and have no work to
         * do.
         */
        @Override
        public void windowOpened(WindowEvent e)
        {
        }
        @Override
        public void windowClosing(WindowEvent e)
        {
        }
        @Override
        public void windowIconified(WindowEvent e)
        {
        }
        @Override
        public void windowDeiconified(WindowEvent e)
        {
        }
        @Override
        public void windowActivated(WindowEvent e)
        {
        }
        @Override
        public void windowDeactivated(WindowEvent e)
        {
        }
    }
}
