/*
 * Exposes functions of the native library "a01jni" to Java through one lazily created instance.
 * The static initializer loads the library when the class is first initialized and turns any
 * failure into a RuntimeException, so the class cannot be used without the library. Every other
 * method is declared native, so its behavior is defined in that library, not in Java.
 */
package com.gardazo.xnpos;

public class A01Kernel {

    private static A01Kernel instance = null;

    public static A01Kernel getInstance() {
        // Creates the object on the first call and hands back that same object on every later call
        // through the static field.
        if (instance == null) {
            instance = new A01Kernel();
        }

        return instance;
    }

    protected final static int DEFAULT_MODE = 2;

    static {
        try {
            // System.loadLibrary maps the bare name to the platform file name and searches
            // java.library.path, so the library file must be placed there before first use.
            System.loadLibrary("a01jni");
        } catch (Throwable e) {
            // Thrown from a static initializer, this surfaces as ExceptionInInitializerError, and
            // later attempts to use the class fail with NoClassDefFoundError.
            throw new RuntimeException(e);
        }
    }

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private A01Kernel() {
    }

    /**
     * JNI binds each native method by its package, class and method name, so renaming a method or
     * moving the class breaks the link to the library at call time.
     */
    public native void java_mobile_init();

    public native void java_mobile_send_data(byte[] data);

    public native void java_mobile_continue_send_data();

    public native int java_mobile_pull_status();

    public native byte[] java_mobile_pull_audio_data();

    public native void java_set_debug(int level);

    public native void java_mobile_init_receive();

    public native void java_mobile_conntinue_receive();

    public native void java_mobile_decode_audio(byte[] data);

    public native byte[] java_mobile_get_string();

    public native int java_get_jni_version();

    public native int java_initializeEMVFile();

    public native int java_initializeEMVOper();

    public native int java_initEMVSession();

    public native void java_set_jump_threshold_positive(int modulationIndex, int value);

    public native void java_set_data_encryption_mode(final byte[] seeds, int seedsLength);

    public native void java_set_start_with_force_online(int value);

    public native void java_set_trans_datatime(byte[] buf, int bufLen);

    public native void java_set_amount(byte[] buf, int bufLen);

    public native void java_set_trans_currency_code(byte[] buf, int bufLen);

    public native void java_startEmvApp(int mode);

    public native void java_set_emv_pin(byte[] buf, int bufLen);

    public native void java_mobile_para_cfg(byte[] data);

    public native void java_set_emv_app(int value);

    public native void java_a01kernel_release();

    public native void java_a01kernel_init();

    public native int java_get_emv_status();

    public native void java_set_emv_status(int value);

    public native int java_get_jni_temp_buf_len();

    public native void java_set_jni_temp_buf(byte[] buf, int bufLen);

    public native byte[] java_get_jni_temp_buf();

    public native byte[] java_get_icc_card_no(int timeout, int cardMode);

    public native void java_mobile_mgr_cmd(byte[] cmdId, byte ignoreError);

    public native byte[] java_get_tag(final byte[] tagData);

    public native byte[] java_get_packet_emv_online_data(final byte[] data);

}
