package com.newland.mtype.module.common.emv;

import android.content.Context;

import com.newland.mtype.Module;
import com.newland.mtype.module.common.emv.level2.EmvExtCardReaderListener;

import java.util.List;

/**
 * EMV模块 需要初始化
 */
public interface EmvModule extends Module {


    /**
     * 初始化EMV模块
     *
     * @param context 上下文
     */
    void initEmvModule(Context context);

    /**
     * 按注册的中心标识清除CA公钥
     *
     * @param rid 注册的中心标识
     * @return 结果
     */
    boolean clearCAPublicKeyByRid(byte[] rid);

    /**
     * 清除所有公钥
     *
     * @return 结果
     */
    boolean clearAllCAPublicKey();

    /**
     * 删除指定CA公钥
     *
     * @param rid         注册的中心标识
     * @param capkeyIndex 主密钥索引
     * @return 结果
     */
    boolean deleteCAPublicKey(byte[] rid, int capkeyIndex);

    /**
     * 查询指定CA公钥
     *
     * @param rid         注册中心标识
     * @param capkeyIndex 主密钥索引
     * @return 指定公钥
     */
    CAPublicKey fetchSpecifiedCAPublicKey(byte[] rid, int capkeyIndex);

    /**
     * 添加CA公钥
     *
     * @param rid         注册的中心标识
     * @param capublicKey 公钥信息
     * @return 结果
     */
    boolean addCAPublicKey(byte[] rid, CAPublicKey capublicKey);

    /**
     * 添加CA公钥
     *
     * @param moduliDataSource 公钥数据
     * @return 结果
     */
    boolean addCAPublicKeyWithDataSource(byte[] moduliDataSource);

    /**
     * 查询所有公钥
     *
     * @return 所有公钥
     */
    List<CAPublicKey> fetchAllCAPublicKey();

    /**
     * 清除所有AID
     *
     * @return 结果
     */
    boolean clearAllAID();

    /**
     * 添加AID
     *
     * @param aidConfig aid
     * @return 结果
     */
    boolean addAID(AIDConfig aidConfig);

    /**
     * 添加AID
     *
     * @param aidDataSource aid数据
     * @return 结果
     */
    boolean addAIDWithDataSource(byte[] aidDataSource);

    /**
     * 删除AID
     *
     * @param aid aid
     * @return 结果
     */
    boolean deleteAID(byte[] aid);

    /**
     * 查询指定AID
     *
     * @param aid 应用标识
     * @return 指定AID
     */
    AIDConfig fetchSpecifiedAID(byte[] aid);

    /**
     * 查询所有AID
     *
     * @return aids
     */
    List<AIDConfig> fetchAllAID();

    /**
     * 更新终端参数
     *
     * @param terminalConfig 终端信息
     * @return 结果
     */
    boolean setTrmnlParams(TerminalConfig terminalConfig);

    /**
     * 获取EMV交易控制器
     *
     * @param controllerListener 交易监听器
     * @return EMV交易控制器
     */
    EmvTransController getEmvTransController(EmvControllerListener controllerListener);

    /**
     * pboc日志信息
     *
     * @return pboc日志信息
     */
    List<PbocTransLog> fetchPbocLog();

    /**
     * ec日志信息
     *
     * @return ec日志信息
     */
    List<EcTransLog> fetchEcLog();

    EmvCardInfo getAccountInfo();

    /**
     * 根据Tag获取emv数据
     *
     * @param tag emv定义的Tag
     * @return 对应的emv的二进制数据
     */
    byte[] getEmvData(int tag);

    /**
     * 设置emv数据
     *
     * @param tag  emv定义的Tag
     * @param data 二进制数据
     * @return 设置成功返回true 否则返回false
     */
    boolean setEmvData(int tag, byte[] data);

    /**
     * Returns the same controller type as getEmvTransController. It is driven by a channel number
     * and an EmvExtCardReaderListener instead of an EmvControllerListener.
     */
    EmvTransController getEmvExtController(int channel, EmvExtCardReaderListener emvExtCardReaderListener);

    /**
     * Takes several tags in one call and returns a single String. getEmvData, by contrast, returns
     * raw bytes for one tag.
     */
    String fetchEmvData(int[] tags);

    /**
     * Takes one tag and returns bytes, like getEmvData, but it is a distinct call on this
     * interface.
     */
    byte[] getICCdata(int tag);

    void setWorkingMode(EmvWorkingMode workingMode);

    /**
     * Marked deprecated, so any use draws a compiler warning.
     */
    @Deprecated
    EmvTagRef getSystemSupportTagRef(int tag);

    /**
     * 获取EMV交易查询控制器
     *
     * @param emvControllerListener 交易监听器
     * @return EMV交易查询控制器
     */
    EmvTransController getEmvQueryController(EmvControllerListener emvControllerListener);
}
