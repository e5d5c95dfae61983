package app.communication;

/**
 * Message and character counts of an SMS text, filled by AppCommunicationControl.getSmsInfo.
 */
public class SmsInfo {
	public int messageCount;
	public int characterCount;
	public int charactersLeft;
	public int charactersPerMessage;
}
