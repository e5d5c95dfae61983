// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.ConfigurationStorage;

/** The configuration the engine asks of the app. */
public interface IConfigurationStorage {
	class CUniqueNr {
		public String sNumber;
	}

	enum ApplicationType { Callmi, YourDialer, Default }

	void IConfigurationStorageGetUniqueNr(CUniqueNr out);
}
