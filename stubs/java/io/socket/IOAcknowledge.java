// Stand-in for the socket.io 0.9 Java client's acknowledgement callback (io.socket.IOAcknowledge).
// The stand-in chat relay (stubs/server) asks for no acknowledgements, so events arrive with none.
package io.socket;

public interface IOAcknowledge {
	void ack(Object... args);
}
