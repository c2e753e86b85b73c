package at.elteren.smartpos.data;

/**
 * How a service reaches its device or app.
 */
public enum ConnectionType {
	TCP
}
