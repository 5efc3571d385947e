/*
 * Receives UDP datagrams on port 50000 on its own thread, acknowledges each one by sending its
 * packet ID back to the configured target host on port 50001, and parses it into an RTPacket
 * holding one KINDataPacket per frame. Each new frame's values are pushed into fixed-order
 * kinematic and analog ChannelBuffers, which store them only while the current trial is logging.
 * Its event codes, pause status and task-button index become ExamEvents timed from the trial's
 * first frame. A trial ends when the trial-in-set number changes or a TASK_COMPLETE frame arrives,
 * and writeCurrentTrial then flushes the buffers. Changes of the calibration button value are
 * queued for other threads, which share that queue with processPacket through this object's
 * monitor.
 */
package com.raldavel.gui.capture;

import com.raldavel.exam.ExamEvent;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;
import com.raldavel.util.collections.BKINArrayList;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public class CaptureThread extends Thread
{
	/**
	 * Created and bound inside run and closed in its finally block; ackPacket needs it bound
	 * before the first packet is acknowledged.
	 */
	private DatagramSocket		m_ackSocket = null;
	/**
	 * Volatile so a stopCapture call from another thread is seen by the run loop.
	 */
	private volatile boolean	m_bContinueCapture = true;
	/**
	 * Read only by populateChannels, which the constructor calls; with the default order, arm 1
	 * gets the "Right_" prefix and arm 2 the "Left_" prefix.
	 */
	private String[]			m_strArmOrder = {"Right", "Left"};
	/**
	 * Null until the first frame with logging enabled; replaced each time a change of trial number
	 * ends a trial.
	 */
	private CurrentTrialInfo	m_currentTrial = null;

	/**
	 * Positional: buffer n receives value n of each frame's KIN data array, in the order
	 * populateChannels adds them.
	 */
	private BKINArrayList<ChannelBuffer> 			m_alKINData = new BKINArrayList<>();
	/**
	 * Positional like the kinematic list, but filled through addAnalogChannel.
	 */
	private BKINArrayList<ChannelBuffer> 			m_alAnalogData = new BKINArrayList<>();
	private BKINArrayList<ExamEvent> 				m_alExamEvents = new BKINArrayList<>();
	/**
	 * Maps a rounded event code to its {name, description} pair, filled through Event.
	 */
	private HashMap<Integer, String[]> 				m_hmEventNames = new HashMap<>();
	/**
	 * FIFO of calibration button values, appended by processPacket and drained by
	 * getEPCalibrationBitField; both synchronize on this object.
	 */
	private LinkedList<Integer>						m_llEPCalibrationBitFieldValues = new LinkedList<>();
	/**
	 * Last calibration button value seen; it starts at 0, so a first nonzero value is queued as a
	 * change.
	 */
	private int										m_nCalibrationBitField = 0;

	//Receiver config
	private static final int RECEIVE_PORT = 50000;
	private static final int ACK_PORT = 50001;

	/**
	 * Factor from timestamp units to trial time: a timestamp difference of 2500 gives 2.5.
	 */
	private static final float DATA_RATE = .001f;

	public static void main(String[] args)
	{
		new CaptureThread();
	}

	/**
	 * populateChannels runs before start, so the kinematic list is complete before run can apply
	 * any frame.
	 */
	CaptureThread()
	{
		super("Capture data");
		populateChannels();
		start();
	}

	/**
	 * Takes effect within about one receive timeout (500 ms), since the flag is only checked
	 * between receives.
	 */
	void stopCapture()
	{
		m_bContinueCapture = false;
	}

	public void setArmOrder(String[] order)
	{
		m_strArmOrder = order;
	}

	/**
	 * The offset and scale travel with the buffer and are only handed on by toKinematics; the
	 * buffered samples stay raw.
	 */
	public void addAnalogChannel(String name, String description, String unit, float offset, float scale, boolean bSave)
	{
		m_alAnalogData.add(new ChannelBuffer(name, description, unit, offset, scale));
		m_alAnalogData.get(-1).setSave(bSave);
	}

	/**
	 * Registering the same id again replaces its earlier name and description.
	 */
	public void Event(int id, String name, String description)
	{
		m_hmEventNames.put(id, new String[] {name, description});
	}

	/**
	 * Returns queued values oldest first, one per call, and 0 once the queue is empty, so a caller
	 * cannot tell an empty queue from a queued change to 0.
	 */
	public synchronized int getEPCalibrationBitField()
	{
		if(m_llEPCalibrationBitFieldValues.isEmpty())
			return 0;

		return m_llEPCalibrationBitFieldValues.removeFirst();
	}

	@Override
	public void run()
	{
		try (DatagramSocket receiveSocket = new DatagramSocket(RECEIVE_PORT))
		{
			// Without this timeout receive would block indefinitely and a stopCapture call could
			// not end the loop.
			receiveSocket.setSoTimeout(500);
			// Address reuse counts only when it is set before the bind.
			m_ackSocket = new DatagramSocket(null);
			m_ackSocket.setReuseAddress(true);
			m_ackSocket.bind(new InetSocketAddress(ACK_PORT));

			RTPacketBuffer buffer = new RTPacketBuffer();
			// Starts at 0, so a first packet whose ID is 0 is acknowledged but not processed.
			long nLastPacketID = 0;

			while (m_bContinueCapture)
			{
				// Each pass reads one datagram; a 500 ms timeout only checks the flag again.
				try
				{
					buffer.receive(receiveSocket);
				}
				catch (SocketTimeoutException ex)
				{
					continue;
				}
				RTPacket rtPacket;
				try
				{
					rtPacket = new RTPacket(buffer);
				}
				catch (RuntimeException ex)
				{
					// A malformed datagram is skipped so capture keeps running.
					ex.printStackTrace();
					continue;
				}
				
				// The ack is sent before the duplicate check, so a resent packet is acknowledged
				// again while its frames are not stored twice. An IOException here leaves the loop
				// and ends capture.
				ackPacket(rtPacket);

				// Compares only with the immediately preceding ID: IDs 7, 7, 8 process 7 once, but
				// 7, 8, 7 process 7 twice.
				if(nLastPacketID != rtPacket.m_nPacketID)
				{
					processPacket(rtPacket);
				}

				nLastPacketID = rtPacket.m_nPacketID;
			}
		}
		catch (Exception ex)
		{
			// Reached on a bind failure, a failed ack send or any other exception outside the
			// per-datagram catch; capture then ends.
			ex.printStackTrace();
		}
		finally
		{
			// The receive socket is closed by try-with-resources; the ack socket is opened inside
			// the block and needs this explicit close, even when its bind failed.
			if(m_ackSocket != null) m_ackSocket.close();
		}
	}

	/**
	 * Synchronized so getEPCalibrationBitField never reads the calibration queue while a packet is
	 * being applied.
	 */
	private synchronized void processPacket(RTPacket rtPacket)
	{
		for(KINDataPacket packet : rtPacket.m_KinematicFrames)
		{
			if(packet.m_bLoggingEnabled)
			{
				// A trial begins only at a logging frame; a change of trial number flushes the old
				// trial at the new frame's timestamp before the new trial is recorded.
				if(m_currentTrial == null)
					m_currentTrial = new CurrentTrialInfo(packet);
				else if(m_currentTrial.trialHasChanged(packet))
				{
					writeCurrentTrial(packet.m_fTimestamp);
					m_currentTrial = new CurrentTrialInfo(packet);
				}
			}
			// Updated on every frame, including non-logging ones, so the trial object survives a
			// logging pause while recording turns off.
			if(m_currentTrial != null) m_currentTrial.setIsLogging(packet.m_bLoggingEnabled);

			checkStatus(packet);

			int n = 0;
			for(ChannelBuffer cb : m_alKINData)
			{
				// Recording is set before each value is added, so a value is stored only for
				// logging frames while getLastValue stays current.
				cb.setRecording(isLogging());
				// A frame with fewer values than channels leaves trailing channels without a
				// sample; extra values are ignored.
				if(n < packet.m_KINData.length)
					cb.add(packet.m_KINData[n]);
				n++;
			}

			n = 0;
			for(ChannelBuffer cb : m_alAnalogData)
			{
				cb.setRecording(isLogging());
				if(n < packet.m_AnalogData.length)
					cb.add(packet.m_AnalogData[n]);
				n++;
			}

			if(isLogging())
				for(float eventCode : packet.m_EventCodes)
					addEvent(eventCode, packet.m_fTimestamp);

			// Queues a value only when it differs from the previous frame's: values 0, 0, 3, 3, 0
			// queue 3 and then 0.
			if(m_nCalibrationBitField != packet.m_epCalibrationButton)
				m_llEPCalibrationBitFieldValues.addLast(packet.m_epCalibrationButton);
			m_nCalibrationBitField = packet.m_epCalibrationButton;

			// An index of 0 or less means no button; a positive index adds a named event at this
			// frame's time.
			if(packet.m_taskControlBtnIndex > 0)
				addEvent("Task Button " + packet.m_taskControlBtnIndex + " Clicked", "", packet.m_fTimestamp);
		}
	}

	private void checkStatus(KINDataPacket packet)
	{
		switch (packet.m_RunStatus)
		{
		// Recorded only if the trial is logging, since addEvent checks isLogging.
		case PAUSING:
			addEvent("Task Paused", "Task paused by operator", packet.m_fTimestamp);
			break;
		// Runs for every TASK_COMPLETE frame; writeCurrentTrial returns early when the first
		// kinematic channel holds no samples.
		case TASK_COMPLETE:
			writeCurrentTrial(packet.m_fTimestamp);
			break;
		default:
			break;
		}
	}

	/**
	 * The first kinematic channel's size decides whether the trial holds any samples. Each
	 * buffer's toKinematics then hands over its values and starts a new FloatArray, and the event
	 * list is cleared for the next trial.
	 */
	private void writeCurrentTrial(float timestamp)
	{
		//TODO: Write data!
		if(m_alKINData.get(0).size() == 0) return;
		System.out.println("Wrote trial!!" + m_currentTrial.timestampToTime(timestamp));

		for (ChannelBuffer cb : m_alKINData)
			cb.toKinematics();

		for (ChannelBuffer cb : m_alAnalogData)
			cb.toKinematics();

		//Clear for the next trial
		m_alExamEvents.clear();
	}

	/**
	 * Codes arrive as floats and are rounded to an id: 12.4 and 11.6 both give 12. A code of 0
	 * means no event; an id with no registered names is recorded as "Unknown event" plus the id.
	 */
	private void addEvent(float id, float timestamp)
	{
		if (!isLogging())
			return;
		if (id == 0)
			return;

		int eID = Math.round(id);
		if(!m_hmEventNames.containsKey(eID))
			addEvent("Unknown event " + eID, "", timestamp);
		else
		{
			String[] eventNames = m_hmEventNames.get(eID);
			addEvent(eventNames[0], eventNames[1], timestamp);
		}
	}

	/**
	 * Does nothing unless logging, which also means m_currentTrial is non-null when
	 * timestampToTime is called.
	 */
	private void addEvent(String name, String description, float timestamp)
	{
		if(!isLogging()) return;
		if(m_alExamEvents.size() > 0)
			if(m_alExamEvents.get(-1).getLabel().equals(name)) return;

		// Add the event to the list with the time of the event as if the trial starts at 0.
		m_alExamEvents.add(new ExamEvent(name, description, m_currentTrial.timestampToTime(timestamp)));
	}

	private void ackPacket(RTPacket rtPacket) throws IOException
	{
		// Four bytes holding the packet ID as one little-endian float, the same encoding
		// RTPacketBuffer reads.
		byte[] ack = new byte[4];
		ByteBuffer bout = ByteBuffer.wrap(ack);
		bout.order(ByteOrder.LITTLE_ENDIAN);
		bout.putFloat(rtPacket.m_nPacketID);

		// The target host is looked up from Settings on every ack.
		DatagramPacket ackPacket = new DatagramPacket(ack, 0, ack.length, InetAddress.getByName(Settings.get(SettingName.RT_Target_Address)), ACK_PORT);
		m_ackSocket.send(ackPacket);
	}

	/**
	 * With two arms this builds 17 channels per arm, 7 gaze channels and 7 per force plate for two
	 * plates, 55 in all; position n here must match position n of each frame's KIN data array.
	 */
	private void populateChannels()
	{
		// Kin data always stored in this order even it is not actively being collected.
		int idx = 1;
		for (String arm : m_strArmOrder)
		{
			m_alKINData.add(new ChannelBuffer(arm + "_L1Ang", "Arm " + idx + " L1 angle", "Rad"));
			m_alKINData.add(new ChannelBuffer(arm + "_L2Ang", "Arm " + idx + " L2 angle", "Rad"));

			m_alKINData.add(new ChannelBuffer(arm + "_L1Vel", "Arm " + idx + " L1 angular velocity", "Rad/s"));
			m_alKINData.add(new ChannelBuffer(arm + "_L2Vel", "Arm " + idx + " L2 angular velocity", "Rad/s"));

			m_alKINData.add(new ChannelBuffer(arm + "_L1Acc", "Arm " + idx + " L1 angular acceleration", "Rad/s**2"));
			m_alKINData.add(new ChannelBuffer(arm + "_L2Acc", "Arm " + idx + " L2 angular acceleration", "Rad/s**2"));

			m_alKINData.add(new ChannelBuffer(arm + "_HandX", "Arm " + idx + " hand X component", "m"));
			m_alKINData.add(new ChannelBuffer(arm + "_HandY", "Arm " + idx + " hand Y component", "m"));

			m_alKINData.add(new ChannelBuffer(arm + "_M1TorCMD", "Arm " + idx + " torque command for motor 1", "Nm"));
			m_alKINData.add(new ChannelBuffer(arm + "_M2TorCMD", "Arm " + idx + " torque command for motor 2", "Nm"));

			m_alKINData.add(new ChannelBuffer(arm + "_FS_ForceX", "Arm " + idx + " force sensor X force component", "N"));
			m_alKINData.add(new ChannelBuffer(arm + "_FS_ForceY", "Arm " + idx + " force sensor Y force component", "N"));
			m_alKINData.add(new ChannelBuffer(arm + "_FS_ForceZ", "Arm " + idx + " force sensor Z force component", "N"));

			m_alKINData.add(new ChannelBuffer(arm + "_FS_TorqueX", "Arm " + idx + " force sensor X torque component", "Nm"));
			m_alKINData.add(new ChannelBuffer(arm + "_FS_TorqueY", "Arm " + idx + " force sensor Y torque component", "Nm"));
			m_alKINData.add(new ChannelBuffer(arm + "_FS_TorqueZ", "Arm " + idx + " force sensor Z torque component", "Nm"));

			m_alKINData.add(new ChannelBuffer(arm + "_FS_TimeStamp", "Arm " + idx + " force sensor\"s clock time stamp for F/T data", "s"));
			idx++;
		}

		m_alKINData.add(new ChannelBuffer("Gaze_X", "Gaze tracking X position in global coordinates", "m"));
		m_alKINData.add(new ChannelBuffer("Gaze_Y", "Gaze tracking Y position in global coordinates", "m"));
		m_alKINData.add(new ChannelBuffer("Gaze_TimeStamp", "Gaze tracker\"s clock time stamp for position data", "s"));
		m_alKINData.add(new ChannelBuffer("Gaze_PupilArea", "Gaze tracking calculation of pupil area in m^2", "m^2"));
		m_alKINData.add(new ChannelBuffer("Gaze_Event", "Events sent by the gaze tracker", "#"));
		m_alKINData.add(new ChannelBuffer("Gaze_Event_Start_Time", "Time a gaze event started", "s"));
		m_alKINData.add(new ChannelBuffer("Gaze_Event_End_Time", "Time a gaze event ended", "s"));

		for(int n = 1; n <= 2; n++)
		{
			m_alKINData.add(new ChannelBuffer("FP" + n + "_FX", "Force plate " + n + " force in X", "N"));
			m_alKINData.add(new ChannelBuffer("FP" + n + "_FY", "Force plate " + n + " force in Y", "N"));
			m_alKINData.add(new ChannelBuffer("FP" + n + "_FZ", "Force plate " + n + " force in Z", "N"));

			m_alKINData.add(new ChannelBuffer("FP" + n + "_MX", "Force plate " + n + " moment in X", "Nm"));
			m_alKINData.add(new ChannelBuffer("FP" + n + "_MY", "Force plate " + n + " moment in Y", "Nm"));
			m_alKINData.add(new ChannelBuffer("FP" + n + "_MZ", "Force plate " + n + " moment in Z", "Nm"));

			m_alKINData.add(new ChannelBuffer("FP" + n + "_TimeStamp", "Force plate " + n + " time stamp", "s"));
		}
	}

	public boolean isLogging()
	{
		return m_currentTrial != null && m_currentTrial.isLogging();
	}

	/**
	 * fromInt maps the wire value by ordinal, 0 for UNKNOWN through 4 for TASK_COMPLETE, so
	 * reordering the constants changes how frames are read.
	 */
	public static enum RunStatus
	{
		UNKNOWN, RUNNING, PAUSED, PAUSING, TASK_COMPLETE;

		static RunStatus fromInt(int v)
		{
			for (RunStatus rs : values())
				if(rs.ordinal() == v)
					return rs;

			// Any other value throws, and run skips the datagram as malformed.
			throw new IllegalArgumentException("Unknown run status: " + v);
		}
	}

	/**
	 * Parsed from the front of the buffer: packet ID, version, queue size and timeout count, then
	 * frames until a timestamp of 0.
	 */
	public static class RTPacket
	{
		long m_nPacketID;
		int m_nQueueSize;
		int m_nTotalTimeouts;
		ArrayList<KINDataPacket> m_KinematicFrames = new ArrayList<>();

		RTPacket(RTPacketBuffer packetBuff)
		{
			m_nPacketID = packetBuff.getInt();
			// Header fields are sent as floats and rounded; only a version of 0 or less is
			// accepted.
			float version = packetBuff.getInt();
			if(version > 0) throw new IllegalArgumentException("Unknown packet version=" + version);

			m_nQueueSize = packetBuff.getInt();
			m_nTotalTimeouts = packetBuff.getInt();

			float timestamp;
			// A datagram that runs out before a zero timestamp makes ByteBuffer.getFloat throw
			// BufferUnderflowException, a RuntimeException that run catches and skips.
			while ((timestamp = packetBuff.getFloat()) != 0)
				m_KinematicFrames.add(new KINDataPacket(timestamp, packetBuff));
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();

			sb.append("Packet=");
			sb.append(m_nPacketID);
			sb.append(",q=");
			sb.append(m_nQueueSize);
			sb.append(":");
			for (KINDataPacket p : m_KinematicFrames)
			{
				sb.append(p.toString());
				sb.append(",");
			}

			return sb.toString();
		}

	}

	/**
	 * Identifies a trial by its trial-in-set number and keeps the first frame's timestamp as the
	 * trial's time zero.
	 */
	class CurrentTrialInfo
	{
		int     m_tpIndex;
		int     m_blockIndex;
		int     m_trialNumberInBlock;
		int     m_trialNumberInSet;
		float	m_fFirstFrameTimestamp;
		boolean m_bIsLogging = false;
		
		CurrentTrialInfo(KINDataPacket packet)
		{
			m_tpIndex			 = packet.m_tpIndex;
			m_blockIndex		 = packet.m_blockIndex;
			m_trialNumberInBlock = packet.m_trialNumberInBlock;
			m_trialNumberInSet	 = packet.m_trialNumberInSet;
			m_fFirstFrameTimestamp = packet.m_fTimestamp;
			m_bIsLogging 			= packet.m_bLoggingEnabled;
		}
		
		/**
		 * Only the trial-in-set number is compared; the block and tp indices are stored but not
		 * checked.
		 */
		public boolean trialHasChanged(KINDataPacket packet)
		{
			return m_trialNumberInSet != packet.m_trialNumberInSet;
		}
		
		public void setIsLogging(boolean bLogging)
		{
			m_bIsLogging = bLogging;
		}
		
		public boolean isLogging()
		{
			return m_bIsLogging;
		}
		
		/**
		 * Example: a first frame timestamp of 5000 and curTime 7500 give (7500 - 5000) * 0.001 =
		 * 2.5.
		 */
		public float timestampToTime(float curTime)
		{
			return (curTime - m_fFirstFrameTimestamp) * DATA_RATE;				
		}
	}

	public static class KINDataPacket
	{
		private float m_fTimestamp;
		private RunStatus m_RunStatus;
		private boolean m_bLoggingEnabled;
		private int m_tpIndex;
		private int m_blockIndex;
		private int m_trialNumberInBlock;
		private int m_blockNumberInSet;
		private int m_trialNumberInSet;
		private int m_lastFrameSent;
		private int m_lastFrameAck;
		private int m_epCalibrationButton;
		private int m_newServoAmpCounter;
		private int m_taskControlBtnIndex;

		private float[] m_EventCodes;
		private float[] m_KINData;
		private float[] m_AnalogData;
		private float[] m_CustomData;

		private static final int INITIAL_ARRAY_CAPACITY = 64;

		/**
		 * Fields are read in the exact order they are sent; moving one read shifts every later
		 * field.
		 */
		KINDataPacket(float timestamp, RTPacketBuffer packetBuffer)
		{
			m_fTimestamp 		 = timestamp;
			m_RunStatus 		 = RunStatus.fromInt(packetBuffer.getInt());
			// Logging is on only when the float rounds to exactly 1.
			m_bLoggingEnabled	 = packetBuffer.getBoolean();
			m_tpIndex			 = packetBuffer.getInt();
			m_blockIndex		 = packetBuffer.getInt();
			m_trialNumberInBlock = packetBuffer.getInt();
			m_blockNumberInSet 	 = packetBuffer.getInt();
			m_trialNumberInSet 	 = packetBuffer.getInt();
			m_lastFrameSent 	 = packetBuffer.getInt();
			m_lastFrameAck 		 = packetBuffer.getInt();
			m_epCalibrationButton= packetBuffer.getInt();
			m_newServoAmpCounter = packetBuffer.getInt();
			m_taskControlBtnIndex= packetBuffer.getInt();

			// The four arrays follow the fixed fields in this order, each preceded by its own
			// length.
			m_EventCodes = readArray(packetBuffer);
			m_KINData    = readArray(packetBuffer);
			m_AnalogData = readArray(packetBuffer);
			m_CustomData = readArray(packetBuffer);
		}

		/**
		 * Reads a length, then that many floats; a length of 0 still consumes one float. Capacity
		 * starts at no more than 64 and doubles up to the length, so 200 values grow 64, 128, 200.
		 * A negative length throws, so run skips the datagram.
		 */
		private float[] readArray(RTPacketBuffer packetBuffer)
		{
			int len = packetBuffer.getInt();
			if(len < 0) throw new IllegalArgumentException("Invalid array length=" + len);
			// Grow the array as values are read so its size follows the data actually present
			float[] data = new float[Math.min(len, INITIAL_ARRAY_CAPACITY)];
			if(len == 0)
				packetBuffer.getFloat();
			else
				for(int n = 0; n < len; n++)
				{
					if(n == data.length)
						data = Arrays.copyOf(data, (int) Math.min(len, 2L * data.length));
					data[n] = packetBuffer.getFloat();
				}

			return data;
		}

		@Override
		public String toString()
		{
			return "Time: " + m_fTimestamp;
		}
	}
}
