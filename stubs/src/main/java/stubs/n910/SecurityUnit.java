/* Part of the N910 terminal stand-in: the security unit, which reports the terminal's identity (serial set by the test). */
package stubs.n910;

import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceType;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.util.ISOUtils;

final class SecurityUnit implements SecurityModule {
    private final Terminal terminal;

    SecurityUnit(Terminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        terminal.ensureAlive();
        final String sn = terminal.serial;
        final byte[] ksn = terminal.pinPad.slot(3).ksn();
        // The versions, the model and every support flag are fixed values here, whatever the test
        // sets up, whereas the SDK reads them from the terminal itself.
        return new DeviceInfo() {
            public String getBootVersion() { return "1.0"; }
            public String getSN() { return sn; }
            public String getUdid() { return sn; }
            public String getFirmwareVer() { return "1.0"; }
            public String getAppVer() { return "1.0"; }
            public String getCSN() { return null; }
            public String getKSN() { return ISOUtils.hexString(ksn); }
            public String getVID() { return ""; }
            public String getModel() { return "N910"; }
            public String getCustomSN() { return null; }
            public String getCustomerID() { return null; }
            public boolean isFactoryModel() { return false; }
            public boolean isMainkeyLoaded() { return false; }
            public boolean isWorkingkeyLoaded() { return false; }
            public boolean isDUKPTkeyLoaded() { return true; }
            public boolean isSupportOffLine() { return true; }
            public boolean isSupportAudio() { return true; }
            public boolean isSupportBlueTooth() { return false; }
            public boolean isSupportMagCard() { return true; }
            public boolean isSupportICCard() { return true; }
            public boolean isSupportQuickPass() { return true; }
            public boolean isSupportPrint() { return true; }
            public boolean isSupportLCD() { return true; }
            public boolean isSupportUSB() { return true; }
            public boolean isSupportGPS() { return false; }
            public boolean isSupportEthernet() { return false; }
            public boolean isSupportCashBox() { return false; }
            public boolean isSupportCamera() { return false; }
            public boolean isSupportSam() { return false; }
            public boolean isSupport232Port() { return false; }
            public boolean isSupportPinpadPort() { return false; }
            public DeviceType getPID() { return DeviceType.UNKNOWN; }
            public byte[] getPIDNums() { return null; }
            public byte[] getCSNData() { return null; }
            public byte[] getKSNData() { return ksn; }

            @Override
            public String toString() {
                return "deviceInfo:[sn:" + sn + ",model:N910,ksn:" + getKSN() + "]";
            }
        };
    }
}
