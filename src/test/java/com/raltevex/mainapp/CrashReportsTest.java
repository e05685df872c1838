package com.raltevex.mainapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.raltevex.SystemJobs;
import com.raltevex.activity.StartActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.config.ConfigUtils;
import org.acra.config.CoreConfiguration;
import org.acra.config.HttpSenderConfiguration;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.acra.util.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {

	private static HttpServer listener;
	/**
	 * Filled by the listener's thread and polled by the test.
	 */
	private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	/** A listener on this machine; the setting points the app's reports at it before the app starts. */
	@BeforeClass
	public static void listen() throws Exception {
		// Port 0 lets the system pick a free port. Backlog 0 takes the system default.
		listener = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		listener.createContext("/report", exchange -> {
			// Each request is stored as "METHOD body", e.g. "POST REPORT_ID=...".
			received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// -1: the response has no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		listener.start();
		// Set in @BeforeClass, before Robolectric creates the test's Application.
		System.setProperty("report.uri", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + listener.getAddress().getPort() + "/report");
	}

	@AfterClass
	public static void stop() {
		// Cleared so later test classes in the same JVM don't post here.
		System.clearProperty("report.uri");
		listener.stop(0);
	}

	@Test
	public void crashIsPostedToTheSetAddress() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A notification tap with a group_id that is no number stops StartActivity's launch.
		RuntimeException crash = null;
		try {
			Robolectric.buildActivity(StartActivity.class, new Intent(app, StartActivity.class).putExtra("group_id", "team")).setup();
		} catch (RuntimeException e) {
			crash = e;
		}
		// The test depends on the launch failing.
		assertNotNull(crash);
		// What ACRA's uncaught-exception handler does, short of ending the process (that would end this test run).
		ACRA.getErrorReporter().handleException(crash, false);

		// Read while the job is still pending, before it runs. It must be the first pending job.
		JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
		// The system runs ACRA's sender job in the service that the manifest declares.
		assertEquals(1, SystemJobs.runPending(app));

		// It posts the report to the listener as the app's configuration says: POST, key=value pairs.
		String request = received.poll(30, TimeUnit.SECONDS);
		assertNotNull(request);
		assertTrue(request, request.startsWith("POST REPORT_ID="));
		Map<String, String> report = new HashMap<>();
		// substring(5) drops "POST ", leaving the body's key=value pairs joined by &.
		for (String pair : request.substring(5).split("&")) {
			// The limit of 2 keeps a value that holds "=" whole.
			String[] kv = pair.split("=", 2);
			report.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		assertTrue(report.get("STACK_TRACE"), report.get("STACK_TRACE").startsWith("java.lang.NumberFormatException"));
		assertEquals(BuildConfig.APPLICATION_ID, report.get("PACKAGE_NAME"));
		assertEquals(String.valueOf(BuildConfig.VERSION_CODE), report.get("APP_VERSION_CODE"));
		assertEquals(BuildConfig.VERSION_NAME, report.get("APP_VERSION_NAME"));

		// The job carries the configuration the app gave ACRA, serialized under "acraConfig".
		CoreConfiguration config = IOUtils.INSTANCE.deserialize(CoreConfiguration.class, job.getExtras().getString("acraConfig"));
		assertEquals(BuildConfig.class, config.getBuildConfigClass());
		assertEquals(StringFormat.KEY_VALUE_LIST, config.getReportFormat());
		assertEquals(HttpSender.Method.POST, ConfigUtils.getPluginConfiguration(config, HttpSenderConfiguration.class).getHttpMethod());
	}
}
