package app.model2;

import orm.Column;
import orm.Table;

/**
 * Row of da_message_drafts that holds only the message text.
 */
@Table(name = "da_message_drafts")
public class MessageDraft {

	@Column(name = "message")
	public String message;

	public MessageDraft() {

	}

	public MessageDraft(int index, String title, String content) {
		// Only the message text is stored.
		message = content;
	}

	public String getMessage() {
		return message;
	}
}
