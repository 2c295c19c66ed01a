package com.velbetec.speechtrainer.userdata.ranking;

/**
 * A group of ranks, with its name and icon.
 */
public class Grade {

	public final int Level;
	public final String Name;
	public final int IconResId;

	public Grade(int level, String name, int iconResId) {
		Level = level;
		Name = name;
		IconResId = iconResId;
	}
}
