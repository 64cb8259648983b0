/*
 * Maps a row of points_history: an auto-increment id, a count, and a text timestamp that
 * getTimestampCalendar parses.
 */
package app.model2;

import orm.Column;
import orm.Table;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@Table(name = "points_history")
public class PointsHistory {

	@Column(name = "_id", primaryKey = true, autoIncrement = true, notNull = true)
	public long id;

	@Column(name = "timestamp")
	public String timestamp;

	@Column(name = "count")
	public int count;

	public PointsHistory() {

	}

	/**
	 * Sets only the timestamp and the count; id stays 0.
	 */
	public PointsHistory(String timestamp, int count) {
		super();
		this.timestamp = timestamp;
		this.count = count;
	}

	/**
	 * Falls back to the current time and prints the exception when the timestamp is null or does
	 * not match the pattern.
	 */
	public Calendar getTimestampCalendar() {
		Calendar ret = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.getDefault());
			ret.setTime(sdf.parse(getTimestamp()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return ret;
	}

	public int getCount() {
		return count;
	}

	public long getId() {
		return id;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
