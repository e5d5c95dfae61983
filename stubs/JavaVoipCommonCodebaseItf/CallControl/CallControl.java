// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.CallControl;

import java.util.HashMap;
import java.util.Map;

/** VoIP calls: keeps each started call under a new reference until it ends. */
public class CallControl {
	private static CallControl instance = new CallControl();
	private final Map<Integer, String> active = new HashMap<>();
	private final Map<Integer, StringBuilder> dtmf = new HashMap<>();
	private int nextRef = 1;
	private ICallControl callback;

	public static CallControl getInstance() {
		return instance;
	}

	public void SetCallback(ICallControl cb) {
		callback = cb;
	}

	/** 0 with a new reference in outRef[0]; -1 for an empty number. */
	public int StartCall(int[] outRef, String number) {
		if (number == null || number.trim().isEmpty())
			return -1;
		int ref = nextRef++;
		active.put(ref, number);
		outRef[0] = ref;
		return 0;
	}

	/** 0 when the call was active, -1 otherwise. */
	public int EndCall(int ref) {
		return active.remove(ref) != null ? 0 : -1;
	}

	/** Digits reach only an active call. */
	public void SendDtmf(int ref, String key) {
		if (active.containsKey(ref) && key != null)
			dtmf.computeIfAbsent(ref, r -> new StringBuilder()).append(key);
	}

	/** Without audio the call can't go on, so the engine drops it. */
	public void AudioDeviceStopped(int ref, String error) {
		active.remove(ref);
	}

	public boolean IsActive(int ref) {
		return active.containsKey(ref);
	}

	public String GetDtmf(int ref) {
		StringBuilder sb = dtmf.get(ref);
		return sb == null ? "" : sb.toString();
	}
}
