/*
 * Fills each player list row from the Player at that position, inflating the row layout chosen at
 * construction only when the list passes no recycled row. Name and score are always written; the
 * correct and wrong answer counts are written only when the row layout has a stats view.
 */
package com.pritatia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pritatia.entity.Player;
import com.pritatia.siclient.R;

import java.util.List;

/**
 * Player list rows: name and score, and the correct and wrong answer counts where the row layout
 * has a stats view.
 */
public class PlayerAdapter extends ArrayAdapter<Player> {

	/**
	 * Kept so getView can inflate the same layout the caller passed to the superclass constructor.
	 */
	private int rowLayoutId;

	public PlayerAdapter(Context context, int rowLayoutId, List<Player> players) {
		super(context, rowLayoutId, players);
		this.rowLayoutId = rowLayoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row already holds the layout, so inflating happens only for new rows;
		// attachToRoot is false because the list attaches the returned view itself.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(rowLayoutId, parent, false);
		}
		Player player = getItem(position);
		((TextView) row.findViewById(R.id.name)).setText(player.getName());
		((TextView) row.findViewById(R.id.score)).setText("" + player.getScore());
		// findViewById returns null when the row layout has no stats view, so one adapter serves
		// both layouts; for 2 correct and 1 wrong the text is "+2 / -1".
		TextView stats = (TextView) row.findViewById(R.id.stats);
		if (stats != null) {
			stats.setText("+" + player.getCorrectAnswers() + " / -" + player.getWrongAnswers());
		}
		return row;
	}
}
