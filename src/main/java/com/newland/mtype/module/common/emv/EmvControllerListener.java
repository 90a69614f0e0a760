package com.newland.mtype.module.common.emv;

/**
 * EMV交易流程事件监听
 *
 */
public interface EmvControllerListener {

	/**
	 * 请求选择应用
	 *
	 * @param controller 事件对应的交易控制器
	 * @param transInfo  交易信息
	 * @throws Exception
	 */
	void onRequestSelectApplication(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	/**
	 * 请求持卡人确认
	 *
	 * @param controller 事件对应的交易控制器
	 * @param transInfo  交易信息
	 * @throws Exception
	 */
	void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	/**
	 * 需要输入交易金额
	 * @param controller 事件对应的交易控制器
	 * @param emvTransInfo  交易信息
	 */
	void onRequestAmountEntry(EmvTransController controller, EmvTransInfo emvTransInfo);

	/**
	 * 需要输入联机密码
	 * @param controller 事件对应的交易控制器
	 * @param transInfo  交易信息
	 * @throws Exception
	 */
	void onRequestPinEntry(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	/**
	 * 请求联机
	 * @param controller 事件对应的交易控制器
	 * @param transInfo  交易信息
	 * @throws Exception
	 */
	void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo) throws Exception;

	/**
	 * EMV交易结束
	 * success true成功   false 失败
	 */
	void onEmvFinished(boolean success, EmvTransInfo transInfo) throws Exception;

	/**
	 * 当前卡片降级为磁条卡
	 * @param emvTransInfo 交易信息
	 * @throws Exception
     */
	void onFallback(EmvTransInfo emvTransInfo) throws Exception;

	/**
	 * 交易出错
	 * @param controller 事件对应的交易控制器
	 * @param e 错误信息
     */
	void onError(EmvTransController controller, Exception e);

	/**
	 * 最终应用选择
	 * @param controller 事件对应的交易控制器
	 * @param emvTransInfo 交易信息
	 * @throws Exception
     */
	void onFinalAppSelect(EmvTransController controller, EmvTransInfo emvTransInfo) throws Exception;
}
