package app.model2;

import orm.Column;
import orm.Table;

/**
 * Row of da_message_drafts: the message text of one chat, keyed by chat mode and chat id (the
 * columns ChatModeCache queries by).
 */
@Table(name = "da_message_drafts")
public class MessageDraft {

	@Column(name = "mode")
	public int mode;

	@Column(name = "chat")
	public String chat;

	@Column(name = "message")
	public String message;

	public MessageDraft() {

	}

	public MessageDraft(int mode, String chat, String message) {
		this.mode = mode;
		this.chat = chat;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
