// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.Vtp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The proxies, well-known hosts and client settings the engine was given. */
public class VtpProxies {
	private static VtpProxies instance = new VtpProxies();
	private final List<Proxy> proxies = new ArrayList<>();
	private final List<Dns> hosts = new ArrayList<>();
	private Setting[] settings = new Setting[0];

	public static VtpProxies getInstance() {
		return instance;
	}

	public void AddProxies(Proxy[] add) {
		proxies.addAll(Arrays.asList(add));
	}

	public void AddWellKnownHosts(Dns[] add) {
		hosts.addAll(Arrays.asList(add));
	}

	public void SetClientSettings(Setting[] set) {
		settings = set.clone();
	}

	public Proxy[] GetProxies() {
		return proxies.toArray(new Proxy[0]);
	}

	public Dns[] GetWellKnownHosts() {
		return hosts.toArray(new Dns[0]);
	}

	public Setting[] GetClientSettings() {
		return settings.clone();
	}
}
