/*
 * Fills a screen with 1500 randomly coloured ellipses, rectangles and triangles that drift, bounce
 * off the screen edges and spin, and shows a frame-timing readout. start builds a DrawObjects set
 * whose Group becomes the scene root, then starts an FPSAnimationTimer subclass. On every frame
 * moveAll clears the group and re-adds each shape at its new position, the text is re-added on
 * top, and the base handle records the frame's timestamp.
 */
package com.raldavel.display.dex;

import java.util.ArrayList;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.CacheHint;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class DexDisplayFX extends Application {
	/**
	 * Number of shapes DrawObjects creates; with five shape kinds taken in turn, each kind gets
	 * 300.
	 */
	static int knOBJECTS         = 1500;
	static int knTEXT            = 5;
	
	public void start(Stage primaryStage) {

		// Index 1 needs at least two screens. With only one, the primary screen is used.
		Screen s = Screen.getScreens().size() > 1 ? Screen.getScreens().get(1) : Screen.getPrimary();
		Rectangle2D bounds = s.getBounds();
		// This Rectangle is never added to the scene; its width and height only mark the area the
		// shapes bounce within.
		final DrawObjects objects = new DrawObjects (new Rectangle (
				bounds.getWidth(),
				bounds.getHeight()));

		Scene scene = new Scene(objects.asGroup(), bounds.getWidth(), bounds.getHeight(),
				Color.BLACK);
		primaryStage.setX(s.getBounds().getMinX());
		primaryStage.setY(s.getBounds().getMinY());
		primaryStage.setWidth(s.getBounds().getWidth());
		primaryStage.setHeight(s.getBounds().getHeight());
		primaryStage.setScene(scene);
		primaryStage.setMaximized(true);
		final Text text = new Text (5,10,"");
		text.setFill(Color.WHITE);
		 objects.asGroup().getChildren().add(text);
		
		// Pressing "e" with no modifier leaves full-screen mode.
		primaryStage.setFullScreenExitKeyCombination(
				new KeyCharacterCombination("e", new KeyCombination.Modifier[0]));
		primaryStage.setFullScreen(true);
		primaryStage.show();
		new FPSAnimationTimer () {
			@Override
			public void handle(long now) { 
				// moveAll empties the group, so the text must be added again afterwards; adding it
				// last draws it above every shape.
				objects.moveAll();
				text.setText (String.format("FPS=%.2f",getMeanFPS()));
				objects.asGroup().getChildren().add(text);
				super.handle(now);
			} 		  
		}.start();
	}
	
	public static void main(String[] args) {
		launch(args);
	}
	
	/**
	 * A class designed to track the time of ongoing frames
	 *
	 */
	class FPSAnimationTimer extends AnimationTimer {
		/**
		 * Timestamps in milliseconds of the last 60 frames.
		 */
		private final double[] frameTimes = new double[60];
		private int frameTimeIndex = -1;

		public void handle(long now) {
			// Pre-increment makes the first frame write index 0; after index 59 is filled the
			// summary prints and the index resets to -1, so the next frame overwrites index 0.
			frameTimes[++frameTimeIndex] = now/1000000.0;
			if (frameTimeIndex == frameTimes.length -1 ) {
				// Summarise the intervals between the recorded frames
				double min = Double.MAX_VALUE, max = Double.MIN_VALUE,
						total = 0;
				double deltaMs, c=0;
				// Walks the 59 intervals between the 60 stored timestamps.
				for (int n=1; n <= frameTimeIndex; n++) 
				{
					deltaMs = frameTimes[n]-frameTimes[n-1];
					if (max < deltaMs) max = deltaMs;
					if (min > deltaMs) min = deltaMs;
					total += deltaMs;
					++c;
				}
				System.out.printf("Mean FPS=%.1fms, max=%.1fms, min=%.1fms\n", 
						total/c, max, min);
				frameTimeIndex = -1;
			}
		}

		double getMeanFPS () {
			double total = 0;
			int c=0;
			double deltaMs;
			// Mid-cycle the array holds new timestamps before older ones, e.g. after writing index
			// 4, frameTimes[5] is from the previous cycle, so that one negative interval is
			// skipped; the result is the mean milliseconds per frame.
			for (int n=1; n < frameTimes.length; n++) 
			{
				deltaMs = frameTimes[n]-frameTimes[n-1];
				if (deltaMs < 0)
					continue;
				total += deltaMs;
				++c;
			}	
			return total/c;
		}
	}
	
	abstract class DrawObject {
		double m_DirX;
		double m_DirY;
		double m_Velocity;
		double m_Theta;
		double m_ThetaVelocity;
		Point2D m_Loc;
		Rectangle m_bounds;
		
		DrawObject(Rectangle bounds) {
			m_bounds = bounds;
			// Each direction component is in [-1, 1) and speed in [3.5, 4), so one step moves at
			// most about 4 pixels per axis.
			m_DirX = Math.random()*2-1;  
			m_DirY = Math.random()*2-1;  
			m_Velocity = Math.random() * 0.5 + 3.5;
			m_Theta=Math.random();
			m_ThetaVelocity=Math.random();
			m_Loc = new Point2D(bounds.getWidth()*Math.random(),bounds.getHeight()*Math.random());
		}
		void move (Group group) {
			m_Loc = new Point2D(m_Loc.getX()+m_DirX*m_Velocity,m_Loc.getY()+m_DirY*m_Velocity);

			// A shape may overshoot an edge by one step: x at 1918 with step 3.8 and width 1920
			// reaches 1921.8, flips DirX, and comes back next frame.
			if (m_Loc.getX() >= m_bounds.getWidth() || m_Loc.getX() <= 0) {
				m_DirX = -m_DirX; 	
				m_ThetaVelocity = -m_ThetaVelocity; 
			}
			if (m_Loc.getY() >= m_bounds.getHeight() || m_Loc.getY() <= 0) {
				m_DirY = -m_DirY; 
				m_ThetaVelocity = -m_ThetaVelocity;
			}
			m_Theta+=m_ThetaVelocity;
			if (m_Theta >= 360)
				m_Theta -= 360;
		}
	}
	
	class DrawObjects {
		ArrayList<DrawObject> drawObjs = new ArrayList<DrawObject> ();
		Group m_group;
		DrawObjects (Rectangle bounds) {
			ArrayList<Node> allNodes = new ArrayList<Node>();
			// n % 5 chooses the kind: two ellipse sizes, two rectangle sizes, then a triangle.
			int shapeCount = 5;
			for (int n=0; n< knOBJECTS; ++n) {
				// Each channel lies between 0.25 and just under 1.0.
				double r = (Math.random()*192+64)/256.0;
				double g = (Math.random()*192+64)/256.0;
				double b = (Math.random()*192+64)/256.0;
				Color c = Color.color(r, g, b);
				Object o = null;
				if (n%shapeCount == 0) {
					o = new Ellipse(0, 0, 10, 20);
					((Ellipse)o).setFill(c);			
				}
				else if (n%shapeCount == 1) {
					o = new Ellipse(0, 0, 5, 20);
					((Ellipse)o).setFill(c);			
				}
				else if (n%shapeCount == 2) {
					o = new Rectangle(60,10, c);
				}
				else if (n%shapeCount == 3) 
					o = new Rectangle (40, 20, c);  
				else if (n%shapeCount == 4) {
					Polygon p = new Polygon (0,10,10,-5,-10,-5);
					p.setFill(c);
					o=p;
				}
				allNodes.add((Node)o);
				// Every shape kind, not only rectangles, is moved through a DrawRect.
				drawObjs.add (new DrawRect ((Node) o, bounds));
				}
				m_group = new Group(allNodes);
			
		}
		Group asGroup () {
			return m_group;
		}
		
		void moveAll () {
			m_group.getChildren().clear();
			for (DrawObject ob : drawObjs) {
				ob.move(m_group);
			}
		}
	}
	
	class DrawRect extends DrawObject {
		Node m_shape;
		DrawRect (Node s, Rectangle bounds) {
			super (bounds);
			m_shape = s;
			m_shape.setCacheHint (CacheHint.QUALITY);
		}
		void move (Group group) {

			super.move(group);
			// Shapes are built around the origin, so the translation alone places them at m_Loc.
			m_shape.setTranslateX(m_Loc.getX());
			m_shape.setTranslateY(m_Loc.getY());
			m_shape.setRotate(m_Theta);
 			group.getChildren().add(m_shape);
		}
	}
}
