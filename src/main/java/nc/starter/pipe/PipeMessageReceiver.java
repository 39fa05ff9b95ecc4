/*
 * Logs each received message and hands it back unchanged.
 */
package nc.starter.pipe;

public class PipeMessageReceiver {

	public String onMessage(String message) {
		System.out.println("Receive message : " + message);
		return message;
	}
}
