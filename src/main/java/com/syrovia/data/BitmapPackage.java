/*
 * Turns an Android bitmap into a printer command stream held in a DataBuffer.BufferList.
 * packBitmap reads layout and print settings from a Bundle and sends the setup commands.
 * renderBitmap then thresholds each row into a one-bit line of lineBytes bytes and feeds it to a
 * small state machine (state, pendingLine, pendingLines). Runs of blank rows are emitted by
 * feedLines, and runs of identical rows are collapsed and emitted by flushPending, which picks
 * run-length, pattern or reference encoding when one comes out smaller than raw dots. recordLine
 * tracks per-line dot counts and a moving average, and on the default model path packBitmap writes
 * those peaks back into a command reserved at the start. A caller constructs the packer, calls
 * packBitmap, then reads the result through getBuffers.
 */
package com.syrovia.data;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.syrovia.android.util.AndroidUtils;
import com.syrovia.bluetooth.BluetoothUtils.PrinterOptions;
import com.syrovia.common.BitUtils;
import com.syrovia.common.BytesHelper;
import com.syrovia.common.IntRef;
import com.syrovia.common.Logger;
import com.syrovia.common.PrintDirection;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.printer.PrinterConfig;

/**
 * Holds the state of one packing run in instance fields. packBitmap creates new buffers and resets
 * the line state and counters at its start, so each call replaces the results of the one before.
 */
final public class BitmapPackage {

    /**
     * None means no bitmap is being packed. Line means blank rows are being counted in
     * pendingLines. Print means pendingLine holds a non-blank row that repeats pendingLines times.
     */
    public enum PackageState {None, Line, Print}

    private static Logger logger = Logger.getLogger("DzPrinter.BitmapPackage");

    /**
     * 是否允许对位图打包进行压缩
     */
    private static boolean compressEnabled = AndroidUtils.getBoolean(PrinterConfig.KEY_BITMAP_COMPRESSION, true);
    /**
     * 游程编码的长度阈值表
     */
    private static short[] runLengthTable = {};

    private PrinterOptions printerInfo;
    private IDzPrinter2.PrinterParam printerParam;

    /**
     * Selects the command dialect everywhere: codes 0x10 and 0x12F take their own branches, and
     * every other value uses the default command set.
     */
    private short printerModel;
    private int softwareFlags;
    private int printerDPI;
    private int printerWidth;

    private boolean antiColor;

    /**
     * Byte offset, in the buffer that was current when packing began, of the command 37
     * placeholder that packBitmap overwrites once maxSfDots and maxLeDots are known.
     */
    private int bufferId;
    private DataBuffer.BufferList buffers;

    /**
     * 是否扩展模式
     */
    private boolean extendedMode = Command.supportsExtended();
    /**
     * 是否对位图行进行压缩
     */
    private boolean compressLines = compressEnabled && extendedMode;
    /**
     * 当前打包行的字节数
     */
    private int lineBytes = 48;
    /**
     * Alignment     -- 对齐方式
     * Direction     -- 打印方向
     * HorizontalOff -- 水平补偿。可以理解为水平偏移量，t<0 是左移，t>0 是右移
     * VerticalOff   -- 垂直补偿。可以理解为垂直偏移量，t<0 是上移，t>0 是下移*/
    private int alignment = 0;
    private PrintDirection direction = PrintDirection.Normal;
    private int horizontalOffset = 0;
    private int verticalOffset = 0;

    /**
     * Gray-level cutoff. packBitmap replaces it with IMAGE_THRESHOLD when that lies in 1..254 and
     * uses 192 otherwise. A pixel at or below it becomes a dot unless antiColor is set.
     */
    private int threshold = 192;
    /**
     * 位图打包过程的状态记录
     */
    private PackageState state;
    /**
     * 上一次(已打包)的位图行
     */
    private byte[] previousLine;
    /**
     * 上一次(已打包)位图行的实际字节长度
     */
    private int previousLength;
    /**
     * 待打包的位图行
     */
    private byte[] pendingLine;
    /**
     * 待打包位图行的实际字节长度
     */
    private int pendingLength;
    /**
     * 待打包的行数
     */
    private int pendingLines;

    /**
     * Ring buffer of dot counts for the most recent lines, sized by packBitmap to about 3 mm of
     * lines. windowSum is the sum of its entries and windowIndex is the slot overwritten next.
     */
    private int[] window;
    private int windowSum;
    private int windowIndex;

    /**
     * maxSfDots is the largest dot count of any single line, maxLeDots the largest window average,
     * minSfDots the smallest non-zero count kept by recordLine, and totalDots the dots summed over
     * every line, repeats included.
     */
    private int maxSfDots = 0;
    private int maxLeDots = 0;
    private int minSfDots = 0;
    private int totalDots = 0;

    /**
     * Margins in printer pixels, after conversion from the 0.01 mm or px bundle values; never
     * negative.
     */
    private int leftMargin = 0;
    private int rightMargin = 0;
    private int topMargin = 0;
    private int bottomMargin = 0;

    /**
     * 记录走纸的空行数
     */
    private int sumLines = 0;
    /**
     * 记录采用完全点阵数据打印的行数
     */
    private int sumPrints = 0;
    /**
     * Lines emitted by each encoding. Together with sumLines and sumPrints they make up the image
     * line total logged at the end. sumRepeats counts lines covered by repeat commands instead of
     * being sent again.
     */
    private int sumRleLines = 0;
    private int sumPatternLines = 0;
    private int sumRefLines = 0;
    private int sumRepeats = 0;
    /**
     * 记录采用游程编码节省的字节数
     */
    private int savedRleBytes = 0;
    /**
     * 记录采用样式打印节省的字节数
     */
    private int savedPatternBytes = 0;
    /**
     * 记录采用参照打印节省的字节数
     */
    private int savedRefBytes = 0;

    /**
     * Caches model, flags, resolution and width. packBitmap still reads printerParam for the
     * density and speed limits and printerInfo for the model code and print width.
     */
    public BitmapPackage(PrinterOptions printer, IDzPrinter2.PrinterParam parameter) {
        printerInfo = printer;
        printerParam = parameter;
        printerModel = printer.modelCode;
        softwareFlags = parameter.softwareFlags;
        printerDPI = parameter.printerDPI;
        printerWidth = parameter.printerWidth;

        // Compression stays off unless hardware flag bit 0x10 is set, whatever the global setting
        // and extended mode say.
        if ((parameter.hardwareFlags & 0x10) == 0)
            compressLines = false;

        state = PackageState.None;
    }

    /**
     * 打包位图
     * @param bitmap Bitmap image
     * @param bundle 打包参数
     */
    public final boolean packBitmap(Bitmap bitmap, Bundle bundle) {
        // A null bundle is treated as empty, so every setting takes its default: no margins, no
        // density, speed, gap or motor commands, alignment from softwareFlags, Normal direction,
        // zero offsets and threshold 192.
        if (bundle == null) bundle = new Bundle();

        logger.info("Start BitmapPackage");
        if (logger.isDebugEnabled()) {
            logger.debug(bundle.toString());
            logger.debug("PrinterDPI   : " + printerDPI);
            logger.debug("PrinterWidth : " + printerWidth);
        }

        // A fresh list on every call, so this object drops the buffers from any earlier
        // packBitmap.
        buffers = new DataBuffer.BufferList();
        // The opening sequence depends on the model. On the default path, command 37 is written
        // with zero values as a fixed-size placeholder that is overwritten at the end.
        switch (printerModel) {
            case 0x10:
                break;
            case 0x12F:
                sendData(new byte[]{});
                break;
            default:
                sendShortCommand((byte) 32, (short)0, false);
                bufferId = buffers.current().size();                // 记录下一条指令的位置，打包结束后回填
                byte[] data = new byte[4];
                // Same layout as the final values written after rendering, which is 16384 plus a
                // dot count in each short; here both counts are zero.
                Command.putShort(data, 0, (short)(16384 + 0));
                Command.putShort(data, 2, (short)(16384 + 0));
                sendCommand(new Command((byte) 37, data));
                break;
        }

        antiColor = bundle.getBoolean("ANTI_COLOR", false);    // 反转图片色彩
        // Each margin takes the 0.01 mm key first and falls back to the px key. A 0.01 mm value is
        // converted as value/100 mm times DPI/25.4 dots per mm, so 500 (5 mm) at 203 DPI gives
        // round(5 × 7.992) = 40 pixels. A missing or negative value ends as 0.
        int margin = bundle.getInt("LEFT_MARGIN_01MM", -1);    // 左边空间(0.01mm)
        if (margin < 0)
            margin = bundle.getInt("LEFT_MARGIN_PX", -1);      // 左边空间(px)
        else
            margin = Math.round((margin / 100f) * (printerDPI / 25.4f));
        leftMargin = Math.max(0, margin);
        margin = bundle.getInt("RIGHT_MARGIN_01MM", -1);   // 右边空间(0.01mm)
        if (margin < 0)
            margin = bundle.getInt("RIGHT_MARGIN_PX", -1); // 右边空间(px)
        else
            margin = Math.round((margin / 100f) * (printerDPI / 25.4f));
        rightMargin = Math.max(0, margin);
        margin = bundle.getInt("TOP_MARGIN_01MM", -1); // 顶部空间(0.01mm)
        if (margin < 0)
            margin = bundle.getInt("TOP_MARGIN_PX", -1);   // 顶部空间(px)
        else
            margin = Math.round((margin / 100f) * (printerDPI / 25.4f));
        topMargin = Math.max(0, margin);
        margin = bundle.getInt("BOTTOM_MARGIN_01MM", -1);  // 底部空间(0.01mm)
        if (margin < 0)
            margin = bundle.getInt("BOTTOM_MARGIN_PX", -1);// 底部空间(px)
        else
            margin = Math.round((margin / 100f) * (printerDPI / 25.4f));
        bottomMargin = Math.max(0, margin);

        int value = bundle.getInt("PRINT_DENSITY", -1);    // 打印浓度
        // Density is sent only when it lies in 0..254 and below the printer's darknessCount. Model
        // 0x12F receives the value plus one.
        if (value >= 0 && value < 0xFF && printerParam.darknessCount > value) {
            switch (printerInfo.modelCode) {
                case 0x12F:
                    value++;
                    break;
                default:
                    break;
            }
            sendTwoByteCommand((byte) 67, (byte)value);
        }

        value = bundle.getInt("PRINT_SPEED", -1);          // 打印速度
        // Same rule as for density, checked against speedCount.
        if (value >= 0 && value < 0xFF && printerParam.speedCount > value) {
            switch (printerInfo.modelCode) {
                case 0x12F:
                    value++;
                    break;
                default:
                    break;
            }
            sendTwoByteCommand((byte) 68, (byte)value);
        }

        value = bundle.getInt("GAP_TYPE", -1);             // 间隙纸检测
        // A gap type in 0..254 is sent with command 66 on every model except 0x12F. Any non-zero
        // type also allows a gap length on models other than 0x10 and 0x12F.
        if (value >= 0 && value < 0xFF) {
            switch (printerInfo.modelCode) {
                case 0x12F:
                    break;
                default:
                    sendTwoByteCommand((byte) 66, (byte)value);
                    break;
            }
            if (value != 0)
            {
                switch (printerInfo.modelCode) {
                    case 0x10:
                    case 0x12F:
                        break;
                    default:
                        // The gap length is kept in 0.01 mm. A px value is converted as px × 2540
                        // / DPI, so 24 px at 203 DPI gives 300. A negative or missing value sends
                        // nothing.
                        int size = bundle.getInt("GAP_LENGTH_01MM", -1);           // 间隙长度(0.01mm)
                        if (size < 0) {
                            size = bundle.getInt("GAP_LENGTH_PX", -1);             // 间隙长度(px)
                            if (size >= 0)
                                size = size * 2540 / printerDPI;
                        }
                        if (size >= 0) {
                            // Lengths up to 16383 fit the big-endian short of command 69; larger
                            // lengths take the other branch.
                            if (size > 16383) {
                                size = Math.min(size, 0x3FFFFF);
                                sendCommand(new Command((byte) 69, new byte[]{}));
                            } else {
                                sendShortCommand((byte) 69, (short) size, true);
                            }
                        }
                        break;
                }
            }
        }

        // Motor mode 0..254 is forwarded only on the default model path.
        switch (printerInfo.modelCode) {
            case 0x10:
            case 0x12F:
                break;
            default:
                value = bundle.getInt("MOTOR_MODE", -1);       // 电机模式
                if (value >= 0 && value < 0xFF)
                    sendTwoByteCommand((byte) 71, (byte)value);
                break;
        }

        // Without PRINT_ALIGNMENT, the alignment comes from softwareFlags bits 0x200 and 0x400.
        // These are the same bits renderBitmap tests when the image is wider than the page.
        alignment = bundle.getInt("PRINT_ALIGNMENT", softwareFlags & 0x600);     // 打印对齐方向 Align Mode
        value = bundle.getInt("PRINT_DIRECTION", -1);   // 旋转角度 Rotate Angle
        // A negative or missing direction means Normal. renderBitmap rotates the bitmap by this
        // direction before thresholding.
        direction = (value >= 0) ? PrintDirection.fromValue(value) : PrintDirection.Normal;
        logger.debug("Direction    : " + direction.toString());
        // Integer.MIN_VALUE marks a missing key, because negative offsets are meaningful. Only
        // then is the px key read, defaulting to 0. The 0.01 mm conversion is the same as for the
        // margins.
        value = bundle.getInt("HORIZONTAL_OFFSET_01MM", Integer.MIN_VALUE); // 水平补偿(0.01mm)
        horizontalOffset = (value == Integer.MIN_VALUE) ? bundle.getInt("HORIZONTAL_OFFSET_PX", 0)
                : Math.round((value / 100f) * (printerDPI / 25.4f));
        logger.debug("HorOffset    : " + horizontalOffset);
        value = bundle.getInt("VERTICAL_OFFSET_01MM", Integer.MIN_VALUE);   // 垂直补偿(0.01mm)
        verticalOffset = (value == Integer.MIN_VALUE) ? bundle.getInt("VERTICAL_OFFSET_PX", 0)
                : Math.round((value / 100f) * (printerDPI / 25.4f));
        logger.debug("VerOffset    : " + verticalOffset);

        value = bundle.getInt("IMAGE_THRESHOLD", -1);   // 色彩阈值
        // Only 1..254 is accepted; 0, 255 and anything outside that range fall back to 192.
        threshold = (value > 0 && value < 0xFF) ? value : 192;
        logger.debug("Threshold    : " + threshold);

        // A downward shift just adds blank lines at the top, so only a negative offset survives.
        // renderBitmap uses it to skip leading image rows and to shorten the declared height.
        if (verticalOffset > 0) {
            // 向下的偏移量加到顶部空间上
            topMargin += verticalOffset;
            verticalOffset = 0;
        }

        // Packing starts in Line state with the top margin already counted as pending blank lines,
        // so the first non-blank row feeds them before it prints.
        state = PackageState.Line;
        pendingLines = 0;
        pendingLines += topMargin;
        previousLine = null;
        pendingLine = null;
        previousLength = 0;
        pendingLength = 0;
        // The window spans about 3 mm of lines: at 203 DPI, 203 × 3 / 25.4 + 0.5 = 24.48, so it
        // has 24 entries.
        window = new int[(int) (printerDPI * 3 / 25.4 + 0.5)];
        windowSum = 0;
        windowIndex = 0;
        maxSfDots = 0;
        maxLeDots = 0;
        minSfDots = 0;
        totalDots = 0;
        // Statistics are reset on every call, so the log reflects only this bitmap.
        sumPatternLines = 0;
        sumRefLines = 0;
        sumRepeats = 0;
        savedRleBytes = 0;
        savedPatternBytes = 0;
        savedRefBytes = 0;
        sumLines = 0;
        sumPrints = 0;
        sumRleLines = 0;
        // A null bitmap or a failed conversion returns false, and any setup commands already added
        // stay in buffers.
        if (!renderBitmap(bitmap)) {
            return false;
        }
        int additional;
        // After the last row, either blank rows are still pending and are fed in one feed together
        // with the bottom margin, or a printed row is pending and must be flushed before the
        // bottom margin is fed.
        switch (state) {
            case Line:
                additional = pendingLines + bottomMargin;
                break;
            case Print:
                flushPending();
                additional = bottomMargin;
                break;
            default:
                return false;
        }

        feedLines(additional);
        // Setting None ends the run; renderBitmap handles rows only while state is not None.
        state = PackageState.None;

        // Closing sequence. On the default path, the placeholder from the start is overwritten in
        // place with the measured peaks, and then command 40 is appended.
        switch (printerModel) {
            case 0x10:
                sendData(new byte[]{});
                break;
            case 0x12F:
                sendData(new byte[]{});
                break;
            default:
                byte[] params = new byte[4];
                Command.putShort(params, 0, (short)(16384 + maxSfDots));
                Command.putShort(params, 2, (short)(16384 + maxLeDots));
                // Built with the same command code and a 4-byte parameter array like the
                // placeholder, and copied over the placeholder's bytes at bufferId.
                byte[] content = (new Command((byte) 37, params)).getBytes();
                // 回填开始时预留的指令
                BytesHelper.copy(buffers.current().data, bufferId, content);
                sendCommand(new Command((byte) 40));
                break;
        }

        // Each emitted line falls in exactly one counter: a blank feed, a raw print or one of the
        // three encodings, with repeated lines counted inside them.
        int totalLines = sumLines + sumPrints + sumRleLines
                + sumPatternLines + sumRefLines;
        if (logger.isDebugEnabled()) {
            if (antiColor) logger.debug("Anti  Color  : YES");
            logger.debug("Line  Bytes  : " + lineBytes);
            logger.debug("Image Lines  : " + totalLines);
            logger.debug("Buffer Count : " + buffers.count());
            logger.debug(" MaxSfDots   : " + maxSfDots);
            logger.debug(" MaxLEDots   : " + maxLeDots);
            logger.debug(" MinSfDots   : " + minSfDots);
            logger.debug(" TotalDots   : " + totalDots);
            logger.debug(" =============");
            logger.debug(" SumLines    : " + sumLines);
            logger.debug(" SumPrints   : " + sumPrints);

            if (extendedMode) {
                logger.debug(sumRleLines + "");
                logger.debug(sumPatternLines + "");
                logger.debug(sumRefLines + "");
                logger.debug(" SumRepeats  : " + sumRepeats);
                logger.debug(" =============");
                logger.debug(savedRleBytes + "");
                logger.debug(savedPatternBytes + "");
                logger.debug(savedRefBytes + "");
            }
        }
        logger.info(" Total Bytes : " + buffers.totalBytes());
        // The uncompressed size is lineBytes per line. The percentage compares total bytes
        // produced against it, so 6000 bytes for 200 lines of 48 bytes gives 62.50%.
        value = lineBytes * totalLines;
        logger.info(" Image Bytes : " + value);
        logger.info(String.format("    Percent  : %.2f%%", buffers.totalBytes() * 100.0 / value));
        logger.info("End   BitmapPackage");

        return true;
    }

    /**
     * Rotates and converts the bitmap, places it within printerWidth using the margins, alignment
     * and offset, then thresholds each row into a bit line and drives the Line/Print state
     * machine. Returns false only for a null bitmap or a failed conversion.
     */
    private boolean renderBitmap(Bitmap bitmap) {
        if (bitmap == null) return false;
        // 根据打印方向旋转位图，并转换为 ARGB_8888
        Bitmap rotated = AndroidUtils.rotate(bitmap, direction);
        Bitmap converted = AndroidUtils.convert(rotated, Bitmap.Config.ARGB_8888);
        // An intermediate bitmap is recycled only when it is neither the caller's bitmap nor the
        // one still in use, so the caller's input is not recycled here.
        if (rotated != null && rotated != bitmap && rotated != converted) rotated.recycle();
        if (converted == null) return false;
        int width = converted.getWidth();
        int height = converted.getHeight();
        int[] pixels = new int[width * height];
        converted.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels were copied first, so the converted bitmap can be released before the row
        // loop.
        if (converted != bitmap) converted.recycle();

        int rowSkip;
        int left = leftMargin;
        int right;
        // wid is the full printed width including margins, and delta is how far it overflows the
        // print width.
        int wid = width + leftMargin + rightMargin;
        int delta = wid - printerWidth;
        if (delta > 0) {
            // 位图加上空边后超出页面宽度
            if ((alignment & 0x200) != 0) {
                delta /= 2;             // 超出部分两边各裁去一半
            } else if ((alignment & 0x400) != 0) {
                delta = 0;              // 只裁去右边超出部分
            }
            left = leftMargin - delta + horizontalOffset;
            if (left < 0) {
                rowSkip = -left;    // 左边超出打印宽度的范围
                left = 0;
            } else {
                rowSkip = 0;
            }
            // right is the number of source pixels copied per row, limited both by the page width
            // left and by the image width left.
            right = Math.min(printerWidth - left, width - rowSkip);
            wid = printerWidth;
        } else {
            // When the image fits, a positive offset moves the start column right and drops as
            // many pixels from the right end. A negative offset skips that many leading source
            // pixels.
            if (horizontalOffset >= 0) {
                // 位图加上空边后没有超出页面宽度，但是水平偏移量为正(水平向右移动)
                left += horizontalOffset;
                right = width - horizontalOffset;
                rowSkip = 0;
            } else {
                // 位图加上空边后没有超出页面宽度，但是水平偏移量为负(水平向左移动)
                rowSkip = -horizontalOffset;
                right = width + horizontalOffset;
            }
        }
        // Bytes per line, rounded up from pixels: 384 px gives 48 and 390 px gives 49.
        lineBytes = (wid + 7) / 8;
        switch (printerModel) {
            case 0x12F:
                // Half of the print width that model 0x12F leaves unused.
                int space = (printerInfo.printWidth - wid) / 2;
                if (space > 0) {
                    sendData(new byte[]{});
                }
                break;
            default:
                sendShortCommand((byte) 39, (short) lineBytes, true);
                break;
        }
        // The declared height covers the margins and the image rows, minus any negative vertical
        // offset, because those rows are skipped.
        int totalHeight = height + topMargin + bottomMargin;
        totalHeight += Math.min(verticalOffset, 0);
        switch (printerModel) {
            case 0x10:
                sendCommand(new Command((byte) 38, (byte) 0xC0, IntRef.highByte(totalHeight), (byte) totalHeight));
                break;
            case 0x12F:
                break;
            default:
                sendShortCommand((byte) 38, (short) totalHeight, true);
                break;
        }
        // A negative vertical offset starts the loop at that row, which drops the top rows of the
        // image.
        int line = Math.max(-verticalOffset, 0);

        byte[] data;
        int i, value;
        int length;
        int index;

        while (line < height) {
            // A new array for each row, since the row may be kept as pendingLine and later as
            // previousLine.
            data = new byte[lineBytes];
            index = line * width + rowSkip;
            if (antiColor) {
                for (i = 0; i < right; i++) {
                    // With antiColor, light pixels above threshold become dots; otherwise dark
                    // pixels at or below it do. Bits are stored MSB first, so column 10 sets bit
                    // 0x20 of byte 1.
                    if (AndroidUtils.getGrayLevel(pixels[index + i]) > threshold) {
                        value = left + i;
                        data[value / 8] |= (0x080 >>> (value % 8));
                    }
                }
            } else {
                for (i = 0; i < right; i++) {
                    if (AndroidUtils.getGrayLevel(pixels[index + i]) <= threshold) {
                        value = left + i;
                        data[value / 8] |= (0x080 >>> (value % 8));
                    }
                }
            }
            if (state != PackageState.None) {
                // Scans back to the last non-zero byte. length ends at -1 for an all-blank row and
                // otherwise is the trimmed byte count; a last dot in byte 10 gives 11.
                length = Math.min(data.length, lineBytes);
                for (length -= 1; length >= 0; length--)
                    if (data[length] != 0) break;

                if (length >= 0) {
                    length += 1;    // 记录当前行实际的缓冲字节长度
                    boolean pending = false;
                    switch (state) {
                        case Line:
                            // Leaving Line state emits the counted blank rows first, which on the
                            // first printed row includes the top margin.
                            feedLines(pendingLines);
                            break;
                        case Print:
                            // A row repeats the pending one only if its trimmed length and every
                            // byte within it match. Both rows are zero past that length, so the
                            // full lines are equal.
                            pending = (pendingLength == length);
                            if (pending) {
                                pending = (length > 0 && length <= pendingLine.length && length <= data.length);
                                for (i = 0; pending && i < length; i++)
                                    pending = (pendingLine[i] == data[i]);
                            }
                            if (!pending) {
                                flushPending();
                            }
                            break;
                    }
                    // An identical row only raises the count. A differing row replaces pendingLine
                    // after the old one has been flushed.
                    if (pending) {
                        // 与待打包行相同，累计重复行数
                        pendingLines++;
                    } else {
                        pendingLine = data;
                        pendingLength = length;
                        pendingLines = 1;
                        state = PackageState.Print;
                    }
                } else {
                    // 空行，暂时没有数据
                    switch (state) {
                        case Line:
                            break;
                        case Print:
                            // A blank row ends a printed run: the run is flushed and state
                            // switches to counting blanks. pendingLines is reset so that the
                            // increment below counts this row as the first blank.
                            flushPending();
                            pendingLine = null;
                            pendingLength = 0;
                            pendingLines = 0;
                            state = PackageState.Line;
                            break;
                    }
                    pendingLines++;
                }
            }
            line++;
        }
        return true;
    }

    /**
     * 输出待打包的位图行(pendingLine)，共 pendingLines 行
     */
    private void flushPending() {
        // Emits pendingLine once and covers the other pendingLines − 1 copies with repeat
        // commands, choosing between raw dots and up to three encodings when compression is
        // active. It also records the dot count and sets previousLine for the next reference
        // encoding.
        int lines = pendingLines;
        if (lines <= 0) return;

        byte[] data = pendingLine;
        int length;
        int offset;
        int index;
        int i;
        // offset is the number of leading zero bytes, which is sent instead of the bytes, and
        // length is the byte count from there to the trimmed end.
        for (offset = 0; offset < this.pendingLength; offset++)
            if (data[offset] != 0) break;
        length = (this.pendingLength - offset);
        index = 0;
        // The line's dot count is the total of set bits in the bytes from offset on; it goes to
        // recordLine together with the repeat count.
        for (i = offset; i < this.pendingLength; i++)
            index += BitUtils.bitCount(data[i]);
        recordLine(index, lines);

        // Compression is tried only after at least one line has gone out as raw dots.
        if (compressLines && sumPrints > 0) {
            // 已有完全点阵打印的行之后才尝试压缩
            int rleLength = 0;      // RLE
            byte[] rleData = null;
            // Byte-level run-length encoding, enabled by softwareFlags bit 0x80. index holds the
            // current run length; a run that cannot be written sets it to -1 and leaves rleLength
            // at 0.
            if ((softwareFlags & 0x80) != 0) {
                rleData = new byte[lineBytes + 4];
                if (this.pendingLength > 0) {
                    int pixel = data[0];
                    index = 1;
                    IntRef run = new IntRef();
                    for (i = 1; i < this.pendingLength; i++) {
                        if (data[i] != pixel) {
                            if (writeRun(rleData, run, (byte) pixel, index)) {
                                index = 1;
                                pixel = data[i];
                            } else {
                                index = -1;
                                break;
                            }
                        } else {
                            index++;
                        }
                    }
                    // The final run is written after the loop, and rleLength takes the bytes
                    // written only if every run fitted.
                    if (index > 0 && writeRun(rleData, run, (byte) pixel, index)) {
                        rleLength = run.value;
                    }
                }
            }

            int patternLength = 0;      // Pattern
            byte[] patternData = null;
            // Pattern encoding, enabled by bit 0x10. The line's bits are scanned MSB first and
            // split into alternating runs of clear and set bits, each written as 5-bit codes by
            // writeRunLength. A clear run is written when a set bit ends it and a set run when a
            // clear bit ends it; a trailing clear run is not written.
            if ((softwareFlags & 0x10) != 0) {
                patternData = new byte[lineBytes + 4];
                if (this.pendingLength > 0) {
                    boolean bit = false;
                    index = 0;          // 游程长度
                    IntRef run = new IntRef();
                    for (i = 0; i < this.pendingLength; i++) {
                        int b = data[i];
                        for (int m = 0x80; m > 0; m >>>= 1) {
                            if ((b & m) != 0) {
                                if (!bit) {
                                    // 判断游程长度是否超出正确范围
                                    if (!writeRunLength(patternData, run, false, index)) {
                                        patternLength = -1;
                                        break;
                                    }
                                    bit = true;
                                    index = 1;
                                } else {
                                    index++;
                                }
                            } else if (bit) {
                                if (!writeRunLength(patternData, run, true, index)) {
                                    patternLength = -1;
                                    break;
                                }
                                bit = false;
                                index = 1;
                            } else {
                                index++;
                            }
                        }
                        if (patternLength < 0) {
                            break;
                        }
                    }
                    if (patternLength >= 0 && bit) {
                        if (!writeRunLength(patternData, run, true, index)) {
                            patternLength = -1;
                        }
                    }
                    // patternLength ends as the number of 5-bit codes, or 0 if any run could not
                    // be encoded.
                    patternLength = (patternLength >= 0) ? run.value : 0;
                }
            }

            int refLength = 0;      // Reference
            byte[] refData = null;
            // Reference encoding, enabled by bit 0x40. It scans like the pattern encoding but over
            // the bits that differ from previousLine, so a line close to the one printed just
            // before yields few runs. After a feed, previousLength is 0 and the whole line is
            // scanned as if against a blank one.
            if ((softwareFlags & 0x40) != 0) {
                refData = new byte[lineBytes + 4];
                int prevLength = previousLength;
                byte[] prevLine = previousLine;
                int currLength = this.pendingLength;
                IntRef run = new IntRef();
                int length1, p;
                int bit;
                length1 = 0;
                index = 0;
                bit = 0;
                // Over the shared prefix, a run bit counts as set wherever this line and the
                // previous one differ.
                int min = Math.min(prevLength, currLength);
                // 先判断公共部分，按与上一行不同的点计算游程
                for (p = 0; p < min; p++) {
                    int b = data[p];
                    int h = prevLine[p];
                    for (int c = 0x80; c > 0; c >>>= 1) {
                        if ((b & c) != (h & c)) {
                            if (bit == 0) {
                                if (!writeRunLength(refData, run, false, length1)) {
                                    index = -1;
                                    break;
                                }
                                length1 = 1;
                                bit = 1;
                            } else {
                                length1++;
                            }
                        } else if (bit != 0) {
                            if (!writeRunLength(refData, run, true, length1)) {
                                index = -1;
                                break;
                            }
                            length1 = 1;
                            bit = 0;
                        } else {
                            length1++;
                        }
                    }
                    if (index < 0) {
                        break;
                    }
                }
                // 长度不同时，较长一行多出的部分直接判断是否有点
                if (index >= 0 && prevLength != currLength) {
                    // Past the shorter line, the longer one is compared against zeros, so its set
                    // bits count as differences.
                    byte[] longer = prevLine;
                    int end = prevLength;
                    if (prevLength < currLength) {
                        longer = data;
                        end = currLength;
                    }
                    for (; p < end; p++) {
                        int b = longer[p];
                        for (int m = 0x80; m > 0; m >>>= 1) {
                            if ((b & m) != 0) {
                                if (bit == 0) {
                                    if (!writeRunLength(refData, run, false, length1)) {
                                        index = -1;
                                        break;
                                    }
                                    length1 = 1;
                                    bit = 1;
                                } else {
                                    length1++;
                                }
                            } else if (bit != 0) {
                                if (!writeRunLength(refData, run, true, length1)) {
                                    index = -1;
                                    break;
                                }
                                length1 = 1;
                                bit = 0;
                            } else {
                                length1++;
                            }
                        }
                        if (index < 0) break;
                    }
                }
                // A differing run still open at the end must be written; a trailing run of equal
                // bits is not.
                if (index >= 0 && (bit == 0 || writeRunLength(refData, run, true, length1))) {
                    refLength = run.value;
                }
            }

            // 完全点阵打印所需的字节数
            int threshold = (offset >= 0xC0 ? 4 : 3) + (length >= 0xC0 ? 2 : 1) + length;
            // 各压缩方式所需的字节数，无压缩数据时取一个不会被选中的值
            int rleThreshold = (rleLength > 0)
                    ? rleLength + (rleLength >= 0xC0 ? 4 : 3) : lineBytes + 100;
            // Estimated bytes for each choice are a header of 3, or 4 once the count reaches 0xC0,
            // plus the payload; codes cost 5 bits each, so 10 codes take 7 bytes. Raw with offset
            // 2 and length 20 costs 3 + 1 + 20 = 24. An unused encoding gets lineBytes + 100,
            // which always exceeds the raw cost of at most lineBytes + 6.
            int patternThreshold = (patternLength > 0)
                    ? (patternLength * 5 + 7) / 8 + (patternLength >= 0xC0 ? 4 : 3) : lineBytes + 100;
            int refThreshold = (refLength > 0)
                    ? (refLength * 5 + 7) / 8 + (refLength >= 0xC0 ? 4 : 3) : lineBytes + 100;

            // 选择所需字节数最少的打印方式
            if (rleThreshold < threshold && rleThreshold <= patternThreshold && rleThreshold <= refThreshold) {
                // 采用RLE压缩
                sumRleLines += lines;
                // RLE wins ties with the other encodings and pattern wins ties with reference, but
                // each must be strictly cheaper than raw. The saving is added once per flush, not
                // once per repeated line.
                savedRleBytes += threshold - rleThreshold;
                if (rleLength > 0) {
                    // Layout is the prefix, code 41, the byte count via Command.putInt, then the
                    // RLE bytes; pos is the index just after the count field.
                    byte[] params = new byte[rleLength + 4 + 4];
                    params[0] = Command.PREFIX;
                    params[1] = 41;
                    int pos = Command.putInt(params, 2, rleLength);
                    BytesHelper.copyRange(params, pos, rleData, 0, rleLength);
                    sendCommand(Command.wrap(params, pos + rleLength));
                }
            } else if (patternThreshold < threshold && patternThreshold <= refThreshold) {
                // 采用样式打印
                sumPatternLines += lines;
                savedPatternBytes += threshold - patternThreshold;
                sendBitmapData((byte) 44, patternData, patternLength);
            } else if (refThreshold < threshold) {
                // 采用Reference压缩
                sumRefLines += lines;
                savedRefBytes += threshold - refThreshold;
                sendBitmapData((byte) 45, refData, refLength);
            } else {
                // Raw dots are the prefix, code 43, the leading-zero offset and the byte count via
                // Command.putInt, then the bytes from offset to the trimmed end.
                sumPrints += lines;
                byte[] params = new byte[length + 6];
                params[0] = Command.PREFIX;
                params[1] = 43;
                int pos = Command.putInt(params, Command.putInt(params, 2, offset), length);  // 起始字节位置、打印数据长度
                BytesHelper.copyRange(params, pos, data, offset, this.pendingLength);
                sendCommand(Command.wrap(params, pos + length));
            }
            // The first copy has just been sent, and the remaining lines repeat it.
            sendRepeat(lines - 1);
        } else {
            // Without compression, every line counts as a raw print.
            sumPrints += lines;
            switch (printerModel) {
                case 0x10: {
                    byte[] params = new byte[length + 6];
                    params[0] = Command.PREFIX;
                    params[1] = 43;
                    int pos = Command.putInt(params, Command.putInt(params, 2, offset), length);  // 起始字节位置、打印数据长度
                    BytesHelper.copyRange(params, pos, data, offset, this.pendingLength);
                    sendCommand(Command.wrap(params, pos + length));
                    sendRepeat(lines - 1);
                    break;
                }
                case 0x12F:
                    // Model 0x12F takes a raster block with the byte count stored low byte first
                    // and the whole trimmed line from byte 0. It is sent once per line, because
                    // sendRepeat emits nothing for this model.
                    byte[] raster = new byte[8 + this.pendingLength];
                    raster[0] = 0x1D;
                    raster[1] = 0x76;
                    raster[2] = 0x30;
                    raster[3] = 0x00;
                    raster[4] = (byte) this.pendingLength;
                    raster[5] = IntRef.highByte(this.pendingLength);
                    raster[6] = 0x01;
                    raster[7] = 0x00;
                    BytesHelper.copyRange(raster, 8, data, 0, this.pendingLength);
                    for (i = 0; i < lines; i++) {
                        sendData(raster);
                    }
                    break;
                default:
                    // Command 33 carries a repeat count of lines − 1 and the start byte, followed
                    // by the line bytes. Longer runs are split so that each full chunk sends
                    // 0x3FFF and covers 0x4000 lines; 20000 lines become one chunk of 16384 and a
                    // final count of 3615.
                    int offset1 = 0;
                    byte[] params = new byte[4];
                    int offset2 = 0;
                    offset2 = Command.putShort(params, offset2, (short)0x3FFF);
                    offset2 = Command.putShort(params, offset2, (short) offset);
                    while (lines > 0x3FFF) {
                        sendCommand(new Command((byte) 33, params, offset1, offset2, data, offset, this.pendingLength));
                        lines -= 0x4000;
                    }
                    if (lines > 0) {
                        offset2 = 0;
                        offset2 = Command.putShort(params, offset2, (short) (lines - 1));  // 重复行数
                        offset2 = Command.putShort(params, offset2, (short) offset);    // 起始字节位置
                        sendCommand(new Command((byte) 33, params, offset1, offset2, data, offset, this.pendingLength));
                    }
                    break;
            }
        }

        // The emitted line becomes the reference for the next flush until feedLines clears it.
        previousLine = pendingLine;
        previousLength = pendingLength;
    }

    /**
     * Appends one run of length copies of byte v. Each 63 copies give 0xFF, v; 1 or 2 copies are
     * literal bytes unless v is above 0xC0, in which case they become 0xC1 or 0xC2 followed by v;
     * 3 to 62 copies give (0xC0 | length), v. Any byte above 0xC0 is therefore a count. Returns
     * false once the output would exceed lineBytes. Example: 130 zero bytes give FF 00 FF 00 C4
     * 00.
     */
    private boolean writeRun(byte[] data, IntRef run, byte v, int length) {
        // 每 63 个相同字节写入一组
        for (; length >= 63; length -= 63) {
            if (run.value + 2 > lineBytes) {
                return false;
            }
            data[run.value++] = (byte) 0xFF;
            data[run.value++] = v;
        }
        switch (length) {
            case 1:
                // 字节值大于 0xC0 时需要加上计数前缀
                if ((v & 0xFF) > 0xC0) {
                    if (run.value + 2 > lineBytes) {
                        return false;
                    }
                    data[run.value++] = (byte) 0xC1;
                    data[run.value++] = v;
                } else {
                    if (run.value + 1 > lineBytes) {
                        return false;
                    }
                    data[run.value++] = v;
                }
                break;
            case 2:
                if (run.value + 2 > lineBytes) {
                    return false;
                }
                if ((v & 0xFF) > 0xC0) {
                    data[run.value++] = (byte) 0xC2;
                    data[run.value++] = v;
                } else {
                    data[run.value++] = v;
                    data[run.value++] = v;
                }
                break;
            default:
                if (length > 0) {
                    if (run.value + 2 > lineBytes) {
                        return false;
                    }
                    data[run.value++] = (byte) (0xC0 | length);
                    data[run.value++] = v;
                }
                break;
        }
        return true;
    }

    /**
     * 发送游程编码的位图数据
     *
     * @param command 指令字
     * @param data 游程数据(每个游程 5 位)
     * @param length 游程个数
     */
    private void sendBitmapData(byte command, byte[] data, int length) {
        // Nothing is sent for zero codes. The payload is the 5-bit codes rounded up to whole
        // bytes, so 10 codes need (50 + 7) / 8 = 7 bytes. It follows the prefix, the command code
        // and the code count written by Command.putInt.
        if (length <= 0) {
            return;
        }
        int rleLength = (length * 5 + 8 - 1) / 8;   // 游程数据所占的字节数
        int offset;
        byte[] params = new byte[rleLength + 4 + 4];
        params[0] = Command.PREFIX;
        params[1] = command;
        offset = Command.putInt(params, 2, length);     // 游程个数
        BytesHelper.copyRange(params, offset, data, 0, rleLength);
        sendCommand(Command.wrap(params, offset + rleLength));
    }

    /**
     * Encodes a run of length bits of one value as 5-bit codes at position run.value. It
     * repeatedly takes the highest-index runLengthTable entry not above the remaining length and
     * writes that index in the low four bits, plus 0x10 for set-bit runs. Returns false if no
     * entry fits or the codes would exceed lineBytes × 8 bits; with lineBytes 48, at most 76 codes
     * fit. A zero length writes nothing and succeeds.
     */
    private boolean writeRunLength(byte[] data, IntRef run, boolean bit, int length) {
        if (length <= 0) return true;
        // Byte index where the next code starts. It is computed once, and the switch advances it
        // whenever a code crosses into the next byte.
        int value = run.value * 5 / 8;
        int index = runLengthTable.length - 1;
        int bits;
        while (length > 0) {
            // 阈值表中没有不大于剩余长度的项(表为空时也是)，该行不能这样编码
            if (index < 0) return false;
            int threshold = runLengthTable[index];
            if (length >= threshold) {
                length -= threshold;
                bits = index | (bit ? 0x10 : 0x00);
                if (++run.value * 5 > lineBytes << 3)
                    return false;
                // 每个游程 5 位，依次拼接到字节流中
                switch (run.value % 8) {
                    // Codes are packed MSB first, so eight codes fill five bytes; the case is the
                    // code's ordinal modulo 8. The first code fills the top five bits of byte 0,
                    // and the second takes the low three bits of byte 0 and the top two of byte 1.
                    case 0:
                        data[value++] |= bits;
                        break;
                    case 1:
                        data[value] |= bits << 3;
                        break;
                    case 2:
                        data[value++] |= bits >>> 2;
                        data[value] |= (bits & 0x03) << 6;
                        break;
                    case 3:
                        data[value] |= bits << 1;
                        break;
                    case 4:
                        data[value++] |= bits >>> 4;
                        data[value] |= (bits & 0x0F) << 4;
                        break;
                    case 5:
                        data[value++] |= bits >>> 1;
                        data[value] |= (bits & 0x01) << 7;
                        break;
                    case 6:
                        data[value] |= bits << 2;
                        break;
                    case 7:
                        data[value++] |= bits >>> 3;
                        data[value] |= (bits & 0x07) << 5;
                        break;
                }
            } else {
                index--;
            }
        }
        return true;
    }

    /**
     * 发送重复令
     *
     * @param lines 重复打印行数
     */
    private void sendRepeat(int lines) {
        // A zero or negative count sends nothing. Each command carries count − 1, so the maximum
        // value covers max + 1 lines: 0x3FFF on default models, 0xBF on model 0x10, and no command
        // on model 0x12F. Example on model 0x10: 500 lines send 191, 191, then 115. sumRepeats is
        // added before the model check.
        if (lines <= 0) return;

        sumRepeats += lines;
        byte[] params = new byte[]{Command.PREFIX, (byte) 0x2E, 0x00, 0x00};
        int offset;
        int max = 0x00003FFF;
        switch (printerModel) {
            case 0x10:
                max = 0x000000BF;
                break;
            case 0x12F:
                return;
        }
        while (lines > max) {
            Command.putShort(params, 2, (short) max);
            sendCommand(Command.wrap(params));
            lines -= max + 1;
        }
        if (lines > 0) {
            offset = 2;
            offset = Command.putShort(params, offset, (short) (lines - 1));
            sendCommand(Command.wrap(params, offset));
        }
    }

    /**
     * Updates the dot statistics for line copies of a line with dot pixels set. The window is
     * updated as if each copy entered the ring in turn, and a run at least as long as the window
     * simply fills it. Example: with a 24-entry window of zeros, 2 lines of 48 dots give windowSum
     * 96 and an average of 4.
     */
    private void recordLine(int dot, int line) {
        if (maxSfDots < dot) {
            maxSfDots = dot;
        } else if (dot > 0 && (minSfDots == 0 || minSfDots > dot)) {
            minSfDots = dot;
        }
        totalDots += (dot * line);
        if (line >= window.length) {
            // 填满窗口
            for (int i = 0; i < window.length; i++) window[i] = dot;
            windowSum = dot * window.length;
            if (maxLeDots < dot) maxLeDots = dot;
        } else {
            // New copies are added first, then each entry they overwrite is subtracted, so
            // windowSum stays equal to the sum of the ring.
            windowSum += (dot * line);
            for (int i = 0; i < line; i++) {
                windowSum -= window[windowIndex];
                window[windowIndex] = dot;
                if (++windowIndex >= window.length) windowIndex = 0;
            }
            dot = windowSum / window.length;        // 窗口内的平均点数
            if (maxLeDots < dot) maxLeDots = dot;
        }
    }

    /**
     * Counts blank lines as zero-dot lines and emits feed commands sized per model. Models 0x10
     * and 0x12F feed in steps of at most 255. Other models use command 34 with count − 1, covering
     * 0x4000 lines per full chunk, or in extended mode a three-byte feed for a remainder of up to
     * 255. On a default model, 20000 lines give one full chunk and then count 3615.
     */
    private void feedLines(int lines) {
        if (lines <= 0) return;

        recordLine(0, lines);
        sumLines += lines;
        switch (printerModel) {
            case 0x10:
            case 0x12F:
                while (lines >= 0xFF) {
                    sendCommand(Command.wrap(new byte[]{}));
                    lines -= 255;
                }
                if (lines > 0) {
                    sendCommand(Command.wrap(new byte[]{0x1B, 0x4A, (byte) lines}));
                }
                break;
            default:
                while (lines > 0x3FFF) {
                    sendShortCommand((byte) 34, (short) 0x3FFF, true);
                    lines -= 0x4000;
                }
                if (lines > 0) {
                    if (extendedMode && lines <= 0xFF) {
                        sendCommand(Command.wrap(new byte[]{0x1B, 0x4A, (byte) lines}));
                    } else {
                        sendShortCommand((byte) 34, (short) (lines - 1), true);
                    }
                }
                break;
        }
        // A feed separates the next printed line from the last one, so reference encoding must not
        // compare against it.
        previousLine = null;
        previousLength = 0;
    }

    /**
     * sendCommand appends Command objects and sendData appends raw byte arrays unchanged, both to
     * the same BufferList.
     */
    private void sendCommand(Command command) {
        buffers.add(command);
    }

    private void sendTwoByteCommand(byte command, byte value) {
        sendCommand(new Command(command, value));
    }

    private void sendShortCommand(byte command, short value, boolean bigEndian) {
        sendCommand(new Command(command, value, bigEndian));
    }

    private void sendData(byte[] data) {
        buffers.add(data, data.length);
    }

    /**
     * Returns null before any packing or when the list is empty, so callers must check the result
     * before sending.
     */
    public final DataBuffer.BufferList getBuffers() {
        if (buffers != null && !buffers.isEmpty())
            return buffers;
        else
            return null;
    }

    @Override
    public final String toString() {
        if (buffers == null || buffers.isEmpty())
            return "Empty Bitmap Package";
        else
            return "Bitmap Buffer Count : " + buffers.count() + ", Total Bytes : " + buffers.totalBytes();
    }
}
