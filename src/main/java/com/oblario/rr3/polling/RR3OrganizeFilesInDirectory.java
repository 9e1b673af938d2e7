/*
 * Sorts extracted .bin files into per-serial subdirectories. A first pass loads an audit record
 * for each file found directly in auditBinDir, without searching subdirectories. A second pass
 * moves each file whose record has a serial into outDir/serial. Problems are counted and handed to
 * an optional callback, whose return value decides whether processing continues or the exception
 * is rethrown.
 */
package com.oblario.rr3.polling;

import static com.oblario.rr3.polling.RR3AuditFilesInDirectory.loadAuditRec;

import java.io.File;
import java.util.function.Predicate;

import com.oblario.rr3.polling.RR3AuditFilesInDirectory.BinLocator;
import com.oblario.rr3.polling.RR3AuditFilesInDirectory.RR3FileAuditRec;

public class RR3OrganizeFilesInDirectory
{
	/**
	 * Backslashes, slashes and spaces become underscores so the serial makes a single directory
	 * name, e.g. "A/B 1" gives "A_B_1".
	 */
	private String fixBrokenSerial(String serial)
	{
		return serial.replace('\\', '_').replace('/', '_').replace(' ', '_');
	}

	public static class AuditException extends RuntimeException
	{

		private static final long serialVersionUID = 1L;
		public final RR3FileAuditRec rec;

		public AuditException(RR3FileAuditRec rec, String message)
		{
			super(message);
			this.rec = rec;

		}

	}

	public static class AuditExceptionFileExists extends AuditException
	{

		private static final long serialVersionUID = 1L;
		public final File auditedFile;
		public final File newFile;

		public AuditExceptionFileExists(RR3FileAuditRec rec, File aFile, File newFile)
		{
			super(rec,
					"File exists " + newFile.getName() + ((newFile.length() == aFile.length()) ? ""
							: " - DIFFERENT LENGTHS"));
			this.auditedFile = aFile;
			this.newFile = newFile;
		}

		public boolean hasSameLength()
		{
			return newFile.length() == auditedFile.length();
		}
	}

	/**
	 * Take the extracted .bin files in auditBinDir and load their audit records.
	 * Then move the files into subdirectories of the output directory named after
	 * the serial number.
	 */
	public int[] execute(File auditBinDir, File outputDir, Predicate<Object> callback) throws Exception
	{
		/*
		 * Extract the audit info from each bin file
		 */
		BinLocator locator = new BinLocator();
		locator.searchSubDirs = false;
		locator.searchDir(auditBinDir);
		int failedRecs = 0;
		int readRecs = 0;
		for (RR3FileAuditRec rec : locator)
		{
			try
			{
				loadAuditRec(rec);
				readRecs++;
			}
			catch (Exception e)
			{
				failedRecs++;
				if (callback != null)
				{
					// A false from the callback rethrows the load error and aborts; with no
					// callback, failures are only counted.
					boolean continueLoading = callback.test(e);
					if (!continueLoading)
						throw e;
				}
			}
		}
		// Without an output directory, serial subdirectories are created inside auditBinDir
		// itself.
		File outDir = (outputDir != null) ? outputDir : auditBinDir;
		/*
		 * Move files that have recovered serial numbers
		 */
		int moved = 0;
		for (RR3FileAuditRec rec : locator)
		{
			if (rec.serial() != null)
			{

				File newDir = new File(outDir, fixBrokenSerial(rec.serial()));
				File newFile = new File(newDir, rec.getName());
				File oldFile = new File(auditBinDir, rec.getName());
				newDir.mkdir();
				// An existing target file is never overwritten; the clash is counted as a failure
				// instead.
				if (!newFile.exists())
				{

					// A failed rename is neither counted as moved nor as failed.
					boolean didMove = oldFile.renameTo(newFile);
					if (didMove)
						moved++;
				}
				else
				{
					failedRecs++;
					if (callback != null)
					{
						RuntimeException e = new AuditExceptionFileExists(rec, oldFile, newFile);

						boolean continueLoading = callback.test(e);
						if (!continueLoading)
							throw e;
					}
				}
			}
			else
			{
				// A missing serial is reported to the callback but not added to failedRecs.
				if (callback != null)
				{
					RuntimeException e = new AuditException(rec, "No serial");
					boolean continueLoading = callback.test(e);
					if (!continueLoading)
						throw e;
				}
			}
		}
		// Order is records loaded, failures (load errors plus name clashes), files moved.
		return new int[]
		{ readRecs, failedRecs, moved };
	}

}
