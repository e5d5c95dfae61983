// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.P2P;

import java.util.HashSet;
import java.util.Set;

/** P2P sessions: the open ones, kept until ended. */
public class P2P {
	private static P2P instance = new P2P();
	private final Set<Integer> open = new HashSet<>();
	private IP2P callback;

	public static P2P getInstance() {
		return instance;
	}

	public void SetCallback(IP2P cb) {
		callback = cb;
	}

	/** The engine side opening a session (an incoming one arrives with this reference). */
	public void OpenSession(int ref) {
		open.add(ref);
	}

	/** 0 when ref is an open session, -1 otherwise. */
	public int EndSession(int ref, String info) {
		return open.remove(ref) ? 0 : -1;
	}

	public int EndSession(int ref, IP2P.CallResult result, String info) {
		return EndSession(ref, info);
	}
}
