/*
 * Edits a ZIP archive in place, without rewriting it through a temporary copy. The constructor
 * loads the central directory by finding the end-of-central-directory record in the file's tail
 * and parsing each directory record into a CDSEntry. Removal slides the kept entries' local data
 * down over the removed ones. Adding writes new local headers and deflated data where the old
 * directory began. Both paths then rewrite the directory after the last entry and truncate the
 * file there, so the in-memory entry list and the end record must always match the file between
 * calls.
 */
package com.raldavel.util.io;

import com.raldavel.util.collections.BKINArrayList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipException;

/**
 * The entry list is kept in file-offset order. Each entry's bytes are assumed to run up to the
 * next entry's offset, or up to the directory start for the last one.
 */
public class ZipEditor {
	
	private File m_sourceFile;
	/**
	 * Filled by readCDS in directory order, which removeEntries and getEntrySize treat as
	 * ascending offset order.
	 */
	private BKINArrayList<CDSEntry> m_CDSEntries = new BKINArrayList<>();
	/**
	 * Its m_cdsOffset marks both the start of the directory and the end of all entry data.
	 * getEntrySize and addEntries depend on this value.
	 */
	private EndOfCentralDirectory m_DirectoryEnd;
	
	/**
	 * Both values are below 0x80, so they compare equal to the signed bytes read back from the
	 * file.
	 */
	private static final int SIG_FIRST_BYTE = 0x50;
	private static final int SIG_SECOND_BYTE = 0x4b;
	/**
	 * Gaps between an entry's current and new offset below this are copied through a heap buffer
	 * of at most this many bytes. Larger gaps use FileChannel.transferFrom.
	 */
	private static final int MIN_TRANSFER_SIZE = 16 * 1024;
	
	/**
	 * The directory is read once, here. Later edits work from the in-memory copy and rewrite it.
	 */
	public ZipEditor(File source) throws IOException{
		m_sourceFile = source;
		
		// A missing or empty file starts with an empty directory at offset 0. addEntries opens
		// with CREATE, so the first add can create the file.
		if(!source.exists() || source.length() == 0) {
			m_DirectoryEnd = new EndOfCentralDirectory();
			return;
		}
		
		readCDS();
	}
	
	public void removeEntry(String strName) throws IOException {
		removeEntries(new String[] { strName });
	}
	
	/**
	 * Names match case-insensitively, and the caller's array is lowercased in place. Example:
	 * entries A at 0 (100 bytes), B at 100 (50 bytes, removed), and C at 150 (200 bytes), with the
	 * directory at 350. A stays put and offset becomes 100. B is skipped. The 50-byte gap sends C
	 * through the buffered path, copying 200 bytes from 150 to 100. The new directory is written
	 * at 300 and the file is truncated after it.
	 */
	public void removeEntries(String [] strNames) throws IOException {
		for(int n = 0; n < strNames.length; n++) {
			strNames[n] = strNames[n].toLowerCase();
		}
		
		List<String> names = Arrays.asList(strNames);
		try(FileChannel in = FileChannel.open(m_sourceFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE)){
			// This is the write position for the next kept entry. Removed entries do not advance
			// it, so later entries slide over them.
			int offset = 0;
			ArrayList<Integer> alRemove = new ArrayList<>();
			for(int n = 0; n < m_CDSEntries.size(); n++) {
				// The size must be taken before this entry moves. It uses entry n+1's original
				// offset, which has not been rewritten yet.
				int size = getEntrySize(n);
				if(names.contains(m_CDSEntries.get(n).m_fileName.toLowerCase())) {
					alRemove.add(n);
					continue;
				}else if(offset == m_CDSEntries.get(n).m_fileOffset) {
					offset += size;
					continue;
				}
				// The destination always lies below the source. Each block is read before it is
				// written, so any overlap only overwrites bytes already read.
				if(m_CDSEntries.get(n).m_fileOffset - offset < MIN_TRANSFER_SIZE) {
					int blockSize = Math.min(MIN_TRANSFER_SIZE, size);
					int transferred = 0;
					
					ByteBuffer buff = ByteBuffer.allocate(blockSize);
					int read;
					while(transferred < size) {
						buff.position(0);
						// The last block is shortened to the bytes still left in this entry.
						buff.limit(Math.min(buff.capacity(), size - transferred));
						in.position(m_CDSEntries.get(n).m_fileOffset + transferred);
						read = in.read(buff);
						
						buff.position(0);
						buff.limit(read);
						// A short read still works, because only `read` bytes are written and the
						// position advances by that count.
						in.position(offset + transferred);
						in.write(buff);
						
						transferred += read;
					}
				}else {
					long len;
					long transferred = 0;
					// transferFrom may move fewer bytes than asked, so the copy repeats from the
					// advanced source and target until the whole entry has moved.
					while(transferred != size) {
						in.position(m_CDSEntries.get(n).m_fileOffset + transferred);
						len = in.transferFrom(in, offset + transferred, size - transferred);
						transferred += len;
					}
				}
				m_CDSEntries.get(n).m_fileOffset = offset;
				offset += size;
			}
			
			// Indices are removed from the highest down, so earlier removals don't shift the
			// indices still pending. The int cast selects remove by index, not by object.
			for(int n = alRemove.size() - 1; n >= 0; n--) {
				m_CDSEntries.remove((int)alRemove.get(n));
			}
			
			// The directory goes right after the last kept entry. Truncating at the position
			// writeCDS leaves drops the old tail.
			in.position(offset);
			writeCDS(in);
			in.truncate(in.position());
		}
	}
	
	public void addEntry(String name, byte[] data) throws IOException {
		HashMap<String, byte[]> writeData = new HashMap<>();
		writeData.put(name, data);
		addEntries(writeData);
	}
	
	/**
	 * Existing names, matched case-insensitively, are removed first. That compaction moves
	 * m_cdsOffset to the end of the kept data. New entries are appended in the map's iteration
	 * order.
	 */
	public void addEntries(HashMap<String, byte[]> entries) throws IOException {
		ArrayList<String> removeThese = new ArrayList<>();
		for(String name : entries.keySet()) {
			if(getEntryIndexByName(name) >= 0)
				removeThese.add(name);
		}
		if(removeThese.size() > 0)
			removeEntries(removeThese.toArray(new String[] {}));
		
		try(FileChannel in = FileChannel.open(m_sourceFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE,  StandardOpenOption.CREATE)){
			// New local headers overwrite the old directory bytes. The directory itself is rebuilt
			// from the list afterwards.
			in.position(m_DirectoryEnd.m_cdsOffset);
			for(String name : entries.keySet()) {
				CDSEntry newEntry = new CDSEntry();
				newEntry.m_fileName = name;
				newEntry.writeLocalHeader(in, entries.get(name));
				m_CDSEntries.add(newEntry);
			}
			
			// writeLocalHeader leaves the channel just past each entry's data, so entries and
			// directory are contiguous, as getEntrySize expects.
			writeCDS(in);
			in.truncate(in.position());
		}
	}

	public ArrayList<String> listFiles() {
		ArrayList<String> ret = new ArrayList<String>();
		for(CDSEntry e : m_CDSEntries) {
			ret.add(e.m_fileName);
		}
		return ret;
	}
	
	/**
	 * Returns the bytes from this entry's local header up to where the next entry begins, or up to
	 * the directory start for the last entry.
	 */
	private int getEntrySize(int n) {
		if(n + 1 < m_CDSEntries.size())
			return m_CDSEntries.get(n + 1).m_fileOffset - m_CDSEntries.get(n).m_fileOffset;
		else
			return m_DirectoryEnd.m_cdsOffset - m_CDSEntries.get(n).m_fileOffset;
	}
	
	/**
	 * Returns the first case-insensitive match, or -1.
	 */
	private int getEntryIndexByName(String name) {
		int n = 0;
		for(CDSEntry e : m_CDSEntries) {
			if(e.m_fileName.equalsIgnoreCase(name)) {
				return n;
			}
			n++;
		}
		return -1;
	}
	
	/**
	 * Writes every directory record followed by the end record at the channel's current position,
	 * and leaves the channel just past them.
	 */
	private void writeCDS(FileChannel in) throws IOException {
		m_DirectoryEnd.m_cdsOffset = (int)in.position();
		// Counts are stored as 16-bit values, as the end record's fields hold them.
		m_DirectoryEnd.m_entryCount = (short)m_CDSEntries.size();
		m_DirectoryEnd.m_cdsEntries = (short)m_CDSEntries.size();

		int buffSize = 0;
		for(CDSEntry entry : m_CDSEntries)
			buffSize += entry.calculateSizeInBytes();
		buffSize += m_DirectoryEnd.getSizeInBytes();

		// calculateSizeInBytes and getSizeInBytes are upper bounds. The limit set below keeps
		// unused buffer bytes out of the file.
		ByteBuffer out = allocWriteBuffer(buffSize);
		for(CDSEntry entry : m_CDSEntries)
			entry.write(out);
		
		// Taken before the end record is written, so the size covers the directory records only.
		m_DirectoryEnd.m_cdsSize = out.position();
		m_DirectoryEnd.write(out);
		out.limit(out.position());
		out.position(0);
		
		in.write(out);
	}
	
	/**
	 * Rejects an end record whose directory range falls outside the file, before the buffer is
	 * allocated from its size.
	 */
	private void readCDS() throws IOException {
		try(FileChannel in = FileChannel.open(m_sourceFile.toPath(), StandardOpenOption.READ)){
			m_DirectoryEnd = new EndOfCentralDirectory(in);
			if(m_DirectoryEnd.m_cdsOffset < 0 || m_DirectoryEnd.m_cdsSize < 0
					|| (long)m_DirectoryEnd.m_cdsOffset + m_DirectoryEnd.m_cdsSize > in.size())
				throw new ZipException(m_sourceFile.getAbsolutePath() + " is not a valid Zip file");
			in.position(m_DirectoryEnd.m_cdsOffset);
			
			ByteBuffer allCDS = ByteBuffer.allocate(m_DirectoryEnd.m_cdsSize);
			ZipEditor.read(in, allCDS);
			
			// Each record must begin with the bytes 0x50 0x4b 0x01 0x02. CDSEntry consumes the
			// rest of the record, including its variable parts, so the loop ends when the buffer
			// is used up exactly.
			while(allCDS.position() != allCDS.capacity()) {
				if(allCDS.get() != SIG_FIRST_BYTE || allCDS.get() != SIG_SECOND_BYTE)
					throw new ZipException(m_sourceFile.getAbsolutePath() + " is not a valid Zip file");
				
				byte b1 = allCDS.get();
				byte b2 = allCDS.get();
				if(b1 != 0x1 || b2 != 0x2)
					throw new ZipException(m_sourceFile.getAbsolutePath() + " is not a valid Zip file");
				
				m_CDSEntries.add(new CDSEntry(allCDS));
			}
		}
	}
	
	/**
	 * Produces raw deflate data (nowrap = true, with no zlib header or checksum) at the fastest
	 * level, for entries stored with method 8.
	 */
	private byte [] deflateData(byte [] data) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Deflater deflate = new Deflater(Deflater.BEST_SPEED, true);
		byte [] chunk = new byte[4 * 1024];
		int nLen;
		deflate.setInput(data);
		deflate.finish();
		// After finish(), deflate returns 0 only once all output has been drained in 4 KiB chunks.
		while((nLen = deflate.deflate(chunk, 0, chunk.length)) > 0)
			bout.write(chunk, 0, nLen);
		return bout.toByteArray();
	}

	/**
	 * One central-directory record. The defaults below are used for entries created by addEntries.
	 */
	private class CDSEntry {
		byte m_versionMadeBy = 0x17;
		byte m_hostOS = 0;
		byte m_extractVersion = 0x14;
		byte m_targetOS = 0;
		short m_entryInfo = 0;
		short m_compressionMethod = 0;
		EntryTime m_time = new EntryTime();
		int m_CRC;
		int m_compressedSize;
		int m_uncompressedSize;
		short m_diskNum = 0;
		short m_zipFileAttrib = 0;
		int m_osFileAttrib;
		int m_fileOffset;
		String m_fileName = "";
		byte [] m_extraData = new byte[0];
		String m_Comment = "";
		
		/**
		 * Expects the buffer to sit just after the 4-byte signature. Fields are read in the same
		 * order write() emits them.
		 */
		CDSEntry(ByteBuffer data) throws IOException{
			m_versionMadeBy = data.get();
			m_hostOS = data.get();
			m_extractVersion = data.get();
			m_targetOS = data.get();
			m_entryInfo = data.getShort();
			m_compressionMethod = data.getShort();
			m_time = new EntryTime(data);
			m_CRC = data.getInt();
			m_compressedSize = data.getInt();
			m_uncompressedSize = data.getInt();
			
			short fileNameLen = data.getShort();
			short extraDataLen = data.getShort();
			short commentLen = data.getShort();
			m_diskNum = data.getShort();
			m_zipFileAttrib = data.getShort();
			m_osFileAttrib = data.getInt();
			m_fileOffset = data.getInt();
			m_fileName = readString(data, fileNameLen);
			m_extraData = new byte[extraDataLen];
			data.get(m_extraData);
			m_Comment = readString(data, commentLen);
		}
		
		CDSEntry() {
		}
		
		/**
		 * Name and comment lengths are written as byte counts of getBytes(), so they match the
		 * encoded bytes that follow.
		 */
		void write(ByteBuffer out) throws IOException {
			out.put(new byte[] {SIG_FIRST_BYTE, SIG_SECOND_BYTE, 0x1, 0x2});	// central directory entry signature
			out.put(m_versionMadeBy);
			out.put(m_hostOS);
			out.put(m_extractVersion);
			out.put(m_targetOS);
			out.putShort(m_entryInfo);
			out.putShort(m_compressionMethod);
			m_time.write(out);
			out.putInt(m_CRC);
			out.putInt(m_compressedSize);
			out.putInt(m_uncompressedSize);
			out.putShort((short)m_fileName.getBytes().length);
			out.putShort((short)m_extraData.length);
			out.putShort((short)m_Comment.getBytes().length);
			out.putShort(m_diskNum);
			out.putShort(m_zipFileAttrib);
			out.putInt(m_osFileAttrib);
			out.putInt(m_fileOffset);
			out.put(m_fileName.getBytes());
			out.put(m_extraData);
			out.put(m_Comment.getBytes());
		}
		
		/**
		 * The fixed part is 46 bytes, so 50 gives headroom.
		 */
		int calculateSizeInBytes() {
			return 50 + m_extraData.length + m_fileName.getBytes().length + m_Comment.getBytes().length;
		}
		
		/**
		 * Records this entry's offset, sizes, CRC and method, then writes the local header and the
		 * compressed bytes at the channel position. An empty payload is written as zero data
		 * bytes.
		 */
		void writeLocalHeader(FileChannel in, byte [] data) throws IOException {
			byte [] deflated = data;
			if(data.length > 0) {
				deflated = deflateData(data);
			}

			m_fileOffset = (int)in.position();
			m_compressedSize = deflated.length;
			m_uncompressedSize = data.length;
			m_compressionMethod = 0x8;
			CRC32 crc = new CRC32();
			// The CRC covers the uncompressed input, not the deflated bytes.
			crc.update(data);
			m_CRC = (int)crc.getValue();
			
			// The fixed local header takes 30 bytes. New entries carry no extra data, so the name
			// plus 64 fits.
			ByteBuffer bb = ByteBuffer.allocate(m_fileName.getBytes().length + 64); // Header size is less than 64 bytes
			bb.order(ByteOrder.LITTLE_ENDIAN);
			
			bb.put(new byte[] {SIG_FIRST_BYTE, SIG_SECOND_BYTE, 0x3, 0x4});	// local file header signature
			bb.putShort((short)m_versionMadeBy);
			bb.putShort(m_entryInfo);
			bb.putShort(m_compressionMethod);
			m_time.write(bb);
			bb.putInt(m_CRC);
			bb.putInt(m_compressedSize);
			bb.putInt(m_uncompressedSize);
			bb.putShort((short)m_fileName.getBytes().length);
			bb.putShort((short)m_extraData.length);
			bb.put(m_fileName.getBytes());
			bb.put(m_extraData);
			// Trims the buffer to the header bytes actually written before writing it to the
			// channel.
			bb.limit(bb.position());
			bb.position(0);
			
			in.write(bb);
			in.write(ByteBuffer.wrap(deflated));
		}
		
		/**
		 * Compares names case-sensitively, unlike the name lookups in this class.
		 */
		@Override
		public boolean equals(Object o) {
			if(o instanceof CDSEntry)
				return ((CDSEntry)o).m_fileName.equals(m_fileName);
			return false;
		}

		@Override
		public String toString() {
			return m_fileName;
		}
	}

	/**
	 * Converts between MS-DOS packed date and time shorts and a Calendar.
	 */
	class EntryTime {
		short m_time;
		short m_date;
		Calendar m_dateTime;
		
		/**
		 * The masks strip the sign bits that shifting a signed short drags in. Without them, a
		 * year field of 64 or more would turn negative.
		 */
		EntryTime(ByteBuffer data){
			m_time = data.getShort();
			m_date = data.getShort();
			
			int day = m_date & 0x1f;
			int month = (m_date >> 5) & 0xf;
			int year = (m_date >> 9) & 0x7f;
			
			// Seconds are stored halved in 5 bits. Minutes take the next 6 bits and hours the top
			// 5.
			int seconds = (m_time & 0x1f) * 2;
			int minutes = (m_time >> 5) & 0x3f;
			int hours = (m_time >> 11) & 0x1f;

			m_dateTime = Calendar.getInstance();
			// Calendar months are zero-based, so the stored 1 to 12 is reduced by one.
			m_dateTime.set(1980 + year, month - 1, day, hours, minutes, seconds);
		}
		
		/**
		 * Stamps the current local time. Example: 14:35:20 packs as 20/2 = 10, plus 35<<5 = 1120,
		 * plus 14<<11 = 28672, giving 29802.
		 */
		EntryTime() {
			m_dateTime = Calendar.getInstance();
			
			short day, month, year;
			
			day = (short)m_dateTime.get(Calendar.DAY_OF_MONTH);
			month = (short)((m_dateTime.get(Calendar.MONTH) + 1) << 5);
			year = (short)((m_dateTime.get(Calendar.YEAR) - 1980) << 9);
			
			// The short casts keep the low 16 bits, which are the packed pattern even when the top
			// bit is set.
			m_date = (short)(((int)day | (int)month | (int)year) & 0xffff);
			
			short seconds, minutes, hours;
			seconds = (short)(m_dateTime.get(Calendar.SECOND) / 2);
			minutes = (short)(m_dateTime.get(Calendar.MINUTE) << 5);
			hours = (short)(m_dateTime.get(Calendar.HOUR_OF_DAY) << 11);
			
			m_time = (short)((seconds | minutes | hours) & 0xffff);
		}
		
		void write(ByteBuffer out) {
			out.putShort(m_time);
			out.putShort(m_date);
		}
		
		@Override
		public String toString() {
			return m_dateTime.getTime().toString();
		}
	}

	/**
	 * Holds the end-of-central-directory record. The default constructor gives an empty archive
	 * with its directory at offset 0.
	 */
	private class EndOfCentralDirectory { // ZIP File format
		short m_diskNum = 0;
		short m_diskWithCDS = 0;
		short m_entryCount = 0;
		short m_cdsEntries = 0;
		int m_cdsSize = 0;
		int m_cdsOffset = 0;
		String m_comment = "";

		EndOfCentralDirectory(){
		}
		
		EndOfCentralDirectory(FileChannel in) throws IOException{
			// Only the last 1 KiB, or the whole file if smaller, is searched for the end record.
			byte [] buff = new byte[Math.min(1024, (int)in.size())];
			ByteBuffer data = ByteBuffer.wrap(buff);
			in.position(in.size() - buff.length);
			ZipEditor.read(in, data);

			// Scans from the start of the tail and stops at the first signature found.
			for(int n = 0; n < buff.length - 4; n++) {
				if(buff[n] == SIG_FIRST_BYTE && buff[n+1] == SIG_SECOND_BYTE 
						&& buff[n + 2] == 0x5 && buff[n + 3] == 0x6 ){
					data.position(n + 4);
					break;
				}					
			}
			// A signature at index 0 still leaves the position at 4, so position 0 can only mean
			// no signature was found.
			if(data.position() == 0) { // Error, file is corrupt
				throw new ZipException(m_sourceFile.getAbsolutePath() + " - Zip file is corrupt.");
			}
			
			m_diskNum = data.getShort();
			m_diskWithCDS = data.getShort();
			m_entryCount = data.getShort();
			m_cdsEntries = data.getShort();
			m_cdsSize = data.getInt();
			m_cdsOffset = data.getInt();
			short commentLen = data.getShort();
			// The comment follows the record inside the already read tail of the file
			m_comment = readString(data, commentLen);
		}
		
		/**
		 * Writes 22 bytes plus the comment.
		 */
		void write(ByteBuffer out) throws IOException {
			out.put(new byte[] {SIG_FIRST_BYTE, SIG_SECOND_BYTE, 0x5, 0x6});	// end of central directory signature
			out.putShort(m_diskNum);
			out.putShort(m_diskWithCDS);
			out.putShort(m_entryCount);
			out.putShort(m_cdsEntries);
			out.putInt(m_cdsSize);
			out.putInt(m_cdsOffset);
			out.putShort((short)m_comment.getBytes().length);
			out.put(m_comment.getBytes());
		}
		
		/**
		 * The 32 is an upper bound on the 22-byte fixed part.
		 */
		int getSizeInBytes() {
			return 32 + m_comment.getBytes().length;
		}
	}
	
	/**
	 * Reads four bytes at each entry's recorded offset and compares the first two against the
	 * signature bytes. It prints the entry name and returns false when the check fails, and
	 * returns true after all entries pass.
	 */
	boolean validateZip() throws IOException{
		try(FileChannel in = FileChannel.open(m_sourceFile.toPath(), StandardOpenOption.READ)){
			byte [] headBytes = new byte[4];
			
			for(CDSEntry entry : m_CDSEntries) {
				in.position(entry.m_fileOffset);
				ByteBuffer head = ByteBuffer.wrap(headBytes);
				in.read(head);
				if(headBytes[0] != SIG_FIRST_BYTE && headBytes[1] != SIG_SECOND_BYTE) {
					System.err.println("Error validating: " + entry.m_fileName);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Rewinds the buffer and switches it to little-endian, so the getShort and getInt calls that
	 * follow decode ZIP fields.
	 */
	private static void read(FileChannel in, ByteBuffer bb) throws IOException {
		in.read(bb);
		bb.position(0);
		bb.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * ZIP fields are little-endian.
	 */
	private static ByteBuffer allocWriteBuffer(int size) {
		ByteBuffer ret = ByteBuffer.allocate(size);
		ret.order(ByteOrder.LITTLE_ENDIAN);
		return ret;
	}
	
	/**
	 * Reads len bytes from the channel's current position and decodes them with the platform
	 * default charset. A length of 0 returns "" without reading.
	 */
	private static String readString(FileChannel in, int len) throws IOException {
		if(len == 0)
			return "";
		
		ByteBuffer bb = ByteBuffer.allocate(len);
		in.read(bb);
		return new String(bb.array());
	}
	
	/**
	 * Advances the buffer by len bytes. If fewer remain, ByteBuffer.get throws
	 * BufferUnderflowException.
	 */
	private static String readString(ByteBuffer in, int len) throws IOException {
		if(len == 0)
			return "";
		
		byte [] data = new byte[len];
		in.get(data);
		return new String(data);
	}
	
	/**
	 * Walks the given folder recursively and removes every entry whose name starts with "analysis"
	 * (case-sensitive) from each file ending in ".zip".
	 */
	public static void main(String [] args) throws IOException {
		if(args.length == 0) {
			System.out.println("Usage: java -jar [jar name] [database folder]");
			return;
		}
		
		File root = new File(args[0]);
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(root.toPath())) {
			paths = walk.filter(path -> path.toString().endsWith(".zip")).collect(Collectors.toList());
		}
		int index = 0;
		for(Path p : paths) {
			ZipEditor editor = new ZipEditor(p.toFile());
			ArrayList<String> alRemove = new ArrayList<>();
			for(String name : editor.listFiles()) {
				if(name.startsWith("analysis")) {
					alRemove.add(name);
				}
			}
			// Runs even when nothing matches. The directory is then still rewritten after the
			// entry data and the file truncated.
			editor.removeEntries(alRemove.toArray(new String[alRemove.size()]));
			System.out.printf("%d. Cleaning - %s\n", index++, p.toFile().getAbsolutePath());
		}
	}
}
