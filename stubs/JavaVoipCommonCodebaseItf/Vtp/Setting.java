// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/** A client setting (name and value), as a push message carries it. */
public class Setting implements Parcelable {
	private final String name;
	private final String value;

	public Setting(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(value);
	}

	public static final Creator<Setting> CREATOR = new Creator<Setting>() {
		@Override
		public Setting createFromParcel(Parcel in) {
			return new Setting(in.readString(), in.readString());
		}

		@Override
		public Setting[] newArray(int size) {
			return new Setting[size];
		}
	};
}
