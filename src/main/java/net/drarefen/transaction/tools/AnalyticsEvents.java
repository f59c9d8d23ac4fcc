/*
 * Sends named analytics events through Finteza, with one enum per event category whose constants
 * hold a display label; track checks the shared gate and then sends the category and label
 * together as one event.
 */
package net.drarefen.transaction.tools;

import net.drarefen.finteza.Finteza;

import unnamed.DeviceUtils;

public class AnalyticsEvents {

	private static boolean isTrackingEnabled() {
		boolean notTablet = !DeviceUtils.isTablet();
		return false;
	}

	private static void sendEvent(String category, String label) {
		// Category and label are joined by one space, so WindowEvent.MAIL sends "Window Mail".
		final String event = category + " " + label;
		Finteza.event(event);
	}

	public enum WindowEvent {
		JOURNAL("Journal"), TRADE("Trade"), MAIL("Mail"), HISTORY("History"), NEWS("News");

		private String label;

		WindowEvent(String label) {
			this.label = label;
		}

		public void track() {
			if (isTrackingEnabled()) {
				sendEvent("Window", label);
			}
		}
	}

	public enum ViewEvent {
		SYMBOLS("Symbols"), DEPTH_OF_MARKET("Depth Of Market"), MARKET_WATCH("MarketWatch");

		private String label;

		ViewEvent(String label) {
			this.label = label;
		}

		public void track() {
			if (isTrackingEnabled()) {
				sendEvent("View", label);
			}
		}
	}

}
