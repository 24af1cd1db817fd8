/*
 * Runs one blocking Bluetooth device inquiry. scan starts a general inquiry with this object as
 * listener, and the stack's callbacks fill the devices vector and finally set discType. scan polls
 * that field until it changes, then turns the collected devices into name/address pairs.
 */
package app.gps.nmea;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class BluetoothScanner implements DiscoveryListener {

    private DiscoveryAgent discoveryAgent;
    private Vector devices;
    private Vector services;
    /**
     * -1 means the inquiry is still running. inquiryCompleted replaces it with the stack's
     * completion code, so normal completion, termination and error all end the wait in scan.
     */
    private int discType;

    BluetoothScanner() { 
        this.devices = new Vector();
        this.services = new Vector();
        this.discType = -1;
    }
    
    public String[][] scan() throws IOException {
        discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);

        // Polls every 20 ms; an interrupt abandons the scan and returns null instead of a partial
        // list.
        while(discType == -1) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                return null;
            }
        } 
      
        final Enumeration en = this.devices.elements();
        // Sized from the vector after the inquiry has completed; each row is {name, address}.
        String[][] deviceInfos = new String[this.devices.size()][2];
        
        int i = 0;
        while (en.hasMoreElements()) {
            RemoteDevice device = (RemoteDevice) en.nextElement();
        
            // false takes the cached name without contacting the device; a device with no name is
            // listed under its address, giving {address, address}.
            String name = device.getFriendlyName(false);
            String address = device.getBluetoothAddress();
            if(name == null) name = address;

            deviceInfos[i] = new String[] { name, address };
            i++;
        }
     
        return deviceInfos;
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
        this.devices.addElement(device);
    }
    
    public void servicesDiscovered(int transId, ServiceRecord[] serviceRecord) {
        for (int i = 0; i < serviceRecord.length; i++) {
            ServiceRecord service = serviceRecord[i];

            // Records gathered from any service search end up here; scan itself reads only
            // devices.
            this.services.addElement(service);
        }
    }
    
    public void serviceSearchCompleted(int transID, int respCode) { }
    
    public void inquiryCompleted(int discType) {
        this.discType = discType;
    }
}
