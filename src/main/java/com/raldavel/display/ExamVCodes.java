package com.raldavel.display;

import com.raldavel.database.DBFile;
import com.raldavel.util.Log;
import com.raldavel.util.collections.BKINArrayList;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Loads vcode frames from a DBFile's raw data files "vcodes.dat", "vcodes_2.dat", "vcodes_3.dat"
 * and so on, stopping at the first missing name. Each file starts with an int version. Frames from
 * all the files are appended to one list.
 */
public class ExamVCodes
{
	private static final String VCODE_FILE = "vcodes.dat";
	private static final int CLEAR_CODES_ID = 15360;
	
	private BKINArrayList<VCodeFrame> m_alFrames = new BKINArrayList<VCodeFrame>();
	
	/**
	 * A length of 0 means there are no permanent codes, so frames are returned as stored.
	 * Otherwise every lookup builds a merged frame.
	 */
	private PermanentList[] m_PermanentTargetsByID = new PermanentList[0];	//Permanent codes indexed by their ID
	
	private boolean m_bVCodeSuccessfullyRead = false;
	
	public static boolean hasVCodesStored(DBFile dbFile)
	{
		return dbFile.listRawDataFiles().contains(VCODE_FILE);
	}
	
	/**
	 * A null dbFile or a missing vcodes.dat leaves the object empty, and hasVCodes() returns
	 * false.
	 */
	public ExamVCodes(DBFile dbFile)
	{
		if (dbFile == null)
			return;
		
		if (!hasVCodesStored(dbFile))
			return;
		
		try
		{
			
			ArrayList<String> raw_names = dbFile.listRawDataFiles();
			
			// The second file is vcodes_2.dat, so numbering starts at 2.
			int idx = 2;
			String vcode_name = VCODE_FILE;
			while(raw_names.contains(vcode_name))
			{
				byte[] data = dbFile.readRawDataFile(vcode_name, false);
				ByteBuffer bb = ByteBuffer.wrap(data);
				
				int nVersion = bb.getInt();
				
				// The flag follows the last file whose version was read, so an unknown version in
				// a later file clears it even if earlier files were read.
				m_bVCodeSuccessfullyRead = true;
				
				switch(nVersion)
				{
					case 2:
						readVersion2VCodes(bb);
						break;
					case 3:
						readVersion3VCodes(bb);
						break;
					case 4:
						readVersion4VCodes(bb);
						break;
					default:
						m_bVCodeSuccessfullyRead = false;
						Log.get().error("Unknown VCode version " + nVersion + ", unable to read: " + dbFile.getName());
						break;
				}
				vcode_name = String.format("vcodes_%d.dat",idx++);
			}
		}
		catch(Exception ex)
		{
			m_bVCodeSuccessfullyRead = false;
			Log.get().error("Error reading VCodes from " + dbFile.getName(), ex);
		}
	}
	
	public boolean hasVCodes()
	{
		return m_bVCodeSuccessfullyRead;
	}
	
	/**
	 * Returns the frame with the greatest index not above nKinematicFrame. This needs m_alFrames
	 * sorted by getIndex. With indexes 0, 10 and 20, a request for 15 gives loc -3, so -loc-2 = 1
	 * and frame 10 is used. A request below the first frame gives loc -1, which is clamped to 0.
	 */
	public VCodeFrame getFrame(int nKinematicFrame)
	{
		if (m_alFrames.isEmpty())
			return new VCodeFrame(0);
		
		int loc = Collections.binarySearch(m_alFrames, new VCodeFrame(nKinematicFrame), Comparator.comparingInt(VCodeFrame::getIndex));
		
		VCodeFrame curFrame;
		if (loc >= 0)//Actual frame found
			curFrame = m_alFrames.get(loc);
		else
			//Didn't find frame, find the frame that it will fit in
			curFrame = m_alFrames.get(Math.max(0, (-loc) - 2));
		
		if (m_PermanentTargetsByID.length == 0)
			return curFrame;
		else
			return addPermanentTargets(curFrame);
		
	}
	
	/**
	 * Wraps idx around the frame count. An empty list throws ArithmeticException from % 0.
	 */
	public VCodeFrame getFrameAtIndex(int idx)
	{
		VCodeFrame curFrame = m_alFrames.get(idx % m_alFrames.size());

		if (m_PermanentTargetsByID.length == 0)
			return curFrame;
		else
			return addPermanentTargets(curFrame);
	}
	
	//Version2 stores each frame with its size and a permanent flag
	private void readVersion2VCodes(ByteBuffer bb)
	{
		
		HashMap<Integer, PermanentList> hmPermanentTargetsByID = new HashMap<Integer, PermanentList>();
		
		while(bb.remaining() > 0)
		{
			int size = bb.getInt();
			// The slice is limited to size, and bb skips past it, so the next frame starts at the
			// recorded size whatever the frame parser reads.
			ByteBuffer frameData = bb.slice();
			frameData.limit(size);
			bb.position(bb.position() + size);
			
			boolean bPermanent = (frameData.getInt() == 1);
			
			VCodeFrame frame = new VCodeFrame(frameData);
			
			// Permanent targets are taken out of every frame, not just permanent ones. A permanent
			// frame feeds only the permanent table.
			removePermanentTargets(hmPermanentTargetsByID, frame);

			if (!bPermanent)
			{
				m_alFrames.add(frame);
			}//Frame was permanent, don't add it to the main list
		}
		
		buildPermanentTargetTable(hmPermanentTargetsByID);
	}

	/**
	 * Groups permanent codes by code ID, recording the frame ID from which each code applies.
	 */
	private void removePermanentTargets(HashMap<Integer, PermanentList> hmPermanentTargetsByID, VCodeFrame frame)
	{
		int frameID = frame.getID();

		ArrayList<VCode> alPermanentTargets = frame.removePermanentTargets();

		//Record the VCodeFrame to the list of targets with the frame id
		for(VCode code : alPermanentTargets)
		{
			if (!hmPermanentTargetsByID.containsKey(code.getID()))
				hmPermanentTargetsByID.put(code.getID(), new PermanentList(code.getID()));

			hmPermanentTargetsByID.get(code.getID()).addVCode(frameID, code);
		}
	}

	//Version 3 - Reads the permanent codes separate from the frames
	private void readVersion3VCodes(ByteBuffer bb)
	{

		HashMap<Integer, PermanentList> hmPermanentTargetsByID = new HashMap<Integer, PermanentList>();

		// Only permanent section version 1 is read. Any other value leaves this file with no
		// frames and an unchanged table.
		int nPermanentVersion = bb.getInt();
		if (nPermanentVersion != 1)
			return;

		int nTargetCount = bb.getInt();
		for(int n = 0; n < nTargetCount; n++)
		{
			int targetID = bb.getInt();
			hmPermanentTargetsByID.put(targetID, new PermanentList(targetID, bb));
		}

		while(bb.remaining() > 0)
		{
			int size = bb.getInt();
			if (size > 0)
			{
				// The frame is parsed straight from bb, so it must leave bb at the next size
				// field. A size of 0 or less consumes only the size int.
				VCodeFrame vcode = new VCodeFrame(bb);
				m_alFrames.add(vcode);
			}
		}
		buildPermanentTargetTable(hmPermanentTargetsByID);
	}

	/**
	 *	Version4 has the size of each frame followed by the frame. If the size is 0, then the frame is skipped.
	 *	Version4 also moves the permanent codes into the frames. To build up the current set of permanent codes
	 *	for a frame, all the permanents up to where that frame is are collected.
	 *	
	 *	The following format is the main body of the file
	 * ((int) framesize, (VCodeFrame)frame)....repeat until end of data
	 */
	private void readVersion4VCodes(ByteBuffer bb)
	{
		// Keyed by code ID, so the codes in effect are added to frames in ID order.
		TreeMap<Integer, VCode> permanentCodes = new TreeMap<Integer, VCode>();

		while(bb.remaining() > 0)
		{
			int size = bb.getInt();
			if (size <= 0)
				continue;

			VCodeFrame frame = new VCodeFrame(bb);

			if (frame.containsPermenant())
			{
				ArrayList<VCode> perms = frame.removePermanentTargets();

				for(VCode v : perms)
				{
					if (v.getID() == CLEAR_CODES_ID)
					{//Clear the codes
						permanentCodes.clear();
						// The break also drops any remaining permanent codes in this same frame.
						break;
					}
					if (!v.m_bTargetOn)
					{//if the code is off, then remove this code from the list so it is not auto-added
						permanentCodes.remove(v.getID());
					}
					else
					{//Permenant code is on, put in the main list
						permanentCodes.put(v.getID(), v);
					}
				}
			}

			// Frames with a negative index only update the permanent set and are not stored.
			if (frame.getIndex() >= 0)
			{
				if (!permanentCodes.isEmpty())
				{
					frame.addPermanentTargets(permanentCodes.values());
				}	
				m_alFrames.add(frame);
			}
		}
	}

		/**
		 * IDs are used as array indexes, so they must be non-negative. IDs 3 and 40 give an array
		 * of length 41 with nulls in between.
		 */
		private void buildPermanentTargetTable(HashMap<Integer, PermanentList> hmPermanentTargetsByID)
	{
		if (hmPermanentTargetsByID.isEmpty())
		{
			m_PermanentTargetsByID = new PermanentList[0];
			return;
		}

		int maxID = 0;
		for(int id : hmPermanentTargetsByID.keySet())
			maxID = Math.max(maxID, id);

		m_PermanentTargetsByID = new PermanentList[maxID + 1];

		for(int id : hmPermanentTargetsByID.keySet())
			m_PermanentTargetsByID[id] = hmPermanentTargetsByID.get(id);
	}
	
	/**
	 * Returns a new frame: permanent codes that are on, in ID order, followed by the stored
	 * frame's codes.
	 */
	private VCodeFrame addPermanentTargets(VCodeFrame frame)
	{
		ArrayList<VCode> alPermanentCodes = new ArrayList<>();
		
		for(PermanentList list : m_PermanentTargetsByID)
		{
			if (list != null)
			{
				VCode addCode = list.findVCodeForFrame(frame.getID());
				if (addCode != null && addCode.isOn())
					alPermanentCodes.add(addCode);
			}
		}
		
		VCodeFrame ret = new VCodeFrame(alPermanentCodes);
		ret.add(frame);
		return ret;
	}
	
	/**
	 * States for one code ID, ordered by m_nActiveFrame. findVCodeForFrame depends on that order.
	 */
	private class PermanentList
	{
		int m_nID;
		
		BKINArrayList<VCodeState> m_alStates = new BKINArrayList<VCodeState>();

		PermanentList(int ID, ByteBuffer bb)
		{
			this(ID);

			int nStateCount = bb.getInt();
			for(int nState = 0; nState < nStateCount; nState++)
				m_alStates.add(new VCodeState(bb));
		}

		PermanentList(int ID)
		{
			m_nID = ID;
		}
		
		void addVCode(int nFrameID, VCode code)
		{
			// Keeps one state per change. A code equal to the last state is not added again.
			if (m_alStates.size() == 0)
				m_alStates.add(new VCodeState(nFrameID, code));
			else if (m_alStates.get(-1).m_nActiveFrame > nFrameID)
			{
				//Some how the new vcode was for an earlier frame then the
				//last one that we saw, make sure to sort the ones we have
				m_alStates.add(new VCodeState(nFrameID, code));
				m_alStates.sort(Comparator.<VCodeState>comparingInt(o1 -> o1.m_nActiveFrame));
				
				//Now that it have been sorted and added remove the duplicates (but never remove the first state)
				for(int n = m_alStates.size() - 1; n >= 1; n--)
				{
					if (m_alStates.get(n).m_VCode.equals(m_alStates.get(n - 1).m_VCode))
						m_alStates.remove(n);
				}
			}
			else if (!m_alStates.get(-1).m_VCode.equals(code))
			{//VCode is really different from the last code so add it
				m_alStates.add(new VCodeState(nFrameID, code));
			}
		}

		/**
		 * Returns the code of the last state active at or before the frame, or null if the frame
		 * is before the first state. With states at 5 and 12, frame 10 gives the state at 5 and
		 * frame 3 gives null.
		 */
		VCode findVCodeForFrame(int nVCodeFrame)
		{
			VCode ret = null;
			for(VCodeState state : m_alStates)
			{
				if (state.m_nActiveFrame > nVCodeFrame)
					break;
				ret = state.m_VCode;
			}
			return ret;
		}

		@Override
		public String toString()
		{
			return String.format("ID=%d -> %s", m_nID, m_alStates.isEmpty() ? "N\\A" : m_alStates.get(0));
		}
	}

	private class VCodeState
	{
		int m_nActiveFrame;
		VCode m_VCode;

		VCodeState(ByteBuffer bb)
		{
			m_nActiveFrame = bb.getInt();
			// When this int is not positive, no code follows and m_VCode stays null.
			if (bb.getInt() >0)
				m_VCode = VCode.parseVCode23(bb);
		}

		VCodeState(int frameID, VCode code)
		{
			m_nActiveFrame = frameID;
			m_VCode = code;
		}

		@Override
		public String toString()
		{
			return String.format("Frame=%d -> %s", m_nActiveFrame, m_VCode.getClass().getSimpleName());
		}
	}
	
	/**
	 * For trail making models, removes the permanent codes 26-30 and
	 * the permanent states that are active from frame 1.
	 */
	public void cleanTrailMakingCodes(DBFile dbFile)
	{
		String model = dbFile.getBasicExamInfo().getModel();
		model = model.toLowerCase();

		// The length check ensures indexes 26-30 exist.
		if (model.startsWith("trail") && m_PermanentTargetsByID.length > 30)
		{//Remove codes 26-30
			for(int n = 26; n <= 30; n++)
				m_PermanentTargetsByID[n] = null;

			
			
			//Clean up the array now, drop empty lists and the first state when it is active from frame 1
			for(int n = 0; n < m_PermanentTargetsByID.length; n++)
			{
				if (m_PermanentTargetsByID[n] != null)
				{
					if (m_PermanentTargetsByID[n].m_alStates.isEmpty())
						m_PermanentTargetsByID[n] = null;
					else
					{
						// Only the first state is checked for frame 1.
						if (m_PermanentTargetsByID[n].m_alStates.get(0).m_nActiveFrame == 1)
						{
							m_PermanentTargetsByID[n].m_alStates.remove(0);
							if (m_PermanentTargetsByID[n].m_alStates.isEmpty())
								m_PermanentTargetsByID[n] = null;
						}
					}
				}
			}
		}
	}
	
	/**
	 * writes itself to a XML file
	 */
	void writeXML(Writer writer) throws IOException
	{
		// Writes each frame with permanent codes merged, the same as getFrame returns it.
		for(VCodeFrame frame : m_alFrames)
		{
			frame = m_PermanentTargetsByID.length == 0 ? frame : addPermanentTargets(frame);
			frame.writeXML(writer);
		}
	}


	/**
	 * appends a frame to the list of frames
	 */
	void addFrame(VCodeFrame frame)
	{
		m_alFrames.add(frame);
	}
}
