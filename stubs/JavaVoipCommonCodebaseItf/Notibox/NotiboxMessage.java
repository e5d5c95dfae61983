// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.Notibox;

/** One message of the engine's notification box. */
public class NotiboxMessage {
	public long created;
	public int statusId;
	public String title;
	public long time;
	public int outboxStatusId;
	public String content;

	public NotiboxMessage(long created, int statusId, String title, long time, int outboxStatusId, String content) {
		this.created = created;
		this.statusId = statusId;
		this.title = title;
		this.time = time;
		this.outboxStatusId = outboxStatusId;
		this.content = content;
	}
}
