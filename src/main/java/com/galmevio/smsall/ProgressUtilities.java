/*
 * Both conversions drop fractions of a second before computing, so results move in whole-second
 * steps.
 */
package com.galmevio.smsall;

/**
 * Converts between a player's position and a progress bar's percentage.
 */
public class ProgressUtilities {

	/**
	 * The position currentDuration (ms) of totalDuration (ms) as a percentage 0..100.
	 */
	public int getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration <= 0) {
			return 0;
		}
		// Example: 45,900 ms of 90,400 ms becomes 45 s of 90 s, giving 50; totals under one second
		// give 0 rather than dividing by zero.
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);
		if (totalSeconds == 0) {
			return 0;
		}
		Double percentage = (((double) currentSeconds) / totalSeconds) * 100;
		return percentage.intValue();
	}

	/**
	 * The position in ms that the percentage progress stands for in totalDuration (ms).
	 */
	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		totalDuration = (int) (totalDuration / 1000);
		// Example: progress 50 of 90,500 ms uses 90 s, giving 45 s, returned as 45,000 ms.
		currentDuration = (int) ((((double) progress) / 100) * totalDuration);
		return currentDuration * 1000;
	}
}
