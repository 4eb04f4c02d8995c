/*
 * Three values naming whether a service is running, stopping or stopped.
 */
package app.monitor;

public enum ServiceState
{
	RUNNING, STOPPING, STOPPED
}
