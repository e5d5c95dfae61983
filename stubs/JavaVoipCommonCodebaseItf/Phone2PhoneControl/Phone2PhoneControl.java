// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.Phone2PhoneControl;

import java.util.HashMap;
import java.util.Map;

/** Call-back calls: each started call and both its sides, kept until it ends. */
public class Phone2PhoneControl {
	private static Phone2PhoneControl instance = new Phone2PhoneControl();
	private final Map<Integer, IPhone2PhoneControl.CallInformation> active = new HashMap<>();
	private int nextRef = 1;
	private IPhone2PhoneControl callback;

	public static Phone2PhoneControl getInstance() {
		return instance;
	}

	public void SetCallback(IPhone2PhoneControl cb) {
		callback = cb;
	}

	/** 0 with a new reference in outRef[0] (the A side is called first); -1 when a number is empty. */
	public int StartCall(int[] outRef, String aNumber, String bNumber) {
		if (aNumber == null || aNumber.trim().isEmpty() || bNumber == null || bNumber.trim().isEmpty())
			return -1;
		IPhone2PhoneControl.CallInformation info = new IPhone2PhoneControl.CallInformation();
		info.ASideInfo = side(aNumber, IPhone2PhoneControl.SideState.Calling);
		info.BSideInfo = side(bNumber, IPhone2PhoneControl.SideState.Idle);
		int ref = nextRef++;
		active.put(ref, info);
		outRef[0] = ref;
		return 0;
	}

	/** 0 when the call was active, -1 otherwise. */
	public int EndCall(int ref) {
		return active.remove(ref) != null ? 0 : -1;
	}

	public IPhone2PhoneControl.CallInformation GetInformation(int ref) {
		return active.get(ref);
	}

	public boolean IsActive(int ref) {
		return active.containsKey(ref);
	}

	private static IPhone2PhoneControl.SideInfo side(String nr, IPhone2PhoneControl.SideState state) {
		IPhone2PhoneControl.SideInfo s = new IPhone2PhoneControl.SideInfo();
		s.Nr = nr;
		s.State = state;
		return s;
	}
}
