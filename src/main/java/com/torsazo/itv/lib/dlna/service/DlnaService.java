/*
 * Android bound service that finds DLNA media renderers and reports them through broadcast
 * intents. In local mode a CyberGarage ControlPoint searches the network and calls deviceAdded and
 * deviceRemoved. In remote mode (DlnaGlobal.remote), a UpnpRequest search reports back through the
 * OnUpnpListener callbacks; getUpnpDevice fetches a device description over HTTP, and onSucceed
 * parses it and passes it to deviceAdded. Each newly listed renderer goes into the shared
 * DeviceProxy list and becomes the selected device, which loads its services into DlnaData.
 * Connectivity changes are merged through a Handler into a new search.
 */
package com.torsazo.itv.lib.dlna.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.torsazo.itv.lib.dlna.engine.UpnpRequest;
import com.torsazo.itv.lib.dlna.listener.OnUpnpListener;
import com.torsazo.itv.lib.dlna.model.DeviceProxy;
import com.torsazo.itv.lib.dlna.model.DlnaData;
import com.torsazo.itv.lib.dlna.model.DlnaGlobal;
import com.torsazo.itv.lib.dlna.util.DlnaLog;
import com.torsazo.itv.lib.dlna.util.HttpCallback;
import com.torsazo.itv.lib.dlna.util.HttpCallbackListener;
import com.torsazo.itv.lib.dlna.util.HttpUtils;
import com.torsazo.itv.lib.dlna.util.UpnpUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.control.ActionResponse;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public abstract class DlnaService extends Service implements DeviceChangeListener, OnUpnpListener, SearchWorkThread.OnSearchDeviceListener, HttpCallbackListener
{
	/**
	 * Returned from onBind, so a bound client reaches this instance through getService.
	 */
	public class DlnaServiceBinder extends Binder
	{
		public DlnaService getService()
		{
			return DlnaService.this;
		}
	}

	public static final String NEW_DEVICES_FOUND = "com.torsazo.itv.dlna.NEW_DEVICES_FOUND.remote";
	public static String SEARCH_DEVICES = "com.torsazo.itv.dlna.SEARCH_DEVICES.remote";

	public static final String NO_DEVICES_FOUND = "com.torsazo.itv.dlna.NO_DEVICES_FOUND.remote";

	public static final String REMOVE_DEVICE = "com.torsazo.itv.dlna.REMOVE_DEVICES";
	public static final String SEARCH_DEVICES_ERROR = "com.torsazo.itv.dlna.SEARCH_DEVICES_ERROR.remote";

	/**
	 * Extra key on REMOVE_DEVICE broadcasts; it carries the boolean that DeviceProxy.removeDevice
	 * returns.
	 */
	public static final String REMOVE_FLAG = "com.torsazo.itv.dlna.REMOVE_FLAG";
	// network change and handle
	private static final int NETWORK_CHANGE = 1;
	/**
	 * This start action clears the device list, but only in local mode.
	 */
	private static final String RESET_SEARCH_DEVICES = "com.torsazo.itv.RESET_SEARCH_DEVICES";

	private final IBinder binder = new DlnaServiceBinder(); // 继承自Binder的实现类
	private ControlPoint controlPoint;
	private Handler mHandler;
	/**
	 * Shows whether a SearchWorkThread has been launched. Each onStartCommand clears it, so the
	 * next local refresh after a start command launches a new one.
	 */
	boolean started = false;
	/**
	 * Lets sendNetworkChangeMessage ignore the first connectivity broadcast after the receiver is
	 * registered.
	 */
	private boolean firstReceiveNetworkChange = true;
	private NetworkStatusChangeReceiver networkStatusChangeReceiver;

	private String url;

	/**
	 * 把DLNA发现的渲染设备加入设备列表
	 */
	@Override
	public void deviceAdded(Device dev)
	{
		DlnaLog.i("DlnaService", "deviceadd");
		// Devices whose friendly name contains "Wireless" or "Router" are skipped even if they
		// offer renderer services.
		boolean wirelessRouter = dev.getFriendlyName().contains("Wireless") || dev.getFriendlyName().contains("Router");

		if (!wirelessRouter && UpnpUtil.isMediaRenderDevice(dev))
		{
			List<Device> devices = DeviceProxy.getInstance().getDeviceList();
			// Duplicates are matched by UDN, ignoring case, so a rediscovered device is neither
			// added nor selected again.
			boolean find = false;

			if (null != devices && devices.size() > 0)
			{
				for (Device device : devices)
				{
					if (device.getUDN().equalsIgnoreCase(dev.getUDN()))
					{
						find = true;
						break;
					}
				}
			}

			if (!find)
			{
				DeviceProxy.getInstance().addDevice(dev);
				setSelectedDevice(dev);
			}

			// The announcement goes out for known devices too. In remote mode it waits in
			// DeviceAddThread for the initActionDone flag in DlnaData.
			if (DlnaGlobal.remote)
			{
				DeviceAddThread dt = new DeviceAddThread();
				dt.start();
			}
			else
			{

				Intent intent = new Intent(NEW_DEVICES_FOUND);
				sendBroadcast(intent);
			}
		}
		// Runs for every callback, renderer or not, and logs the current list size.
		int size = DeviceProxy.getInstance().getDeviceList().size();
		DlnaLog.i("DlnaService","search device number:"+size);

	}

	/**
	 * Replaces the AVT, CM, RCS and XCTC services held by DlnaData with those of this device. It
	 * then starts action setup: a remote GET_RCS request, or initDlnaAction locally.
	 */
	public void setSelectedDevice(Device dev)
	{
		DeviceProxy.getInstance().setSelectedDevice(dev);

		DlnaData.current().AVT = UpnpUtil.getAVTService(dev);
		DlnaData.current().CM = UpnpUtil.getCMService(dev);
		DlnaData.current().RCS = UpnpUtil.getRCService(dev);
		DlnaData.current().XCTC = UpnpUtil.getXCTCService(dev);

		if (DlnaGlobal.remote)
		{
			new UpnpRequest().initUpnpServiceRequest(UpnpRequest.GET_RCS);
		}
		else
		{
			DlnaData.current().initDlnaAction();
		}
	}

	/**
	 * 从设备列表中移除DLNA设备并广播通知
	 */
	@Override
	public void deviceRemoved(Device dev)
	{
		// The broadcast is sent for every removal; REMOVE_FLAG carries the result of removeDevice.
		boolean isSelectDevice = DeviceProxy.getInstance().removeDevice(dev);

		Intent intent = new Intent(REMOVE_DEVICE);
		intent.putExtra(REMOVE_FLAG, isSelectDevice);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		// The subclass hook runs before the control point, the Handler and the receiver are
		// created.
		updateAction();
		init();
		// With no Looper given, the Handler binds to the thread running onCreate, so refreshes
		// caused by network changes run there.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == NETWORK_CHANGE)
				{
					refreshDevices();
				}
			}
		};
		networkStatusChangeReceiver = new NetworkStatusChangeReceiver();
		// Unregistered in onDestroy; every connectivity broadcast after the first leads to a
		// delayed refresh.
		registerReceiver(networkStatusChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Clearing this makes the next local refresh start a new SearchWorkThread instead of a
		// bare search.
		started = false;
		String action = intent.getAction();

		if (SEARCH_DEVICES.equals(action))
		{
			refreshDevices();
		}
		else if (RESET_SEARCH_DEVICES.equals(action))
		{
			// In remote mode the list is left as it is.
			if (!DlnaGlobal.remote)
			{
				DeviceProxy.getInstance().clear();
			}
		}

		// The system does not restart the service after killing it, so a new search needs a new
		// start command.
		return Service.START_NOT_STICKY;
	}

	protected abstract void updateAction();
	
	private void init()
	{
		controlPoint = new ControlPoint();
		// This registration is how deviceAdded and deviceRemoved receive this control point's
		// discoveries.
		controlPoint.addDeviceChangeListener(this);
		controlPoint.addSearchResponseListener(new SearchResponseListener()
		{
			@Override
			public void deviceSearchResponseReceived(SSDPPacket ssdpPacket)
			{
			}
		});

	}

	private void refreshDevices()
	{
		// Remote mode asks UpnpRequest to search; its results arrive through this service's
		// OnUpnpListener callbacks.
		if (DlnaGlobal.remote)
		{
			UpnpRequest req = new UpnpRequest();
			req.setUpnpListener(this);
			req.mSearchRequest();
		}
		else
		{
			refreshLocalDevices();
		}
	}

	private void refreshLocalDevices()
	{
		// Devices the control point already knows go straight into DeviceProxy, without the
		// renderer filter or the UDN check that deviceAdded applies.
		DeviceList list = controlPoint.getDeviceList();

		Iterator<?> iter = list.iterator();

		while (iter.hasNext())
		{
			Device dev = (Device) iter.next();
			DeviceProxy.getInstance().addDevice(dev);
		}

		if (!started)
		{
			// The first search after a start command goes through SearchWorkThread, which reports
			// back through onSearchComplete.
			new SearchWorkThread(controlPoint, this).start();

			started = true;
		}
		else
		{
			// Later refreshes only run the search again, on a separate thread, because this path
			// can be reached from the main-thread Handler and searching uses the network.
			new Thread()
			{
				@Override
				public void run()
				{
					controlPoint.search();
				}
			}.start();
		}
	}

	@Override
	public void onDLNAGetResponse(ActionResponse response)
	{
		// Any remote response is reported as new devices found; its content is not checked.
		Intent intent = new Intent(NEW_DEVICES_FOUND);
		sendBroadcast(intent);
	}

	@Override
	public void onDLNAGetError(int errorCode, String errMsg)
	{
		Intent intent = new Intent(NO_DEVICES_FOUND);
		intent.putExtra("msg", errMsg);
		intent.putExtra("errorCode", errorCode);
		sendBroadcast(intent);
	}

	@Override
	public void getUpnpDevice()
	{
		// The GET goes to StbProxy.do under baseUrl. The Ais headers name the app, the user and
		// the set-top box, and Ais-OrigPath and Ais-OrigPort carry the path and port that
		// AllUrlParser stored.
		url = DlnaGlobal.baseUrl + "StbProxy.do";
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				List<Header> headers = new ArrayList<Header>();
				headers.add(new BasicHeader("Ais-AppId", DlnaGlobal.appId));
				headers.add(new BasicHeader("Ais-AppUserId", DlnaGlobal.appUserId));
				headers.add(new BasicHeader("Ais-StbId", DlnaGlobal.stbId));
				headers.add(new BasicHeader("Ais-MsgType", "Ais-UPnP-Discription"));
				headers.add(new BasicHeader("Ais-OrigPath", DlnaGlobal.soap_address));
				headers.add(new BasicHeader("Ais-OrigPort", String.valueOf(DlnaGlobal.soap_port)));
				
				HttpUtils get = new HttpUtils(url);
				get.setMethod("GET");
				get.setUpnpListener(DlnaService.this);
				get.setCallback(new HttpCallback(DlnaService.this));
				get.execute(headers, "");
			}
		}).start();
	}

	@Override
	public void onSucceed(Header[] headers, String response)
	{
		try
		{
			// parse the device description
			ByteArrayInputStream bais = new ByteArrayInputStream(response.getBytes());
			// The response body is parsed as a device description. Any exception, including one
			// thrown inside deviceAdded, is logged and dropped.
			Device d = new Device(bais);

			deviceAdded(d);

		} catch (Exception e)
		{
			DlnaLog.e(DlnaService.class.getSimpleName(),"device add exception:"+e.toString());
		}
	}

	@Override
	public void onError(final int errorCode, final String errResponse)
	{
		// HTTP failures are reported as NO_DEVICES_FOUND with a fixed message, keeping the
		// original error code.
		onDLNAGetError(errorCode, "stb response error");
	}

	/**
	 * Polls every 200 ms. If initActionDone is still unset after 51 polls, about ten seconds, it
	 * broadcasts SEARCH_DEVICES_ERROR instead of NEW_DEVICES_FOUND and stops.
	 */
	private class DeviceAddThread extends Thread
	{
		private boolean stop = false;
		private int count = 0;

		@Override
		public void run()
		{
			while (!stop)
			{
				try
				{
					Thread.sleep(200);
					count++;
					if (DlnaData.current().initActionDone)
					{

						Intent intent = new Intent(NEW_DEVICES_FOUND);
						sendBroadcast(intent);
						stop = true;
					}
					else
					{
						
						DlnaLog.i("DlnaConnect-count",count+"");
						if (count > 50)
						{
							count = 0;
							Intent intent = new Intent(SEARCH_DEVICES_ERROR);
							sendBroadcast(intent);
							stop = true;
						}
					}
				} catch (InterruptedException e)
				{
					// An interrupt is only logged; stop is unchanged, so polling goes on.
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onSearchComplete(boolean searchSuccess)
	{
		// A successful search sends nothing here, because found devices are announced by
		// deviceAdded.
		if (!searchSuccess)
		{
			Intent intent = new Intent(SEARCH_DEVICES_ERROR);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onDestroy() {
		if(networkStatusChangeReceiver != null){
			unregisterReceiver(networkStatusChangeReceiver);
		}
		controlPoint.stop();
		super.onDestroy();
	}

	private void sendNetworkChangeMessage() {
		if (firstReceiveNetworkChange) {
			DlnaLog.i("dlnaService","first receive the NetworkChangeMessage, so drop it...");
			firstReceiveNetworkChange = false;
			return;
		}
		// Dropping any pending message before queueing a new one merges bursts, so several changes
		// within 500 ms cause one refresh.
		mHandler.removeMessages(NETWORK_CHANGE);
		mHandler.sendEmptyMessageDelayed(NETWORK_CHANGE, 500);
	}
	/**
	 * Network receive to monitor the change of network connections and send
	 * message
	 */
	private class NetworkStatusChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();

				if (action != null
						&& action
								.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")){
					sendNetworkChangeMessage();
				}
			}
		}
	}
}
