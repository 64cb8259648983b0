/*
 * Maps a row of cuddle_history: an auto-increment id, a count, and a timestamp kept as text that
 * getTimestampCalendar parses into a Calendar.
 */
package app.model2;

import orm.Column;
import orm.Table;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@Table(name = "cuddle_history")
public class CuddleHistory {

	@Column(name = "_id", primaryKey = true, autoIncrement = true, notNull = true)
	public long id;

	@Column(name = "timestamp")
	public String timestamp;

	@Column(name = "count")
	public int count;

	public CuddleHistory() {

	}

	@Override
	public String toString() {
		return timestamp + " >> " + count;
	}

	/**
	 * Starts from the current time in the default zone and locale. If the timestamp is null or not
	 * in "yyyy-MM-dd HH:mm:ss" form, the exception is printed and the caller gets the current time
	 * instead of the stored moment.
	 */
	public Calendar getTimestampCalendar() {
		Calendar ret = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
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

	public void setCount(int value) {
		count = value;
	}

	public void setTimestamp(String value) {
		timestamp = value;
	}
}
