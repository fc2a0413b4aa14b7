// StubMain: starts PhmpStub, a stand-in for the app's PHMP backend (which can't be had), for manual use.
// Run from the project root; an optional argument names another readings file.
package phmp;

import java.io.File;

public final class StubMain {
	public static void main(String[] args) throws InterruptedException {
		PhmpStub stub = args.length > 0 ? PhmpStub.start(new File(args[0])) : PhmpStub.start();
		System.out.println("PHMP stub: 127.0.0.1:" + stub.port() + " (use it as the HTTP proxy; Ctrl+C stops it)");
		Thread.currentThread().join();
	}
}
