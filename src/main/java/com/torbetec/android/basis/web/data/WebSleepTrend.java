/*
 * Holds sleep trend figures as nullable Float values under content.sleep. isValid reports whether
 * every level and all four values are present, so callers can check before unboxing.
 */
package com.torbetec.android.basis.web.data;

public class WebSleepTrend {

	public Content content;

	public class Content {

		public Sleep sleep;

		public class Sleep {

			public Float quality;
			public Float minutes;
			public Float interruptions;
			public Float toss_and_turn;

		}

	}

	public boolean isValid() {
		return content != null && content.sleep != null && content.sleep.minutes != null && content.sleep.interruptions != null
				&& content.sleep.quality != null && content.sleep.toss_and_turn != null;
	}

}
