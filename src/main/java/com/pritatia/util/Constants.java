/*
 * Shared constant values: answer result codes, the default server port, display colors, timing
 * values and the keys for saved data.
 */
package com.pritatia.util;

public class Constants {
	public static final int ANSWER_CORRECT = 1;
	public static final int ANSWER_CANCEL = 0;
	public static final int ANSWER_INCORRECT = -1;

	/**
	 * Default for the port setting. SavedSettingsUtil uses it until a stored port has been read.
	 */
	public static final int SOCKET_PORT = 5151;

	/**
	 * Colors are packed ARGB ints, so the high byte sets alpha and the 0x66 values are more
	 * transparent than the 0xbb ones.
	 */
	public static final int COLOR_BLUE = 0x662a45a8;
	public static final int COLOR_GREEN = 0x66369823;
	public static final int COLOR_RED = 0x66982323;
	public static final int COLOR_YELLOW = 0x66919823;

	public static final int COLOR_BLOCKED_BUTTON = 0xbb982323;
	public static final int COLOR_ACTIVE_BUTTON = 0xbb40b729;
	public static final int COLOR_READY_BUTTON = 0x66369823;

	public static final long CUTOUT_TIME = 1000;
	public static int COUNTDOWN_SECONDS = 5;


	//Saved keys
	public static final String KEY_SAVED_STATE = "KEY_SAVED_STATE";
	public static final String KEY_SAVED_LOCALE = "KEY_SAVED_LOCALE";
	public static final String KEY_SAVED_NAME = "KEY_SAVED_NAME";
	public static final String KEY_SAVED_URL = "KEY_SAVED_URL";

	public static final String ID = "ID";
}
