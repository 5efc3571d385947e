/*
 * Receives real-time UDP packets from the address in the RT_Target_Address setting on port 50000,
 * checks each one's CRC, acknowledges every valid one on port 50001, and queues each new packet as
 * a float array for consumers. One static instance runs as a daemon thread; startLoop replaces any
 * running instance and stopLoop signals it and waits briefly for it to end. Consumers drain the
 * queue with getNextPacket, which hands the array it returned previously to
 * RTPacketBuffer.returnBuffer, so a caller must be finished with one array before asking for the
 * next. Each new packet is also parsed into a shared ParsedPacket whose synchronized accessors
 * give other threads the latest arm, gaze, force sensor and force plate values.
 */
package com.raldavel.gui.capture;

import com.raldavel.util.Log;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class CaptureLoop extends Thread
{
	/**
	 * Guards creation and teardown of m_loop; getNextPacket reads m_loop without taking this lock.
	 */
	private static final Object m_sync = new Object();
	private static CaptureLoop m_loop = null;

	/**
	 * Unbounded queue filled by the capture thread and drained by getNextPacket.
	 */
	private volatile LinkedBlockingDeque<float[]> m_PacketQueue = new LinkedBlockingDeque<float[]>();
	private volatile boolean m_bContinueCapture = true;
	
	/**
	 * Static, so the last parsed values stay readable after the loop is stopped or restarted.
	 */
	private static volatile ParsedPacket m_ParsedInfo = new ParsedPacket();
	
	/**
	 * Reused for every ACK; since send transmits from position 0 to the limit, each datagram is
	 * all 21 bytes, with bytes past the 9 written ones left at zero.
	 */
	private ByteBuffer m_AckBuff;
	private InetSocketAddress m_AckDestination;
	
	static
	{
		Log.setupLogging();
		Log.startGCLogging();
	}
	
	/**
	 * Benchmark that prints, every 1000 packets, the elapsed seconds (which equals the mean
	 * milliseconds per packet over those 1000) and the min and max gap between packets;
	 * getNextPacket never returns null, so this runs until the process is killed.
	 */
	public static void main( String[] args )
	{
		startLoop();
		long startTime = System.currentTimeMillis();
		int count = 0;
		long lastTime = startTime;
		float[] packet;
		long pt = System.nanoTime(), duration;
		// Min starts at a large sentinel so the first measured duration replaces it.
		long[] minMax = new long[] { Integer.MAX_VALUE, 0 };
		while( (packet = getNextPacket()) != null )
		{
			// An empty array means no packet arrived within the poll timeout, not end of data.
			if( packet.length == 0 )
			{
				try
				{
					Thread.sleep( 1 );
				} catch( InterruptedException ex )
				{
				}
				continue;
			}
			duration = System.nanoTime()-pt;
			minMax[0] = Math.min( minMax[0], duration ); 
			minMax[1] = Math.max( minMax[1], duration ); 
			count++;
			if( count%1000 == 0 )
			{ 
				System.out.printf( "%d - avg: %.3fms, min=%.3fms, max=%.3fms\n", count, (System.currentTimeMillis() - lastTime) / 1e3 / 1.0, minMax[0]/1e6, minMax[1]/1e6 );
				minMax = new long[] { Integer.MAX_VALUE, 0 };
				lastTime = System.currentTimeMillis();
			}
			pt = System.nanoTime();				
		}
	}

	public static void startLoop()
	{
		synchronized( m_sync )
		{
			// Re-entering m_sync inside stopLoop is allowed because Java monitors are reentrant.
			if( m_loop != null )
				stopLoop();
			m_loop = new CaptureLoop();
			m_loop.start();
			Log.get().info( "Capture loop started" );
		}
	}

	public static void stopLoop()
	{
		synchronized( m_sync )
		{
			if( m_loop == null )
				return;
			m_loop.m_bContinueCapture = false;
			// wait for thread to stop
			try
			{
				// Waits at most 500 ms; m_loop is cleared even if the thread is still running, and
				// it exits on its next flag check, within one 20 ms select.
				m_loop.join( 500 );
			} catch( Exception ex )
			{
			}
			Log.get().info( "Capture loop stopped" );
			m_loop = null;
		}
	}
	
	/**
	 * Array most recently handed out by getNextPacket, kept so it can be returned once the caller
	 * asks for the next one.
	 */
	private static float[] LAST_REQUESTED = null;
	public static float[] getNextPacket()
	{
		if( m_loop == null )
			return new float[0];
		try
		{
			float[] ret = m_loop.m_PacketQueue.pollFirst( 50, TimeUnit.MILLISECONDS );
			// Timeout yields an empty array, and LAST_REQUESTED is kept because the caller may
			// still be using it.
			if( ret == null )
				return new float[0];

			if( LAST_REQUESTED != null )
				RTPacketBuffer.returnBuffer( LAST_REQUESTED );
			LAST_REQUESTED = ret;
			return ret;
		} catch( InterruptedException ex )
		{
			return new float[0];
		}
	}
	
	/** Returns the angles found in the last packet sent.  This will NOT be called in tandem with getNextPacket() */
	public static float[] getRecentArmAngles()
	{
		// Each accessor builds a new array under the ParsedPacket lock, so callers get a
		// consistent snapshot from a single packet.
		return m_ParsedInfo.armAngles();
	}
	/** Returns the force plate data found in the last packet sent.  This will NOT be called in tandem with getNextPacket() */
	public static float[] getRecentFPData()
	{
		return m_ParsedInfo.fpData();
	}
	/** Returns the force sensor data found in the last packet sent.  This will NOT be called in tandem with getNextPacket() */
	public static float[] getRecentFTData()
	{
		return m_ParsedInfo.ftData();
	}
	/** Returns the gaze position found in the last packet sent.  This will NOT be called in tandem with getNextPacket() */
	public static float[] getRecentGaze()
	{
		return m_ParsedInfo.gazePos();
	}

	
	
	
	
	
	//******************************************************************************************************************************************************
	//******************************************************************************************************************************************************
	//** Real capture loop
	//******************************************************************************************************************************************************
	//******************************************************************************************************************************************************

	public CaptureLoop()
	{
		super( "Capture loop" );
		setDaemon( true ); // don't stall process from exiting
		setPriority( Thread.MAX_PRIORITY );
		// buffer for the ACK packets
		m_AckBuff = ByteBuffer.allocate( 21 );
		// Little-endian, so the ID and counter in each ACK are sent low byte first.
		m_AckBuff.order( ByteOrder.LITTLE_ENDIAN );
	}
	
	@SuppressWarnings("resource")
	public void run()
	{
		final PacketStats packetStats = new PacketStats(); 

		// create and configure the RT packet socket
		Log.get().info( "Capture loop starting." );
		try(DatagramChannel receiveSocket = DatagramChannel.open( java.net.StandardProtocolFamily.INET ))
		{
			try(DatagramChannel ackSocket = DatagramChannel.open( java.net.StandardProtocolFamily.INET ))
			{
				try(Selector selector = Selector.open())
				{
					receiveSocket.setOption( java.net.StandardSocketOptions.SO_REUSEADDR, true );
					// Small 4096-byte receive buffer, so packets not read promptly may be dropped
					// by the OS rather than queued.
					receiveSocket.setOption( java.net.StandardSocketOptions.SO_RCVBUF, 4096 );
					receiveSocket.bind( new java.net.InetSocketAddress( 50000 ) );
					receiveSocket.configureBlocking( false );
					// Connecting restricts the channel to datagrams from the target address and
					// port.
					receiveSocket.connect( new java.net.InetSocketAddress( java.net.InetAddress.getByName( Settings.get( SettingName.RT_Target_Address ) ), 50000 ) );
					receiveSocket.register( selector, SelectionKey.OP_READ );
					
					ackSocket.setOption( java.net.StandardSocketOptions.SO_REUSEADDR, true );
					ackSocket.setOption( java.net.StandardSocketOptions.SO_SNDBUF, 128 );
					ackSocket.bind( new java.net.InetSocketAddress( 50001 ) );
					ackSocket.configureBlocking( false );
					// Stored for ackPacket, which sends each ACK here explicitly.
					m_AckDestination = new java.net.InetSocketAddress( java.net.InetAddress.getByName( Settings.get( SettingName.RT_Target_Address ) ), 50001 );
					ackSocket.connect( m_AckDestination );
					
					RTPacketBuffer buffer = new RTPacketBuffer();
					// Starts at 0, so a first packet with an ID other than 1 is counted as out of
					// order.
					int nLastPacketID = 0, ID;
					Iterator<SelectionKey> selectedKeys;
					SelectionKey key;
					float[] f;
					float queueLen;
					
					Log.get().info( "Capture sockets ready." );
					while( m_bContinueCapture )
					{
						// wait up to 20 ms for a packet
						if( selector.select( 20 ) == 0 )
							continue;
						selectedKeys = selector.selectedKeys().iterator();
						while( selectedKeys.hasNext() )
						{
							key = selectedKeys.next();
							// Removing the key is required; the selector never clears its selected
							// set, so a kept key would be processed again.
							selectedKeys.remove();
							if( key.isValid() && key.isReadable() )
							{
								// we have a readable packet
								buffer.receive( (DatagramChannel)key.channel() );
								
								// Packets failing the CRC are dropped without an ACK and are not
								// counted.
								if( !buffer.hasValidCRC() )
								{
									continue;
								}
								
								// we have a valid packet
								ID = Math.round( buffer.getPacketID() );
								f = buffer.contentsFloat();
								// Index 3 holds the sender's queue length, the same slot
								// ParsedPacket reads into m_nQueueLen.
								queueLen = f[3];
								
								// Duplicates are acknowledged too; the counter sent is the ACK
								// count before this packet, converted to float.
								ackPacket( ackSocket, ID, packetStats.ackCounter );
								packetStats.ack();
								
								// if this is the same ID as last time, this is just a double receive
								if( nLastPacketID != ID )
								{
									packetStats.checkIDs( nLastPacketID, ID );
									nLastPacketID = ID;
									
									// parse the latest packet and update parser
									m_ParsedInfo.parse( f );
									
									// add packet to queue
									m_PacketQueue.addLast( f );
									// The array is queued as is, so it must not be reused by the
									// receive buffer afterwards.
									packetStats.received( (int)queueLen );
								}
								else
									packetStats.secondCopy();
							}
						}
					}
				}
			}
		} catch( Exception ex )
		{
			// Any exception ends the loop and the thread, while m_loop stays set until stopLoop is
			// called.
			Log.get().error( "Error in capture loop", ex );
		} finally
		{
			packetStats.reportReceiveStats();
		}
		Log.get().info( "Capture loop ending." );
	}
	
	public void ackPacket(DatagramChannel ackSocket, int ID, float ackCounter ) throws Exception
	{
		// Layout is a 1 byte, the int ID, then the float counter; position is reset afterwards so
		// send starts from byte 0.
		m_AckBuff.position( 0 );
		m_AckBuff.put( (byte)1 );
		m_AckBuff.putInt( ID );
		m_AckBuff.putFloat( ackCounter );
		m_AckBuff.position( 0 );
		ackSocket.send( m_AckBuff, m_AckDestination );
	}
	
	/** Accumulates and reports telemetry information from the capture loop. */
	class PacketStats
	{
		long outOfOrderPacket = 0;
		long ackCounter = 0;
		long receiveCounter = 0;
		long reACKCounter = 0;
		long doubleReceiveCounter = 0;
		long maxQueueLen = 0;
		/**
		 * Queue warnings start only once the queue has reached 500, then fire at steps of 100.
		 */
		int m_nMinQueueLengthToReport = 500;
		int m_nQueueChangeSize = 100;
		int m_nReportQueueErrorLen = m_nMinQueueLengthToReport;
		long m_nLastPacketTime = System.nanoTime();
		/**
		 * Histogram of inter-packet gaps in 0.1 ms bins covering 0 to 9.9 ms.
		 */
		long[] m_nPacketIntervals = new long[100];
		
		void checkIDs( int lastID, int curID )
		{
			// Any jump other than +1, including a backwards one, counts as out of order.
			if( lastID+1 != curID )
				outOfOrderPacket++;
		}
		
		void ack() { ackCounter++; }
		
		void received(int queueLen)
		{
			receiveCounter++;
			// Clamping to 9.9 keeps the index at most 99; a 2.34 ms gap rounds to bin 23.
			float intervalMS = Math.min( 9.9f, (System.nanoTime()-m_nLastPacketTime)/1000_000.0f );
			m_nPacketIntervals[Math.round(intervalMS*10)]++;
			m_nLastPacketTime = System.nanoTime();
			
			
			// The maximum never resets, so once it passes 500 the checks below run for every later
			// packet.
			maxQueueLen = Math.max( maxQueueLen, queueLen );
			
			// report potential queueing problems
			if( maxQueueLen < m_nMinQueueLengthToReport )
				return;
			// With max 650 and queueLen 650 above 500, a warning fires and the threshold becomes
			// 6*100+100 = 700; a later queueLen of 590, below 600, logs shrinking and lowers it to
			// 600.
			if( queueLen > m_nReportQueueErrorLen )
			{
				Log.get().warn( "Queue length is growing: "+ queueLen );
				m_nReportQueueErrorLen = (int)(maxQueueLen/m_nQueueChangeSize)*m_nQueueChangeSize + m_nQueueChangeSize;
			} else if( queueLen < m_nReportQueueErrorLen - m_nQueueChangeSize )
			{
				Log.get().warn( "Queue length is shrinking: "+ queueLen );
				m_nReportQueueErrorLen -= m_nQueueChangeSize;
			}
		}
		
		void secondCopy()
		{
			// Duplicates count as received too, so the total matches the number of ACKs sent.
			doubleReceiveCounter++;
			receiveCounter++;
		}
		
		void reportReceiveStats()
		{
			// report packet stats
			String msg = String.format( "Total packets=%d, total acks=%d, delta=%d", receiveCounter, ackCounter, ackCounter-receiveCounter );
			Log.get().info( msg );
			msg = String.format( "Queue statistics: multiples received=%d, extra ACK=%d, out of order=%d, max queue=%d", doubleReceiveCounter, reACKCounter, outOfOrderPacket, maxQueueLen );
			Log.get().info( msg );
			StringBuilder inter = new StringBuilder( "Interframe: " );
			for( int n = 0; n < m_nPacketIntervals.length; n++ )
			{
				// Only bins with more than 20 packets are listed; n/10.0 converts the bin index
				// back to milliseconds.
				if( m_nPacketIntervals[n] > 20 )
					inter.append( String.format( "(%.1f ms = %d), ", n/10.0, m_nPacketIntervals[n] ) );
			}
			Log.get().info( inter.toString() );
		}		
	}
	
	static class ParsedPacket
	{
		int m_nQueueLen;
		RobotData m_Robot1Data = new RobotData();
		RobotData m_Robot2Data = new RobotData();
		GazeData m_GazeData = new GazeData();
		PlateData m_Plate1Data = new PlateData();
		PlateData m_Plate2Data = new PlateData();
		int m_StatusBits;

		synchronized void parse( float[] packet )
		{
			m_nQueueLen = (int)packet[3];
			int offset = FIRST_KINEMATIC_DATA;
			// Skips the header block whose size is stored at index 11; with packet[11]=3 the
			// offset moves to 15.
			int headerSize = Math.round( packet[offset] );
			offset++;
			offset += headerSize;
			int eventsLen = Math.round( packet[offset] );
			// An empty event block still takes two slots; otherwise its length value plus its
			// contents are skipped.
			if( eventsLen == 0 )
				offset += 2;
			else
				offset += eventsLen + 1;
			int kinDataLen = Math.round( packet[offset] );
			// When there is no kinematic block, the previously parsed values are left unchanged.
			if( kinDataLen != 0 )
			{
				offset++;
				// The wrapped buffer is read in order, so the parse calls must follow the packet
				// layout: robot 1, robot 2, gaze, plate 1, plate 2, then status bits.
				FloatBuffer fb = FloatBuffer.wrap( packet, offset, packet.length-offset );
				m_Robot1Data.parse( fb );
				m_Robot2Data.parse( fb );
				m_GazeData.parse( fb );
				m_Plate1Data.parse( fb );
				m_Plate2Data.parse( fb );
				m_StatusBits = Math.round( fb.get() );
			}
		}
		
		public synchronized float[] armAngles()
		{
			return new float[] { m_Robot1Data.L1Ang, m_Robot1Data.L2Ang, m_Robot2Data.L1Ang, m_Robot2Data.L2Ang };
		}

		public synchronized float[] gazePos()
		{
			return new float[] { m_GazeData.X, m_GazeData.Y };
		}
		
		public synchronized float[] ftData()
		{
			// 16 values: robot 1's eight force sensor values followed by robot 2's.
			float[] ret = new float[m_Robot1Data.ForceSensor_data.length*2];
			FloatBuffer.wrap( ret ).put( m_Robot1Data.ForceSensor_data ).put( m_Robot2Data.ForceSensor_data );
			return ret;
		}

		public synchronized float[] fpData()
		{
			// 14 values: two plates of three force, three moment and one timestamp each.
			float[] ret = new float[14];
			FloatBuffer out = FloatBuffer.wrap( ret );
			m_Plate1Data.write( out );
			m_Plate2Data.write( out );
			return ret;
		}
		
		/** Total number of values before kinematic data starts */
		int FIRST_KINEMATIC_DATA = 11;
	}
	
	/*
	 * RobotData = [L1Ang, L2Ang, L1Vel, L2Vel, L1Acc, L2Acc, HandX, HandY, M1TorCmd, M2TorCmd, ForceSensor_data,M1_torRec, M2_torRec]
	 */
	static class RobotData
	{
		float L1Ang, L2Ang, L1Vel, L2Vel, L1Acc, L2Acc, HandX, HandY, M1TorCmd, M2TorCmd;
		float[] ForceSensor_data = new float[8];
		float M1_torRec, M2_torRec;

		/**
		 * Consumes 20 floats in field order: ten scalars, eight force sensor values, then two
		 * torques.
		 */
		void parse( FloatBuffer fb )
		{
			//RobotData = [L1Ang, L2Ang, L1Vel, L2Vel, L1Acc, L2Acc, HandX, HandY, M1TorCmd, M2TorCmd, ForceSensor_data, M1_torRec, M2_torRec]
			L1Ang = fb.get();
			L2Ang = fb.get();
			L1Vel = fb.get();
			L2Vel = fb.get();
			L1Acc = fb.get();
			L2Acc = fb.get();
			HandX = fb.get();
			HandY = fb.get();
			M1TorCmd = fb.get();
			M2TorCmd = fb.get();
			fb.get( ForceSensor_data );
			M1_torRec = fb.get();
			M2_torRec = fb.get();
		}
	}

	/**
	 * Eye tracker data:
	 * GazePosition = [Gazex, Gazey, Timestamp, Pupil Area, EyeVector, 3D Pupil Position, Event Info]
	 */
	static class GazeData
	{
		float X, Y, timestamp, pupilArea;
		float[] vec = new float[3], pupilLoc = new float[3], eventInfo = new float[3];
		
		/**
		 * Consumes 13 floats: four scalars, then three arrays of three.
		 */
		void parse( FloatBuffer fb )
		{
			X = fb.get();
			Y = fb.get();
			timestamp = fb.get();
			pupilArea = fb.get();
			fb.get( vec );
			fb.get( pupilLoc );
			fb.get( eventInfo );
		}
	}
	

	/**
	 * ForcePlate = [Force(3), Moment(3), Timestamp]
	 */
	static class PlateData
	{
		float[] force = new float[3]; 
		float[] moment = new float[3];
		float timestamp;
		
		/**
		 * Consumes 7 floats, in the same order that write emits them.
		 */
		void parse( FloatBuffer fb )
		{
			fb.get( force );
			fb.get( moment );
			timestamp = fb.get();
		}

		void write( FloatBuffer fb )
		{
			fb.put( force );
			fb.put( moment );
			fb.put( timestamp );
		}
	}
	
}
