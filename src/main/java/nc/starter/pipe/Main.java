/*
 * Manual drivers for the pipe bridge: main1 loads the library locally and creates a named pipe,
 * while main feeds messages through printMessage on a timer thread and drains them with the
 * blocking getCommand loop.
 */
package nc.starter.pipe;

import java.util.List;

public class Main {
	public static void main1(String[] args) throws InterruptedException {
		PipeService service = new PipeService(true);
		int value = service.create("UK_1526959199", service);
		System.out.println("result : " + value);
		Thread.sleep(60000);
	}
	
	public static void main(String[] args) {
		String ori = "0:0";
		System.out.println(ori.split(":")[1]);
		
		final PipeService service = new PipeService(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int index = 0; index < 5; index++) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					PipeService.printMessage("This is OK");
				}
			}
		}).start();
		
		while (true) {
			// Blocks until a message is queued; printMessage clears the list before adding, so
			// each batch holds at most one entry.
			List<String> result = service.getCommand();
			if (!result.isEmpty()) {
				System.out.println(result.size());
				System.out.println(result.get(0));
			}
		}
	}
}
