package com.obnevo.chgkd;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.robolectric.RuntimeEnvironment;

/** A player in the tests: opens the app through the host, with or without a name on the server. */
class Player {
	final Start host = new Start();
	final CountDownLatch release = new CountDownLatch(1);
	HttpServer held;

	Player(String name) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A fixed device id, so the keys built below and in own() match the server's record for
		// "test-device".
		app.getSharedPreferences("com.obnevo.chgkd", Context.MODE_PRIVATE).edit().putString("device_id", "test-device").commit();
		// Written before boot, so it is in place when the app first reads its settings.
		app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putString("TYPE_SPEED", "1").commit();
		host.boot();
		// Registers the name on the server for the device. A null name leaves the device without
		// one.
		if (name != null)
			new DBUtil(host.screen()).postLocation(new String[] { "g", "k" }, new String[] { "n", DBUtil.getKey(new Object[] { "test-device", name }) });
	}

	SharedPreferences prefs() {
		return host.screen().getSharedPreferences("com.obnevo.chgkd", Context.MODE_PRIVATE);
	}

	/** Taps play, or next in a round, and waits until the question is typed out. */
	GameScreen round(String tap) throws Exception {
		host.step("tap " + tap);
		GameScreen game = (GameScreen) host.screen();
		assertTrue(Start.waitFor(() -> game.mTxtAnswer.isEnabled(), 15));
		return game;
	}

	/** The device's own rating row on the server: number, name, score, mean time, wins, skips, losses. */
	String[] own() throws Exception {
		// Waits a second so posts from the last step reach the server before the row is read.
		Start.waitFor(() -> false, 1);
		String reply = new DBUtil(host.screen()).postLocation(new String[] { "g", "k" }, new String[] { "r", DBUtil.getKey(new Object[] { "test-device", 0, 1 }) });
		// The third "~" field of the reply holds the row, with its values split on ";".
		return reply.split("~")[2].split(";");
	}

	/** The address of a server that holds each request until release is counted down, then fails it. */
	String held() throws IOException {
		// Port 0 lets the system pick a free loopback port.
		held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		held.createContext("/", exchange -> {
			try {
				// An interrupt only ends the wait early; the request still fails.
				release.await();
			}
			catch (InterruptedException e) {
			}
			// 503 with -1 sends no body.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		held.start();
		return "http://127.0.0.1:" + held.getAddress().getPort() + "/chgk.aspx?";
	}

	void stop() {
		host.mServer.stop();
		// Frees any request still held, so its handler does not hang when the server stops.
		release.countDown();
		if (held != null)
			held.stop(0);
	}
}
