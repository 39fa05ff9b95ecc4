/*
 * Background start-up for a PipeService: loads the native pipe library that matches the JVM
 * bitness, then, when the pipe.name property is set, opens that pipe and prints the result code.
 */
package nc.starter.pipe;

import java.io.IOException;

import org.pellero.util.NativeUtil;

class InitThread extends Thread {
	private PipeService service;

	InitThread(PipeService service) {
		this.service = service;
	}

	@Override
	public void run() {
		try {
			String base = "x86/PipeDll.dll";
			String javaBit = System.getProperty("sun.arch.data.model");
			if("64".equalsIgnoreCase(javaBit)) {
				base = "x64/PipeDll.dll"; 
			}
			NativeUtil.loadLibraryFromURL(PipeService.class.getResource(base));
		} catch (IOException e) {
			e.printStackTrace();
		}
		String pipeName = System.getProperty("pipe.name");
		if (pipeName != null) {
			int flag = service.initIPC(pipeName);
			System.out.println(flag);
		}
	}

}
