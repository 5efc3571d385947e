/*
 * Animates thousands of randomly coloured shapes full-screen with AWT and reports frame timing on
 * screen. The constructor builds the objects, creates a two-buffer strategy and then starts
 * UpdateThread, which renders and flips pages until the volatile stop flag is set. Every frame,
 * each DrawObject moves, bounces off the screen edges, spins and draws itself under its own
 * transform. A mouse click sets the stop flag, waits for the render thread to end, then disposes
 * the window.
 */
package com.raldavel.display.dex;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferStrategy;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;

public class DexDisplayJ2D extends Window implements MouseListener
{
    /**
     * Finds the JDK-internal SwingUtilities3 class by reflection and calls its static
     * setVsyncRequested(Container, boolean). Any failure, such as the class being absent or access
     * being refused, is only printed as a warning, so startup continues without vsync.
     */
    static void setVsyncRequested(Window window, boolean vsyncRequested)
    {
        try
        {
            Class<?> swingUtilitiesClass = Class.forName("com.sun.java.swing.SwingUtilities3");
            Method setVsyncMethod = swingUtilitiesClass.getMethod("setVsyncRequested", Container.class, boolean.class);
            setVsyncMethod.invoke(swingUtilitiesClass, window, vsyncRequested);
        }
        catch (Throwable ignore)
        {
            System.err.println("Warning: Error while requesting vsync: " + ignore);
        }
    }

    /**
     * Opens the display on the first screen device. The render thread is not a daemon, so it keeps
     * the program running after main returns. Exceptions from the constructor, such as
     * AWTException, are only printed.
     */
    public static void main( String[] args )
    {      
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gd = ge.getScreenDevices();
        try
        {
            new DexDisplayJ2D(gd[0].getDefaultConfiguration());
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Number of random shapes DrawObjects creates; knTEXT is how many text objects addText
     * creates, so with 0 no text is added.
     */
    static int knOBJECTS = 2000;
    static int knTEXT = 0;
    
    /**
     * Built in the constructor and then drawn, and so moved, by the render thread on every frame.
     */
    DrawObjects m_Objects;
    
    BufferStrategy m_strategy;
    /**
     * Written by the mouse handler on the event thread and read once per frame by the render loop;
     * volatile makes that write visible to it.
     */
    volatile boolean m_bStop = false;
    UpdateThread m_thUpdate;
    
    GraphicsConfiguration m_gc;
    
    /**
     * The window is made full-screen before anything is drawn, and the buffer strategy is stored
     * before UpdateThread is constructed, because that thread starts itself and reads m_strategy
     * at once.
     */
    DexDisplayJ2D(GraphicsConfiguration gc) throws AWTException
    {
        super(null,gc);
        m_gc = gc;
        
        setVsyncRequested(this,true);
        
        Rectangle r = gc.getBounds();
        
        setBackground( Color.BLACK );
        setBounds( gc.getBounds() );
        setVisible( true );
        gc.getDevice().setFullScreenWindow(this);
        
        m_Objects = new DrawObjects(r);
        addText(m_Objects,r);
        // Full-height bar 5 px wide that moves only sideways: direction (1, 0) at velocity 20
        // moves it 20 px right per frame, with no spin, starting from the origin. It is added
        // last, so it paints over everything else.
        DrawObject ob = new DrawShape(new Rectangle(0,0,5,r.height),Color.WHITE,r);
        ob.initObject(20.0,1.0,0.0,0.0,0.0,new Point2D.Double(0.0,0.0) );
        m_Objects.drawObjs.add( ob );
      
        // Needs the window to be displayable, which setVisible above makes it.
        createBufferStrategy(2);
        m_strategy = getBufferStrategy();
        m_thUpdate = new UpdateThread();
        
        // Registered after the render thread is already running, so a click that arrives before
        // this line does not stop it.
        addMouseListener(this);
    }

    /**
     * The join comes before dispose so that the render loop has left its frame and stopped using
     * the buffer strategy before the window's resources are released. Exceptions from join are
     * ignored.
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
        m_bStop = true;
        try
        {
            m_thUpdate.join();
        }
        catch( Exception ex )
        {
            
        }
        setVisible( false );
        dispose();
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }
    
        /**
         * Its constructor makes it a non-daemon thread at maximum priority and starts it, so
         * constructing it is enough to begin rendering.
         */
        class UpdateThread extends Thread
    {
        UpdateThread()
        {
            setDaemon( false );
            setPriority(Thread.MAX_PRIORITY);
            start();
        }

        public void run()
        {
            // Frame period in ms; at 60 Hz this is 16.67. An unknown refresh rate of 0 makes it
            // infinite, and then no frame ever counts as a miss.
            double msPerFrame = 1000.0/m_gc.getDevice().getDisplayMode().getRefreshRate();
            
            long count = 0;
            long prevFrameTime = System.nanoTime();
            FPSRecord record = new FPSRecord();
            LinkedList<Long> llMaxFrameTime = new LinkedList<Long>();
            
            // These bounds are read once and used for the black fill on every frame.
            Rectangle r = null;
            while( r == null )
            {
                r = DexDisplayJ2D.this.getBounds();
                Thread.yield();
            }
            long nStartTime = System.nanoTime();
            long misses = 0;
            // One pass per presented frame; the stop flag is checked only between frames.
            while( !DexDisplayJ2D.this.m_bStop )
            {
                record.startTimer();
                // BufferStrategy render loop: it redraws while the contents were restored or lost,
                // and breaks only after a show whose contents stayed intact. Each retry calls draw
                // again, so objects move again on that retry.
                do
                {
                    Graphics2D g = (Graphics2D)DexDisplayJ2D.this.m_strategy.getDrawGraphics();
                    // Saved before drawing so the overlay can derive its 20 pt font from the
                    // default font.
                    Font defaultFont = g.getFont();
                    
                    g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
                    g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                    g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
                    g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
  
                    g.setColor( Color.BLACK );
                    // Clears the whole back buffer so nothing from the previous page shows
                    // through.
                    g.fillRect( 0, 0, r.width, r.height);
                    DexDisplayJ2D.this.m_Objects.draw(g);
                    
                    // Whole seconds since the loop started; for example, 2.7e9 ns gives 2.
                    long totTime = (System.nanoTime()-nStartTime)/1000000000L;
                    double avg = record.getAvg();
                    g.setFont( defaultFont.deriveFont(20.0f) );
                    g.setColor( Color.WHITE );
                    // The figures come from earlier frames: the draw average over 60 slots, and
                    // the largest of up to 100 recent inter-frame times.
                    g.drawString("Draw avg: " + (int)avg + "ms" +
                            ", inter-frame time: " + getMaxInterframeTime(llMaxFrameTime) + "ms" +
                            ", running: " + totTime + "s" +
                            ", frames: " + count +
                            ", misses: " + misses,10,30);
                    g.dispose();
                    
                    if( !DexDisplayJ2D.this.m_strategy.contentsRestored() )
                    {
                        // Recorded before show, so the draw average leaves out the time spent
                        // waiting for the flip.
                        record.endTime();
                        DexDisplayJ2D.this.m_strategy.show();
                        // Whole ms from the previous show to this one; for example, 16.9 ms
                        // becomes 16. The first value also includes the setup before the loop.
                        long interFrameTime = (System.nanoTime()-prevFrameTime)/1000000L;
                        prevFrameTime = System.nanoTime();
                        llMaxFrameTime.add( interFrameTime );
                        // Keeps only the 100 most recent intervals.
                        if( llMaxFrameTime.size() > 100 )
                            llMaxFrameTime.remove(0);
                        // If the contents were lost, the interval is still recorded but the frame
                        // is neither counted nor checked for a miss, and it is drawn again.
                        if( !DexDisplayJ2D.this.m_strategy.contentsLost() )
                        {
                            // At 60 Hz an interval longer than 26.67 ms, that is 27 ms or more,
                            // counts as a miss.
                            if( interFrameTime > msPerFrame+10.0 )
                                misses++;
                            count++;
                            break;
                        }
                    }
                }
                while( true );
            }
            // Leaves full-screen mode once the loop sees the stop flag.
            m_gc.getDevice().setFullScreenWindow(null);
            setVisible( false );
        }
    }
        
        /**
         * Ring buffer of the last 60 draw times in ms, filled by startTimer/endTime pairs.
         */
        class FPSRecord
    {
// number of time steps to keep for the average fps measurement
        double[] time = new double[60];
        int insertAt = 0;
        double start;
        
        void startTimer()
        {
            start = System.nanoTime()/1E6;
        }
        /**
         * Stores the time since startTimer in the current slot; after slot 59 the index wraps to
         * 0.
         */
        double endTime()
        {
            double ret = System.nanoTime()/1E6-start;
            time[insertAt++] = ret;
            if( insertAt == time.length )
                insertAt = 0;
            return ret;
        }
        
        /**
         * Divides by all 60 slots, and slots not yet written hold 0, so 30 frames of 10 ms give 5.
         */
        double getAvg()
        {
            double total = 0;
            for( double d : time )
            {
                total += d;
            }
            return total/(double)time.length;
        }
    }
        
    /**
     * Largest interval in the list, or 0 when the list is empty, as it is on the first frame.
     */
    long getMaxInterframeTime( LinkedList<Long>ll )
    {
        long max = 0;
        for( long time : ll )
        {
            if( time > max)
                max = time;
        }
        return max;
    }
        
    /**
     * An out-of-range font index or any other exception is caught and printed, and the loop stops
     * adding text.
     */
    void addText(DrawObjects obs, Rectangle bounds ) 
    {
        String[] strNames = new String[] {
                "1",
                "2",  
                "3",
                "These are longer instructions",
                "Spinning words",
                "Hello",
                "World",
                "Hello world",
                "lots more",
                "Alex",
                "Sam",
                "Chris",
                "4",
                "5",
                "6",
                "7" };
        
        try
        {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Font[] fonts = ge.getAllFonts();
            for( int n = 0; n < knTEXT; n++ )
            {
                // Each channel is in 64..255: random in [0,1) × 192 + 64 lies in [64,256) and is
                // then truncated, so colours stay visible on black.
                int r = (int)(Math.random()*192.0+64.0);
                int g = (int)(Math.random()*192.0+64.0);
                int b = (int)(Math.random()*192.0+64.0);
                Color c = new Color( r, g, b );
                Font f = fonts[13];
                // Point size in [18, 30).
                f = f.deriveFont((float)(Math.random()*12.0)+18.0f);
                DrawText img = new DrawText(strNames[(int)(Math.random()*strNames.length)],f,c,bounds);
                img.m_Theta = 0.0;
                obs.drawObjs.add(img );
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }
        
    /**
     * Motion and spin state shared by shapes and text. Subclasses draw at their local origin and
     * report the size used as the rotation pivot.
     */
    abstract class DrawObject
    {
        Color m_color;
// random direction
        double m_DirX;
        double m_DirY;
        double m_Velocity;

        double m_Theta;
        double m_ThetaVelocity;
        Point2D.Double m_Loc;
        
        Rectangle m_bounds;
        
        DrawObject(Color c, Rectangle bounds)
        {
            m_color = c;
            m_bounds = bounds;
            // Each component is in [-1, 1) and the vector is not normalised. For example, (0.5,
            // 0.5) at velocity 4 moves 2 px on each axis per frame.
            m_DirX = Math.random()*2.0-1.0;
            m_DirY = Math.random()*2.0-1.0;
            m_Velocity = Math.random()*0.5+3.5;
            m_Theta = Math.random();
            m_ThetaVelocity = Math.random()*Math.PI/256.0;
            m_Loc = new Point2D.Double(bounds.width*Math.random(), bounds.height*Math.random() );
        }
        
        /**
         * Replaces every random value, including the location object itself, which draw then
         * changes in place.
         */
        void initObject(double velocity, double dirX, double dirY, double theta, double thetaVelocity, Point2D.Double loc )
        {
            m_Velocity = velocity;
            m_DirX = dirX;
            m_DirY = dirY;
            m_Theta = theta;
            m_ThetaVelocity = thetaVelocity;
            m_Loc = loc;
        }
    
        /**
         * The bounce test uses only the anchor point, so a shape's body can extend past the right
         * or bottom edge. Each edge reverses that axis and the spin direction.
         */
        void draw(Graphics2D g )
        {
            m_Loc.x += m_DirX*m_Velocity;
            m_Loc.y += m_DirY*m_Velocity;
            // With width 1920, x = 1918 plus 4 gives 1922, so dirX is negated and the object moves
            // back on the next frame.
            if( m_Loc.x >= m_bounds.width || m_Loc.x <= 0.0 )
            {
                m_DirX *= -1.0;
                m_ThetaVelocity *= -1.0;
            }
            if( m_Loc.y >= m_bounds.height || m_Loc.y <= 0.0 )
            {
                m_DirY *= -1.0;
                m_ThetaVelocity *= -1.0;
            }
            m_Theta += m_ThetaVelocity;
            // Theta is wrapped only at the top; with a negative spin it may go below 0, which
            // rotate accepts.
            if( m_Theta >= (Math.PI*2.0) )
            {
                m_Theta -= (Math.PI*2.0);
            }
            AffineTransform entryTransform = g.getTransform();
            AffineTransform at = g.getTransform();
            at.translate( m_Loc.x, m_Loc.y );
            // The pivot is half the size, using integer division: a 40×20 shape turns about (20,
            // 10). Text reports 0×0 until its first draw, so on that frame it turns about its
            // corner.
            Dimension size = getSize();
            at.rotate(m_Theta,size.width/2,size.height/2);
            at.rotate(0.0,size.width/2,size.height/2);
            g.setTransform( at );
            g.setColor( m_color );
            drawImpl( g );
            // The transform is restored afterwards to the one that was present on entry.
            g.setTransform(entryTransform);
        }

        abstract void drawImpl(Graphics2D g2d);

        abstract Dimension getSize();
    }

    /**
     * The five template shapes are single instances shared by all objects made from them.
     */
    class DrawObjects 
    {
        ArrayList<DrawObject> drawObjs = new ArrayList<DrawObject>();
        
        DrawObjects(Rectangle bounds)
        {
            // Triangle with its apex at (10, 0) and its base from (0, 20) to (20, 20).
            Path2D.Double triangle = new Path2D.Double();
            triangle.moveTo(10.0,0.0);
            triangle.lineTo(20.0,20.0);
            triangle.lineTo(0.0,20.0);
            triangle.closePath();
            
            Shape[] shapes = new Shape[]
                    {
                        new Ellipse2D.Double(0,0,40,20),
                        new Ellipse2D.Double(0, 0, 20, 40),
                        new Rectangle2D.Double(0,0,60,10),
                        new Rectangle2D.Double(0,0,20,40),
                        triangle
                    };
            for( int n = 0; n < knOBJECTS; n++ )
            {
                // Chooses each template with equal chance, index 0..4.
                int idx = (int)(Math.random()*shapes.length);
                int r = (int)(Math.random()*192.0+64.0);
                int g = (int)(Math.random()*192.0+64.0);
                int b = (int)(Math.random()*192.0+64.0);
                Color c = new Color( r, g, b );
                drawObjs.add( new DrawShape(shapes[idx],c,bounds));
            }
        }

        /**
         * Draws in insertion order, so later objects paint over earlier ones.
         */
        void draw(Graphics2D g2d) 
        {
            for( DrawObject ob : drawObjs )
                ob.draw(g2d);
        }
        
    }       
    
    class DrawShape extends DrawObject
    {
        Shape m_shape;
        
        DrawShape(Shape s, Color c, Rectangle bounds)
        {
            super(c,bounds);
            m_shape = s;
        }    

        @Override
        void drawImpl(Graphics2D g)
        {
            g.fill( m_shape );
        }

        @Override
        Dimension getSize()
        {
            // Integer bounds of the shape; an ellipse of 40×20 gives 40×20.
            return m_shape.getBounds().getSize();
        }
    }
    
    class DrawText extends DrawObject
    {
        String m_str;
        Font m_font;
        Dimension m_size = null;
        
        DrawText(String str, Font f, Color c,Rectangle bounds)
        {
            super(c,bounds);
            m_str = str;
            m_font = f;
        }
        
        @Override
        void drawImpl(Graphics2D g)
        {
            // Measured on the first draw because font metrics need a Graphics. The size is
            // truncated to whole pixels.
            if( m_size == null )
            {
                FontMetrics fm = g.getFontMetrics( m_font);
                Rectangle2D bounds = fm.getStringBounds(m_str, g);
                m_size = new Dimension((int)bounds.getWidth(),(int)bounds.getHeight());
            }
            g.setFont( m_font );
            // The baseline is at the measured height, so the text sits in the box below y = 0.
            g.drawString(m_str, 0, m_size.height );
        }

        @Override
        Dimension getSize()
        {
            if( m_size == null )
                return new Dimension(0,0);
            return m_size;
        }
    }
}
