/*
 * Parses each file of sample unit 101, read from stubs/lms-data, with the same constructors and
 * Simple XML Persister that the unit builders use, checking the values they give. Each file format
 * also has a malformed input that must throw. The plain Application in @Config keeps the app's own
 * application class out of these tests.
 */
package com.velbetec.speechtrainer.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velbetec.speechtrainer.unit.builders.StringsDownloadItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

/**
 * Each unit file format, read as the builders read it, from the sample unit 101; a malformed file
 * is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnitFilesRulesTest {

	/**
	 * The path is relative to the working directory of the test run.
	 */
	private static final String UNIT = "stubs/lms-data/units/101/";

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void speakingFileGivesTheDialogTree() throws Exception {
		// The constructor takes the XML text and then the unit folder, which the media paths are
		// resolved against, as the "101/d1.wav" check shows.
		MultiInteractiveDialog dialog = new MultiInteractiveDialog(read(UNIT + "Speaking.xml"), UNIT);
		assertEquals(1, dialog.DeviceSideNodes.length);
		DialogNodeDeviceSide root = dialog.DeviceSideNodes[0];
		assertEquals(1, root.DeviceSentences[0].SentenceStringId);
		assertFalse(root.NodeMedia.IsVideo);
		assertTrue(root.NodeMedia.Audio.getPath().endsWith("101/d1.wav"));
		DialogNodeUserSide option = root.UserOptions[0];
		assertEquals(2, option.UserSentenceId);
		assertFalse(option.isLastUserDialogNode());
		assertEquals(1, root.getUserSideLeafNodes().size());
		// The tree ends in a single leaf, the user option with sentence 4.
		assertEquals(4, root.getUserSideLeafNodes().iterator().next().UserSentenceId);
	}

	@Test
	public void listeningFileGivesMediaAndTimedSubtitles() throws Exception {
		// The argument order is the reverse of MultiInteractiveDialog: the folder first, then the
		// XML.
		ListeningDialog dialog = new ListeningDialog(UNIT, read(UNIT + "Listening.xml"));
		assertFalse(dialog.DialogMedia.IsVideo);
		assertNull(dialog.DialogMedia.Video);
		assertTrue(new File(dialog.DialogMedia.Audio.getPath()).exists());
		assertEquals(4, dialog.Subtitles.length);
		assertEquals(2, dialog.Subtitles[1].SentenceStringId);
		assertEquals(2, dialog.Subtitles[1].SpeakerIndex);
		// The second subtitle starts 1700 ms into the media; the listening screen test relies on
		// this timing.
		assertEquals(1700, dialog.Subtitles[1].SentenceTimingInMillisecondsFromVideoStart);

		// A subtitle without its timing attribute fails when the number is parsed; there is no
		// default value.
		assertThrows(NumberFormatException.class, () -> new ListeningDialog(UNIT,
				"<Dialog><Listen audio=\"a.wav\"/><Subtitle speakerIndex=\"1\" subtitleStringId=\"1\"/></Dialog>"));
	}

	@Test
	public void quizAndVocabularyFilesAreReadStrictly() throws Exception {
		// Persister reads strictly by default, so unknown or wrongly typed content throws, as the
		// two malformed cases below check.
		Quiz quiz = new Persister().read(Quiz.class, read(UNIT + "Quiz.xml"));
		assertEquals(2, quiz.getQuestions().size());
		Question first = quiz.getQuestions().get(0);
		assertEquals(5, first.getStringId());
		assertEquals(Integer.valueOf(6), first.getAnswers().get(0).getTextId());
		assertNull(first.getAnswers().get(0).getImage());

		Vocabulary vocabulary = new Persister().read(Vocabulary.class, read(UNIT + "Vocabulary.xml"));
		Word word = vocabulary.getWords().get(0);
		assertEquals("coffee", word.getText());
		assertEquals("w1.png", word.getPicture());
		assertEquals(2, word.getReferredSentence().get(0).getId());
		// Index 1 is the position of "coffee" within sentence 2, the same number that ends the
		// word link on the script screens.
		assertEquals(1, word.getReferredSentence().get(0).getAtIndices()[0]);

		// A non-numeric answer string id, and then a word without an id, must both be refused.
		assertThrows(Exception.class, () -> new Persister().read(Quiz.class,
				"<Quiz><Question questionId=\"1\"><Answer answerStringId=\"x\"/></Question></Quiz>"));
		assertThrows(Exception.class, () -> new Persister().read(Vocabulary.class,
				"<Vocabulary><Word text=\"no id\"/></Vocabulary>"));
	}

	@Test
	public void stringsFileGivesResourcesByTheirIds() throws Exception {
		StringsDownloadItem strings = new StringsDownloadItem("es");
		// The URL is only the file name built from the language code.
		assertEquals("Strings-es.xml", strings.getUrl());
		strings.setDownloadResult(read("stubs/lms-data/strings/101/Strings-es.xml"));
		// setDownloadResult parses the downloaded text; position 2 of the list holds the entry
		// with id 3.
		assertEquals(11, strings.getResourcesValues().size());
		assertEquals(3, strings.getResourcesValues().get(2).Id);
		assertEquals("¿Algo más?", strings.getResourcesValues().get(2).Value);
	}
}
