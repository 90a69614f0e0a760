package com.newland.mtype.module.common.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.newland.mtype.Module;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Usage:<br/>
 * <b>Printer 是整个打印系统的核心接口，它是打印这个动作的抽象</b><br/>
 * 你可以仅使用复合接口print() 即可完成打印的工作,<br/>
 * 也可以使用 low-level API 来控制打印机的底层动作，来组合成复杂的打印工作<br/>
 *
 * High-level API:<br/>
 * <p>
 * 纯的调用者，只需要用 print() 这个复合接口即可<br/>
 *
 * Low-level API:<br/>
 * 将Printer对象所有的api分为如下几类:<br/>
 *      控制类:init(),paperThrow()<br/>
 *      状态类: getStatus()<br/>
 *      设置类:二级字库,辅助设置:setLineSpace(),setDensity(),setFontType()....<br/>
 *      打印类:print()<br/>
 *
 * @see PrinterResult
 */
public interface Printer extends Module {

    /**
     * <b>Printer Specified Life Cycle Method (打印机的专属函数)</b><br/>
     * 打印机设备的初始化，调用该方法将初始化打印模块的相关配置<br/>
     *
     * init()的使用实例：<br/>
     * Printer printer = getModule(Module.PRINTER);//得到了打印模块<br/>
     * printer.init();<br/>
     */
    void init();

    /**
     * 得到Printer的status,使用此方法可以拿到用户关注的几种信息:缺纸,热量超标,运行就绪<br/>
     *
     * @return Printer的状态
     */
    PrinterStatus getStatus();

    /**
     * 走纸的基本操作<br/>
     * 调用该操作，将会使打印机走纸length的长度，这个单位依赖于实际的打印机硬件<br/>
     *
     * @param throwType 走纸类型，具体见<b>ThrowType</b>
     * @param length 走纸长度
     */
    void paperThrow(ThrowType throwType, int length);


    /**
     * 设置二级字库<br/>
     *
     * @param wordStockType 二级字库类型,请参照WordStockType
     */
    void setWordStock(WordStockType wordStockType);


    /**
     * 设置行间距<br/>
     *
     * @param lineSpace 行间距
     */
    void setLineSpace(int lineSpace);


    /**
     * 设置打印浓度<br/>
     *
     * @param density 打印浓度
     */
    void setDensity(int density);

    /**
     * 设置字库类型<br/>
     *
     * @param literalType  文字类型<br/>
     * @param getDamage  设置范围<br/>
     * @param fontIndex  字体类型<br/>
     */

    void setFontType(LiteralType literalType, FontSettingScope getDamage, FontType fontIndex);

    /**
     * 使用打印机打印图片<br/>
     *
     *
     * @param bitmap 图片<br/>
     * @param timeout 超时<br/>
     * @param timeUn TimeUnit<br/>
     */
     void print(Bitmap bitmap,long timeout,TimeUnit timeUn);

    /**
     * 使用打印机打印图片<br/>
     *
     *
     * @param offset 偏移量<br/>
     * @param bitmap 图片<br/>
     * @param timeout 超时<br/>
     * @param timeUn TimeUnit<br/>
     */
    PrinterResult print(int offset,Bitmap bitmap,long timeout,TimeUnit timeUn);

    /**
     * 打印机打印<br/>
     * @param content 常规的文字<br/>
     * @param timeout 超时<br/>
     * @param timeUn TimeUnit<br/>
     */
    PrinterResult print(String content, long timeout, TimeUnit timeUn);

    /**
     * 打印机打印<br/>
     * @param printContext PrintContext<br/>
     * @param printData 打印数据<br/>
     * @param timeout 超时<br/>
     * @param timeUn TimeUnit<br/>
     */
     PrinterResult print(PrintContext printContext, byte[] printData, long timeout, TimeUnit timeUn);

    /**
     * 打印之前先校验字库，校验通过后再打印<br/>
     */
    PrinterResult checkThenPrint(PrintContext printContext, byte[] printData, long timeout, TimeUnit timeUn);

    /**
     * 获取所需要的脚本的二级字库路径 <br/>
     * @param context 路径<br/>
     * @param prtFx xxx.prtfx<br/>
     * @param isPrtFx  "true or false"<br/>
     * @return 二级字库路径<br/>
     */
    String getFontsPath(Context context, String prtFx, boolean isPrtFx);

    /**
     * 删除相应的二级字库路径文件 <br/>
     * @param context 路径<br/>
     * @param fileNames 文件名<br/>
     * @return true or false<br/>
     */
    boolean deleteFontsFile(Context context, String[] fileNames);

    /**
     * 脚本打印<br/>
     * @param printContext PrintContext<br/>
     * @param printData 打印数据<br/>
     * @param timeout 超时<br/>
     * @param timeUn TimeUnit<br/>
     */
     PrinterResult printByScript(PrintContext printContext, byte[] printData, long timeout, TimeUnit timeUn);

    /**
     * 调用脚本进行打印,脚本中的占位符由Map中对应键的图片替换<br/>
     * @param printData  打印数据<br/>
     * @param imgbmMap 图片映射<br/>
     * @param printContext PrintContext<br/>
     * @param timeout 超时<br/>
     * @param timeUn TimeUnit<br/>
     */
    PrinterResult printByScript(PrintContext printContext, byte[] printData, Map<String, Bitmap> imgbmMap, long timeout, TimeUnit timeUn);
    
    /**
     * 调用脚本进行打印,脚本中的占位符由Map中对应键的图片替换<br/>
     * @param printScript   打印脚本<br/>
     * @param imgbmMap 图片映射<br/>
     * @param printContext PrintContext<br/>
     * @param timeout 超时<br/>
     * @param timeUn TimeUnit<br/>
     */
     PrinterResult printByScript(PrintContext printContext, String printScript, Map<String, Bitmap> imgbmMap, long timeout, TimeUnit timeUn);
    
    
    /**
     * 设置打印阈值
     * @param bitmapThreshold 打印阈值
     * @return true设置成功
     */
    Boolean setBitmapThreshold(int bitmapThreshold);
    
    
    /**
     * 自适应设置打印阈值
     * @param autoSet
     * true 开启
     */
    void autoSetThreshold(boolean autoSet);
}
