/*
 * Holds the ordered list of VCode display objects for one frame. The list is built by parsing a
 * raw byte buffer, or by copying and merging other frames. The byte constructor reads an index, a
 * header word whose top byte is a version, and then a frame ID. It then hands off to a
 * version-specific parser that calls the VCode static parse methods. Permanent codes can be taken
 * out of one frame and put back at the front of another. paint draws every code in list order, and
 * writeXML emits one frame element.
 */
package com.raldavel.display;

import com.raldavel.util.Log;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

public class VCodeFrame
{
	private ArrayList<VCode> m_alCodes = new ArrayList<VCode>();    
	private int m_nIndex = -1;
	protected int m_nFrameID = -1;
	private boolean m_bContainsPermenant = false;
	
	public VCodeFrame( int nIndex )
	{
		m_nIndex = nIndex;
	}
	public VCodeFrame(ByteBuffer rawFrame) {
		// The read order is fixed: index, header, frame ID, then codes. Each getInt moves the
		// buffer position forward by four bytes.
		m_nIndex = rawFrame.getInt();
		
		int frameHeader = rawFrame.getInt();
		// Example: header 0x25010003 gives version 0x25 = 37, bit 16 set (contains permanent) and
		// a code count of 3 in the low 16 bits.
		int version = ((frameHeader >> 24) & 0xff);
		if (version < 23) {
			Log.get().error("The vcode frame does not have the correct version, it is: " + version);
			// Returning here leaves the frame ID at -1 and the code list empty, with the buffer
			// already past the header.
			return;
		}
		
		m_nFrameID = rawFrame.getInt();
		// Versions of 23 or above, other than 23 and 37, read the frame ID but parse no codes.
		if (version == 23)
			parseVersion23(rawFrame);
		else if (version == 37) {
			m_bContainsPermenant = ((frameHeader >> 16) & 0x1) == 1;
			
			parseVersion37(rawFrame, frameHeader);
		}
	}

	private void parseVersion23(ByteBuffer rawFrame) {
		// The loop ends only when it meets a terminator word, so each parseVCode23 call must
		// advance the buffer.
		while (true) {
			int pos = rawFrame.position();

			// First check to see if we've reached the end of the frame.
			int raw = rawFrame.getInt();
			// A word whose upper 16 bits are all ones, such as 0xFFFF0000, marks the end. The mask
			// also removes sign extension from the shift.
			if (((raw >> 16) & 0xffff) == 0xffff) {
				return;
			}
			// Steps back four bytes so the code parser sees the word that was only peeked at.
			rawFrame.position(pos);

			VCode code = VCode.parseVCode23(rawFrame);
			if (code != null) {
				m_alCodes.add(code);
			}
		}		
	}

	private void parseVersion37(ByteBuffer rawFrame, int frameHeader) {
		int code_count = frameHeader & 0xffff;
		
		for (int n = 0; n < code_count; ++n) {
			// A null result still uses up one of code_count, so the loop always runs exactly that
			// many parses.
			VCode code = VCode.parseVCode37(rawFrame);
			if (code != null)
				m_alCodes.add(code);			
		}
		
		int frameEnd = rawFrame.getInt();
		// A wrong end marker is only logged, and the buffer stays past that word.
		if (frameEnd != 0xffff0000) {
			Log.get().warn("Invalid frame end marker.");
		}
	}
	
	public VCodeFrame(VCodeFrame frame) {
		m_nIndex = frame.m_nIndex;
		m_nFrameID = frame.m_nFrameID;
		
		// Shares the same VCode objects rather than copying them. The permanent flag is not
		// carried over and stays false.
		m_alCodes.addAll(frame.m_alCodes);
	}
	
	public VCodeFrame(Collection<VCode> frame) {
		// Index and frame ID keep their -1 defaults here.
		m_alCodes.addAll(frame);
	}
	
	boolean containsPermenant() {
		return m_bContainsPermenant;
	}
	
	public void add( VCodeFrame frame ) 
	{
		// Takes over the other frame's ID and index, and appends its codes after the existing
		// ones.
		m_nFrameID = frame.m_nFrameID;
		m_nIndex = frame.m_nIndex;
		m_alCodes.addAll(frame.m_alCodes);
	}
	
	public void addVCode( VCode code )
	{
		m_alCodes.add( code );
	}
	
	public int getIndex()
	{
		return m_nIndex;
	}
	
	public VCode getCode(int idx) {
		return m_alCodes.get(idx);
	}
	
	public int getObjectCount() {
		return m_alCodes.size();
	}
	
	// Pulls all the Permanent targets out of the frame returns an array list of the
	// removed Targets.
	public ArrayList<VCode> removePermanentTargets() {
		ArrayList<VCode> removedTargets = new ArrayList<VCode>();
		// Walks backwards so that removing element n does not shift the elements still to be
		// visited. The returned list is therefore in reverse of the original order.
		for(int n = m_alCodes.size() - 1; n >= 0; --n) {
			if (m_alCodes.get(n).isPermanent())
				removedTargets.add(m_alCodes.remove(n));
		}
		
		return removedTargets;
	}

	// Adds the passed targets to the list of target.
	public void addPermanentTargets(Collection<VCode> values) {
		// Inserts at index 0 in the collection's order. Since paint walks the list in order, these
		// codes are drawn first.
		m_alCodes.addAll(0, values);
	}
	
	public int getID() {
		return m_nFrameID;
	}
	
	public void updateIndex( int newIndex ) {
		m_nIndex = newIndex;
	}
	
	public void paint( Graphics2D g, PaintHelper helper) {
		for( VCode vc : m_alCodes ) {
			// Each code paints on its own Graphics copy, so any transform, colour or clip it sets
			// cannot carry over to the next code. dispose releases the copy.
			Graphics2D g2 = (Graphics2D) g.create();
			vc.paint( g2, helper );
			g2.dispose();
		}
	}
	
	void writeXML(Writer writer) throws IOException {
		// Only the index is written; the frame ID is not.
		writer.write("\t<frame index=\"" + m_nIndex + "\">\n");
		for(VCode vc : m_alCodes) {
			vc.writeXML(writer);
		}
		writer.write("\t</frame>\n");
	}
}
