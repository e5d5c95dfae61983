package app.communication;

/**
 * The settings of the running UDP disruption monitor.
 */
public interface UdpMonitorHandle {

	int getTimeoutMs();

	int getRetryIntervalMs();
}
