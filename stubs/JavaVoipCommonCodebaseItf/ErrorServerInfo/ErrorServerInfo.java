// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.ErrorServerInfo;

import java.util.HashMap;
import java.util.Map;

/** The texts the error server hands out, by key; the key itself (the app's own text) for a key it never sent. */
public class ErrorServerInfo {
	private static ErrorServerInfo instance = new ErrorServerInfo();
	private final Map<String, String[]> texts = new HashMap<>();

	public static ErrorServerInfo getInstance() {
		return instance;
	}

	/** What the server would send for a key. */
	public void SetText(String key, String header, String medium) {
		texts.put(key, new String[] { header, medium });
	}

	public String GetHeader(String key) {
		String[] t = texts.get(key);
		return t == null ? key : t[0];
	}

	public String GetMediumText(String key) {
		String[] t = texts.get(key);
		return t == null ? key : t[1];
	}
}
