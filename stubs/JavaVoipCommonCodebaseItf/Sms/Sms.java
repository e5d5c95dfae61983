// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.Sms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** SMS: the sent requests by reference, and the message counts of a text. */
public class Sms {
	private static Sms instance = new Sms();
	/** GSM 03.38 default alphabet (the escape code left out) and its extension table. */
	private static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
		+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9"
		+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
		+ "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
		+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
	private static final String GSM_EXT = "\f^{}\\[~]|\u20ac";
	private final Map<Integer, String> sent = new LinkedHashMap<>();
	private int nextRef = 1;
	private ISms callback;

	public static Sms getInstance() {
		return instance;
	}

	public void SetCallback(ISms cb) {
		callback = cb;
	}

	/** 0 with a new reference in outRef[0]; -1 for an empty number or text. */
	public int SendSms(int[] outRef, String number, String text) {
		if (number == null || number.trim().isEmpty() || text == null || text.isEmpty())
			return -1;
		int ref = nextRef++;
		sent.put(ref, number + ": " + text);
		outRef[0] = ref;
		return 0;
	}

	/** Each sent request as "number: text", in send order. */
	public List<String> GetSent() {
		return new ArrayList<>(sent.values());
	}

	/**
	 * GSM 7-bit when every character is in the default alphabet or its extension table (which
	 * takes 2 septets): 160 in one message, 153 per part. Otherwise UCS-2: 70, or 67 per part.
	 * A character never straddles two parts. charCount is the septets or UCS-2 units used.
	 */
	public void SmsInfo(String text, int[] msgCount, int[] charCount, int[] charsLeft, int[] charsPerMsg) {
		String t = text == null ? "" : text;
		boolean gsm = true;
		for (int i = 0; i < t.length() && gsm; i++)
			gsm = GSM.indexOf(t.charAt(i)) >= 0 || GSM_EXT.indexOf(t.charAt(i)) >= 0;
		int single = gsm ? 160 : 70;
		int perPart = gsm ? 153 : 67;
		List<Integer> units = new ArrayList<>();
		int total = 0;
		for (int i = 0; i < t.length(); ) {
			int cp = t.codePointAt(i);
			int u = gsm ? (GSM_EXT.indexOf(cp) >= 0 ? 2 : 1) : Character.charCount(cp);
			units.add(u);
			total += u;
			i += Character.charCount(cp);
		}
		int parts = 1;
		int used = total;
		int per = single;
		if (total > single) {
			per = perPart;
			used = 0;
			for (int u : units) {
				if (used + u > per) {
					parts++;
					used = 0;
				}
				used += u;
			}
		}
		msgCount[0] = parts;
		charCount[0] = total;
		charsLeft[0] = per - used;
		charsPerMsg[0] = per;
	}
}
