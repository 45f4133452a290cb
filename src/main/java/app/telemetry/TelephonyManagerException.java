/*
 * A ConfigException subtype whose only constructor hands its message unchanged to the parent.
 */
package app.telemetry;

public class TelephonyManagerException extends ConfigException {
	public TelephonyManagerException(String msg){
		super(msg);
	}
}
