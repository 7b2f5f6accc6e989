/*
 * Base class for the Robolectric tests and the example. Before each test it starts a loopback
 * renderer and a proxy server aimed at it. It then points the library at that proxy with fixed
 * app, user and STB ids, and registers the search receiver, a removal receiver and itself as the
 * DLNA listener. Every callback appends a short text to events, and nextEvent takes these off in
 * order while it drives the main looper and real time. After each test it destroys the service and
 * stops both servers.
 */
package com.torsazo.itv.lib.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.torsazo.itv.lib.dlna.listener.OnDeviceSearchListener;
import com.torsazo.itv.lib.dlna.listener.OnDlnaEventListener;
import com.torsazo.itv.lib.dlna.listener.OnThrowErrorListener;
import com.torsazo.itv.lib.dlna.model.DeviceProxy;
import com.torsazo.itv.lib.dlna.model.DlnaData;
import com.torsazo.itv.lib.dlna.model.DlnaGlobal;
import com.torsazo.itv.lib.dlna.model.MediaProgram;
import com.torsazo.itv.lib.dlna.service.DlnaService;
import com.torsazo.itv.lib.dlna.stubs.RendererStub;
import com.torsazo.itv.lib.dlna.stubs.StbProxyStub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.ControlPoint;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app: its DlnaService subclass, a registered DeviceSearchReceiver and an event
 * listener, with the renderer and proxy stand-ins running on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost implements OnDeviceSearchListener, OnThrowErrorListener, OnDlnaEventListener {

	/**
	 * Both hooks are empty, so results reach the tests only through the broadcasts and
	 * DlnaCotroller.
	 */
	public static class App extends DlnaService {
		@Override
		protected void updateAction() {
		}

		@Override
		public void onDLNAGetResponse(String response) {
		}
	}

	/**
	 * Sends and receives the broadcasts, and is the context handed to DlnaEngine calls.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();
	/** What reached the app, in order: search results, removals and DLNA events. */
	protected final List<String> events = new CopyOnWriteArrayList<String>();
	protected RendererStub renderer;
	protected StbProxyStub proxy;
	protected DlnaService service;

	@Before
	public void startStandIns() throws Exception {
		// Loopback must be chosen before the renderer starts, since the device binds to the
		// interface HostInterface names. The service's control point later uses the same setting.
		HostInterface.USE_LOOPBACK_ADDR = true;
		HostInterface.setInterface("127.0.0.1");
		// Library state is static and outlives a test, so the remote flag, the device list and the
		// init flag are reset first. Otherwise a renderer found earlier would stay selected.
		DlnaGlobal.remote = true;
		DeviceProxy.getInstance().clear();
		DlnaData.current().initActionDone = false;
		renderer = new RendererStub("Living Room TV");
		assertTrue(renderer.start());
		// The proxy is given the renderer's description URL, so a search through it leads to this
		// renderer.
		proxy = new StbProxyStub(renderer.getDescriptionUrl());
		DlnaInit.initAppInfo(proxy.getBaseUrl(), "app-1", "user-1", "stb-1");
		IntentFilter filter = new IntentFilter(DlnaService.NEW_DEVICES_FOUND);
		filter.addAction(DlnaService.NO_DEVICES_FOUND);
		filter.addAction(DlnaService.SEARCH_DEVICES_ERROR);
		// This instance is both the search listener and the error listener. Not exported, so only
		// broadcasts from within the app arrive.
		app.registerReceiver(new DeviceSearchReceiver(this, this), filter, Context.RECEIVER_NOT_EXPORTED);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the REMOVE_FLAG extra, which is false when the intent lacks it.
				events.add("removed " + intent.getBooleanExtra(DlnaService.REMOVE_FLAG, false));
			}
		}, new IntentFilter(DlnaService.REMOVE_DEVICE), Context.RECEIVER_NOT_EXPORTED);
		DlnaCotroller.setOnDlnaEventListener(this);
	}

	@After
	public void stopStandIns() throws Exception {
		// The service is null when a test never started it, or destroyed and cleared it itself.
		if (service != null) {
			service.onDestroy();
		}
		renderer.stop();
		proxy.stop();
	}

	/**
	 * Reads the service's private controlPoint by reflection, so a test can count every device it
	 * has seen, including any left out of DeviceProxy. Renaming the field breaks this with
	 * NoSuchFieldException.
	 */
	protected ControlPoint controlPoint() throws Exception {
		Field field = DlnaService.class.getDeclaredField("controlPoint");
		field.setAccessible(true);
		return (ControlPoint) field.get(service);
	}

	/** Starts the app's service with the given command, once made. */
	protected void startService(String action) {
		if (service == null) {
			// Built only once per test, so onCreate runs once and later commands reuse the
			// service, like repeated startService calls in an app.
			service = Robolectric.buildService(App.class).create().get();
		}
		service.onStartCommand(new Intent(action), 0, 1);
	}

	/** A search through the service, until the renderer is found. */
	protected void findRenderer() {
		startService(DlnaService.SEARCH_DEVICES);
		assertEquals("found", nextEvent());
	}

	/** Runs the main looper, its clock and real time until the condition holds, 15 s at most. */
	protected void await(Callable<Boolean> condition) throws Exception {
		// The 15 s limit is wall-clock time. Each turn advances the looper clock 20 ms and sleeps
		// 20 ms, so both posted main-thread work and background threads make progress.
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); idle(20)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
		}
	}

	protected void idle(long millis) throws InterruptedException {
		// Runs main-looper tasks that fall due within the next millis of simulated time. The sleep
		// then lets worker threads, such as NearFieldRequest's, progress in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Thread.sleep(millis);
	}

	protected String nextEvent() {
		try {
			await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !events.isEmpty();
				}
			});
		} catch (Exception e) {
			// fail's AssertionError is not an Exception and passes through untouched. Only an
			// interrupt lands here, which keeps callers free of checked exceptions.
			throw new AssertionError(e);
		}
		// Takes the oldest event, so events are checked in arrival order. Any leftover one shifts
		// every later assertion.
		return events.remove(0);
	}

	@Override
	public void onNewDeviceFound() {
		events.add("found");
	}

	@Override
	public void onNoDeviceFound() {
		events.add("none");
	}

	@Override
	public void onSearchDeviceError() {
		events.add("error");
	}

	@Override
	public void throwError(int errorCode) {
		events.add("throw " + errorCode);
	}

	@Override
	public void eventCallback(int requestCode, boolean succeed, String response) {
		// A response of null prints as "null", for example "2 true null" after Play.
		events.add(requestCode + " " + succeed + " " + response);
	}

	@Override
	public void eventDlnaGetPositionInfo(boolean succeed, String relTime, String trackDuration, String metaData) {
		// The "11" is written here rather than taken from an id, since this callback receives
		// none.
		events.add("11 " + succeed + " " + relTime + " " + trackDuration + " " + metaData);
	}

	@Override
	public void eventDlnaGetMediaInfo(boolean succeed, MediaProgram programData) {
		// With no program only the flag follows, giving "15 false".
		events.add("15 " + succeed + (programData == null ? "" : " " + programData.url + " " + programData.programLength));
	}
}
