package com.intel.bluetooth;

/**
 * Stand-in for the Bluetooth adapter: BlueCove's emulator stack (bluecove-emu 2.1.0), loaded
 * through the system property bluecove.emulator.class. It reports the native library version
 * that BlueCove 2.1.1 expects, and pairs with a passkey equal to the system property
 * emulator.pin; without that property any passkey pairs, as with a device without a PIN.
 */
public class BluetoothEmulatorStub extends BluetoothEmulator
{
    public int getLibraryVersion()
    {
        return BlueCoveImpl.nativeLibraryVersionExpected;
    }

    public boolean authenticateRemoteDevice(long address, String passkey)
    {
        String pin = System.getProperty("emulator.pin");
        return null == pin || pin.equals(passkey);
    }
}
