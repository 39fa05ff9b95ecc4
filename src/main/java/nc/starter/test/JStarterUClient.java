/*
 * Chooses the launcher: standalone when neither parent.window nor pipe.name is set, otherwise
 * embedded.
 */
package nc.starter.test;

public class JStarterUClient {

	public static void main(String[] args) {
		String parentWindow = System.getProperty("parent.window");
		String pipeName = System.getProperty("pipe.name");
		if (parentWindow == null && pipeName == null) {
			StandAloneJStarterUClient.main(args);
		} else {
			EmbededJStarterUClient.main(args);
		}

	}

}
