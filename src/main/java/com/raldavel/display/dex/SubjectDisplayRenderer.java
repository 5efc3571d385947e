/*
 * Provides ScaleInformation from a pixel size given at construction and a fixed physical screen
 * size in metres. It also holds a FrameProvider that replays built test codes.
 */
package com.raldavel.display.dex;

import com.raldavel.display.DexDisplayTestVCodes;
import com.raldavel.display.ExamVCodes;
import com.raldavel.display.ScaleInformation;
import com.raldavel.display.VCodeFrame;

import java.awt.Dimension;
import java.awt.geom.Point2D;

public class SubjectDisplayRenderer implements ScaleInformation
{
    private boolean m_bInvertY = false;
    private Dimension m_ScreenSizePixels;

    // physical screen size in metres, used to derive the pixels-per-metre scale
    private Point2D.Double m_ScreenSizeM = new Point2D.Double(1.038800, 0.584400);
    private FrameRateMonitor m_Monitor = new FrameRateMonitor();

    private FrameProvider m_frames = new TestVCodeProvider();

    SubjectDisplayRenderer(Dimension screenSizePixels)
    {
        m_ScreenSizePixels = screenSizePixels;
    }
    
    /**
     * Returns the test codes from DexDisplayTestVCodes in index order; it loads no images and
     * supplies no textures.
     */
    class TestVCodeProvider implements FrameProvider
    {
        private ExamVCodes m_codes;
        private int m_nCodeIDX = 0;
        
        TestVCodeProvider()
        {
            m_codes = DexDisplayTestVCodes.buildTestCodes();
        }
        @Override
        public VCodeFrame getNextFrame()
        {
            return m_codes.getFrameAtIndex( m_nCodeIDX++ );
        }

        @Override
        public void loadImages()
        {
            
        }
        @Override
        public Object getTexture(int nIDX)
        {
            return null;
        }
    }

    /**
     * Pixels per metre on each axis: 1920 / 1.0388 ≈ 1848.29 and 1080 / 0.5844 ≈ 1848.05.
     */
    @Override
    public Point2D getScale()
    {
        return new Point2D.Double( m_ScreenSizePixels.getWidth() / m_ScreenSizeM.getX(),
                m_ScreenSizePixels.getHeight() / m_ScreenSizeM.getY() );
    }

    @Override
    public Point2D getScreenSizePixels()
    {
        return new Point2D.Double( m_ScreenSizePixels.getWidth(), m_ScreenSizePixels.getHeight() );
    }
}
