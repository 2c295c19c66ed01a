package com.velbetec.speechtrainer;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.downloader.UnitDownloadStatusListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Unpacks a downloaded unit zip into the unit's folder (replacing it), telling the listeners the progress in
 * percent of the zip read, then that the unit is downloaded. A zip that can't be read is reported
 * as a failed download and thrown.
 */
public class UnzipUtility {

	private static final String TAG = "SP_ST Unzip";

	public void unzip(String zipFilePath, String destDirectory, final List<UnitDownloadStatusListener> listeners, final long unitId) throws IOException {
		final File zip = new File(zipFilePath);
		try {
			// Opening it as a zip file reads its central directory, which refuses a broken archive.
			new ZipFile(zip).close();
			InputStream in = new FilterInputStream(new FileInputStream(zip)) {
				private long mRead = 0;
				private int mPercent = -1;

				@Override
				public int read(byte[] buffer, int offset, int length) throws IOException {
					int read = super.read(buffer, offset, length);
					if (read > 0) {
						mRead += read;
						int percent = (int) (mRead * 100 / Math.max(1, zip.length()));
						if (percent != mPercent) {
							mPercent = percent;
							for (UnitDownloadStatusListener listener : listeners) {
								listener.onUnitDownloadProgressTick(unitId, percent);
							}
						}
					}
					return read;
				}
			};
			// Unpacked beside the unit's folder and moved in whole, so the unit is never seen half
			// unpacked.
			File dest = new File(destDirectory);
			File part = new File(dest.getPath() + ".part");
			AssetsDataAccess.deleteFile(part.getPath());
			AssetsDataAccess.unCompress(in, part);
			AssetsDataAccess.deleteFile(dest.getPath());
			if (!part.renameTo(dest)) {
				throw new IOException("Can't move " + part + " to " + dest);
			}
		} catch (IOException e) {
			SpLog.e(TAG, "Failed to unzip " + zipFilePath + " to " + destDirectory, e);
			for (UnitDownloadStatusListener listener : listeners) {
				listener.onUnitDownloadFailed(unitId, e);
			}
			throw e;
		}
		// The unit is in place: a listener that fails on it does not undo the download for the others.
		for (UnitDownloadStatusListener listener : listeners) {
			try {
				listener.onUnitDownloaded(unitId);
			} catch (RuntimeException e) {
				SpLog.e(TAG, "A listener failed on downloaded unit " + unitId, e);
			}
		}
	}
}
