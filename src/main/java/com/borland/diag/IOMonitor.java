/*
 * Collects per-file I/O statistics and can pause writes through a socket handshake, all in static
 * state. open registers a file by name in a linked list headed by head; read, write, seek and sync
 * then look the file up case-insensitively and bump its counters, so open must come first for each
 * name. report prints every registered file to the stream set through setMonitorStream, and reset
 * zeroes the counters. Write pausing needs pauseWrites true and setSocket called before any paused
 * write.
 */
package com.borland.diag;

import com.borland.dx.dataset.ResponseListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

public class IOMonitor {
	public static final boolean canMonitor() {
		return true;
	}

	public static ResponseListener readOnlyListener;

	/**
	 * Passes null to the listener's response when a listener is set, and does nothing otherwise.
	 */
	public static final void readOnlyTx() {
		if (readOnlyListener != null) {
			readOnlyListener.response(null);
		}
	}

	private static PrintStream monitorStream;

	public static final PrintStream getMonitorStream() {
		return monitorStream;
	}

	public static final void setMonitorStream(PrintStream s) {
		monitorStream = s;
	}

	public static boolean pauseWrites;

	public static int pauseIncrement = 1;

	public static int writePauseCount;

	public static int pauseCount;

	public static boolean ignorePulse;

	public static final void setSocket(Socket s) throws IOException {
		pauseOutStream = s.getOutputStream();
		pauseInStream = s.getInputStream();
	}

	/**
	 * Returns at once when pausing is off or syncMode is 23. Otherwise it counts the write, and
	 * past pauseCount writes it pauses on every pauseIncrement-th one by sending a byte and
	 * blocking until one byte comes back. With pauseCount 10 and pauseIncrement 3, writes 13, 16,
	 * 19 and so on pause. An I/O failure on the socket is replaced by a two-second sleep.
	 */
	private static final synchronized void handshakePause(String name, long syncMode, int size, long offset) throws IOException {
		if (!pauseWrites) {
			return;
		}

		if (syncMode == 23) {
			return;
		}

		writePauseCount++;

		if (writePauseCount > pauseCount) {
			if ((writePauseCount - pauseCount) % pauseIncrement == 0) {
				try {
					pauseOutStream.write(1);
					pauseInStream.read();
				} catch (IOException e) {
					try {
						Thread.sleep(2000);
					} catch (Exception e1) {

					}
				}
			}
		}
	}

	public static InputStream pauseInStream;

	public static OutputStream pauseOutStream;

	public static final void pauseWrites(String name, long syncMode, int size, long offset) throws IOException {
		if (!pauseWrites) {
			return;
		}
		handshakePause(name, syncMode, size, offset);
	}

	static IOMonitor head;

	IOMonitor next;

	int openCount;

	int syncCount;

	int seekCount;

	int bigWriteBlocks[];

	int bigWriteBytes;

	int smallWriteBytes;

	int bigWriteCount;

	int smallWriteCount;

	int bigReadBytes;

	int smallReadBytes;

	int bigReadBlocks[];

	int bigReadCount;

	int smallReadCount;

	String name;

	/**
	 * Matches by identity first, then by case-insensitive equality, and returns null for a name
	 * never passed to open.
	 */
	private static final IOMonitor findMonitor(String name) {
		IOMonitor up = head;

		while (up != null) {
			if (up.name == name || up.name.equalsIgnoreCase(name)) {
				return up;
			}
			up = up.next;
		}
		return null;
	}

	public static synchronized void seek(String name) {
		IOMonitor up = findMonitor(name);
		up.seekCount++;
	}

	public static synchronized void sync(String name) {
		IOMonitor up = findMonitor(name);
		up.syncCount++;
	}

	public static synchronized void write(String name, long offset, int count) {
		IOMonitor up = findMonitor(name);

		// Transfers under 1024 bytes only add to the small totals; larger ones also record which
		// block they hit.
		if (count < 1024) {
			up.smallWriteCount++;
			up.smallWriteBytes += count;
		} else {
			up.bigWriteBlocks = recordBlock(up.bigWriteBlocks, offset, count);
			up.bigWriteCount++;
			up.bigWriteBytes += count;
		}
	}

	public static synchronized void read(String name, long offset, int count) {
		IOMonitor up = findMonitor(name);
		if (count < 1024) {
			up.smallReadCount++;
			up.smallReadBytes += count;
		} else {
			up.bigReadBlocks = recordBlock(up.bigReadBlocks, offset, count);
			up.bigReadCount++;
			up.bigReadBytes += count;
		}
	}

	/**
	 * The block index is offset divided by the transfer size, so a 4096-byte write at offset 8192
	 * counts in slot 2. The array grows to index plus 1000 slots whenever the index falls outside
	 * it, keeping the old counts.
	 */
	private static int[] recordBlock(int list[], long offset, int size) {
		int len;
		int entry = (int) (offset / size);
		if (list == null || list.length <= entry) {
			len = entry + 1000;
			int newList[] = new int[len];
			if (list != null) {
				System.arraycopy(list, 0, newList, 0, list.length);
			}
			list = newList;
		}
		list[entry]++;
		return list;
	}

	public static synchronized void open(String name) {
		IOMonitor up = findMonitor(name);
		if (up == null) {
			up = new IOMonitor();
			up.name = name;
			up.next = head;
			head = up;
		}
		up.openCount++;
	}

	/**
	 * Zeroes the transfer, seek and sync counters but keeps openCount, the block arrays and the
	 * registered files.
	 */
	public static synchronized void reset() {
		IOMonitor up = head;
		while (up != null) {
			up.smallWriteCount = 0;
			up.smallWriteBytes = 0;
			up.bigWriteCount = 0;
			up.bigWriteBytes = 0;

			up.smallReadCount = 0;
			up.smallReadBytes = 0;
			up.bigReadCount = 0;
			up.bigReadBytes = 0;
			up.seekCount = 0;
			up.syncCount = 0;
			up = up.next;
		}
	}

	/**
	 * Prints the counts in rows of eight, each row prefixed by its first index and printed only
	 * when some count in it is nonzero, then prints the number of nonzero slots.
	 */
	private static void printBlocks(int list[]) {
		int count = 0;

		if (list != null) {
			for (int j = 0; j < list.length; j += 8) {
				boolean written = false;
				for (int i = j; i < j + 8 && i < list.length; i++) {
					if (list[i] != 0) {
						written = true;
						count++;
					}
				}
				if (written) {
					monitorStream.print(j + ":  ");
					for (int i = j; i < j + 8 && i < list.length; i++) {
						monitorStream.print(list[i] + "  ");
					}
					monitorStream.println();
				}
			}
			monitorStream.println(count + " Different blocks");
		}
	}

	public static void report() {
		IOMonitor up = head;
		while (up != null) {
			monitorStream.println("File:  " + up.name);

			if (up.smallWriteCount > 0) {
				monitorStream.println("Small writes:  " + up.smallWriteCount + " bytes:  " + up.smallWriteBytes);
			}
			if (up.bigWriteCount > 0) {
				monitorStream.println("Big writes  :  " + up.bigWriteCount + " bytes:  " + up.bigWriteBytes);
				printBlocks(up.bigWriteBlocks);
			}
			if (up.smallReadCount > 0) {
				monitorStream.println("Small reads:  " + up.smallReadCount + " bytes:  " + up.smallReadBytes);
			}
			if (up.bigReadCount > 0) {
				monitorStream.println("Big reads  :  " + up.bigReadCount + " bytes:  " + up.bigReadBytes);
				printBlocks(up.bigReadBlocks);
			}
			if (up.syncCount > 0) {
				monitorStream.println("syncs:  " + up.syncCount + " seeks:  " + up.seekCount);
			}
			monitorStream.println("");
			up = up.next;
		}
	}
}
