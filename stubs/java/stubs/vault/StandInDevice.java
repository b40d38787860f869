// Stand-in for the Telrivel Vault USB hardware wallet: a DeviceHID that finds the in-process Vault instead of a USB device.
package stubs.vault;

import com.telrivel.vault.core.DeviceHID;

/**
 * Selected by the system property telrivel.device=stubs.vault.StandInDevice. Only discovery and the
 * HID handle are replaced; DeviceHID's framing, chaining and polling run unchanged.
 */
public class StandInDevice extends DeviceHID {
    // no initializer: DeviceHID's constructor calls discover() before this class's initializers run
    private FakeHidDevice hid;

    public StandInDevice(boolean verbose) {
        super(verbose);
    }

    @Override
    public void discover() {
        if (hid == null) {
            hid = new FakeHidDevice(Vault.get());
        }
        getAvailableDevices().clear();
        if (Vault.get().present()) {
            getAvailableDevices().add(hid);
        }
    }

    @Override
    public void disconnect() {
        hid.close();
    }

    @Override
    public boolean isConnected() {
        return super.isConnected() && hid.isOpen();
    }
}
