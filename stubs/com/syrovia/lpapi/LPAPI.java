// Stand-in for the printer maker's SDK class com.syrovia.lpapi.LPAPI: the label printing API. It
// finds the paired printers, connects to one over Bluetooth SPP, lays a job out on a bitmap at the
// printer's resolution, packs it with BitmapPackage and writes the bytes to the printer's socket.
package com.syrovia.lpapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.bluetooth.BluetoothUtils.PrinterOptions;
import com.syrovia.common.AppGlobals;
import com.syrovia.data.BitmapPackage;
import com.syrovia.data.DataBuffer;
import com.syrovia.printer.IDzPrinter.PrintProgress;
import com.syrovia.printer.IDzPrinter.PrinterAddress;
import com.syrovia.printer.IDzPrinter.PrinterInfo;
import com.syrovia.printer.IDzPrinter.PrinterState;
import com.syrovia.printer.IDzPrinter.ProgressInfo;
import com.syrovia.printer.IDzPrinter2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Connecting, printing and closing run in order on one worker thread, so a job committed while the
 * printer is still connecting is sent once it is connected. Every callback is posted to the main
 * thread. Lengths are in millimetres on the page of the current job.
 */
public final class LPAPI {

    public interface Callback {

        void onPrinterDiscovery(PrinterAddress printer, PrinterInfo info);

        void onStateChange(PrinterAddress printer, PrinterState state);

        void onProgressInfo(ProgressInfo progressInfo, Object addiInfo);

        void onPrintProgress(PrinterAddress printer, Object task, PrintProgress progress, Object addiInfo);
    }

    public static final class Factory {

        public static LPAPI createInstance(Callback callback) {
            return new LPAPI(callback);
        }
    }

    private final Callback callback;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LPAPI");
        t.setDaemon(true);
        return t;
    });

    private volatile PrinterState state = PrinterState.Disconnected;

    private volatile PrinterAddress printer;

    private volatile PrinterInfo printerInfo;

    private volatile PrinterOptions options = new PrinterOptions();

    // Only the worker thread touches the socket.
    private BluetoothSocket socket;

    private Bitmap page;

    private Canvas canvas;

    // The dpi of the current (or last) job.
    private int pageDpi = options.dpi;

    private int orientation;

    private String fontName;

    private Typeface typeface = Typeface.DEFAULT;

    private String typefaceName;

    private boolean antiColor;

    private int alignment;

    private LPAPI(Callback callback) {
        this.callback = callback;
    }

    /**
     * The paired devices that BluetoothUtils takes for printers and whose names pass the filter
     * (BluetoothUtils' ';'-separated name filter; null passes all), sorted by name.
     */
    public List<PrinterAddress> getAllPrinterAddresses(String filter) {
        return BluetoothUtils.findPrinters(filter, 2);
    }

    /**
     * Starts connecting: Connecting is reported at once, then Connected or, when the RFCOMM socket
     * cannot be connected, Disconnected. False, with nothing reported, when the address does not
     * give a Bluetooth device. Opening the printer that is already open or opening only reports
     * Connected again (once it is connected); another printer replaces the open one.
     */
    public boolean openPrinterByAddress(PrinterAddress address) {
        final BluetoothDevice device = address == null ? null : BluetoothUtils.getRemoteDevice(address.macAddress);
        if (device == null) {
            return false;
        }
        final PrinterAddress current = printer;
        if (current != null && state != PrinterState.Disconnected && address.macAddress.equalsIgnoreCase(current.macAddress)) {
            worker.execute(() -> {
                if (state == PrinterState.Connected) {
                    report(current, PrinterState.Connected);
                }
            });
            return true;
        }
        PrinterOptions po = new PrinterOptions();
        // Fills the dpi (and link type) from the printer's coded serial; other names keep the
        // default dpi.
        BluetoothUtils.resolveType(address.shownName, po);
        options = po;
        printer = address;
        printerInfo = new PrinterInfo(address.shownName, address.macAddress);
        report(address, PrinterState.Connecting);
        worker.execute(() -> {
            BluetoothUtils.closeSocket(socket);
            socket = null;
            BluetoothSocket s = null;
            try {
                BluetoothUtils.cancelDiscovery();
                s = device.createRfcommSocketToServiceRecord(BluetoothUtils.sppUuid);
                s.connect();
                socket = s;
                report(address, PrinterState.Connected);
            } catch (IOException | RuntimeException e) {
                BluetoothUtils.closeSocket(s);
                report(address, PrinterState.Disconnected);
            }
        });
        return true;
    }

    /**
     * Closes the socket after any job already committed, and reports Disconnected.
     */
    public void closePrinter() {
        final PrinterAddress current = printer;
        worker.execute(() -> {
            BluetoothUtils.closeSocket(socket);
            socket = null;
            report(current, PrinterState.Disconnected);
        });
    }

    public PrinterState getPrinterState() {
        return state;
    }

    /**
     * The name and MAC address of the printer last opened; null before any.
     */
    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    /**
     * Starts a white page of width x height mm at the dpi of the open printer (the default dpi when
     * none is open). orientation is the clockwise rotation of the printout in degrees (0, 90, 180,
     * 270). A job not committed is dropped.
     */
    public boolean startJob(double width, double height, int orientation) {
        pageDpi = options.dpi;
        page = Bitmap.createBitmap(Math.max(1, (int) Math.round(px(width))), Math.max(1, (int) Math.round(px(height))), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        canvas = new Canvas(page);
        this.orientation = orientation;
        return true;
    }

    /**
     * "FONT_NAME": the app's font asset that text is drawn in (null: the default font).
     */
    public void setDrawParam(String key, String value) {
        if ("FONT_NAME".equals(key)) {
            fontName = value;
        }
    }

    /**
     * "FONT_ANTI_COLOR": text is drawn white on its box filled black.
     */
    public void setDrawParam(String key, boolean value) {
        if ("FONT_ANTI_COLOR".equals(key)) {
            antiColor = value;
        }
    }

    /**
     * The horizontal place of text in its box: 0 left, 1 centre, 2 right.
     */
    public void setItemHorizontalAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Draws one line of text in the box (x, y, width, height), centred vertically and cut to the
     * box. The text is fontHeight high, or the box height when fontHeight is 0 or taller than the
     * box, and smaller when it would be wider than the box.
     */
    public boolean drawText(String text, double x, double y, double width, double height, double fontHeight) {
        if (canvas == null || text == null) {
            return false;
        }
        RectF box = box(x, y, width, height);
        Paint paint = fitText(text, box, fontHeight, Typeface.NORMAL);
        canvas.save();
        canvas.clipRect(box);
        if (antiColor) {
            Paint fill = new Paint();
            fill.setColor(Color.BLACK);
            canvas.drawRect(box, fill);
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(Color.BLACK);
        }
        float free = box.width() - paint.measureText(text);
        float left = box.left + (alignment == 1 ? free / 2 : alignment == 2 ? free : 0);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(text, left, box.top + (box.height() - (fm.descent - fm.ascent)) / 2 - fm.ascent, paint);
        canvas.restore();
        return true;
    }

    /**
     * The font height in mm that drawText would use for the text in a width x height box, in the
     * given Typeface style (0 plain), on the page of the current job. x and y do not change it.
     */
    public double measureFontHeight(String text, double x, double y, double width, double height, double fontHeight, int fontStyle) {
        if (text == null) {
            return 0;
        }
        return fitText(text, box(x, y, width, height), fontHeight, fontStyle).getTextSize() * 25.4 / pageDpi;
    }

    public boolean drawLine(double x1, double y1, double x2, double y2, double lineWidth) {
        if (canvas == null) {
            return false;
        }
        canvas.drawLine(px(x1), px(y1), px(x2), px(y2), stroke(lineWidth));
        return true;
    }

    public boolean drawRectangle(double x, double y, double width, double height, double lineWidth) {
        if (canvas == null) {
            return false;
        }
        canvas.drawRect(box(x, y, width, height), stroke(lineWidth));
        return true;
    }

    /**
     * Draws the bitmap scaled to fill the box (x, y, width, height).
     */
    public boolean drawBitmap(Bitmap bitmap, double x, double y, double width, double height) {
        if (canvas == null || bitmap == null) {
            return false;
        }
        canvas.drawBitmap(bitmap, null, box(x, y, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return true;
    }

    /**
     * Ends the job: the page is packed with BitmapPackage and its bytes are written to the
     * printer's socket, then Success, or Failed when they could not be written, is reported. False,
     * with Failed reported, when there is no job, no printer open or the page does not pack.
     */
    public boolean commitJob() {
        final Bitmap job = page;
        final PrinterAddress target = printer;
        page = null;
        canvas = null;
        if (job == null || state == PrinterState.Disconnected) {
            progress(target, job, PrintProgress.Failed);
            return false;
        }
        IDzPrinter2.PrinterParam param = new IDzPrinter2.PrinterParam();
        param.printerDPI = pageDpi;
        // The head width of the model is not known from its name: the label is taken to fit the
        // head, in any orientation, so BitmapPackage never cuts it.
        param.printerWidth = Math.max(options.printWidth, Math.max(job.getWidth(), job.getHeight()));
        Bundle bundle = new Bundle();
        if (orientation != 0) {
            bundle.putInt("PRINT_DIRECTION", orientation);
        }
        BitmapPackage pack = new BitmapPackage(options, param);
        final DataBuffer.BufferList buffers = pack.packBitmap(job, bundle) ? pack.getBuffers() : null;
        if (buffers == null) {
            progress(target, job, PrintProgress.Failed);
            return false;
        }
        worker.execute(() -> {
            try {
                if (socket == null) {
                    throw new IOException("printer not connected");
                }
                OutputStream out = socket.getOutputStream();
                for (DataBuffer buffer : buffers) {
                    out.write(buffer.data, 0, buffer.size());
                }
                out.flush();
                progress(target, job, PrintProgress.Success);
            } catch (IOException e) {
                progress(target, job, PrintProgress.Failed);
            }
        });
        return true;
    }

    private void report(final PrinterAddress address, final PrinterState newState) {
        state = newState;
        mainHandler.post(() -> callback.onStateChange(address, newState));
    }

    private void progress(final PrinterAddress address, final Bitmap job, final PrintProgress result) {
        mainHandler.post(() -> callback.onPrintProgress(address, job, result, null));
    }

    private float px(double mm) {
        return (float) (mm * pageDpi / 25.4);
    }

    private RectF box(double x, double y, double width, double height) {
        return new RectF(px(x), px(y), px(x + width), px(y + height));
    }

    private Paint stroke(double lineWidth) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(px(lineWidth));
        return paint;
    }

    /**
     * A paint in the FONT_NAME font whose line (ascent to descent) is the font height, shrunk to
     * the box width.
     */
    private Paint fitText(String text, RectF box, double fontHeight, int style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(style == Typeface.NORMAL ? typeface() : Typeface.create(typeface(), style));
        float height = fontHeight > 0 && px(fontHeight) < box.height() ? px(fontHeight) : box.height();
        paint.setTextSize(height);
        Paint.FontMetrics fm = paint.getFontMetrics();
        if (fm.descent - fm.ascent > 0) {
            paint.setTextSize(height * height / (fm.descent - fm.ascent));
        }
        float width = paint.measureText(text);
        if (width > box.width()) {
            paint.setTextSize(paint.getTextSize() * box.width() / width);
        }
        return paint;
    }

    private Typeface typeface() {
        if (fontName == null) {
            return Typeface.DEFAULT;
        }
        if (!fontName.equals(typefaceName)) {
            typeface = Typeface.createFromAsset(AppGlobals.getContext().getAssets(), fontName);
            typefaceName = fontName;
        }
        return typeface;
    }
}
