package app.telemetry;

/**
 * Empty interface with no methods; implementing it adds no behavior.
 */
public abstract interface QueueMarker {}
