// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/** A well-known host and its address, as a push message carries it. */
public class Dns implements Parcelable {
	private final String host;
	private final String ip;

	public Dns(String host, String ip) {
		this.host = host;
		this.ip = ip;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(host);
		out.writeString(ip);
	}

	public static final Creator<Dns> CREATOR = new Creator<Dns>() {
		@Override
		public Dns createFromParcel(Parcel in) {
			return new Dns(in.readString(), in.readString());
		}

		@Override
		public Dns[] newArray(int size) {
			return new Dns[size];
		}
	};
}
