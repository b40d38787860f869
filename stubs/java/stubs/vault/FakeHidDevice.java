// Stand-in for the Telrivel Vault's USB HID interface: an org.hid4java HidDevice whose reports go to the in-process Vault.
package stubs.vault;

import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import com.sun.jna.WString;

import org.hid4java.HidDevice;
import org.hid4java.jna.HidDeviceInfoStructure;

/**
 * Looks like the device's STM32 custom HID interface (the strings DeviceHID recognizes); each 64-byte
 * output report is answered by the Vault with one 64-byte input report. No native HID library is used.
 */
final class FakeHidDevice extends HidDevice {
    private final Vault vault;
    private boolean open;
    private byte[] report;

    FakeHidDevice(Vault vault) {
        super(info(), null);
        this.vault = vault;
    }

    private static HidDeviceInfoStructure info() {
        HidDeviceInfoStructure info = new HidDeviceInfoStructure();
        info.path = "stand-in:vault";
        info.vendor_id = (short) 0x0483;
        info.product_id = (short) 0x5750;
        info.serial_number = new WString(DatatypeConverter.printHexBinary(Vault.SERIAL));
        info.manufacturer_string = new WString("STMicroelectronics");
        info.product_string = new WString("STM32 Custom Human interface");
        return info;
    }

    @Override
    public boolean open() {
        open = true;
        return true;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        if (open) {
            open = false;
            report = null;
            vault.closed();
        }
    }

    @Override
    public int write(byte[] message, int packetLength, byte reportId) {
        if (!open) {
            return -1;
        }
        report = vault.handle(Arrays.copyOf(message, packetLength));
        return packetLength + 1;
    }

    @Override
    public int read(byte[] data, int timeoutMillis) {
        if (!open) {
            return -1;
        }
        if (report == null) {
            return 0;
        }
        System.arraycopy(report, 0, data, 0, Math.min(data.length, report.length));
        report = null;
        return data.length;
    }

    @Override
    public String getLastErrorMessage() {
        return open ? null : "Device is not open";
    }
}
