/*
 * Declares the contract for an external PIN pad module, extending Module. Callers choose the pad
 * type and set its serial framing, load main and working keys, and run PIN entry, MAC, encrypt,
 * decrypt and track-data calls. Most of these take a WorkingKey and an int display mode. PIN entry
 * comes in three forms: one reports PinInputEvent to a listener, one returns the event, and a
 * plain-PIN form takes no key. extKeyboardUnvTransmission passes a batch of APDU commands to the
 * keyboard.
 */
package com.newland.mtype.module.common.externalPin;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;

import java.util.concurrent.TimeUnit;

public interface ExternalPinInput extends Module {

    void setPinpadType(ExternalPinpadType externalPinpadType);

    /**
     * Same as the one-argument form plus an int count, which ExternalRFCard and ExternalSignature
     * call portCount.
     */
    void setPinpadType(ExternalPinpadType type, int count);

    /**
     * The same four enum types set the port framing in ExternalRFCard and ExternalSignature.
     */
    void pinPadPortInit(BaudrateType baudrateType
            , DataBitType dataBitType          // 一般为 8bit
            , OddEvenCheckType oddEvenCheckType       //奇偶校验一般为 0
            , StopBitType stopBitType          // 停止位一般为 1bit
    );

    /**
     * 外接密码键盘获取密码
     *
     * @param workingKey       密钥对
     * @param pinAlgorithm     Pin加密算法
     * @param accountInputType 卡号录入方式
     * @param account          卡号
     * @param supportPinLenght 密码长度
     * @param data             mac计算数据
     * @param secondDisplay    true:启用副屏显示 false:不启用
     * @param timeout          超时时间
     * @param timeUnit         单位
     * @param displayMode      显示模式
     * @param listener         密码按键输入事件监听
     */
    void startExternalPinInput(WorkingKey workingKey
            , KeyManageType pinAlgorithm
            , AccountInputType accountInputType
            , String account
            , int supportPinLenght
            , byte[] data
            , boolean secondDisplay
            , long timeout
            , TimeUnit timeUnit
            , int displayMode
            , DeviceEventListener<PinInputEvent> listener);

    /**
     * Takes the same ten arguments as the listener form but returns the PinInputEvent instead of
     * passing it to a listener.
     */
    PinInputEvent startExternalPinInput(WorkingKey workingKey
            , KeyManageType pinAlgorithm
            , AccountInputType accountInputType
            , String account
            , int supportPinLenght
            , byte[] data
            , boolean secondDisplay
            , long timeout
            , TimeUnit timeUnit
            , int displayMode);

    void cancelPinInput();

    /**
     * Returns the MAC of data under workingKey with the chosen MacAlgorithm; displayMode is the
     * same int the PIN entry calls take.
     */
    byte[] calcMac(MacAlgorithm macAlgorithm, WorkingKey workingKey, byte[] data, int displayMode);

    /**
     * The loaded key is addressed by both a main-key index and a working-key index, with its bytes
     * in encode.
     */
    byte[] loadWorkingKey(WorkingKeyType workingKeyType, int mainKeyIndex, int workingKeyIndex, byte[] encode);

    /**
     * Mirrors decrypt argument for argument; clearKey is passed alongside workingKey.
     */
    byte[] encrypt(WorkingKey workingKey, EncryptType encryptType, byte[] data, byte[] clearKey, int displayMode);

    byte[] decrypt(WorkingKey workingKey, EncryptType encryptType, byte[] data, byte[] clearKey, int displayMode);

    byte[] loadMainKey(int keyIndex, byte[] mainKey);

    /**
     * Both counts describe how many commands apduCmd holds going out and coming back, so they must
     * match its contents.
     */
    ExtTransResult extKeyboardUnvTransmission(int sendTransCount  //发送AT命令条数
            , int responeTransCount      //返回APDU命令条数
            , TimeUnit timeUnit         //超时时间单位
            , byte[] apduCmd);                  //APDU命令，多条指令按先后顺序排好

    /**
     * Unlike startExternalPinInput it takes no key, account or MAC data, and its timeout is a bare
     * int with no TimeUnit.
     */
    void startExternalPlainPinInput(int supportPinLenght, int timeout, int displayMode, DeviceEventListener<PinInputEvent> listener);

    byte[] calculateTrackData(WorkingKey workingkey, byte[] iccScript, int displayMode, MSDAlgorithm MsdAlgorithm);

    /**
     * Second encrypt overload, selected by EncryptAlgorithm rather than EncryptType and taking
     * initialData in place of clearKey.
     */
    byte[] encrypt(EncryptAlgorithm encryptAlgorithm, WorkingKey workingKey, byte[] encryptData, byte[] initialData, int displayMode);
}
