/* Stand-in for the terminal maker's SDK type DeviceInfo (the N910 SDK can't be had). The 35 members the present DeviceInfoResponse implements; jobs read getSN(). */
package com.newland.mtype;

/** What the terminal tells about itself. */
public interface DeviceInfo {
    String getBootVersion();

    String getSN();

    String getUdid();

    String getFirmwareVer();

    String getAppVer();

    String getCSN();

    String getKSN();

    String getVID();

    String getModel();

    String getCustomSN();

    String getCustomerID();

    boolean isFactoryModel();

    boolean isMainkeyLoaded();

    boolean isWorkingkeyLoaded();

    boolean isDUKPTkeyLoaded();

    boolean isSupportOffLine();

    boolean isSupportAudio();

    boolean isSupportBlueTooth();

    boolean isSupportMagCard();

    boolean isSupportICCard();

    boolean isSupportQuickPass();

    boolean isSupportPrint();

    boolean isSupportLCD();

    boolean isSupportUSB();

    boolean isSupportGPS();

    boolean isSupportEthernet();

    boolean isSupportCashBox();

    boolean isSupportCamera();

    boolean isSupportSam();

    boolean isSupport232Port();

    boolean isSupportPinpadPort();

    DeviceType getPID();

    byte[] getPIDNums();

    byte[] getCSNData();

    byte[] getKSNData();
}
