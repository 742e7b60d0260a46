/*
 * Builds list rows for HistoryItem objects by inflating history_item and filling its heading, date
 * and detail views. getView reuses a recycled row when the list passes one and finds its views
 * through the ViewHolder kept as the row's tag. As a result, findViewById runs only when a new row
 * is inflated.
 */
package com.cynolia.wavplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<HistoryItem> {
	
	Context context;

	public HistoryAdapter(Context context, int resourceID, List<HistoryItem> items) {
		super(context, resourceID, items);
		this.context = context;
	}

	/**
	 * Caches the three views of one row so a reused row needs no lookups.
	 */
	private class ViewHolder {
	    TextView historyTitle;
	    TextView historyDate;
	    TextView historyDetail;
	}
	
	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		HistoryItem historyItem = getItem(position);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			// Inflating with a null parent drops the root's layout params; the SuppressLint
			// annotation silences the lint warning about it.
			convertView = mInflater.inflate(R.layout.history_item, null);
			holder = new ViewHolder();
			holder.historyTitle = (TextView) convertView.findViewById(R.id.historyheading);
			holder.historyDate = (TextView) convertView.findViewById(R.id.historydate);
			holder.historyDetail = (TextView) convertView.findViewById(R.id.historydetail);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.historyTitle.setText(historyItem.getHistoryHeading());
		holder.historyDate.setText(historyItem.getHistoryDate());
		holder.historyDetail.setText(historyItem.getHistoryDetail());
		return convertView;
	}
}
