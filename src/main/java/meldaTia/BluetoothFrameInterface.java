/*
 * Callbacks the Bluetooth client and dialog use to reach the main window.
 */
package meldaTia;

import java.util.Vector;

/**
 * Interface para principal.
 * 
 */

public interface BluetoothFrameInterface
{
    String BLUETOOTH_ADDRESS = "BT_Address";
    String BLUETOOTH_PASSWORD = "BR_Password";

    public void showAlertConnectionAlert(String comment);
    public void connectionCreated();
    public void finishBluetoothDlg();
    
    public void setDeviceList(Vector devices);
    
    /**
     * BluetoothDlg.openFile splits this result on '%', so it must contain one.
     */
    public String getAddressAndPass();
    public void setAddressAndPass(String address, String password);
   

}
