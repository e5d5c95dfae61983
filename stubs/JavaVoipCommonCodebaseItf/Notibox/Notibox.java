// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.Notibox;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import java.util.ArrayList;
import java.util.List;

/** The notification box: the messages the server pushed and their read status. */
public class Notibox {
	private static Notibox instance = new Notibox();
	private final List<NotiboxMessage> messages = new ArrayList<>();

	public static Notibox getInstance() {
		return instance;
	}

	public List<NotiboxMessage> GetMessages() {
		return new ArrayList<>(messages);
	}

	/** What the server would push. */
	public void AddMessage(NotiboxMessage message) {
		messages.add(message);
	}

	/** Sets the status of the kept message with the same status id. */
	public void SetMessageStatus(NotiboxMessage message, IUserAccount.OutboxStatus status) {
		for (NotiboxMessage m : messages)
			if (m.statusId == message.statusId)
				m.outboxStatusId = status.getId();
	}
}
