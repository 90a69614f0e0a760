package com.newland.mtype.module.common.scanner;

import android.content.Context;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

public interface BarcodeScanner {

    /**
     * Interface fields are implicitly public, static and final. SCAN_FRONT is 1 and SCAN_BACK is
     * 0, while the scan mode constants run 1 to 3, so no mode is 0. setScanMode takes a plain int,
     * so any other value still compiles.
     */
    public static final int SCAN_FRONT = 0x01;
    public static final int SCAN_BACK = 0x00;
    /*扫码模式 仿键盘*/
    public static final int EMULATEKEY_MODE = 0x01;
    /*扫码模式 广播*/
    public static final int BROADCAST_MODE = 0x02;
    /*扫码模式 填充*/
    public static final int FILL_MODE = 0x03;

    /**
     * 初始化扫码<br/>
     *
     * @param context
     */
    void initScanner(Context context);

    /**
     * 初始化扫码<br/>
     *
     * @param context
     * @param surfaceView
     * @param cameraId
     */
    void initScanner(Context context, SurfaceView surfaceView, int cameraId);

    /**
     * 背扫，前扫 描<br/>
     *
     * @param scanTimeout
     * @param timeUnit
     * @param scannerListener
     */
    void startScan(long scanTimeout, TimeUnit timeUnit, ScannerListener scannerListener);

    /**
     * 前扫 背扫描<br/>
     *
     * @param scanTimeout
     * @param timeUnit
     * @param scannerListener
     * @param speakerSwitch
     */
    void startScan(long scanTimeout, TimeUnit timeUnit, ScannerListener scannerListener, boolean speakerSwitch);

    void stopScan();

    /**
     * 是否支持该条码类型<br/>
     *
     * @param barcodetype 条码类型<br/>
     * @return true 支持<br/>
     */
    boolean isSupScanCode(int barcodetype);

    /**
     * 设置扫码模式<br/>
     *
     * @param scanMode 扫码模式，见EMULATEKEY_MODE、BROADCAST_MODE、FILL_MODE<br/>
     */
    void setScanMode(int scanMode);

    /**
     * 控制扫描灯亮灭<br/>
     *
     * @param scanlightType 扫描灯类型<br/>
     * @param status        状态<br/>
     */
    void operLight(ScanLightType scanlightType, int status);

}
