/*
 * Holds a sleep summary's quality, interruption and tossing counts, and deep, light and REM
 * minutes, nested under content.
 */
package com.torbetec.android.basis.web.data;

public class WebSleepSummary {

	public Content content;

	public class Content {

		public int quality;
		public int interruption_minutes;
		public int interruptions;
		public int toss_and_turn;
		public int deep_minutes;
		public int light_minutes;
		public int rem_minutes;

	}

}
