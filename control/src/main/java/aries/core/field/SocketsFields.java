package aries.core.field;

import aries.util.FieldNameVector;

/**
 * Columns of the table of traced sockets (AgentNowStatSockets), in column order.
 */
public class SocketsFields {
	public static final String key = "key";
	public static final String time = "time";
	public static final String remoteAddress = "remoteAddress";
	public static final String remotePort = "remotePort";
	public static final String localPort = "localPort";
	public static final String direction = "direction";
	public static final String bytes = "bytes";
	public static final String stack = "stack";
	public static final String newStack = "newStack";
	public static final String hashCode = "hashCode";

	public static final FieldNameVector names = FieldNameVector.toMap(SocketsFields.class);
}
