/*
 * Checks UnitDownloadStatusListener callbacks from UnzipUtility.unzip, recorded as strings in
 * mEvents. A valid two-entry zip is unpacked into a per-unit folder, and the last two events are
 * progress 100 and then downloaded. A file that is not a zip makes unzip throw IOException after a
 * single failed event; nothing is extracted and the source file stays.
 */
package com.velbetec.speechtrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velbetec.speechtrainer.downloader.UnitDownloadStatusListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A downloaded unit zip is unpacked with progress and reported downloaded; a broken one is
 * reported failed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnzipUtilityRulesTest {

	/**
	 * A new folder for each test, removed afterwards.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Holds events in callback order, such as "progress 42 100".
	 */
	private final List<String> mEvents = new ArrayList<String>();

	/**
	 * Each callback appends one line with its unit id; neither test expects a canceled event.
	 */
	private final UnitDownloadStatusListener mListener = new UnitDownloadStatusListener() {
		@Override
		public void onUnitDownloadProgressTick(long unitId, int progress) {
			mEvents.add("progress " + unitId + " " + progress);
		}

		@Override
		public void onUnitDownloadFailed(long id, Exception ex) {
			mEvents.add("failed " + id);
		}

		@Override
		public void onUnitDownloaded(long unitId) {
			mEvents.add("downloaded " + unitId);
		}

		@Override
		public void onUnitDownloadCanceled(long unitId) {
			mEvents.add("canceled " + unitId);
		}
	};

	@Test
	public void unzipsWithProgressThenReportsTheUnitDownloaded() throws Exception {
		File zip = mFolder.newFile("unit.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("Quiz.xml"));
		out.write("<Quiz/>".getBytes());
		// The entry sits in a subfolder, so unzip has to create media/ under the target.
		out.putNextEntry(new ZipEntry("media/a.wav"));
		out.write(new byte[3000]);
		// Closing writes the zip's central directory, without which the file cannot be read as a
		// zip.
		out.close();
		File target = new File(mFolder.getRoot(), "units/42/");

		// The target is passed with a trailing slash here; the broken-zip test passes it without
		// one.
		new UnzipUtility().unzip(zip.getPath(), target.getPath() + "/", Collections.singletonList(mListener), 42);

		assertEquals("<Quiz/>", new String(Files.readAllBytes(new File(target, "Quiz.xml").toPath())));
		assertEquals(3000, new File(target, "media/a.wav").length());
		// Only the last two events are checked, since how many progress ticks come before depends
		// on the entry sizes.
		assertEquals("progress 42 100", mEvents.get(mEvents.size() - 2));
		assertEquals("downloaded 42", mEvents.get(mEvents.size() - 1));
	}

	@Test
	public void aBrokenZipIsReportedFailed() throws Exception {
		File zip = mFolder.newFile("broken.zip");
		Files.write(zip.toPath(), "<html>not a zip</html>".getBytes());

		// unzip both reports the failure to the listener and rethrows it.
		assertThrows(IOException.class, () -> new UnzipUtility().unzip(zip.getPath(),
				new File(mFolder.getRoot(), "units/43/").getPath(), Collections.singletonList(mListener), 43));

		// Exactly one event: no progress tick came before the failure.
		assertEquals(Collections.singletonList("failed 43"), mEvents);
		assertFalse(new File(mFolder.getRoot(), "units/43/Quiz.xml").exists());
		// A failed unzip leaves the source file in place.
		assertTrue(zip.exists());
	}
}
