package app.telemetry;

public class ResolverException extends ConfigException {
	/**
	 * Carries only a message; no cause is kept.
	 */
	public ResolverException(String msg){
		super(msg);
	}
}
