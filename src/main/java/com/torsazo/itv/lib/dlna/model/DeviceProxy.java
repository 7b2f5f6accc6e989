/*
 * Holds one process-wide list of discovered UPnP devices and the device chosen from it, matching
 * devices by UDN while ignoring case.
 */
package com.torsazo.itv.lib.dlna.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;

public class DeviceProxy {
    private static final DeviceProxy instance = new DeviceProxy();

    public static DeviceProxy getInstance() {
        return instance;
    }

    private List<Device> devices = new ArrayList<Device>();

    private Device selectedDevice;

    /**
     * Returns the live list, so callers' changes reach the proxy; clear swaps in a new list, so a
     * reference taken earlier stops reflecting it.
     */
    public List<Device> getDeviceList() {
        return devices;
    }

    public Device getSelectedDevice() {
        return this.selectedDevice;
    }

    public void setSelectedDevice(Device selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    /**
     * Removes only the first device whose UDN matches. It returns true only when that device was
     * the selected one, which is then cleared, and false both when nothing matched and when
     * another device was removed.
     */
    public boolean removeDevice(Device d) {

        boolean ret = false;

        int size = devices.size();

        for (int i = 0; i < size; ++i) {
            String udnString = devices.get(i).getUDN();
            if (d.getUDN().equalsIgnoreCase(udnString)) {
                Device device = devices.remove(i);
                if (selectedDevice != null) {
                    ret = selectedDevice.getUDN().equalsIgnoreCase(
                            device.getUDN());
                }
                if (ret) {
                    this.setSelectedDevice(null);
                }
                break;
            }
        }

        return ret;

    }

    /**
     * No UDN check, so a device added twice is listed twice and each removeDevice call drops one
     * copy.
     */
    public void addDevice(Device d) {
        devices.add(d);

        Log.i(DeviceProxy.class.getSimpleName(), "devices size:" + devices.size());
    }

    public void clear() {
        devices = new ArrayList<Device>();
        selectedDevice = null;
    }

}
