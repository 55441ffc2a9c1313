/*
 * Keeps a ring of five page files plus small index, page-number and marker files in one directory,
 * using the JSR-75 FileConnection API. openStore picks and creates the directory and checks the
 * WFCheck marker. It then either calls reset or opens the page connections, so it must run before
 * any other call. Every read, write and delete helper works on the shared field currentFile.
 * selectFile, openFile and selectPage point it at a file, and closeCurrentFile closes and clears
 * it. Writes go to the page numbered by currentPage, and truncate moves on to the next page in the
 * ring.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileCache extends PersistentCache {
	/**
	 * Connections to WFPage0 to WFPage4, indexed by page number; null before openPageFiles and
	 * after closePageFiles.
	 */
	private FileConnection pageFiles[];
	/**
	 * When set by selectPage this is the same object as a pageFiles entry, so closing it closes
	 * that page.
	 */
	private FileConnection currentFile;
	/**
	 * Directory URL ending in a slash; file names are appended to it directly.
	 */
	private String basePath;

	/**
	 * Page index kept in 0 to 4 by the modulo in truncate, and restored from WFCurrPage by
	 * readAll.
	 */
	public byte currentPage;
	
	public FileCache() {
		this("FileCache", true);
	}
	
	public FileCache(String name, boolean persistent) {
		// 64 * 1024 = 65536 is passed up; readCheckMarker compares the stored size with the
		// inherited maxSize.
		super(name, 64 * 1024, persistent);
	}
	
	public final boolean openStore() {
		basePath = detectRootPath();
		// Failing to open or create the directory is the only case that reports false.
		if (!ensureDirectory(basePath)) {
			return false;
		}
		// An invalid cache goes to reset and no page files are opened here.
		if (!validateCache()) {
			reset();
			return true;
		}
		openPageFiles();
		return true;
	}

	/**
	 * Picks a base directory by substring match on the microedition.platform property; the first
	 * match wins, and unmatched platforms use the c: root.
	 */
	private String detectRootPath() {
		String rootPath;
		String property = System.getProperty("microedition.platform");
		if (property.indexOf("JAVASDK") != -1) {
			rootPath = "file:///root1/";
		} else if (property.indexOf("SonyEricsson") != -1) {
			rootPath = "file:///e:/other/navapp/";
		} else if (property.indexOf("RIM") != -1) {
			// Prefer the memory card when one is mounted
			rootPath = null;
			for (Enumeration roots = FileSystemRegistry.listRoots(); roots
					.hasMoreElements();) {
				String root = (String) roots.nextElement();
				// Compared ignoring case, so sdcard/ matches too.
				if (root.equalsIgnoreCase("SDCard/")) {
					rootPath = "file:///SDCard/navapp/";
					break;
				}
			}
			if (rootPath == null) {
				rootPath = "file:///store/home/user/navapp/";
			}
			// The parent folder is made here because mkdir creates a single level; openStore then
			// creates mapcache/ under it.
			ensureDirectory(rootPath);
			rootPath = rootPath + "mapcache/";
		} else {
			rootPath = "file:///c:/";
		}
		return rootPath;
	}

	/**
	 * The cache is valid when the marker matches. Otherwise it counts as valid only if the
	 * directory lists no entries, and a fresh marker is then written so the next open passes the
	 * first check.
	 */
	private boolean validateCache() {
		boolean valid = readCheckMarker();
		if (!valid) {
			boolean isEmpty = false; {
				Throwable ex = null;
				FileConnection dir = null;
				try {
					dir = (FileConnection) Connector.open(basePath, Connector.READ_WRITE);
					Enumeration enumeration = dir.list("*", true);
					if (enumeration == null || !enumeration.hasMoreElements()) {
						writeCheckMarker();
						isEmpty = true;
					}
				} catch (IOException ioe) {
					ex = ioe;
				}
				if (dir != null) {
					try {
						dir.close();
					} catch (IOException ioe) {
					}
				}
				// An IOException while listing forces invalid, even if the marker was already
				// written.
				if (ex != null) {
					isEmpty = false;
				}
			}
			valid = isEmpty;
		}
		return valid;
	}

	/**
	 * Reads a version byte and an int, which must equal 5 and maxSize; a missing or short file or
	 * an IOException gives false.
	 */
	private boolean readCheckMarker() {
		selectFile("WFCheck", false);
		boolean valid = false;
		Throwable ex = null;
		DataInputStream dataInputStream = null;
		try {
			if (currentFile.exists()) {
				dataInputStream = currentFile.openDataInputStream();
				byte version = dataInputStream.readByte();
				if (version == 5) {
					int cacheSize = dataInputStream.readInt();
					if (cacheSize == maxSize) {
						valid = true;
					}
				}
			}
		} catch (IOException ioe) {
			ex = ioe;
		}
		if (dataInputStream != null) {
			try {
				dataInputStream.close();
			} catch (IOException ioe) {
			}
		}
		closeCurrentFile();
		if (ex != null) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Writes the layout readCheckMarker expects: byte 5, then maxSize as a four-byte big-endian
	 * int.
	 */
	private void writeCheckMarker() {
		selectFile("WFCheck", true);
		DataOutputStream dataOutputStream = null;
		try {
			dataOutputStream = currentFile.openDataOutputStream();
			dataOutputStream.writeByte(5);
			dataOutputStream.writeInt(maxSize);
			dataOutputStream.flush();
		} catch (IOException ioe) {
		}
		if (dataOutputStream != null) {
			try {
				dataOutputStream.close();
			} catch (IOException ioe) {
			}
		}
		closeCurrentFile();
	}

	public final void closeStore() {
		closeCurrentFile();
		closePageFiles();
	}

	public final void clearStore() {
		try {
			deleteRecursive(basePath);
		} catch (IOException ioe) {
		}
	}

	/**
	 * Depth-first: entries ending in / are emptied recursively before their directory is deleted.
	 * Files are deleted through currentFile, which is replaced and cleared.
	 */
	private void deleteRecursive(String directoryPath) throws IOException {
		FileConnection dir = (FileConnection) Connector.open(directoryPath,
				Connector.READ_WRITE);
		// The true flag includes hidden entries.
		Enumeration files = dir.list("*", true);
		if (files != null) {
			while (files.hasMoreElements()) {
				String file = (String) files.nextElement();
				if (file.endsWith("/")) {
					deleteRecursive(directoryPath + file);
				}
				else {
					openFile(directoryPath, file, false);
					deleteCurrentFile();
					closeCurrentFile();
				}
			}
		}
		dir.delete();
		dir.close();
	}

	public final void writeData(byte[] data, boolean append) {
		selectPage(currentPage);
		writeFile(data, append);
	}

	/**
	 * Saves the index bytes and the current page number in separate files, so readAll can restore
	 * both.
	 */
	public final void writeBlock(byte[] indexData) {
		selectFile("WFIndex", true);
		writeFile(indexData, false);
		closeCurrentFile();
		byte[] page = new byte[1];
		page[0] = currentPage;
		selectFile("WFCurrPage", true);
		writeFile(page, false);
		closeCurrentFile();
	}

	/**
	 * Open and write errors are swallowed, so callers get no failure signal. With null data the
	 * replace step still runs, leaving an empty file.
	 */
	private void writeFile(byte[] data, boolean append) {
		OutputStream outputStream = null;
		if (append) {
			try {
				// An offset past the end positions the stream at end of file, so the data is
				// appended.
				outputStream = currentFile
						.openOutputStream(Long.MAX_VALUE);
			} catch (IOException ioe) {
			}
		} else {
			try {
				// A plain output stream only overwrites from the start, so writing 3 bytes over a
				// 10-byte file would leave 7 old bytes; deleting and recreating clears them.
				if (currentFile.exists()) {
					long fileSize = currentFile.fileSize();
					if (fileSize > 0) {
						currentFile.delete();
						currentFile.create();
					}
				} else {
					currentFile.create();
				}
				outputStream = currentFile.openOutputStream();
			} catch (IOException ioe) {
			}
		}
		if (outputStream == null || data == null) {
			return;
		}
		try {
			outputStream.write(data, 0, data.length);
			outputStream.flush();
			try {
				outputStream.close();
			} catch (IOException ioe) {
			}
		} catch (IOException ioe) {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ioe2) {
				}
			} 
		}
	}

	/**
	 * page must be 0 to 4 and openPageFiles must have run.
	 */
	public final byte[] readBlock(byte page, int start, int length) {
		selectPage(page);
		return readBytes(start, length);
	}

	/**
	 * Restores what writeBlock saved and deletes both files, so a second call returns null. If
	 * WFCurrPage is missing, null is returned and currentPage is unchanged; if only WFIndex is
	 * missing, currentPage becomes 0.
	 */
	public final byte[] readAll() {
		byte[] result = null;
		selectFile("WFCurrPage", false);
		byte[] currentPageIndexBytes = readBytes(0, 1);
		deleteCurrentFile();
		closeCurrentFile();
		if (currentPageIndexBytes != null) {
			byte currentPageIndex = currentPageIndexBytes[0];
			selectFile("WFIndex", false);
			result = readBytes(0, -1);
			deleteCurrentFile();
			closeCurrentFile();
			if (result != null) {
				currentPage = currentPageIndex;
			} else {
				currentPage = 0;
			}
		}
		return result;
	}

	/**
	 * Length -1 means up to the end: a 10-byte file with offset 4 gives 6. Returns null for a
	 * missing or empty file, a too-short file (offset 2, length 2 on 3 bytes needs 4), a short
	 * skip or any exception.
	 */
	private byte[] readBytes(int offset, int length) {
		byte[] result = null;
		DataInputStream dataInputStream = null;
		try {
			if (currentFile.exists()) {
				long fileSize = currentFile.fileSize();
				if (length == -1) {
					length = (int) (fileSize - offset);
				}
				if (fileSize > 0 && fileSize >= offset + length) {
					dataInputStream = currentFile.openDataInputStream();
					if (offset > 0) {
						int skippedBytes = dataInputStream.skipBytes(offset);
						boolean skipError = skippedBytes < offset;
						if (skipError) {
							throw new IOException();
						}
					}
					result = new byte[length];
					dataInputStream.readFully(result);
				}
			}
		} catch (Exception ex) {
			result = null;
		}
		if (dataInputStream != null) {
			try {
				dataInputStream.close();
			} catch (IOException ex) {
			}
		}
		return result;
	}

	/**
	 * True when the path existed or mkdir succeeded, false on any exception.
	 */
	private boolean ensureDirectory(String path) {
		boolean exists = false;
		try {
			FileConnection file = null;
			file = (FileConnection) Connector.open(path, Connector.READ_WRITE);
			if (!file.exists()) {
				file.mkdir();
			}
			file.close();
			exists = true;
		} catch (Exception ex) {
			exists = false;
		}
		return exists;
	}

	private void selectFile(String file, boolean create) {
		openFile(basePath, file, create);
	}

	/**
	 * Plain concatenation, so rootPath must end with a slash; on IOException currentFile keeps its
	 * earlier value.
	 */
	private void openFile(String rootPath, String fileName, boolean create) {
		String filePath = new StringBuffer().append(rootPath)
				.append(fileName).toString();
		try {
			currentFile = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);
			if (create && !currentFile.exists()) {
				currentFile.create();
			}
		} catch (IOException ioe) {
		}
	}

	private void deleteCurrentFile() {
		if (currentFile != null && currentFile.exists()) {
			try {
				currentFile.delete();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * currentFile is cleared even if closing throws.
	 */
	private void closeCurrentFile() {
		if (currentFile != null && currentFile.isOpen()) {
			try {
				currentFile.close();
			} catch (IOException ioe) {
			}
		}
		currentFile = null;
	}

	private void selectPage(byte index) {
		currentFile = pageFiles[index];
	}

	/**
	 * On the first IOException it returns false, and the later slots stay null.
	 */
	public final boolean openPageFiles() {
		pageFiles = new FileConnection[5];
		for (int i = 0; i < 5; i++) {
			String fileName = new StringBuffer().append("WFPage").append(i).toString();
			try {
				pageFiles[i] = (FileConnection) Connector.open(
						new StringBuffer().append(basePath)
								.append(fileName).toString(),
						Connector.READ_WRITE);
				if (!pageFiles[i].exists()) {
					pageFiles[i].create();
				}
			} catch (IOException ioe) {
				return false;
			}
		}
		return true;
	}

	public final void closePageFiles() {
		if (pageFiles != null) {
			// Closing through selectPage also leaves currentFile null.
			for (byte page = 0; page < 5; page++) {
				selectPage(page);
				closeCurrentFile();
			}
		}
		pageFiles = null;
	}

	public final byte getCurrentPage() {
		return currentPage;
	}

	/**
	 * A negative size or an IOException is reported as 0.
	 */
	public final int getPageSize() {
		selectPage(currentPage);
		int stamp = 0;
		try {
			stamp = (int) currentFile.fileSize();
			if (stamp < 0) {
				stamp = 0;
			}
		} catch (IOException ioe) {
			stamp = 0;
		}
		return stamp;
	}
	
	/**
	 * Advances the ring and empties the new current page, e.g. page 4 wraps to 0; truncate errors
	 * are ignored.
	 */
	public final void truncate() {
		currentPage = (byte) ((currentPage + 1) % 5);
		selectPage(currentPage);
		try {
			currentFile.truncate(0);
		} catch (IOException e) {
		}
	}
}
