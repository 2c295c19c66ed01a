package com.velbetec.speechtrainer.managers;

import java.io.File;

import android.net.Uri;

/**
 * The media of a dialog node: a video with its start and end snapshots, or an audio with an image.
 */
public class Media {
	public final boolean IsVideo;
	public final Uri Video;
	public final Uri Audio;
	public final Uri Image;
	public final Uri StartImage;
	public final Uri EndImage;

	private Media(Uri video, Uri startImage, Uri endImage, Uri image, Uri audio) {
		IsVideo = video != null;
		Video = video;
		StartImage = startImage;
		EndImage = endImage;
		Image = image;
		Audio = audio;
	}

	/**
	 * File names are relative to unitPath; a null name gives a null Uri.
	 */
	public static Media createMedia(String unitPath, String video, String videoStartSnapshot, String videoEndSnapshot, String image, String audio) {
		return new Media(toUri(unitPath, video), toUri(unitPath, videoStartSnapshot), toUri(unitPath, videoEndSnapshot),
				toUri(unitPath, image), toUri(unitPath, audio));
	}

	public static Media createVideoMedia(Uri video, Uri startImage, Uri endImage) {
		return new Media(video, startImage, endImage, null, null);
	}

	public static Media createAudioMedia(Uri audio, Uri image) {
		return new Media(null, null, null, image, audio);
	}

	private static Uri toUri(String unitPath, String name) {
		return name == null ? null : Uri.fromFile(new File(unitPath, name));
	}

	@Override
	public String toString() {
		return IsVideo ? "video " + Video : "audio " + Audio + ", image " + Image;
	}
}
