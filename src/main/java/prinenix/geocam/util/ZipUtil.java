package prinenix.geocam.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip utility 
 * 
 * This utility can unzip the zip file to storage.
 * And it can also zip several files into one zip file.
 */
public class ZipUtil {

	/**
	 * The size of the buffer.
	 */
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Unzip the zip file to the folder specified. 
	 * 
	 * @param zipFile the zip file that need to be unziped
	 * @param toFolder the directory that the unziped files stored
	 * @param overwriteFlag the flag that mark whether the file will be overrided if the files are already exist.
	 * @return all unzip files names into array of string.
	 * @throws IOException 
	 */
	public static String[] unzipTo(File zipFile, File toFolder, boolean overwriteFlag) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		// Create a stream for read zip file.
		FileInputStream fis = new FileInputStream(zipFile);
		ZipInputStream zis = new ZipInputStream(fis);
		ZipEntry entry = null;
		// The trailing separator stops a sibling such as "out2" from passing the prefix test for
		// target "out".
		String folderPath = toFolder.getCanonicalPath() + File.separator;
		// Unzip all entries in zip file.
		List<String> entryNames = new ArrayList<String>();
		try {
			while ((entry = zis.getNextEntry()) != null) {
				// Entry names may contain "../" or be absolute, so the canonical path is checked
				// before anything is written.
				File file = new File(toFolder, entry.getName());
				// Skip entries that would end up outside the target folder.
				if (!file.getCanonicalPath().startsWith(folderPath)) {
					continue;
				}
				// A folder entry only makes the folder.
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Names are recorded before the overwrite check, so files left untouched because
				// overwriteFlag is false still appear in the result.
				entryNames.add(entry.getName());
				// If the file already exits, check the parameter.
				if (file.exists()) {
					// If the file can be overrided, delete it.
					if (overwriteFlag) {
						file.delete();
					} else {
						// jump to next.
						continue;
					}
				} 
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				try {
					int length = 0;
					// read returns -1 at the end of the current entry, which ends this loop without
					// reading into the next entry.
					while ((length = zis.read(buf)) > 0) {
						fos.write(buf, 0, length);
					}
					zis.closeEntry();
				} finally {
					fos.close();
				}
			}
		} finally {
			zis.close();
		}
		String[] names = new String[entryNames.size()];
		// The array keeps the order in which entries appear in the archive.
		names = entryNames.toArray(names);
		return names;
	}

	/**
	 * Zip the several files and output to the zip file.
	 * 
	 * @param zipFile the zip file to output.
	 * @param inFiles the files that be zipped.
	 * @param overrideFlag the flag that mark whether the file will be override if the file is already exists.
	 * @throws IOException 
	 */
	public static void zipTo(File zipFile, File[] inFiles, boolean overrideFlag) throws IOException {
		// Check the 'overrideFlag' flag if the zip file is exists.
		if (zipFile.exists()) {
			// If the file exists and overriding is not allowed, the method returns without writing
			// and without any signal to the caller.
			if (overrideFlag) {
				zipFile.delete();
			} else {
				return;
			}
		}
		zipFile.createNewFile();

		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			for (File inFile : inFiles) {
				// Open the read stream to read the file.
				FileInputStream fis = new FileInputStream(inFile);
				try {
					// Put the next entry to output stream.
					zos.putNextEntry(new ZipEntry(inFile.getName()));
					int byteCount;
					// Read data from the file and write it to the zip stream.
					while ((byteCount = fis.read(buffer, 0, BUFFER_SIZE)) != -1) {
						zos.write(buffer, 0, byteCount);
					}
				} finally {
					fis.close();
				}

				zos.closeEntry();
			}
		} finally {
			// Closing the zip stream flushes the buffer and writes the central directory; without
			// it the archive is unreadable.
			zos.close();
			fos.close();
		}
	}
}
