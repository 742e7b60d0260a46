/*
 * Holds one history entry's heading, date and detail strings, with a getter and setter for each.
 */
package com.cynolia.wavplayer;

public class HistoryItem {
	
	private String historyHeading;
	private String historyDate;
	private String historyDetail;
	
	/**
	 * History passes the strings in the order they appear in each triple of its resource array.
	 */
	public HistoryItem(String historyHeading, String historyDate, String historyDetail) {
		this.historyHeading = historyHeading;
		this.historyDate = historyDate;
		this.historyDetail = historyDetail;		
	}
	
	public String getHistoryHeading() {
		return historyHeading;
	}

	public String getHistoryDate() {
		return historyDate;
	}
	
	public String getHistoryDetail() {
		return historyDetail;
	}
	
	public void setHistoryHeading(String historyHeading) {
		this.historyHeading = historyHeading;
	}

	public void setHistoryDate(String historyDate) {
		this.historyDate = historyDate;
	}
	
	public void setHistoryDetail(String historyDetail) {
		this.historyDetail = historyDetail;
	}

}
