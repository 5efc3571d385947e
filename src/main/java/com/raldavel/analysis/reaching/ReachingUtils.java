/*
 * Splits trials that hold both an out and a back reach into separate trials, and tells catch
 * trials apart. splitROBData cuts each trial at its first END_OF_REACH and names and numbers each
 * part through the private helpers. It then renumbers the whole list 1..n.
 */
package com.raldavel.analysis.reaching;

import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.exam.ExamEvent;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.Trial;
import com.raldavel.util.collections.BKINArrayList;

import java.util.ArrayList;

public class ReachingUtils 
{
	/**
	 * A catch trial's protocol row has equal start and end targets; the protocol index is 1-based,
	 * hence the minus one before indexing TP_TABLE.
	 */
	public static boolean isCatchTrial(Trial trial) 
	{
		int[] t1= trial.getParameter("TP_TABLE", "Start_Target").getIntData();
		int[] t2= trial.getParameter("TP_TABLE", "End_Target").getIntData();
		int tpIdx= TrialHelper.getTrialProtocolIdx(trial)-1;
		return t1[tpIdx]==t2[tpIdx];
	}

	static BKINArrayList<Trial> splitROBData(ReachingParameters parameters, BKINArrayList<Trial> alTrials)
	{
		if (! parameters.containsBackReach())
			return alTrials;

		BKINArrayList<Trial> splitTrials= new BKINArrayList<Trial>();
		for (Trial trial : alTrials)
		{
			ExamEvent[] eventLst= trial.getExamEvents();
			ArrayList<Integer> endsOfReach= new ArrayList<>(); 
			int splitFrame= -1;
			boolean bAbortFound= false;

			// The first END_OF_REACH sets the cut: its time in seconds times 1000 is used as the
			// frame, e.g. 1.234 s gives 1234. TRIAL_ABORTED ends the scan, so later ends are not
			// counted.
			for (int n=0;n<eventLst.length;++n)
				if (eventLst[n].getLabel().equalsIgnoreCase("END_OF_REACH"))
				{
					endsOfReach.add(n);
					if (endsOfReach.size()==1)
						splitFrame= (int) (eventLst[n].getTime()*1000);
				}
				else
				if (eventLst[n].getLabel().equalsIgnoreCase("TRIAL_ABORTED"))
				{
					bAbortFound= true;
					break;
				}

			// Two ends give an out and a back trial, and one end followed by an abort keeps only
			// the out part. Any other count leaves the trial whole.
			if (endsOfReach.size()==2)
			{
				splitTrials.add(splitBeforeFrame(trial, splitFrame));
				splitTrials.add(splitAfterFrame(trial, splitFrame));
			}
			else
			if (endsOfReach.size()==1 && bAbortFound)
				splitTrials.add(splitBeforeFrame(trial, splitFrame));
			else
				splitTrials.add(trial);
		}
		
		// we just messed with the trial numbers ... renumber them
		for (int n=0;n<splitTrials.size();++n)
			new TrialHelper(splitTrials.get(n)).setOrderInExam(n+1);
		return splitTrials;
	}

	private static Trial splitAfterFrame(Trial trial, int frame)
	{
		Trial subTrial= trial.getSubTrial(frame, trial.getFrameCount());
		TrialHelper th= new TrialHelper(subTrial);
		// The back part gets the protocol index plus 8 and an odd order, while the out part gets
		// an even one.
		th.setTrialProtocol(th.getTrialProtocolIdx()+8);
		th.setOrderInExam(th.getOrderInExam()*2+1);

		subTrial.addParameter("TRIAL", new Parameter("IS_BACK_REACH", 1, ""));
		// Named from its own shifted protocol, so the back part's name differs from the out part's
		// and its trial-level features are stored under it.
		subTrial.setName(trial.getName());
		subTrial.setName(createNewFileName(subTrial));
		return subTrial;
	}

	private static Trial splitBeforeFrame(Trial trial, int frame)
	{
		Trial subTrial= trial.getSubTrial(0, frame);
		subTrial.setName(createNewFileName(trial));
		new TrialHelper(subTrial).setOrderInExam(TrialHelper.getOrderInExam(subTrial)*2);
		return subTrial;
	}

	private static String createNewFileName(Trial trial)
	{
		int block= TrialHelper.getBlockIdx(trial);
		int tp= TrialHelper.getTrialProtocolIdx(trial);
		// With a name starting "03", protocol 5 and block 1, the result is 03_05_01.c3d; a name
		// shorter than two characters throws.
		String setNum= trial.getName().substring(0, 2);
		return String.format(setNum+ "_%02d_%02d.c3d", tp, block);
	}
}
