/*
 * Holds the EMV configuration for one application as a plain bean. Each field carries an
 * EmvTagDefined annotation that names the EMV tag its value belongs to, and the class extends
 * AbstractEmvPackage. Values come in only through the setters and go out only through the getters.
 * No method validates, converts or copies anything, so byte arrays are kept by reference and the
 * caller must meet any length or format rule. Instances are passed to the EMV module's addAID and
 * are returned by its fetchSpecifiedAID and fetchAllAID.
 */
package com.newland.mtype.module.common.emv;

/**
 * 应用标签配置信息
 * 其注解字段为对应的tag值
 */
@SuppressWarnings("unused")
public class AIDConfig extends AbstractEmvPackage {
    /**
     * 应用标识
     */
    @EmvTagDefined(tag = 0x9F06)
    protected byte[] aid;
    /**
     * 应用选择指示器
     */
    @EmvTagDefined(tag = 0xDF01)
    private Integer appSelectIndicator;
    /**
     * 终端支持的应用程序版本号
     */
    @EmvTagDefined(tag = 0x9F09)
    private byte[] appVersionNumberTerminal;

    /**
     * 卡片支持的应用程序版本号
     */
    @EmvTagDefined(tag = 0x9F08)
    private byte[] appVersionNumberCard;
    /**
     * TAC-缺省
     */
    @EmvTagDefined(tag = 0xDF11)
    private byte[] tacDefault;
    /**
     * TAC-联机
     */
    @EmvTagDefined(tag = 0xDF12)
    private byte[] tacOnLine;
    /**
     * TAC-拒绝
     */
    @EmvTagDefined(tag = 0xDF13)
    private byte[] tacDenial;
    /**
     * 终端最低限额
     */
    @EmvTagDefined(tag = 0x9F1B)
    private byte[] terminalFloorLimit;
    /**
     * 偏移随机选择-目标百分比阈值
     */
    @EmvTagDefined(tag = 0xDF15)
    private byte[] thresholdValueForBiasedRandomSelection;
    /**
     * 偏移随机选择-最大目标百分比阈值
     */
    @EmvTagDefined(tag = 0xDF16)
    private Integer maxTargetPercentageForBiasedRandomSelection;
    /**
     * 随机选择-目标百分比
     */
    @EmvTagDefined(tag = 0xDF17)
    private Integer targetPercentageForRandomSelection;
    /**
     * 终端缺省DDOL
     */
    @EmvTagDefined(tag = 0xDF14)
    private byte[] defaultDDOL;

    /**
     * 终端是否支持对持卡人数据进行联机密码校验
     */
    @EmvTagDefined(tag = 0xDF18)
    private Integer onLinePinCapability;

    /**
     * 电子现金终端交易限额
     */
    @EmvTagDefined(tag = 0x9F7B)
    private byte[] ecTransLimit;
    /**
     * 电子现金非接触式脱机最低限额
     */
    @EmvTagDefined(tag = 0xDF19)
    private byte[] nciccOffLineFloorLimit;
    /**
     * 电子现金非接触式交易限额
     */
    @EmvTagDefined(tag = 0xDF20)
    private byte[] nciccTransLimit;

    /**
     * 电子现金非接触式持卡人验证方法限额
     */
    @EmvTagDefined(tag = 0xDF21)
    private byte[] nciccCVMLimit;
    /**
     * 电子现金能力
     */
    @EmvTagDefined(tag = 0xDF24)
    private Integer ecCapability;

    /**
     * core配置类型
     */
    @EmvTagDefined(tag = 0xDF25)
    private Integer coreConfigType;

    /**
     * 商户类别代码
     */
    @EmvTagDefined(tag = 0x9F15)
    private String merchantCategryCode;

    /**
     * 交易货币代码
     */
    @EmvTagDefined(tag = 0x5F2A)
    private String transactionCurrencyCode;
    /**
     * 终端国家代码
     */
    @EmvTagDefined(tag = 0x9F1A)
    private byte[] terminalCountryCode;

    /**
     * 交易货币指数
     */
    @EmvTagDefined(tag = 0x5F36)
    private String transactionCurrencyExp;
    /**
     * 终端类型
     */
    @EmvTagDefined(tag = 0x9F35)
    private Integer terminalType;
    /**
     * 终端能力
     */
    @EmvTagDefined(tag = 0x9F33)
    private byte[] terminalCapabilities;
    /**
     * 额外终端能力
     */
    @EmvTagDefined(tag = 0x9F40)
    private byte[] additionalTerminalCapabilities;
    /**
     * 终端交易属性
     */
    @EmvTagDefined(tag = 0x9F66)
    private byte[] terminalTransProp;
    /**
     * 非接触读卡状态检查标识
     */
    @EmvTagDefined(tag = 0xDF26)
    private byte rfStatusCheck;

    /**
     * AID长度
     */
    @EmvTagDefined(tag = 0xDF27)
    private Integer aidLength;
    /**
     * DDOL长度
     */
    @EmvTagDefined(tag = 0xDF28)
    private Integer ddolLength;
    /**
     * TDOL长度
     */
    @EmvTagDefined(tag = 0xDF29)
    private Integer tdolLength;

    /**
     * TDOL
     */
    @EmvTagDefined(tag = 0xDF45)
    private byte[] tdol;

    /**
     * 收单行标识
     */
    @EmvTagDefined(tag = 0x9F01)
    private String acquirerIdentifier;

    /**
     * Tag 0x9F1D is the EMV terminal risk management data element. The bytes are stored exactly as
     * given, with no check on their length.
     */
    @EmvTagDefined(tag = 0x9F1D)
    private byte[] riskManagementData;

    /**
     * Raw bytes for tag 0xDF2F. Only getKernelConfiguration and setKernelConfiguration touch this
     * field, and it stays null until it is set.
     */
    @EmvTagDefined(tag = 0xDF2F)
    private byte[] kernelConfiguration;

    /**
     * Stays null until setLimit_exist is called. No other member of this class reads or derives
     * it.
     */
    @EmvTagDefined(tag = 0xDF27)
    private byte[] limit_exist;

    /**
     * Raw bytes for tag 0xDF48, reached only through getCap_no_cvm and setCap_no_cvm.
     */
    @EmvTagDefined(tag=0xDF48)
    private byte[] cap_no_cvm;
    /**
     * Indicate the card or terminal supports mobile device read or not
     */
    @EmvTagDefined(tag = 0xDF46)
    private byte mobileSupportIndicator;

    /**
     * Returns a primitive byte, so it reads 0 when the setter was never called. A caller cannot
     * tell an explicit 0 from an unset value.
     */
    public byte getMoblieSupportIndicator() {
        return mobileSupportIndicator;
    }

    /**
     * Accepts any byte value; no range or flag check is done here.
     */
    public void setMobileSupportIndicator(byte mobileSupportIndicator) {
        this.mobileSupportIndicator = mobileSupportIndicator;
    }



	/**
	 * Returns the same array instance that setAid stored, not a copy, so editing the returned
	 * bytes changes this configuration.
	 */
	public byte[] getAid()
	{
		return aid;
	}

	/**
	 * Stores the caller's array by reference and leaves aidLength unchanged. Keeping the two
	 * consistent is up to the caller, for example a 7-byte AID paired with setAidLength(7).
	 */
	public void setAid(byte[] aid)
	{
		this.aid = aid;
	}

	/**
	 * Like every Integer getter here, this returns null when nothing was set. Unboxing the result
	 * straight into an int would then throw a NullPointerException.
	 */
	public Integer getAppSelectIndicator()
	{
		return appSelectIndicator;
	}

	public void setAppSelectIndicator(Integer appSelectIndicator)
	{
		this.appSelectIndicator = appSelectIndicator;
	}
    
    
    /**
     * Returns the stored array as is; it is null if setAppVersionNumberTerminal was never called.
     */
    public byte[] getAppVersionNumberTerminal() {
        return appVersionNumberTerminal;
    }

    public void setAppVersionNumberTerminal(byte[] appVersionNumberTerminal) {
        this.appVersionNumberTerminal = appVersionNumberTerminal;
    }

    /**
     * The three terminal action code arrays (default, online, denial) are independent fields.
     * Setting one has no effect on the others.
     */
    public byte[] getTacDefault() {
        return tacDefault;
    }

    public void setTacDefault(byte[] tacDefault) {
        this.tacDefault = tacDefault;
    }

    public byte[] getTacOnLine() {
        return tacOnLine;
    }

    public void setTacOnLine(byte[] tacOnLine) {
        this.tacOnLine = tacOnLine;
    }

    public byte[] getTacDenial() {
        return tacDenial;
    }

    public void setTacDenial(byte[] tacDenial) {
        this.tacDenial = tacDenial;
    }

    /**
     * Returns the floor limit bytes unparsed; any numeric reading of the amount is left to the
     * consumer.
     */
    public byte[] getTerminalFloorLimit() {
        return terminalFloorLimit;
    }

    public void setTerminalFloorLimit(byte[] terminalFloorLimit) {
        this.terminalFloorLimit = terminalFloorLimit;
    }

    public byte[] getThresholdValueForBiasedRandomSelection() {
        return thresholdValueForBiasedRandomSelection;
    }

    public void setThresholdValueForBiasedRandomSelection(byte[] thresholdValueForBiasedRandomSelection) {
        this.thresholdValueForBiasedRandomSelection = thresholdValueForBiasedRandomSelection;
    }

    /**
     * No range is enforced, so a value outside 0 to 100 is kept just as it was given.
     */
    public Integer getMaxTargetPercentageForBiasedRandomSelection() {
        return maxTargetPercentageForBiasedRandomSelection;
    }

    public void setMaxTargetPercentageForBiasedRandomSelection(Integer maxTargetPercentageForBiasedRandomSelection) {
        this.maxTargetPercentageForBiasedRandomSelection = maxTargetPercentageForBiasedRandomSelection;
    }

    /**
     * Unset returns null rather than 0, which separates a missing percentage from a configured
     * zero percent.
     */
    public Integer getTargetPercentageForRandomSelection() {
        return targetPercentageForRandomSelection;
    }

    public void setTargetPercentageForRandomSelection(Integer targetPercentageForRandomSelection) {
        this.targetPercentageForRandomSelection = targetPercentageForRandomSelection;
    }

    /**
     * The DDOL bytes and ddolLength are stored separately; setting this array does not update
     * ddolLength.
     */
    public byte[] getDefaultDDOL() {
        return defaultDDOL;
    }

    public void setDefaultDDOL(byte[] defaultDDOL) {
        this.defaultDDOL = defaultDDOL;
    }

    public Integer getOnLinePinCapability() {
        return onLinePinCapability;
    }

    public void setOnLinePinCapability(Integer onLinePinCapability) {
        this.onLinePinCapability = onLinePinCapability;
    }


    /**
     * Returns the stored bytes for tag 0x9F7B without interpreting the amount format.
     */
    public byte[] getEcTransLimit() {
        return ecTransLimit;
    }

    public void setEcTransLimit(byte[] ecTransLimit) {
        this.ecTransLimit = ecTransLimit;
    }

    public byte[] getNciccOffLineFloorLimit() {
        return nciccOffLineFloorLimit;
    }

    public void setNciccOffLineFloorLimit(byte[] nciccOffLineFloorLimit) {
        this.nciccOffLineFloorLimit = nciccOffLineFloorLimit;
    }

    public byte[] getNciccTransLimit() {
        return nciccTransLimit;
    }

    public void setNciccTransLimit(byte[] nciccTransLimit) {
        this.nciccTransLimit = nciccTransLimit;
    }

    /**
     * The CVM limit is kept apart from the contactless transaction limit and the offline floor
     * limit; nothing here compares the three.
     */
    public byte[] getNciccCVMLimit() {
        return nciccCVMLimit;
    }

    public void setNciccCVMLimit(byte[] nciccCVMLimit) {
        this.nciccCVMLimit = nciccCVMLimit;
    }

    public Integer getEcCapability() {
        return ecCapability;
    }

    public void setEcCapability(Integer ecCapability) {
        this.ecCapability = ecCapability;
    }

    public Integer getCoreConfigType() {
        return coreConfigType;
    }

    public void setCoreConfigType(Integer coreConfigType) {
        this.coreConfigType = coreConfigType;
    }

    /**
     * Returns the String exactly as set; no length or digit check is applied to the merchant
     * category code.
     */
    public String getMerchantCategryCode() {
        return merchantCategryCode;
    }

    public void setMerchantCategryCode(String merchantCategryCode) {
        this.merchantCategryCode = merchantCategryCode;
    }

    public String getTransactionCurrencyCode() {
        return transactionCurrencyCode;
    }

    public void setTransactionCurrencyCode(String transactionCurrencyCode) {
        this.transactionCurrencyCode = transactionCurrencyCode;
    }

    /**
     * Unlike the currency code, which is held as a String, the terminal country code is held as
     * raw bytes.
     */
    public byte[] getTerminalCountryCode() {
        return terminalCountryCode;
    }

    public void setTerminalCountryCode(byte[] terminalCountryCode) {
        this.terminalCountryCode = terminalCountryCode;
    }

    public String getTransactionCurrencyExp() {
        return transactionCurrencyExp;
    }

    public void setTransactionCurrencyExp(String transactionCurrencyExp) {
        this.transactionCurrencyExp = transactionCurrencyExp;
    }

    /**
     * Returns null when unset, because the backing field is an Integer rather than an int.
     */
    public Integer getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(Integer terminalType) {
        this.terminalType = terminalType;
    }


    /**
     * Returns the capability bytes by reference, so changing individual bits in the returned array
     * changes this configuration.
     */
    public byte[] getTerminalCapabilities() {
        return terminalCapabilities;
    }

    public void setTerminalCapabilities(byte[] terminalCapabilities) {
        this.terminalCapabilities = terminalCapabilities;
    }

    public byte[] getAdditionalTerminalCapabilities() {
        return additionalTerminalCapabilities;
    }

    public void setAdditionalTerminalCapabilities(byte[] additionalTerminalCapabilities) {
        this.additionalTerminalCapabilities = additionalTerminalCapabilities;
    }

    public byte[] getTerminalTransProp() {
        return terminalTransProp;
    }

    public void setTerminalTransProp(byte[] terminalTransProp) {
        this.terminalTransProp = terminalTransProp;
    }

    /**
     * Backed by a primitive byte, so it reads 0 by default and can never be null, unlike the
     * Integer fields.
     */
    public byte getRfStatusCheck() {
        return rfStatusCheck;
    }

    public void setRfStatusCheck(byte rfStatusCheck) {
        this.rfStatusCheck = rfStatusCheck;
    }

    /**
     * A value kept apart from the aid array itself; it is not computed from aid.length.
     */
    public Integer getAidLength() {
        return aidLength;
    }

    public void setAidLength(Integer aidLength) {
        this.aidLength = aidLength;
    }

    public Integer getDdolLength() {
        return ddolLength;
    }

    public void setDdolLength(Integer ddolLength) {
        this.ddolLength = ddolLength;
    }

    /**
     * Independent of the tdol array below, so a TDOL of 3 bytes needs setTdolLength(3) set
     * separately to match.
     */
    public Integer getTdolLength() {
        return tdolLength;
    }
    public void setTdolLength(Integer tdolLength) {
        this.tdolLength = tdolLength;
    }
    /**
     * Returns the TDOL bytes stored by setTdol, or null when none were stored.
     */
    public byte[] getTdol() {
        return tdol;
    }
    public void setTdol(byte[] tdol) {
        this.tdol = tdol;
    }
    /**
     * The acquirer identifier is held as a String and passed through unchanged.
     */
    public String getAcquirerIdentifier() {
        return acquirerIdentifier;
    }

    public void setAcquirerIdentifier(String acquirerIdentifier) {
        this.acquirerIdentifier = acquirerIdentifier;
    }

    /**
     * Returns the bytes for tag 0x9F08, the version number the card side supports, as opposed to
     * the terminal's 0x9F09.
     */
    public byte[] getAppVersionNumberCard() {
        return appVersionNumberCard;
    }

    public void setAppVersionNumberCard(byte[] appVersionNumberCard) {
        this.appVersionNumberCard = appVersionNumberCard;
    }

    /**
     * Returns the stored 0x9F1D bytes by reference, or null when unset.
     */
    public byte[] getRiskManagementData() {
        return riskManagementData;
    }

    public void setRiskManagementData(byte[] riskManagementData) {
        this.riskManagementData = riskManagementData;
    }

    /**
     * Returns the stored array itself, so callers that need to keep it unchanged should copy it
     * first.
     */
    public byte[] getKernelConfiguration() {
        return kernelConfiguration;
    }
    
    public void setKernelConfiguration(byte[] kernelConfiguration) {
        this.kernelConfiguration = kernelConfiguration;
    }

    /**
     * Returns null until setLimit_exist has been called.
     */
    public byte[] getLimit_exist() {
        return limit_exist;
    }

    public void setLimit_exist(byte[] limit_exist) {
        this.limit_exist = limit_exist;
    }
    
    /**
     * Returns the reference stored by setCap_no_cvm, or null when it was never set.
     */
    public byte[] getCap_no_cvm(){
    	return cap_no_cvm;
    }
    
    /**
     * Stores the caller's array without copying it, so later changes made by the caller show up
     * here.
     */
    public void setCap_no_cvm(byte[] cap_no_cvm){
    	this.cap_no_cvm = cap_no_cvm;
    }
    
}
