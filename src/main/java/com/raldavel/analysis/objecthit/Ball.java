package com.raldavel.analysis.objecthit;

import com.raldavel.exam.Trial;

import java.awt.geom.Rectangle2D;

class Ball
{
	boolean bDistractor;
	int channel;
	int startFrame;
	int endFrame;
	int nOrder;
	boolean bContacted = false;
	int nBin;
	private boolean bScored;

	String strChannelX;
	String strChannelY;
	int[] lstTargetHits = {0,0};
	int[] lstDistractorHits = {0,0};

	// positional data:
	double enterPosX, enterPosY;
	double exitPosX, exitPosY;
	double prevExitPosX, prevExitPosY;
	int nFirstContactFrame = -1;

	/**
	 * The supplement code packs the object type in bit 0 (1 = target, 0 = distractor) and the
	 * channel in bits 1-4 (0-15). For example, code 7 gives a target on channel 3.
	 */
	Ball (int supplement_code, int startFrame, Trial trial)
	{
		// Even/odd: 0=distractor, 1=target
		bDistractor = (supplement_code & 1) != 1;

		// >>1 to shift right, & 15 to grab just the 4 bits that correspond to the channel:
		channel = (supplement_code >> 1) & 15;

		strChannelX =  "CH" + channel + "_x";
		strChannelY =  "CH" + channel + "_y";
		this.startFrame = startFrame;

		// Get the channel data:
		double xpath[] = trial.getKinematics (strChannelX).getValues ();
		double ypath[] = trial.getKinematics (strChannelY).getValues ();
		enterPosX = xpath[startFrame];
		enterPosY = ypath[startFrame];
		int nEnd = xpath.length;

		// Parse through until the ball exits:
		int n;
		// Scans forward until the first -1000 sample or the end of the path. endFrame is the last
		// frame before that, so it is never less than startFrame.
		for (n = startFrame + 1; n < nEnd && xpath[n] != -1000; n++);
		endFrame = n - 1;
		exitPosX = xpath[endFrame];
		exitPosY = ypath[endFrame];
		// The frame before the exit is kept so that calculateIfTargetScored can extend the last
		// two positions into a line. This needs endFrame >= 1.
		prevExitPosX = xpath[endFrame - 1];
		prevExitPosY = ypath[endFrame - 1];
	}

	// call this when you want the extents of the ball to be different
	void adjustEndPosition (int endFrame, Trial trial)
	{
		this.endFrame = endFrame;

		// Get the channel data:
		double xpath[] = trial.getKinematics (strChannelX).getValues ();
		double ypath[] = trial.getKinematics (strChannelY).getValues ();

		//set new exit position:
		exitPosX = xpath[endFrame];
		exitPosY = ypath[endFrame];
		prevExitPosX = xpath[endFrame - 1];
		prevExitPosY = ypath[endFrame - 1];
	}

	void setOrder (int order)
	{
		nOrder = order;
	}

	void setBin (int bin)
	{
		nBin = bin;
	}

	/**
	 * Only the first contact counts. Later contacts, even by the other paddle, are ignored, so at
	 * most one hit flag is ever set. nPaddle must be 0 or 1.
	 */
	void contacted (int nPaddle, int nFrame)
	{
		if (bContacted)
			return;

		bContacted = true;
		nFirstContactFrame = nFrame;

		if (bDistractor)
			lstDistractorHits [nPaddle] = 1;
		else
			lstTargetHits [nPaddle] = 1;
	}

	boolean didTargetScore ()
	{
		return bScored;
	}

	void determineIfTargetScored (Rectangle2D.Double bounds)
	{
		bScored = calculateIfTargetScored (bounds);
	}
	
	/*
	 * if a target was not hit, it cannot have scored
	 * if the target was hit, it scored if it was moving up when it left, or otherwise
	 * 	if, continuing on the trajectory of its last two positions, it would
	 * 	pass above the bottom of the bounds
	 */
	private boolean calculateIfTargetScored (Rectangle2D.Double bounds)
	{
		// if the target was not contacted by either paddle
		if (lstTargetHits[0] == 0 && lstTargetHits[1] == 0)
			return false;

		// A y that is unchanged or increasing over the last two frames counts as scored, without
		// checking the bounds.
		if (prevExitPosY <= exitPosY)
			return true;
		
		// streaks can cause exit X and prevExit X to be the same, if this is vertical...
		//    :. will never score
		if (exitPosX == prevExitPosX)
			return false;

		// Example: prev (0, 10) and exit (1, 8) give slope -2 and intercept 10. If
		// bounds.getMaxX() is 5, y there is 0, so a bounds min Y of 0 means no score.
		double slope =  (exitPosY - prevExitPosY) / (exitPosX - prevExitPosX);
		double intercept = exitPosY - (slope * exitPosX);
		if (slope < 0 && ((slope * bounds.getMaxX()) + intercept) <= bounds.getMinY())  
			return false;
		if (slope > 0 && ((slope * bounds.getMinX()) + intercept) <= bounds.getMinY())
			return false;
		
		return true;
	}

	boolean distractorWasHit ()
	{
		return lstDistractorHits [0] != 0 || lstDistractorHits [1] != 0;
	}

	int getContactHand ()
	{
		// Hit both - display as right:
		if ((lstDistractorHits [1] != 0 || lstTargetHits [1] != 0))
			return 1;

		// single left
		if ((lstDistractorHits [0] != 0 || lstTargetHits [0] != 0))
			return 0;

		// haven't hit yet, or miss
		return -1;
	}

	public String toString ()
	{
		return (bDistractor ? "Distractor: " : "Target: ") + (bContacted ? "Hit" : "Missed");
	}
}
