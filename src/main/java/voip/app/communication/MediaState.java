package voip.app.communication;

/** Audio routing of the active call as the call screen shows it. */
public class MediaState {
	public boolean speakerOn;
	public boolean microphoneMuted;
}
