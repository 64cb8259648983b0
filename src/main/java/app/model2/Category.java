/*
 * Maps one row of the da_categories_v4 table onto public fields through the orm Column
 * annotations, with plain getters and setters around them. No column is declared as a primary key,
 * so rows are told apart only by their values, such as catId.
 */
package app.model2;

import orm.Column;
import orm.Table;

@Table(name = "da_categories_v4")
public class Category {

	@Column(name = "cat_id")
	public String catId;

	@Column(name = "caption")
	public String caption;

	@Column(name = "icon")
	public String icon;

	/**
	 * The count is stored as a String column, not a number, so callers get back whatever text was
	 * stored.
	 */
	@Column(name = "count")
	public String count;

	@Column(name = "is_header")
	public boolean isHeader;

	@Column(name = "remote_icon")
	public boolean remoteIcon;

	@Column(name = "read_only")
	public boolean readOnly;

	@Column(name = "is_all")
	public boolean isAll;

	@Column(name = "is_pinned")
	public boolean isPinned;

	/**
	 * The timestamp can be written through setTimestamp or the public field, but it has no getter.
	 */
	@Column(name = "timestamp")
	public long timestamp;

	public Category() {

	}

	@Override
	public String toString() {
		// Prints the id and the caption, e.g. "7: News" for catId "7" and caption "News".
		return catId + ": " + caption;
	}

	public String getCaption() {
		return caption;
	}

	public String getCatId() {
		return catId;
	}

	public String getCount() {
		return count;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isAll() {
		return isAll;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isHeader() {
		return isHeader;
	}

	public boolean isPinned() {
		return isPinned;
	}

	public boolean isRemoteIcon() {
		return remoteIcon;
	}

	public void setCaption(String value) {
		caption = value;
	}

	public void setCatId(String value) {
		catId = value;
	}

	public void setAll(boolean value) {
		isAll = value;
	}

	public void setReadOnly(boolean value) {
		readOnly = value;
	}

	public void setCount(String value) {
		count = value;
	}

	public void setHeader(boolean value) {
		isHeader = value;
	}

	public void setIcon(String value) {
		icon = value;
	}

	public void setPinned(boolean value) {
		isPinned = value;
	}

	public void setRemoteIcon(boolean value) {
		remoteIcon = value;
	}

	public void setTimestamp(long value) {
		timestamp = value;
	}

	public void setId(long id) {
		// This table has no id column, so there is nothing to set.
	}

}
