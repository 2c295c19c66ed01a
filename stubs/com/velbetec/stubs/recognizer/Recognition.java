/*
 * Part of the speech recognizer stand-in (see RecognizerServer): one RECOGNIZE, computed from the
 * decoded audio and the grammar it was sent. Frames louder than a speech level are speech; no
 * speech within No-Input-Timeout of audio gives cause 002; speech ends after
 * Speech-Complete-Timeout of silence. The alternative whose expected length best fits the speech's
 * duration is chosen (cause 001 when none fits); each word is graded from the energy in its share
 * of the speech, and the sentence's grade (0 to 3 stars) from its words.
 */
package com.velbetec.stubs.recognizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Recognition implements Runnable {

	private static final int FRAME_MS = 20;
	private static final double SPEECH_RMS = 300;
	private static final int START_OF_INPUT_FRAMES = 3;
	private static final int MS_PER_LETTER = 80;
	private static final double LEAST_FIT = 0.4;

	private final RecognizerServer.Session mSession;
	private final String mRequestId;
	private final int mNoInputTimeout;
	private final int mRecognitionTimeout;
	private final int mSpeechCompleteTimeout;
	/** Each alternative's tag and phrase, as the grammar gives them */
	private final List<String[]> mOptions = new ArrayList<String[]>();
	private volatile boolean mStopped;

	Recognition(RecognizerServer.Session session, String requestId, RecognizerServer.Message request) {
		mSession = session;
		mRequestId = requestId;
		mNoInputTimeout = request.intValue("No-Input-Timeout", 5000);
		mRecognitionTimeout = request.intValue("Recognition-Timeout", 10000);
		mSpeechCompleteTimeout = request.intValue("Speech-Complete-Timeout", 1000);
		final Matcher rule = Pattern.compile("(?m)^\\$(\\w+)\\s*=\\s*([^{;]*?)\\s*\\{(\\w+)\\}\\s*;").matcher(request.body);
		while (rule.find()) {
			mOptions.add(new String[] { rule.group(3), rule.group(2) });
		}
	}

	void stop() {
		mStopped = true;
	}

	@Override
	public void run() {
		final List<Double> energies = new ArrayList<Double>();
		int speechRun = 0;
		int firstSpeech = -1;
		int lastSpeech = -1;
		long lastAudio = System.currentTimeMillis();
		try {
			while (!mStopped) {
				final short[] frame = mSession.mFrames.poll(100, TimeUnit.MILLISECONDS);
				if (frame == null) {
					if (System.currentTimeMillis() - lastAudio > mNoInputTimeout + mRecognitionTimeout) {
						complete("002 no-input-timeout", null);
						return;
					}
					continue;
				}
				lastAudio = System.currentTimeMillis();
				final int index = energies.size();
				final double rms = rms(frame);
				energies.add(rms);
				if (rms >= SPEECH_RMS) {
					lastSpeech = index;
					if (++speechRun == START_OF_INPUT_FRAMES && firstSpeech < 0) {
						firstSpeech = index - START_OF_INPUT_FRAMES + 1;
						send("START-OF-INPUT " + mRequestId + " IN-PROGRESS", null, null);
					}
				} else {
					speechRun = 0;
				}
				if (firstSpeech < 0) {
					if ((index + 1) * FRAME_MS >= mNoInputTimeout) {
						complete("002 no-input-timeout", null);
						return;
					}
				} else if ((index - lastSpeech) * FRAME_MS >= mSpeechCompleteTimeout) {
					final String result = result(energies.subList(firstSpeech, lastSpeech + 1));
					complete(result == null ? "001 no-match" : "000 success", result);
					return;
				} else if ((index - firstSpeech) * FRAME_MS >= mRecognitionTimeout) {
					complete("003 recognition-timeout", null);
					return;
				}
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (IOException e) {
			// the session closed
		}
	}

	private static double rms(short[] frame) {
		double sum = 0;
		for (short sample : frame) {
			sum += (double) sample * sample;
		}
		return Math.sqrt(sum / frame.length);
	}

	/**
	 * @return The NLSML body for the best fitting alternative, or null when none fits
	 */
	private String result(List<Double> speech) {
		final int durationMs = speech.size() * FRAME_MS;
		String[] best = null;
		double bestFit = 0;
		for (String[] option : mOptions) {
			final double expectedMs = option[1].replace(" ", "").length() * MS_PER_LETTER;
			final double fit = Math.min(durationMs, expectedMs) / Math.max(durationMs, expectedMs);
			if (fit > bestFit) {
				bestFit = fit;
				best = option;
			}
		}
		if (best == null || bestFit < LEAST_FIT) {
			return null;
		}
		double mean = 0;
		for (double energy : speech) {
			mean += energy / speech.size();
		}
		final String[] words = best[1].split(" ");
		final int letters = best[1].replace(" ", "").length();
		final StringBuilder grades = new StringBuilder();
		int scoresSum = 0;
		int start = 0;
		int lettersBefore = 0;
		for (String word : words) {
			lettersBefore += word.length();
			final int end = Math.max(start + 1, Math.min(speech.size(), Math.round((float) speech.size() * lettersBefore / letters)));
			double wordEnergy = 0;
			for (int i = start; i < end && i < speech.size(); i++) {
				wordEnergy += speech.get(i) / (end - start);
			}
			final int score = (int) Math.round(100 * bestFit * Math.min(1, wordEnergy / mean));
			scoresSum += score;
			grades.append("<word score=\"").append(score).append("\" confidence=\"").append(Math.round(100 * bestFit))
					.append("\">").append(word).append("</word>\r\n");
			start = end;
		}
		final int grade = Math.min(3, scoresSum / words.length / 25);
		return "<?xml version=\"1.0\"?>\r\n<result>\r\n<interpretation grammar=\"session:" + mSession.mChannelId
				+ "\" confidence=\"" + String.format(Locale.US, "%.2f", bestFit) + "\">\r\n<instance>" + best[0] + "</instance>\r\n"
				+ "<input mode=\"speech\" grade=\"" + grade + "\">" + best[1] + "</input>\r\n" + grades
				+ "</interpretation>\r\n</result>\r\n";
	}

	private void complete(String cause, String body) throws IOException {
		send("RECOGNITION-COMPLETE " + mRequestId + " COMPLETE", "Completion-Cause: " + cause + "\r\n", body);
	}

	/**
	 * Sends an event unless a STOP came first: STOP is answered under the same lock, and no event
	 * follows its answer.
	 */
	private void send(String startLine, String headers, String body) throws IOException {
		synchronized (mSession) {
			if (!mStopped) {
				mSession.writeMrcp(startLine, headers, body);
			}
		}
	}
}
