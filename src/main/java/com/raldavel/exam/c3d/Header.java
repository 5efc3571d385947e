/*
 * Holds the two block numbers that link a C3D header to the rest of the file: the block where
 * frame data starts and the block of the event and range section. The ByteBuffer constructor reads
 * header fields in a fixed order, keeps those numbers, sets the trial frame rate and discards the
 * rest. For writing, writeEventRangeSelection has to run first, at the file position where its
 * section belongs, because it sets the range block that write then puts into the header buffer.
 * setDataStartBlock also has to be called before write.
 */
package com.raldavel.exam.c3d;

import com.raldavel.exam.ExamEvent;
import com.raldavel.exam.SystemEvent;
import com.raldavel.exam.Trial;
import com.raldavel.util.io.RandomAccessIO;
import com.raldavel.util.io.RandomAccessWriter;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class Header implements Serializable
{
	/**
	 * 1-based block number where frame data begins; write stores it as a short.
	 */
	private int				m_nDataStartBlock = 0;
	/**
	 * Value read from the slot just before the range block; write does not use it and puts its own
	 * value in that slot.
	 */
	private int				m_nRangeAndLabel = 0;
	/**
	 * 1-based block of the event and range section, or 0 when the trial has no system events.
	 */
	private int				m_nRangeAndLabelBlock = 0;

	public static final short kNO_RANGE_AND_EVENT_DATA = 12345;

	public Header()
	{
	}

	void setDataStartBlock(int block)
	{
		m_nDataStartBlock = block;
	}
	
	void setRangeAndLabelStartBlock(int block)
	{
		m_nRangeAndLabelBlock = block;
	}
	
	int getRangeAndLabelStartBlock()
	{
		return m_nRangeAndLabelBlock;
	}
	
	int getRangeAndLabel()
	{
		return m_nRangeAndLabel;
	}
	
	int getDataStartBlock()
	{
		return m_nDataStartBlock;
	}
	
	/**
	 * Fields are consumed strictly in file order, so each discarded read still has to advance the
	 * buffer to keep later fields aligned; the buffer must start at the first of them.
	 */
	public Header(ByteBuffer in, Trial trial)
	{
		@SuppressWarnings("unused") 
		short nParameterBlockNumber = in.getShort();
		@SuppressWarnings("unused") 
		short nKeySignature = in.getShort();
		@SuppressWarnings("unused")
		int pointsPerFrameCount	= c3dReader.readUShort(in);
		@SuppressWarnings("unused")
		int frameCount	= c3dReader.readUShort(in);
		@SuppressWarnings("unused") 
		short	firstFrame = in.getShort();
				in.getFloat(); // scale factor
				m_nDataStartBlock = in.getShort();
		@SuppressWarnings("unused") 
		short analogsPerFrameCount = in.getShort();
		trial.setFrameRate(in.getFloat());
		in.position(in.position()+270); // Reserved cruft.
				m_nRangeAndLabel = in.getShort(); 
				m_nRangeAndLabelBlock = in.getShort(); // Block of the range and label data.
		short header = in.getShort();
		@SuppressWarnings("unused")
		boolean bSupports4CharEventLabels = (header != 0);
				in.getShort(); 
				in.get();
	}
	
	/**
	 * c3dWriter calls this after putting two leading bytes into a 512-byte little-endian buffer,
	 * so fields start at offset 2.
	 */
	void write(ByteBuffer out, Trial trial)
	{
			// The slot is 16 bits, so the count is capped: 70000 frames are written as 65535,
			// which the short cast keeps as the bit pattern 0xFFFF.
			int nPoints = trial.getFrameCount();
			if (nPoints >= 65535)
				nPoints = 65535;
							
			out.putShort((short) trial.getPositionDataCount());
			out.putShort((short) trial.getKinematicsCount());
			out.putShort((short) 0);
			out.putShort((short) nPoints);
			out.putShort((short) 10);
			out.putFloat(-1.0f); 
			out.putShort((short) m_nDataStartBlock);
			out.putShort((short) 1);
			out.putFloat((float) trial.getFrameRate());
			out.position(out.position()+270);
			// The marker constant is written only when writeEventRangeSelection recorded a block;
			// with no system events the slot holds 0.
			out.putShort(m_nRangeAndLabelBlock == 0 ? (short)0 : kNO_RANGE_AND_EVENT_DATA);
			out.putShort((short) m_nRangeAndLabelBlock);
			out.putShort((short) 1);	// flag that we support 4 character event labels
			out.putShort((short) 0);	// event count
			out.put((byte)0);
	}
	
	/**
	 * The file pointer must sit on a 512-byte boundary for the recorded block number to point at
	 * the section. With no system events nothing is written, even if exam events exist.
	 */
	void writeEventRangeSelection(RandomAccessIO randOut, Trial trial) throws IOException
	{			
		if (trial.getSystemEventCount() == 0)
			m_nRangeAndLabelBlock = 0;	// Set back to start of file to indicate no range and event data. 
		else
		{
			// Blocks are numbered from 1: a file pointer of 1536 gives 1536/512 + 1 = 4.
			m_nRangeAndLabelBlock = (short)(int)(randOut.getFilePointer()/512 + 1);  // First block. 
			
			ExamEvent[] events = trial.getExamEvents();
	        SystemEvent[] sysEvents = trial.getSystemEvents();
	        
			// Labels are padded to the longest one so every record in a list has the same size.
			// Range start and end labels use the exam event width, so it also fits their labels.
			int eventLabelLen = getEventLabelLen(events);
			for (SystemEvent range : sysEvents)
				eventLabelLen = Math.max(eventLabelLen, Math.max(range.getStartEvent().getLabel().length(), range.getEndEvent().getLabel().length()));
			int rangeLabelLen = getRangeLabelLen(sysEvents);

	        // now write the label selections data into a buffer and pad to fill the block.
	        RandomAccessWriter out = new RandomAccessWriter(8192);
	        
			// Section start: a marker byte, then the total record count, exam event count, event
			// label width, range count and range label width, each as a short.
			out.writeByte('Z');
			out.writeShort(events.length + sysEvents.length);			
			out.writeShort(events.length);
			out.writeShort(eventLabelLen);
			out.writeShort(sysEvents.length);
			out.writeShort(rangeLabelLen);
	
			// Each exam event record is eventLabelLen + 9 bytes; a width of 5 gives 14.
			for (ExamEvent event : events)
			{
				out.writeBytes(event.getLabel());
				out.pad(eventLabelLen - event.getLabel().length());
				out.writeFloat((float)event.getTime());
				out.writeByte(event.getDisplay() ? 1 : 0);
				out.writeBytes("----");		// 4 empty text bytes
			}
			
			// Each range record is rangeLabelLen plus two endpoint entries of 1 + eventLabelLen +
			// 2 + 4 bytes, start before end.
			for (SystemEvent range : sysEvents)
			{
				out.writeBytes(range.getLabel());
				out.pad(rangeLabelLen - range.getLabel().length());
				
				SystemEvent.Event e = range.getStartEvent();
				out.writeByte(e.happened() ? 1 : 0);
				out.writeBytes(e.getLabel());
				out.pad(eventLabelLen - e.getLabel().length());
				out.writeShort(e.getIndex());
				out.writeFloat((float)e.getTime());
	
				e = range.getEndEvent();
				out.writeByte(e.happened() ? 1 : 0);
				out.writeBytes(e.getLabel());
				out.pad(eventLabelLen - e.getLabel().length());
				out.writeShort(e.getIndex());
				out.writeFloat((float)e.getTime());
			}
				// Padding keeps the file pointer block-aligned, so c3dWriter can derive the data
				// start block from it.
				out.padToBlockSize(512);
				out.writeTo(randOut);
		}
	}
	
	/**
	 * Width of the longest exam event label; 0 for an empty array.
	 */
	private int getEventLabelLen(ExamEvent[] events)
	{
		int len = 0;
		for (ExamEvent event : events)
			len = Math.max(len, event.getLabel().length());

		return len;
	}
	
	/**
	 * Width of the longest range label; 0 for an empty array.
	 */
	private int getRangeLabelLen(SystemEvent[] events)
	{
		int len = 0;
		for (SystemEvent range : events)
			len = Math.max(len, range.getLabel().length());

        return len;
	}
}
