/*
 * Serializes a Trial into a file laid out in 512-byte blocks. The instance write adds ANALOG,
 * POINT and a DATA_START placeholder to the trial itself and measures the parameter section. It
 * writes the event and range section after that section's place and derives the data start block
 * from the file pointer. It then writes the parameters at byte 512, then the frame data, and last
 * the 512-byte header at offset 0. m_out and m_Trial are set at the start of that call and read by
 * the private helpers. The static methods run it against a file, a memory buffer or a database
 * entry.
 */
package com.raldavel.exam.c3d;

import com.raldavel.database.DBFile;
import com.raldavel.exam.Kinematics;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Point3D;
import com.raldavel.exam.PositionData;
import com.raldavel.exam.Trial;
import com.raldavel.util.io.RandomAccessIO;
import com.raldavel.util.io.RandomAccessIOMemory;
import com.raldavel.util.io.RandomAccessWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class c3dWriter
{
	/**
	 * Target of the current write call; writeGroups and writeData seek in it by absolute byte
	 * offset.
	 */
	private RandomAccessIO			m_out = null;
	private Trial					m_Trial = null;
	
	
	/**
	 * The file is closed in the finally block even when writing throws.
	 */
	public static void write(File	destFile, Trial c3d)	throws IOException
	{
		RandomAccessIO		raf = RandomAccessIO.openFile(destFile);

		c3dWriter	writer = new c3dWriter();

		try
		{
			writer.write(raf, c3d);
		}
		finally
		{
			raf.close();
		}
	}
	
	/**
	 * The returned memory stream is left open and holds the whole encoded file for the caller.
	 */
	public static RandomAccessIOMemory write(Trial c3d)	throws IOException
	{
		RandomAccessIOMemory	raf = RandomAccessIO.openMemory();

		c3dWriter	writer = new c3dWriter();

		writer.write(raf, c3d);

		return raf;
	}
	
	public static void store(DBFile dbf, Trial t, DBFile.FileType type, String strName) throws IOException
	{
		RandomAccessIOMemory mem = write(t);
		dbf.addFile(type, strName, mem.toByteArray());	
	}
	
	/**
	 * Order matters. The groups must be complete before writeGroups measures them. The event
	 * section must be written before the data start block can be computed. The header goes last
	 * because it carries that block. Calling this adds groups to the passed trial.
	 */
	public void write(RandomAccessIO out, Trial trial) throws IOException	
	{
		m_out = out;
		m_Trial = trial;

		addAnalogGroup();
		addPointGroup();
		
	    if (m_Trial.getGroup("DATA") == null)
	    	m_Trial.addGroup(new ParameterGroup("DATA", ""));
	    
	    // The placeholder makes the first measurement already count a DATA_START entry in the
	    // parameter section.
	    m_Trial.addParameter("DATA", new Parameter("DATA_START", 0, ""));	// To be replace later.
		
		// Not 512 bytes since the 512 byte header with some parameters
		// in it is written after the data is written so the data start can be put
		// in the header.
		int len = writeGroups(true);
		// The parameter section starts at byte 512, so the event section follows its measured
		// length; with len 1024 it starts at byte 1536.
		out.seek(len+512);
	
		Header header = new Header();
		header.writeEventRangeSelection(out, trial);
		
		// The pointer is block-aligned whether or not an event section was written. With len 1024
		// and no system events it is 1536, giving block 4, which writeData turns back into
		// (4-1)*512 = 1536.
		header.setDataStartBlock((short)(out.getFilePointer()/512+1));	// Parameter block + header.
	    m_Trial.addParameter("DATA", new Parameter("DATA_START", (short)header.getDataStartBlock(), ""));

	    // Now that we have the DATA_START replaced, we can finish.
		writeGroups(false);
		writeData(header);
		
		// The first two bytes are put here, before Header.write fills the fields after them.
		ByteBuffer bb = ByteBuffer.allocate(512);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put((byte)2);
		bb.put((byte)'P');
		
		header.write(bb, trial);
        m_out.seek(0);
		m_out.write(bb.array());
	}
	
	/**
	 * One list entry per kinematics channel, in channel order, so labels, scales and offsets line
	 * up by index; writeData later reads SCALE, OFFSET and GEN_SCALE back from the trial.
	 */
	private void addAnalogGroup()
	{		
	    ParameterGroup g = new ParameterGroup("ANALOG", "ANALOG");

	    ArrayList<String> alLabels = new ArrayList<String>();
	    ArrayList<String> alDescription = new ArrayList<String>();
	    ArrayList<String> alUnits = new ArrayList<String>();
	    ArrayList<Double> alScales = new ArrayList<Double>();
	    ArrayList<Double> alOffsets = new ArrayList<Double>();

	    for (Kinematics c : m_Trial.getKinematics())
	    {
	    	alLabels.add(c.getLabel());
	    	alDescription.add(c.getDescription());
	    	alUnits.add(c.getUnits());
	    	alScales.add((double) c.getScale());
	    	alOffsets.add((double) c.getOffset());
	    }
	    
	    g.add(new Parameter("DESCRIPTIONS", alDescription, Parameter.DataType.STRING, "Analog descriptions."));
	    g.add(new Parameter("GEN_SCALE", 1.0, "Analog general scaling factor."));
	    g.add(new Parameter("LABELS", alLabels, Parameter.DataType.STRING, "Analog labels."));
	    g.add(new Parameter("OFFSET", alOffsets, Parameter.DataType.FLOAT, "Analog offsets."));
	    g.add(new Parameter("RATE", 1000.0, "Analog sampling rate."));
	    g.add(new Parameter("SCALE", alScales, Parameter.DataType.FLOAT, "Analog scaling factors."));
	    g.add(new Parameter("UNITS", alUnits, Parameter.DataType.STRING, "Analog units."));
	    g.add(new Parameter("USED", m_Trial.getKinematicsCount(), "Number of analog channels."));
	    
        m_Trial.addGroup(g);
	}
	
	/**
	 * FRAMES is capped at 65535. At or above that the true count also goes into LONG_FRAMES as a
	 * double, so 70000 frames give FRAMES 65535 and LONG_FRAMES 70000.
	 */
	private void addPointGroup()
	{		
	    ParameterGroup g = new ParameterGroup("POINT", "POINT");

	    int num_frames = m_Trial.getFrameCount();
	    ArrayList<String> alLabels = new ArrayList<String>();
	    ArrayList<String> alDescription = new ArrayList<String>();

	    for (PositionData pd : m_Trial.getPositionData())
	    {
	    	alLabels.add(pd.getLabel());
	    	alDescription.add(pd.getDescription());
	    }
	    
	    g.add(new Parameter("USED", m_Trial.getPositionDataCount(), "Number of points."));
	    g.add(new Parameter("SCALE", -1.0, "Point scale."));
	    g.add(new Parameter("RATE", 1000.0, "Point sampling rate."));
	
	    if (num_frames >= 65535)
	    {
	        g.add(new Parameter("FRAMES", 65535, "This file contains at least 65535 frames per point, the greatest number that the FRAMES parameter can be used to record. See the LONG_FRAMES parameter for the correct number."));
	        g.add(new Parameter("LONG_FRAMES", (double)num_frames, "Number of frames per point."));
	    }
	    else g.add(new Parameter("FRAMES", num_frames, "Number of frames per point."));
	    
	    g.add(new Parameter("LABELS", alLabels, Parameter.DataType.STRING, "Point labels."));
	    g.add(new Parameter("DESCRIPTIONS", alDescription, Parameter.DataType.STRING, "Point descriptions."));
	    g.add(new Parameter("UNITS", "m", "Point units."));

        m_Trial.addGroup(g);
	}

	/**
	 * Encodes all groups and their parameters into a memory buffer and returns its block-padded
	 * size. Only when bGetLengthOnly is false is the buffer copied to the output at byte 512.
	 * Groups get IDs 1, 2, ... in iteration order; a group entry carries the negated ID and its
	 * parameters the positive one.
	 */
	private int writeGroups(boolean bGetLengthOnly) throws IOException	
	{
		RandomAccessWriter out = new RandomAccessWriter(8192);
		
		out.writeShort(0);
		out.writeByte(0);	// block count, filled in below
		out.writeByte(0x54);
		
		int curID = 1;
		for (ParameterGroup curGroup : m_Trial.getGroups())
		{
			out.writeByte(curGroup.getName().length());
			out.writeByte(-curID);
			out.writeBytes(curGroup.getName());

			// The count covers this 2-byte field, the length byte and the description.
			out.writeShort(curGroup.getDescription().length()+3);	// byte count
			out.writeByte(curGroup.getDescription().length());
			out.writeBytes(curGroup.getDescription());

			for (Parameter param : curGroup.getParameters())
				writeParameter(out, param, curID);
			
			curID++;
		}
		
	    out.padToBlockSize(512);
	    int nFileEndPos = out.tell();
	    // Blocks after padding: 700 bytes pad to 1024 and give 2. The count is stored in the
	    // single byte at offset 2.
	    int nBlockCount = nFileEndPos/512;
	    
	    out.writeByteAt(2, (byte)nBlockCount);
	    
		int ret = out.size();
		
		if (!bGetLengthOnly)
		{
	        m_out.seek(512);
	        out.writeTo(m_out);
		}
		return ret;
	}
	
    /**
     * Layout: name length, group ID, name, a 2-byte size backfilled at the end, type ID,
     * dimensions, data, then description. Name length, string width, value count and string length
     * are each capped at 255 because dimensions are stored in one byte.
     */
    private void writeParameter(RandomAccessWriter out, Parameter parameter, int groupID) throws IOException
	{
		final int	MAX_DIMENSION_SIZE = 255;	// biggest 8 bit

	    // write name and group id
	    String strName = parameter.getName();

	    out.writeByte((byte)Math.min(MAX_DIMENSION_SIZE, strName.length()));
	    out.writeByte((byte)groupID);

	    if (strName.length() > MAX_DIMENSION_SIZE)
	    	out.writeBytes(strName.substring(0, MAX_DIMENSION_SIZE));
	    else out.writeBytes(strName);

	    // number of values in the parameter
	    int valueCount = parameter.getValueCount();

	    // remember position to write the parameter's byte size later
	    int nLengthWritePos = out.tell();

	    out.writeShort(0);	// resevered for lenthg
	    out.writeByte(parameterTypeToID(parameter.getDataType()));

	    int maxStringLen = 0;	// Used to pad in case of strings.

	    // if parameter is string array
	    if (parameter.getDataType().equals(Parameter.DataType.STRING))
	    {
	        // Strings get two dimensions, width then count, so each value is stored padded to the
	        // longest string.
	        out.writeByte(2);	// dimensions

	        for (String s : parameter.getStringData())
	        	maxStringLen = Math.max(maxStringLen, s.length());
	        
	        out.writeByte((byte)Math.min(MAX_DIMENSION_SIZE, maxStringLen));
	        out.writeByte((byte)Math.min(MAX_DIMENSION_SIZE, valueCount));
	    }
	    else
	    {
	        out.writeByte(1);	// dimennsion
	        out.writeByte((byte)Math.min(MAX_DIMENSION_SIZE, valueCount));
	    }

	    // write parameter's data
	    switch (parameter.getDataType())
	    {
	        case STRING:
	        {
	            String[] strData = parameter.getStringData();
	            int count = Math.min(MAX_DIMENSION_SIZE, strData.length);

	            for (int n = 0; n < count; n++)
	            {
			    	// A string longer than 255 is cut to 255 bytes without padding; shorter ones
			    	// are padded to maxStringLen.
			    	if (strData[n].length() > MAX_DIMENSION_SIZE)
			    		out.writeBytes(strData[n].substring(0, MAX_DIMENSION_SIZE));
			    	else
			    	{
				        out.writeBytes(strData[n]);
					    out.pad(maxStringLen - strData[n].length());
			    	}
	            }
	        }
	        break;

	        case BYTE:
	        {
	            byte[] byteData = parameter.getByteData();
	            out.write(byteData, 0, Math.min(MAX_DIMENSION_SIZE, byteData.length));
	        }
	        break;

	        case SHORT:
	        {
	            int[] intData = parameter.getIntData();
	            int count = Math.min(MAX_DIMENSION_SIZE, intData.length);
	            for (int n = 0; n < count; n++)
	                out.writeShort(intData[n]);
	        }
	        break;

	        case FLOAT:
	        {
	            double[] floatData = parameter.getFloatData();
	            int count = Math.min(MAX_DIMENSION_SIZE, floatData.length);
	            for (int n = 0; n < count; n++)
	                out.writeFloat((float)floatData[n]);
	        }
	        break;

	        default:
	        break;
	    }

	    out.writeByte((byte)parameter.getDescription().length());
	    out.writeBytes(parameter.getDescription());

	    // Write current file position to bytesize position in the file.
	    int curPos = out.tell();
	    // The size runs from the size field through the end of the description. A FLOAT parameter
	    // with one value and a 5-character description gives 2+1+1+1+4+1+5 = 15.
	    short size = (short)(curPos-nLengthWritePos);
	    
	    out.writeShortAt(nLengthWritePos, size);
	}
	
	/**
	 * Writes each frame as all points, then all analog channels, padded to whole blocks at the
	 * data start block. Nothing is written when the trial has no points, even if it has analog
	 * channels. Each trajectory and channel must hold at least getFrameCount values.
	 */
	private void writeData(Header header) throws IOException	
	{
		/// Analog values must be descaled, and offsets removed if only integers are supported
	    double[] channelScale  = m_Trial.containsParameter("ANALOG", "SCALE")
	    						 ? m_Trial.getParameter("ANALOG", "SCALE").getFloatData() : null;  

	    double[] channelOffset = m_Trial.containsParameter("ANALOG", "OFFSET")
									? m_Trial.getParameter("ANALOG", "OFFSET").getFloatData() : null;
	    
	    double	genScale = 1.0;

	    if (m_Trial.containsParameter("ANALOG", "GEN_SCALE"))
	       genScale = m_Trial.getFloatParam("ANALOG", "GEN_SCALE");

		int n3DChannelsCount = m_Trial.getPositionDataCount();
		int nAnalogChannelsCount = m_Trial.getKinematicsCount();
		
		if (n3DChannelsCount == 0)
			return;
		
		int nFrameCount = m_Trial.getFrameCount();
		
		// Capacity estimate: 16 bytes per point and 4 per channel in each frame. 100 frames, 2
		// points and 3 channels give 100*4*(8+3) = 4400 bytes, plus 2048 spare.
		int roughSize = nFrameCount * 4 *(4 * n3DChannelsCount + nAnalogChannelsCount); 
		RandomAccessWriter	out = new RandomAccessWriter(roughSize + 2048);
		PositionData[] trajectories = m_Trial.getPositionData();
		Kinematics[] channels = m_Trial.getKinematics();
		
		double[][]	channelValues = new double[channels.length][];
		for (int n = 0; n < channels.length; n++)
			channelValues[n] = channels[n].getValues();

		// Write out points first followed by analog channels
		for (int nFrame = 0; nFrame < nFrameCount; nFrame++)
        {
            for (PositionData t : trajectories)
            {
           		Point3D p = t.getPositions()[nFrame];
           		
           		out.writeFloat((float)p.x);
           		out.writeFloat((float)p.y);
           		out.writeFloat((float)p.z);
           		// Each point takes four floats, the fourth always 0.
           		out.writeFloat(0.0f);
            }
            
            //When numbers are floats they can be written directly. Integers need scaling and offsets added.
            if (channelScale != null && channelOffset != null && channelScale.length > 0)
            {
                // Each value is divided by its channel scale times genScale, and the offset,
                // truncated toward zero, is added. For example, 5.0 with scale 0.5, genScale 1 and
                // offset 2.7 gives 10 + 2 = 12. SCALE and OFFSET need an entry per channel.
                int n = 0;
                for (double[] values : channelValues)
                    out.writeFloat((float)(values[nFrame] / (channelScale[n] * genScale) + (long)channelOffset[n++]));
            }
            else 
            {
            	for (double[] values : channelValues)
                out.writeFloat((float)(values[nFrame]));
            }
        }
		
        out.padToBlockSize(512);
        // Blocks are numbered from 1, hence the minus one.
        m_out.seek((header.getDataStartBlock()-1)*512);
        out.writeTo(m_out);
	}

	/**
	 * For BYTE, SHORT and FLOAT the ID equals the per-value byte width writeParameter writes;
	 * STRING is -1. idToDataType maps the same IDs back.
	 */
	static int parameterTypeToID(Parameter.DataType type)
	{
	    switch (type)
	    {
	        case STRING:
	        return -1;

	        case BYTE:
	        return 1;

	        case SHORT:
	        return 2;

	        case FLOAT:
	        return 4;

	        default:
	            throw new IllegalArgumentException("Unknown DataType: " + type);
	    }
	}
	
	static Parameter.DataType idToDataType(int type)
	{
	    switch (type)
	    {
	        case -1:
	        return Parameter.DataType.STRING;

	        case 1:
	        return Parameter.DataType.BYTE;

	        case 2:
	        return Parameter.DataType.SHORT;

	        case 4:
	        return Parameter.DataType.FLOAT;

	        default:
	            throw new IllegalArgumentException("Unknown DataType: " + type);
	    }
	}
}
