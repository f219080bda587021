/*
 * Starts the stand-in for the app's backend servers (BackendServer) when the test run starts. Surefire
 * names it as a JUnit listener, so it runs outside Robolectric's sandbox and binds port 80 once per JVM.
 */
package com.jalveza.backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class BackendServerListener extends RunListener {

	@Override
	public void testRunStarted(Description description) {
		BackendServer.start();
	}
}
