/*
 * Shows a full-screen JavaFX window on the first screen and drives a per-frame timer over it. main
 * loads a data file, builds a test set of display codes and an image list into static fields, then
 * launches the application. start builds a scene with a status text and a sub-group whose
 * transforms map model units onto pixels. Each timer tick clears the sub-group, shows the mean
 * frame time and rate, records the tick time and advances the shared frame counter while playing.
 * Key releases step that counter or toggle play, and FXImageProvider loads images sorted by
 * lowercased name and hands them out by negative index.
 */
package com.raldavel.display;

import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.util.Log;
import com.raldavel.util.collections.BKINArrayList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.transform.Transform;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class DexDisplay extends Application implements EventHandler<KeyEvent>
{
  static ExamVCodes m_vcodes;
  static FXImageProvider m_ImageProvider;
  static int m_nFrame = 0;
  static boolean m_bPlay = true;

  public static void main(String[] args) throws Exception
  {
    File fSS = new File("C:\\Users\\operator\\My Documents\\BKIN Dexterit-E Data\\Doe_Jane_100000001\\100000001_2014-10-22_08-34-39.zip");
    // The second assignment replaces the first, so only this archive is passed to loadFile.
    fSS = new File("C:\\Users\\operator\\My Documents\\BKIN Dexterit-E Data\\Doe_Jane_100000001\\100000001_2014-10-22_08-39-59.zip");
    Database.loadFile(fSS);
    // Static fields are filled before launch because launch creates its own instance of this class
    // and blocks until the application exits.
    m_vcodes  = DexDisplayTestVCodes.buildTestCodes();
    m_ImageProvider = new FXImageProvider(new File(DexDisplay.class.getResource("/com/raldavel/resources/images").toURI()));
    launch(args);
  }

  public void start(Stage primaryStage) 
  {
    // The stage is sized to the full bounds of the first screen in the list, not its visual
    // bounds.
    Screen s = Screen.getScreens().get(0);
    Rectangle2D bounds = s.getBounds();
    
    Group group = new Group();
    final Group subGroup = new Group();
    Scene scene = new Scene(group, bounds.getWidth(), bounds.getHeight(), Color.BLACK);
    scene.setOnKeyReleased(this);
    
    primaryStage.setX(s.getBounds().getMinX());
    primaryStage.setY(s.getBounds().getMinY());
    primaryStage.setWidth(s.getBounds().getWidth());
    primaryStage.setHeight(s.getBounds().getHeight());
    primaryStage.setScene(scene);
    
    primaryStage.setMaximized(true);

    final Text text = new Text(5, 10, "");
    text.setFill(Color.WHITE);
    group.getChildren().add(text);
    group.getChildren().add(subGroup);
    // Must come after the add above: setupTransform reads the scene through the sub-group, and the
    // sub-group has no scene until it is attached to the root.
    setupTransform(subGroup);
    
    primaryStage.setFullScreenExitKeyCombination(new KeyCharacterCombination("e"));
    primaryStage.setFullScreen(true);
    primaryStage.show();
    
    new FPSAnimationTimer()
    {
      @Override
      public void handle(long now)
      {
        // Clearing on each tick means the sub-group holds only what is added during that tick. The
        // mean is read before super.handle records this tick's time, so the text lags one tick
        // behind.
        subGroup.getChildren().clear();
        double[] durationAndFPS = getMeanFrameTimeAndFPS();
        text.setText(String.format("Frame time=%.1fms, FPS=%.1f", durationAndFPS[0], durationAndFPS[1]));
        super.handle(now);  
        // The counter advances once per tick only while playing; the arrow keys still move it when
        // paused.
        if (m_bPlay)
          m_nFrame++;
      }
    }.start();

  };

  /**
   * Transforms in the list apply last-first, so a point is scaled by height/0.6 with y flipped and
   * then shifted to bottom-centre. On a 1080-pixel-high scene one unit is 1800 pixels, so (0.1,
   * 0.3) lands 180 pixels right of centre at y 540, and model y 0.6 reaches the top edge.
   */
  void setupTransform(Group group)
  {
    Scene scene = group.getScene();

    group.setDepthTest(DepthTest.ENABLE);
    group.getTransforms().add(Transform.translate(scene.getWidth() / 2, scene.getHeight()));
    group.getTransforms().add(Transform.scale(scene.getHeight() / 0.6, -scene.getHeight() / 0.6));
  }
  
  @Override
  public void handle(KeyEvent event)
  {
    // Any key other than the three below falls through the switch. LEFT has no lower bound, so the
    // counter can go below zero.
    switch (event.getCode())
    {
    case RIGHT:
      m_nFrame++;   
      break;
    case LEFT:
      m_nFrame--;   
      break;
    case SPACE:
      m_bPlay = !m_bPlay;
      break;
    }
  }

  /**
   * Keeps up to 60 tick times in milliseconds; the index starts at -1 so the pre-increment writes
   * slot 0 first.
   */
  class FPSAnimationTimer extends AnimationTimer
  {
    private final double frameTimes[] = new double[60];
    private int frameTimeIndex = -1;

    @Override
    public void handle(long now)
    {
      // now is in nanoseconds, so dividing by 1e6 gives milliseconds.
      frameTimes[++frameTimeIndex] = (double)now / 1e6d;
      if (frameTimeIndex == frameTimes.length-1)
      {
        double min = Double.MAX_VALUE;
        double max = Double.MIN_VALUE;
        double total = 0;
        double c = 0;
        // Covers slots 1 to 59, so all 59 intervals are counted. The first printed value is a
        // mean interval in ms.
        for (int n=1;n<=frameTimeIndex;n++)
        {
          double deltaMs = frameTimes[n]-frameTimes[n-1];
          if (max < deltaMs) max = deltaMs;
          if (min > deltaMs) min = deltaMs;
          total+=deltaMs;
          c++;
        }
        System.out.printf("Mean FPS=%.1fms, max=%.1fms, min=%.1fms\n", total / c, max, min);
        // Resetting to -1 restarts writes at slot 0, leaving the previous cycle's times in later
        // slots until they are overwritten.
        frameTimeIndex = -1;
      }
    }
    double[] getMeanFrameTimeAndFPS()
    {
      double total = 0;
      int c = 0;
      for (int n=1;n<frameTimes.length;n++)
      {
        // Once a new cycle starts, the newest written slot is followed by an older time from the
        // last cycle; that pair runs backwards and is skipped, so the seam is not counted. Before
        // any tick all slots are 0, giving a mean of 0 and a rate of infinity.
        if (frameTimes[n]<frameTimes[n-1])
          continue;
        double deltaMs = frameTimes[n]-frameTimes[n-1];
        total+=deltaMs;
        c++;
      }
      // With 59 intervals summing to 983 ms this gives about 16.7 ms and 60.0 FPS.
      return (new double[] { total / c, ((double)c) / total * 1000d });
    }
  }
  public static class FXImageProvider
  {
    ArrayList<Image> m_alImages = new BKINArrayList<Image>();
    FXImageProvider(File folder)
    {
      // A TreeMap keyed on the lowercased name gives a sorted load order; names differing only in
      // case share a key and the later listed file wins. The extension test is case-sensitive, so
      // only lowercase extensions pass.
      TreeMap<String,File> map = new TreeMap<String,File>();
      for (File f : folder.listFiles())
      {
        String name = f.getName();
        if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".bmp"))
          map.put(name.toLowerCase(), f);
      }
      for (File f : map.values())
      {
        try
        {
          // false loads synchronously; a file that fails is logged and skipped, which moves every
          // later image down one index.
          m_alImages.add(new Image(f.toURI().toURL().toString(), false));
        }
        catch (Exception ex)
        {
          Log.get().error("Error reading image file", ex);
        }
      }
    }
    FXImageProvider(DBFile dbFile)
    {
      ArrayList<String> rawFiles = dbFile.listRawDataFiles();
      ArrayList<String> imageFiles = new ArrayList<String>();
      for (String name : rawFiles)
      {
        if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".bmp"))
          imageFiles.add(name.toLowerCase());
      }
      // Names are lowercased before sorting and are read back under the lowercased name.
      Collections.sort(imageFiles);
      for (String name : imageFiles)
      {
        try
        {
          byte[] data = dbFile.readRawDataFile(name, true);
          ByteArrayInputStream in = new ByteArrayInputStream(data);
          m_alImages.add(new Image(in));
        }
        catch (Exception ex)
        {
          Log.get().error("Error reading image file", ex);
        }
      }
      try
      {
        // Errors on close are ignored, so the images already loaded are kept.
        dbFile.closeReadingFile();
      }
      catch (Exception ex){}
    }

    public Image getImage(int nIDX)
    {
      nIDX = -nIDX-1; // image indices are negative: -1 is the first image
      // 0 and any positive value map below zero and give null, as does -(size+1) or lower; with
      // three images, -3 maps to slot 2.
      if (nIDX >= 0 && nIDX < m_alImages.size())
        return m_alImages.get(nIDX);
      return null;
    }
  }
}
