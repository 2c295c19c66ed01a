/*
 * Static helpers that put unit content and welcome videos on storage. Zips are unpacked from a
 * stream, from a file through zip4j, or through UnzipUtility. Each path marks the folders it
 * creates with ".nomedia" files, which keep the Android media scanner out of them.
 * resolveEntryFile turns entry names into canonical paths and rejects any that leave the target
 * folder. copyAssetFileToCard deletes a half-written target when the copy fails, and deleteFile
 * removes folders depth-first.
 */
package com.velbetec.speechtrainer;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.downloader.UnitDownloadStatusListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class AssetsDataAccess {
	private static final String TAG = "SP_ST AssetsDataAccess";

	public static void copyUnitsFromAssetsToCard(Context context) {
	}
	
	public static void checkWelcomeFolder(Context context) {
    	// setting the path to the welcome video folder
    	try {
    		final String[] arr = context.getAssets().list("");
    		
    		// The folder name is appended by plain concatenation, so getStoragePath must end with
    		// a separator, as in "/sdcard/app/" + "welcome".
    		final File welcomeFolder = new File(TrainerApplication.getConfig().getStoragePath()+"welcome");
    		
    		for (final String aPossibleWelcomeVideo : arr) {
    	    	if (aPossibleWelcomeVideo.startsWith("welcome_video_")) {
    	    		// if file already exists, don't have to copy
    	    		final File targetFile = new File(welcomeFolder, aPossibleWelcomeVideo);
    	    		// Existing files are never overwritten, even if the bundled asset has changed.
    	    		if (!targetFile.exists()) {
        				SpLog.i(TAG, "Assets file "+targetFile+" does not exists");
    	    			// An IOException here leaves the loop, so the remaining videos wait for
    	    			// the next call.
    	    			copyAssetFileToCard(context, aPossibleWelcomeVideo, targetFile);
    	    		}
    	    	}
    		}
    		
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
	
	public static void unCompress(InputStream mInputStream, File mTargetUnitFolder)
			throws IOException {


		mTargetUnitFolder.mkdirs();

		createNoMediaFile(mTargetUnitFolder);
		
		final ZipInputStream mUncompressor = new ZipInputStream(mInputStream);
		try {
		
		while (true) {	
			final ZipEntry mZipEntry = mUncompressor.getNextEntry();
			// Null means that there are no more entries
			if (mZipEntry==null) break;
			
			if (!mZipEntry.isDirectory()) {
			    SpLog.d(TAG, "Unzipping " + mZipEntry.getName());
			    
				int mCurrentByte;
				// An entry resolving outside the folder throws here and stops the unzip; files
				// written up to that point stay.
				final File mNewFile = resolveEntryFile(mTargetUnitFolder, mZipEntry.getName());
				File folder = mNewFile.getParentFile();
				// Parents are made per file because an archive may list files without their
				// directory entries.
				folder.mkdirs();
	
				
				// writing the new file to the folder
				final int BUFFER = 2048;
				final byte[] data = new byte[BUFFER];
				final FileOutputStream fos = new FileOutputStream(mNewFile, false);
				
				final BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
				try {
					// read returns bytes of the current entry only and -1 at its end, not at the
					// end of the archive.
					while ((mCurrentByte = mUncompressor.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, mCurrentByte);
					}
					dest.flush();
				} finally {
					dest.close();
				}

			} else {
			    File newDirectory = resolveEntryFile(mTargetUnitFolder, mZipEntry.getName());
                SpLog.d(TAG, "Creating new directory: " + newDirectory);
			    
			    newDirectory.mkdirs();
				createNoMediaFile(newDirectory);
			}
			
			mUncompressor.closeEntry();
		}
		} finally {
			// Closing the ZipInputStream also closes the stream it wraps, which the caller passed
			// in.
			mUncompressor.close();
		}
	}

	private static File resolveEntryFile(File baseFolder, String entryName) throws IOException {
		final File entryFile = new File(baseFolder, entryName);
		final String basePath = baseFolder.getCanonicalPath();
		final String entryPath = entryFile.getCanonicalPath();
		// For example, base "/data/u" with entry "../x" resolves to "/data/x" and is rejected. The
		// separator in the prefix test keeps "/data/u2/x" from passing as inside "/data/u".
		if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry is outside of the target folder: " + entryName);
		}
		return entryFile;
	}

	public static void unCompress(String mSource, String mTarget, List<UnitDownloadStatusListener> unitDownloadStatusListeners, long unitId) throws IOException {

		UnzipUtility unzipper = new UnzipUtility();
		unzipper.unzip(mSource, mTarget, unitDownloadStatusListeners, unitId);
		File target = new File(mTarget);
		// Marks the target and every subfolder once the unzip is finished.
		createNoMediaRecursive(target);
	}

	public static void unCompressZipFile(File aZipFile, File mTargetUnitFolder) {
		try {
			SpLog.i(TAG, String.format("Unzipping\n %s \n TO \n %s", aZipFile.getAbsolutePath(),
					mTargetUnitFolder.getAbsolutePath()));

			ZipFile zipFile = new ZipFile(aZipFile);
			mTargetUnitFolder.mkdirs();

			// Every header is checked before extraction, so one bad entry stops the whole
			// extraction before any file is written.
			for (Object header : zipFile.getFileHeaders()) {
				resolveEntryFile(mTargetUnitFolder, ((FileHeader) header).getFileName());
			}
	
			zipFile.extractAll(mTargetUnitFolder.getPath());

			createNoMediaRecursive(mTargetUnitFolder);

			// The zip is deleted only after a successful extraction; on any exception it is logged
			// and the zip is kept.
			deleteFile(aZipFile.getPath());
					
		} catch (Exception e) {
			SpLog.e(TAG, "Error while extracting zip", e);
		}
	}
	
	private static void createNoMediaRecursive(File folder) {
		createNoMediaFile(folder);
		File[] aFoldrers = folder.listFiles(new FileFilter(){

			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
			
		});
		
		for (File dir : aFoldrers){
			createNoMediaRecursive(dir);
		}
		
	}

	public static void createNoMediaFile(File folder) {
		File nomedia = new File(folder, ".nomedia");
		// An existing marker is kept, and a failure to create one is only printed.
		if (!nomedia.exists()){
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static boolean deleteFile(String sFilePath){
	    SpLog.d(TAG, "Deleting " + sFilePath);
		File oFile = new File(sFilePath);
	    // Children are deleted first because File.delete fails on a non-empty directory. The
	    // returned value reflects only the top-level delete.
	    if (oFile.isDirectory()){
	        File[] aFiles = oFile.listFiles();
	        for (File oFileCur:aFiles){
	            deleteFile( oFileCur.getAbsolutePath());
	        }
	        return oFile.delete();
	    }
	    else{
	        return oFile.delete();
	    }
	}

    /**
     * Copy file from the assets to the sdcard.
     * The folder for the targetFile is created if missing.
     */
	public static void copyAssetFileToCard(Context context, String assetsFilename, File targetFile) throws IOException {
		targetFile.getParentFile().mkdirs();
        AssetsDataAccess.createNoMediaFile(targetFile.getParentFile());
		InputStream input = context.getAssets().open(assetsFilename);
		boolean done = false;
		try {
			OutputStream output = new FileOutputStream(targetFile);
			try {
				byte[] buffer = new byte[1024];
				while (true) {
					int read = input.read(buffer);
					// read returns -1 at end of stream, which ends the loop.
					if (read <= 0)
						break;
					output.write(buffer, 0, read);
				}
				output.flush();
			} finally {
				output.close();
			}
			// done is set only after the full write and close. Otherwise the finally block deletes
			// the partial target and the exception still propagates.
			done = true;
		} finally {
			input.close();
			if (!done) {
				targetFile.delete();
			}
		}
        SpLog.d(TAG, "Done copying assets file " + targetFile);
	}
}
