/*
 * Contract for a source that hands out VCodeFrames one at a time, can preload images and, through
 * TextureProvider, supplies textures.
 */
package com.raldavel.display.dex;

import com.raldavel.display.TextureProvider;
import com.raldavel.display.VCodeFrame;

public interface FrameProvider extends TextureProvider
{
    VCodeFrame getNextFrame();
    void loadImages();
}
