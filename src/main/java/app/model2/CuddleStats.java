/*
 * Maps a row of cuddle_stats that describes a pair of users, A and B, each with a name, id and
 * rank. The row also holds a position, a count and an enabled flag, all reached through getters
 * and setters.
 */
package app.model2;

import orm.Column;
import orm.Table;

@Table(name = "cuddle_stats")
public class CuddleStats {

	/**
	 * Every column except enabled is a String, including position and count, so a caller that
	 * sorts or adds them must parse them first.
	 */
	@Column(name = "user_a_name")
	public String userAName;

	@Column(name = "user_a_id")
	public String userAId;

	@Column(name = "user_a_rank")
	public String userARank;

	@Column(name = "user_b_name")
	public String userBName;

	@Column(name = "user_b_id")
	public String userBId;

	@Column(name = "user_b_rank")
	public String userBRank;

	@Column(name = "position")
	public String position;

	@Column(name = "count")
	public String count;

	/**
	 * This is the only boolean column, and no column is declared as a primary key.
	 */
	@Column(name = "enabled")
	public boolean enabled;

	/**
	 * Leaves all strings null and enabled false until the setters or the mapper fill them.
	 */
	public CuddleStats() {

	}

	public String getCount() {
		return count;
	}

	public String getPosition() {
		return position;
	}

	public String getUserAId() {
		return userAId;
	}

	public String getUserBId() {
		return userBId;
	}

	public String getUserAName() {
		return userAName;
	}

	public String getUserBName() {
		return userBName;
	}

	public String getUserARank() {
		return userARank;
	}

	public String getUserBRank() {
		return userBRank;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setCount(String value) {
		count = value;
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	public void setPosition(String value) {
		position = value;
	}

	public void setUserAId(String value) {
		userAId = value;
	}

	public void setUserBId(String value) {
		userBId = value;
	}

	public void setUserAName(String value) {
		userAName = value;
	}

	public void setUserBName(String value) {
		userBName = value;
	}

	public void setUserARank(String value) {
		userARank = value;
	}

	public void setUserBRank(String value) {
		userBRank = value;
	}

}
