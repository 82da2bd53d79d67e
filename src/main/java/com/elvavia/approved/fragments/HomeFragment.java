/*
 * Shows a searchable list of drug label templates held in a local Room database. It prints a
 * chosen label, or a print queue kept in Realm, on a Bluetooth label printer through LPAPI, and
 * sends the queue as an SMS through view models. onCreateView sets things up in this order: the
 * printer api with mCallback, the queue badge from Realm, the restored patient fields, an
 * automatic connection to the first paired printer, and then the label cache from Room, or a
 * hand-off to the download screen when Room is empty. Catalogue pages come from the server one at
 * a time on the main thread, while each page's rows are written to Room on executorService.
 * cachedLabels is the in-memory list that both the rows and the search read, and the app-named
 * SharedPreferences hold layout settings, patient defaults and sync flags that these methods
 * share.
 */
package com.elvavia.approved.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvavia.approved.R;
import com.elvavia.approved.database.AppDatabase;
import com.elvavia.approved.interfaces.AddToQueueClickListener;
import com.elvavia.approved.interfaces.EditSearchListener;
import com.elvavia.approved.interfaces.OnItemClickListener;
import com.elvavia.approved.interfaces.PrintOnClickListener;
import com.elvavia.approved.interfaces.PrintQueueOnClickListener;
import com.elvavia.approved.interfaces.SmsClickListener;
import com.elvavia.approved.interfaces.UpdateLabelListener;
import com.elvavia.approved.interfaces.ViewItemsClickListener;
import com.elvavia.approved.models.Drug_Model;
import com.elvavia.approved.models.Label;
import com.elvavia.approved.models.OfflineDrug;
import com.elvavia.approved.models.SmsRequest;
import com.elvavia.approved.models.SmsScheduleRequest;
import com.elvavia.approved.ui.DownloadProgressActivity;
import com.elvavia.approved.ui.QueueActivity;
import com.elvavia.approved.ui.RefillScheduleDialog;
import com.elvavia.approved.ui.adapters.LabelAdapter;
import com.elvavia.approved.utils.ActionBarUtils;
import com.elvavia.approved.utils.TokenManager;
import com.elvavia.approved.viewmodels.DrugViewModel;
import com.elvavia.approved.viewmodels.SmsViewModel;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment implements each of these interfaces itself. That is why every LabelAdapter built
 * below, and ActionBarUtils, receive this same object in each listener slot, and why row taps,
 * queue actions and SMS actions all land on methods of this class.
 */
public class HomeFragment extends Fragment implements PrintOnClickListener, EditSearchListener, UpdateLabelListener, AddToQueueClickListener, PrintQueueOnClickListener, ViewItemsClickListener, OnItemClickListener, SmsClickListener {

    /**
     * Bound to the looper of the thread that constructs the fragment, normally the main thread.
     * mCallback and the background page download post through it so that their UI work runs there.
     * onDestroy removes everything still queued on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Printer SDK handle, created in onCreateView with mCallback. Every state check, print job and
     * close goes through it, so any path that prints relies on onCreateView having run.
     * isPrinterConnected turns a still-null api into a caught exception and a false result.
     */
    private LPAPI api;
    private ItemsDialog dialog;
    /**
     * Patient fields. Their trimmed text is written to the saved defaults on every change. At
     * print time they take precedence over values passed in or stored with queued items.
     */
    private EditText etPatientName, etPatientContact;
    /**
     * The clickable header and the body it shows or hides. togglePatientInfo takes the body's
     * visibility as the current state.
     */
    private LinearLayout patientInfoHeader, patientInfoContent;
    /**
     * Mirrors the section state. togglePatientInfo sets it after each toggle so that it matches
     * the body's visibility.
     */
    private CheckBox cbPatientInfo;
    /**
     * Arrow, rotated to 270 degrees when the section is open and to 90 when it is closed.
     */
    private ImageView ivExpandCollapse;

    private Realm realm;
    private static final String KeyLastPrinterType = "LastPrinterType", KeyLastPrinterMac = "LastPrinterMac", KeyLastPrinterName = "LastPrinterName",
            KeyPrintQuality = "PrintQuality", KeyPrintDensity = "PrintDensity", KeyPrintSpeed = "PrintSpeed", KeyGapType = "GapType",
            KeyDefaultText1 = "DefaultText1", KeyDefaultText2 = "DefaultText2", KeyDefault1dBarcode = "Default1dBarcode", KeyDefault2dBarcode = "Default2dBarcode";
    /**
     * A value below 0 means unset. getPrintParam copies only values of 0 or more, so density,
     * speed and gap type stay out of the print bundle by default. printQuality starts at 10 and so
     * is copied.
     */
    private int printQuality = 10, printDensity = -1, printSpeed = -1, gapType = -1;
    private String defaultText1 = "", defaultText2 = "", default1dBarcode = "", default2dBarcode = "";
    /**
     * Bound in onCreateView. The search watcher and updateRecyclerView each install a brand-new
     * LabelAdapter and layout manager on it rather than changing the data of the current adapter.
     */
    RecyclerView recyclerView;
    /**
     * Whichever adapter is on screen at the moment. It is replaced on each search keystroke and
     * each reload, and the patient-field watchers call notifyDataSetChanged on the current one.
     */
    private LabelAdapter adapter;
    /**
     * Ties the speech launch in onCreateView to its result in onActivityResult. The Bluetooth
     * enable request also uses 1, but its result carries no EXTRA_RESULTS list, so the results
     * check in onActivityResult drops it.
     */
    private static final int SPEECH_REQUEST_CODE = 1;

    /**
     * Pool for Room work, which must stay off the main thread because the databases are built
     * without allowing main-thread queries. A cached pool creates threads as needed, so page saves
     * can run side by side. It is shut down in onDestroy, after which execute rejects new tasks.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    // Pool threads put a complete new list here instead of changing the one that the rows or a
    // search may be reading.
    private volatile List<Label> cachedLabels = new ArrayList<>();
    /**
     * Set once cachedLabels holds a full list. loadCachedData reads Room only while the list is
     * empty and this flag is false. clearCache resets it.
     */
    private boolean isDataCached = false;
    /**
     * Epoch milliseconds of the last finished sync; 0 means never. manualSync and clearCache write
     * 0, after which getCacheStatus reports Never synced.
     */
    private static final String PREF_LAST_SYNC_TIME = "last_sync_time";
    /**
     * Read with a default of true. When it is stored as false, initializeCache returns at once and
     * setCacheEnabled clears the cache.
     */
    private static final String PREF_CACHE_ENABLED = "cache_enabled";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. getCacheStatus reports minutes for a sync younger than this
     * and whole hours for anything older.
     */
    private static final long SYNC_INTERVAL = 30 * 60 * 1000; // 30 minutes in milliseconds

    private String[] printQualityList = null, printDensityList = null, printSpeedList = null, gapTypeList = null;
    /**
     * Filled from the SDK in onCreateView. DeviceListAdapter and DeviceListItemClicker both index
     * it by position, so a chooser built on it must still see the same list when a row is picked.
     */
    private List<IDzPrinter.PrinterAddress> pairedPrinters = new ArrayList<>();

    // Printing Variables
    private List<Bitmap> printBitmaps = new ArrayList<>();
    private int[] bitmapOrientations = null;
    /**
     * The last printer that mCallback reported as connected. When it is set as onCreateView runs,
     * that printer is reopened directly instead of taking the first paired one.
     */
    private IDzPrinter.PrinterAddress mPrinterAddress = null;

    /**
     * Holds at most one blocking state dialog at a time. showStateAlertDialog retitles it while it
     * is visible, and clearAlertDialog dismisses it and drops the reference.
     */
    private AlertDialog stateAlertDialog = null;
    /**
     * Receives printer events from LPAPI. State and print-progress events are re-posted through
     * mHandler so that their Toasts and dialogs run on the handler's thread. Only Disconnected,
     * Connected, Connected2, Success and Failed lead to any action; every other value falls
     * through its switch untouched. Calls to onPrinterDisconnected made inside this object resolve
     * to its own private method, not the fragment's method of the same name.
     */
    private final LPAPI.Callback mCallback = new LPAPI.Callback() {
        public void onPrinterDiscovery(IDzPrinter.PrinterAddress printer, IDzPrinter.PrinterInfo info) {}

        public void onStateChange(IDzPrinter.PrinterAddress printer, IDzPrinter.PrinterState state) {
            switch (state) {
                case Disconnected:
                    mHandler.post(new Runnable() {
                        public void run() {
                            onPrinterDisconnected();
                        }
                    });
                    break;
                case Connected:
                // Connected2 takes the same path as Connected, so both end in onPrinterConnected
                // with the reporting printer.
                case Connected2:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrinterConnected(printer);
                        }
                    });
                    break;
            }
        }

        public void onProgressInfo(IDzPrinter.ProgressInfo progressInfo, Object addiInfo) {}

        // Success and Failed each clear the state dialog and show a Toast. Other progress values
        // are ignored, so the user hears about a job only when it ends.
        public void onPrintProgress(IDzPrinter.PrinterAddress printer, Object task, IDzPrinter.PrintProgress progress, Object addiInfo) {
            switch (progress) {
                case Success:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrintSuccess();
                        }
                    });
                    break;
                case Failed:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrintFailed();
                        }
                    });
                    break;
            }
        }

        private void onPrinterConnecting(IDzPrinter.PrinterAddress printer, boolean showDialog) {
            String txt = printer.shownName;
            if (TextUtils.isEmpty(txt)) {
                txt = printer.macAddress;
            }
            txt = "is Now connecting[" + txt + "]";
            txt += "Printer";
            Log.d("Printing", txt);
            if (showDialog) {
                showStateAlertDialog(txt);
            }
        }

        // Dismisses any connecting dialog, reports the connection while the activity is alive, and
        // stores the printer so that a later onCreateView reopens it. The activity checks matter
        // because the event is posted and may run after the activity has started finishing.
        private void onPrinterConnected(IDzPrinter.PrinterAddress printer) {
            clearAlertDialog();
            
            // Add safety check before showing Toast
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                Toast.makeText(getActivity(),
                        "Printer successfully connected",
                        Toast.LENGTH_SHORT).show();
            }
            
            mPrinterAddress = printer;
            String txt = "Printer:";
            txt += api.getPrinterInfo().deviceName + "\n";
            txt += api.getPrinterInfo().deviceAddress;
        }

        // Clears the dialog and tells the user to turn the printer on. This private version is
        // reachable only from inside mCallback. DeviceListItemClicker reaches the fragment's own
        // onPrinterDisconnected, which shows a different message.
        private void onPrinterDisconnected() {
            clearAlertDialog();
            
            // Add safety check before showing Toast
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                Toast.makeText(getActivity(),
                        "Printer disconnected! Please turn on printer",
                        Toast.LENGTH_SHORT).show();
            }
        }

        private void onPrintStart() {
            showStateAlertDialog("is now printing");
        }

        private void onPrintSuccess() {
            clearAlertDialog();
            
            // Add safety check before showing Toast
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                Toast.makeText(getActivity(),
                        "Print done successfully",
                        Toast.LENGTH_SHORT).show();
            }
        }

        private void onPrintFailed() {
            clearAlertDialog();
            
            // Add safety check before showing Toast
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                Toast.makeText(getActivity(),
                        "Print Failed",
                        Toast.LENGTH_SHORT).show();
            }
        }

        // Reusing a visible dialog means a run of states replaces the title instead of stacking
        // dialogs. setCancelable(false) leaves clearAlertDialog as the only way the dialog goes
        // away, so it stays up until a Connected, Disconnected, Success or Failed event arrives.
        private void showStateAlertDialog(String message) {
            if (stateAlertDialog != null && stateAlertDialog.isShowing()) {
                stateAlertDialog.setTitle(message);
            } else {
                stateAlertDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(message).show();
            }
        }

        // The reference is dropped even when the dialog was already hidden. The next
        // showStateAlertDialog therefore builds a new dialog instead of retitling a closed one.
        private void clearAlertDialog() {
            if (stateAlertDialog != null && stateAlertDialog.isShowing()) {
                stateAlertDialog.dismiss();
            }
            stateAlertDialog = null;
        }
    };

    /**
     * Gate for every print path. A null state and Disconnected both ask the user to connect,
     * Connecting asks them to wait, and all three return false. Any other state, Connected2
     * included, counts as ready. An exception from the SDK is logged and treated as not connected.
     */
    private boolean isPrinterConnected() {
        try {
            IDzPrinter.PrinterState state = api.getPrinterState();
            if (state == null) {
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    Toast.makeText(getActivity(), "Please connect printer", Toast.LENGTH_SHORT).show();
                }
                return false;
            } else if (state.equals(IDzPrinter.PrinterState.Disconnected)) {
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    Toast.makeText(getActivity(), "Please connect printer", Toast.LENGTH_SHORT).show();
                }
                return false;
            } else if (state.equals(IDzPrinter.PrinterState.Connecting)) {
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    Toast.makeText(getActivity(), "Waiting on printer", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e("HomeFragment", "Error checking printer connection: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the LPAPI option bundle, adding a setting only when it differs from the default.
     * Negative fields are left out, orientation 0 is left out, and copies are added only above 1.
     * With the field defaults, getPrintParam(1, 0) returns a bundle whose single entry comes from
     * printQuality.
     */
    private Bundle getPrintParam(int copies, int orientation) {
        Bundle param = new Bundle();
        if (printDensity >= 0) {
            param.putInt("PRINT_DENSITY", printDensity);
        }
        if (printSpeed >= 0) {
            param.putInt("PRINT_SPEED", printSpeed);
        }

        if (printQuality >= 0) {
            param.putInt("PRINT_SPEED", printQuality);
        }
        if (gapType >= 0) {
            param.putInt("GAP_TYPE", gapType);
        }
        if (orientation != 0) {
            param.putInt("PRINT_DIRECTION", orientation);
        }
        // One copy is the default, so 1 or any lower value adds no PRINT_COPIES entry, while
        // getPrintParam(3, 0) adds 3.
        if (copies > 1) {
            param.putInt("PRINT_COPIES", copies);
        }
        return param;
    }

    /**
     * Lays out one 70x50 label as a single LPAPI job and returns what commitJob reports. Positions
     * and sizes are millimetres on the label, and every vertical position is shifted down by the
     * space preference. The instruction and caution are first rendered to bitmaps with a font
     * shrunk until the text fits, then placed like images. The lower block matches the 48x50
     * layout of printText.
     */
    private boolean printText70x50(String text, String caution, String drug_name, String dispBy, String pharm, String patient, Bundle param) {

        // startJob opens the job that every later draw call adds to, and commitJob sends it. An
        // exception thrown in between stops the method before the commit, and
        // proceedWithPrinting's catch then shows Print Failed.
        api.startJob(70, 50, 0);
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        // border defaults to off. When it is on, a full-label frame is drawn first, so later items
        // print over it.
        boolean isBorderEnabled = sharedPreferences.getBoolean("border", false);
        // Draw the image with border
        if (isBorderEnabled) {
            // A 500 px square with a 5 px stroke is scaled onto 48 mm, so the stroke is about 5 /
            // 500 * 48 = 0.48 mm wide. A stroke is centred on the rectangle's edge, so only its
            // inner half lies inside the bitmap.
            int size = 500; // Increase size for better quality
            Bitmap bp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bp);
            c.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK); // Set border

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            c.drawRect(0, 0, size, size, paint);
            Bitmap.createBitmap(bp);
            api.drawBitmap(bp, 0, 2, 48, 48);
        }
        // Retrieve SharedPreferences for template configuration
        String papertype = sharedPreferences.getString("paper_type", "");
        // space is saved as text and parsed here. A missing key gives 0 and no shift, 1.5 moves
        // every item down 1.5 mm, and a non-numeric value throws NumberFormatException before
        // anything is committed.
        double space = Double.parseDouble(sharedPreferences.getString("space", "0"));
        String template = sharedPreferences.getString("template", "");
        // Asset file name for the instruction typeface. Typeface.createFromAsset throws when the
        // file is not among the app's assets.
        String font = sharedPreferences.getString("font", "roboto_bold.ttf");
        // Pharmacy info stored in SharedPreferences, used when TokenManager has none
        String pharmacy_name = sharedPreferences.getString("pharmacy_name", "");
        String phone_number = sharedPreferences.getString("phone_number", "");
        String address = sharedPreferences.getString("address", "");
        
        // Session values override the saved preference values field by field. A session with a
        // name but no address therefore prints the session name with the saved address.
        String tokenPharmacyName = TokenManager.getPharmacyName(getContext());
        String tokenPharmacyAddress = TokenManager.getPharmacyAddress(getContext());
        String tokenPharmacyContact = TokenManager.getPharmacyContact(getContext());
        
        // Priority: 1. TokenManager, 2. Fragment's SharedPreferences
        if (!TextUtils.isEmpty(tokenPharmacyName)) {
            pharmacy_name = tokenPharmacyName;
        }
        if (!TextUtils.isEmpty(tokenPharmacyAddress)) {
            address = tokenPharmacyAddress;
        }
        if (!TextUtils.isEmpty(tokenPharmacyContact)) {
            phone_number = tokenPharmacyContact;
        }
        
        api.measureFontHeight("West Legon", 20, 0, 45, 5, 11, 0);
        api.measureFontHeight("West Legon", 0, 0, 55, 15, 11, 0);
        api.setDrawParam("FONT_NAME", "urbanist_bold.ttf"); // Set default font
        api.setItemHorizontalAlignment(1);
        // Draw pharmacy info if not pre-printed
        if (!papertype.equalsIgnoreCase("Pre-printed")) {
            api.setDrawParam("FONT_NAME", "urbanist_bold.ttf");
            // pharmacy_name cannot be null here, because the preference default is empty text and
            // a null from TokenManager fails the isEmpty check. toUpperCase therefore always has a
            // string to work on.
            api.drawText(pharmacy_name.toUpperCase(), 0, 0 + space, 70, 5, 6); // Drawing pharmacy name
            api.setDrawParam("FONT_NAME", "urbanist_medium.ttf");
            api.drawText(address + ", " + phone_number, 0,  4.5 + space, 70, 3, 0); // Drawing address and contact info
        }

        api.setDrawParam("FONT_NAME", "urbanist_bold.ttf");
        // Draw drug name
        if (template.equalsIgnoreCase("dark")) {
            api.setDrawParam("FONT_ANTI_COLOR", true);
        }
        api.drawText(drug_name, 0, 10 + space, 70, 4, 11); // Draw drug name
        // Reset unconditionally, so the draw parameter is false for everything that follows,
        // whatever the template.
        api.setDrawParam("FONT_ANTI_COLOR", false);
        // Draw a horizontal line after drug name
        api.drawLine(0, 14.5 + space, 70, 14.5 + space, 0.5);

        // Dynamically scale the text to fit 70x50 paper size
        api.setDrawParam("FONT_NAME", "urbanist_black.ttf");
        // The 690x200 px canvas has nearly the same shape as the 70x20 mm area it fills later
        // (3.45 against 3.5), so the text is scaled almost evenly.
        Bitmap instructionBitmap = Bitmap.createBitmap(690, 200, Bitmap.Config.ARGB_8888);
        Canvas instructionCanvas = new Canvas(instructionBitmap);
        instructionCanvas.drawColor(Color.WHITE);
        // Text wraps at 680 px, which leaves a 10 px strip on the right of the bitmap free of
        // text.
        int instructionPadding = 10;
        int availableInstructionWidth = instructionCanvas.getWidth() - instructionPadding;
        float instructionFontSize = 100;
        Paint instructionPaint = new Paint();
        instructionPaint.setColor(Color.BLACK);
        instructionPaint.setAntiAlias(true);

        // Tries sizes from 100 px downward in 1 px steps and stops at the first size whose wrapped
        // height fits the 200 px canvas, drawing the text vertically centred. If text at 60 px
        // wraps to a height over 200, 59 is tried next. When even 10 px does not fit, the loop
        // ends without drawing and the bitmap stays plain white.
        do {
            TextPaint instructionTextPaint = new TextPaint();
            instructionTextPaint.set(instructionPaint);
            // The typeface is loaded from assets again on every pass, up to 91 passes from 100
            // down to 10.
            instructionTextPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), font));
            instructionTextPaint.setAntiAlias(true);

            instructionTextPaint.setTextSize(instructionFontSize);

            StaticLayout instructionLayout = new StaticLayout(text, instructionTextPaint, availableInstructionWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            if (instructionLayout.getHeight() <= instructionCanvas.getHeight()) {
                instructionCanvas.save();
                // Centres the block: a layout 150 px high sits 25 px from the top, since (200 -
                // 150) / 2 = 25.
                instructionCanvas.translate(0, (instructionCanvas.getHeight() - instructionLayout.getHeight()) / 2.0f);
                instructionLayout.draw(instructionCanvas);
                instructionCanvas.restore();
                break;
            }
            instructionFontSize -= 1;
        } while (instructionFontSize >= 10);


        // Render drug caution image
        api.setItemHorizontalAlignment(0);
        // The caution icon is rasterised at its intrinsic pixel size and scaled onto a 3x3 mm
        // square at the bottom. getIntrinsicWidth and getIntrinsicHeight must be positive, or
        // createBitmap throws.
        Drawable cautiondrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.caution, null);
        Bitmap cautionBitmap = Bitmap.createBitmap(cautiondrawable.getIntrinsicWidth(), cautiondrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas cautionCanvas = new Canvas(cautionBitmap);
        cautiondrawable.setBounds(0, 0, cautionCanvas.getWidth(), cautionCanvas.getHeight());
        cautiondrawable.draw(cautionCanvas);

        // Draw pharmacy logo
        Drawable pharmlogo = ResourcesCompat.getDrawable(getResources(), R.drawable.pharm_logo, null);
        Bitmap logo = Bitmap.createBitmap(pharmlogo.getIntrinsicWidth(), pharmlogo.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas logoCanvas = new Canvas(logo);
        pharmlogo.setBounds(0, 0, logoCanvas.getWidth(), logoCanvas.getHeight());
        pharmlogo.draw(logoCanvas);
        // The logo is drawn at the label's top-left corner in a 10x10 mm box, under the same space
        // shift as the text.
        api.drawBitmap(logo, 0, 0 + space, 10, 10); // Draw logo

        // With a border, the instruction moves 2 mm right, from x 2 to x 4, to stay clear of the
        // frame. It always starts 15 mm below the top plus space.
        api.drawBitmap(instructionBitmap, isBorderEnabled ? 4 : 2, 0 + space + 15, 70, 20);

        // Patient, dispenser and caution are laid out as on the 48x50 label.
        api.setDrawParam("FONT_NAME","urbanist_medium.ttf");
        api.drawText("Patient: ",1.5, 0 + space + 37,20,3.5,0);
        api.setDrawParam("FONT_NAME", "urbanist_black.ttf");
        api.drawText(patient,11.5, 0 + space + 37, 20, 3.5, 0);
        // Print time uses the device clock and the default locale, with the four-digit year first
        // and the hour in 24-hour form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        api.drawText(sdf.format(new Date()),1.5,0 + space + 41,20,3.5,0);
        api.setDrawParam("FONT_NAME", "urbanist_medium.ttf");
        api.drawText("Disp By", 24, 0 + space + 37, 10, 3.5, 0);
        api.drawText("Pharm", 24, 0 + space + 40, 10, 3.5, 0);
        api.drawText(dispBy,33.5,0 + space + 37.5, 10,3.5,0);
        api.drawRectangle(33, 0 + space + 37.5, 14, 3, 0.2);
        api.drawRectangle(33, 0 + space + 40.5, 14, 3, 0.2);
        api.drawLine(0, 0 + space + 44, 70, 0 + space + 44, 0.5);
        api.setDrawParam("FONT_NAME", "urbanist_regular.ttf");
        // 440x50 px drawn into a 44x5 mm box is exactly 10 px per mm in both directions, so the
        // caution text keeps its shape.
        Bitmap cautionTextBitmap = Bitmap.createBitmap(440, 50, Bitmap.Config.ARGB_8888);
        Canvas cautionTextCanvas = new Canvas(cautionTextBitmap);
        cautionTextCanvas.drawColor(Color.WHITE);
        // Same shrink-to-fit rule as the instruction, starting at 25 px: text still too tall at 10
        // px leaves the strip blank. Wrapping here uses the full canvas width, with no margin.
        float fontSize = 25;
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "urbanist_medium.ttf"));
        do {
            textPaint.setTextSize(fontSize);
            StaticLayout staticLayout = new StaticLayout(caution, textPaint, cautionTextCanvas.getWidth(),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            if (staticLayout.getHeight() <= cautionTextCanvas.getHeight()) {
                cautionTextCanvas.save();
                cautionTextCanvas.translate(0, (cautionTextCanvas.getHeight() - staticLayout.getHeight()) / 2f);
                staticLayout.draw(cautionTextCanvas);
                cautionTextCanvas.restore();
                break;
            }
            fontSize -= 1;
        } while (fontSize >= 10);
        // The caution text starts 5 mm in, to the right of the 3 mm icon placed at x 1.5 below it.
        api.drawBitmap(cautionTextBitmap, 5,   0+space+ 44.2, 44,5);
        api.drawBitmap(cautionBitmap, 1.5, 0 + space + 46, 3, 3);
        // Callers ignore this value. The user-facing outcome comes later from mCallback's Success
        // or Failed progress event.
        return api.commitJob();
    }

    // Method to print a label with the given information
    private boolean printText(String text, String caution, String drug_name, String dispBy, String pharm, String patient, Bundle param) {
        // Start job for 48x50mm paper size
        api.startJob(48, 50, 0);
        
        // Retrieve SharedPreferences for template configuration
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        // printText is the 48x50 counterpart of printText70x50 and repeats its steps, starting
        // with the same optional full-label frame. The differences are a header with a separate
        // TEL line drawn on every paper type, a narrower instruction canvas, and an option
        // preference that can replace the instruction with a graphic.
        boolean isBorderEnabled = sharedPreferences.getBoolean("border", false);
        // Draw the image with border
        if (isBorderEnabled) {
            int size = 500; // Increase size for better quality
            Bitmap bp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bp);
            c.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK); // Set border

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            c.drawRect(0, 0, size, size, paint);
            Bitmap.createBitmap(bp);
            api.drawBitmap(bp, 0, 2, 48, 48);
        }
        // Retrieve SharedPreferences for template configuration
        String papertype = sharedPreferences.getString("paper_type", "");
        // Parsed the same way as in printText70x50. A value such as 2 moves every item, including
        // the TEL line, down 2 mm.
        double space = Double.parseDouble(sharedPreferences.getString("space", "0"));
        String template = sharedPreferences.getString("template", "");
        String font = sharedPreferences.getString("font", "roboto_bold.ttf");
        // Pharmacy info stored in SharedPreferences, used when TokenManager has none
        String pharmacy_name = sharedPreferences.getString("pharmacy_name", "");
        String phone_number = sharedPreferences.getString("phone_number", "");
        String address = sharedPreferences.getString("address", "");
        
        String tokenPharmacyName = TokenManager.getPharmacyName(getContext());
        String tokenPharmacyAddress = TokenManager.getPharmacyAddress(getContext());
        String tokenPharmacyContact = TokenManager.getPharmacyContact(getContext());
        
        // Priority: 1. TokenManager, 2. Fragment's SharedPreferences
        if (!TextUtils.isEmpty(tokenPharmacyName)) {
            pharmacy_name = tokenPharmacyName;
        }
        if (!TextUtils.isEmpty(tokenPharmacyAddress)) {
            address = tokenPharmacyAddress;
        }
        if (!TextUtils.isEmpty(tokenPharmacyContact)) {
            phone_number = tokenPharmacyContact;
        }
        
        // Decides what fills the middle of the label. Exactly Text, which is the default, prints
        // the instruction; any other stored value prints the two-circle graphic.
        String opt = sharedPreferences.getString("option", "Text");
        api.measureFontHeight("West Legon", 20, 0, 45, 5, 11, 0);
        api.measureFontHeight("West Legon", 0, 0, 55, 15, 11, 0);
        api.setDrawParam("FONT_NAME", "urbanist_bold.ttf"); // Set default font
        api.setItemHorizontalAlignment(1);
        // Draw pharmacy info if not pre-printed
        if (!papertype.equalsIgnoreCase("Pre-printed")) {
            api.setDrawParam("FONT_NAME", "urbanist_bold.ttf");
            // On this narrower label the name starts 1.5 mm in and 0.8 mm down, in a 45 mm box.
            // The address gets a line of its own, and the phone moves to a TEL line below it.
            api.drawText(pharmacy_name.toUpperCase(), 1.5, 0.8 + space, 45, 5, 6); // Drawing pharmacy name
            api.setDrawParam("FONT_NAME", "urbanist_medium.ttf");
            api.drawText(address, 1.5,  4.5 + space, 45, 3, 0); // Drawing address
        }
        // Phone number is drawn regardless of paper type
        api.drawText("TEL: " + phone_number, 1.5,  7.5 + space, 45, 3, 0); // Drawing phone number

        api.setDrawParam("FONT_NAME", "urbanist_bold.ttf");
        // Draw drug name
        if (template.equalsIgnoreCase("dark")) {
            api.setDrawParam("FONT_ANTI_COLOR", true);
        }
        // The drug name sits at 11 mm instead of the 10 mm used on the wide label, which leaves
        // room for the TEL line at 7.5 mm.
        api.drawText(drug_name, 1.5, 11 + space, 45, 4, 11); // Draw drug name
        api.setDrawParam("FONT_ANTI_COLOR", false);
        // Draw a horizontal line after drug name
        api.drawLine(0, 14.5 + space, 48, 14.5 + space, 0.5);

        // Dynamically scale the text to fit 48mm paper size
        api.setDrawParam("FONT_NAME", "urbanist_black.ttf");
        // 350 px wide for the narrower label, with the same 10 px right margin. Text wraps at 340
        // px, so lines break sooner than on the 690 px canvas.
        Bitmap instructionBitmap = Bitmap.createBitmap(350, 200, Bitmap.Config.ARGB_8888);
        Canvas instructionCanvas = new Canvas(instructionBitmap);
        instructionCanvas.drawColor(Color.WHITE);
        int instructionPadding = 10;
        int availableInstructionWidth = instructionCanvas.getWidth() - instructionPadding;
        float instructionFontSize = 100;
        Paint instructionPaint = new Paint();
        instructionPaint.setColor(Color.BLACK);
        instructionPaint.setAntiAlias(true);

        do {
            TextPaint instructionTextPaint = new TextPaint();
            instructionTextPaint.set(instructionPaint);
            instructionTextPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), font));
            instructionTextPaint.setAntiAlias(true);

            instructionTextPaint.setTextSize(instructionFontSize);

            StaticLayout instructionLayout = new StaticLayout(text, instructionTextPaint, availableInstructionWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            if (instructionLayout.getHeight() <= instructionCanvas.getHeight()) {
                instructionCanvas.save();
                instructionCanvas.translate(0, (instructionCanvas.getHeight() - instructionLayout.getHeight()) / 2.0f);
                instructionLayout.draw(instructionCanvas);
                instructionCanvas.restore();
                break;
            }
            instructionFontSize -= 1;
        } while (instructionFontSize >= 10);

        // Render drug caution image
        api.setItemHorizontalAlignment(0);
        Drawable cautiondrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.caution, null);
        Bitmap cautionBitmap = Bitmap.createBitmap(cautiondrawable.getIntrinsicWidth(), cautiondrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas cautionCanvas = new Canvas(cautionBitmap);
        cautiondrawable.setBounds(0, 0, cautionCanvas.getWidth(), cautionCanvas.getHeight());
        cautiondrawable.draw(cautionCanvas);
                     // The match is case-sensitive, so a stored text value in another case prints
                     // the graphic. The graphic is placed 2 mm higher, at 13 mm, and from x 0
                     // without the border shift.
                     if (opt.equals("Text")) {
                         api.drawBitmap(instructionBitmap, isBorderEnabled ? 4 : 2, 0 + space + 15, 47, 22);
                    }else {
                        api.drawBitmap(createCircleLineBitmap(),0,0 + space + 13,47,22);
        }

        // Draw patient name
        api.setDrawParam("FONT_NAME","urbanist_medium.ttf");
        api.drawText("Patient: ",1.5, 0 + space + 37,20,3.5,0);
        api.setDrawParam("FONT_NAME", "urbanist_black.ttf");
        api.drawText(patient,11.5, 0 + space + 37, 20, 3.5, 0);

        // Draw date and time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        // The timestamp is fixed at draw time, so a label shows when it was laid out, not when the
        // printer finished.
        String currentDateandTime = sdf.format(new Date());
        api.drawText(currentDateandTime,1.5,0 + space + 41,20,3.5,0);

        api.setDrawParam("FONT_NAME", "urbanist_medium.ttf");
        // Draw "Disp By"
        api.drawText("Disp By", 24, 0 + space + 37, 10, 3.5, 0);

        // Draw "Pharm"
        api.drawText("Pharm", 24, 0 + space + 40, 10, 3.5, 0);

        // Draw dispensed by value
        api.drawText(dispBy,33.5,0 + space + 37.5, 10,3.5,0);

        // Draw the rectangle box
        api.drawRectangle(33, 0 + space + 37.5, 14, 3, 0.2);
        // Two 14x3 mm boxes at the same x. The first frames the dispenser's name; nothing is drawn
        // into the second, beside Pharm.
        api.drawRectangle(33, 0 + space + 40.5, 14, 3, 0.2);

        // Draw a horizontal line above the caution text
        api.drawLine(0, 0 + space + 44, 48, 0 + space + 44, 0.5);

        api.setDrawParam("FONT_NAME", "urbanist_regular.ttf");
        // Dynamically scale the text to fit 48mm paper size
        Bitmap cautionTextBitmap = Bitmap.createBitmap(440, 50, Bitmap.Config.ARGB_8888);
        Canvas cautionTextCanvas = new Canvas(cautionTextBitmap);
        cautionTextCanvas.drawColor(Color.WHITE);
        float fontSize = 25;
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        // Loaded once, outside the loop, unlike the instruction typeface.
        Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "urbanist_medium.ttf");
        textPaint.setTypeface(customFont);

        do {
            textPaint.setTextSize(fontSize);
            StaticLayout staticLayout = new StaticLayout(caution, textPaint, cautionTextCanvas.getWidth(),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            if (staticLayout.getHeight() <= cautionTextCanvas.getHeight()) {
                cautionTextCanvas.save();
                cautionTextCanvas.translate(0, (cautionTextCanvas.getHeight() - staticLayout.getHeight()) / 2f);
                staticLayout.draw(cautionTextCanvas);
                cautionTextCanvas.restore();
                break;
            }
            fontSize -= 1;
        } while (fontSize >= 10);

        // Draw warning text
        api.drawBitmap(cautionTextBitmap, 5,   0+space+ 44.2, 44,5);
        // Draw warning icon
        api.drawBitmap(cautionBitmap, 1.5, 0 + space + 46, 3, 3);

        // Same contract as printText70x50: the commit result goes back to callers that do not
        // check it.
        return api.commitJob();
    }

    /**
     * A plain factory with no arguments. The fragment reads everything it needs from preferences
     * and the session when its view is built.
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Activity-scoped view model, set in onCreateView. Methods that fetch their own with
     * ViewModelProviders.of(getActivity()) get this same instance back.
     */
    DrugViewModel drugViewModel;

    // Method to open printer selection dialog
    public void selectPrinterOnClick(View v) {
    }

    /**
     * Row print callback. The label supplies the instruction, caution and title. patientLbl and
     * pharm are passed on to proceedWithPrinting as the fallback patient name and phone.
     */
    @Override
    public void onClick(View view, Label label, String instruction, String caution, String title, String dispBy, String pharm, String patientLbl) {
        // Proceed with printing immediately
        proceedWithPrinting(label, patientLbl, pharm);
    }

    /**
     * Checks the activity, then printer readiness, resolves the patient name, and prints on the
     * template chosen by paper_size. The name is the first non-empty value among the on-screen
     * field, the value passed in, and the saved default: with the field and the argument both
     * empty and a saved default of Walk-in, Walk-in is printed. Any exception is logged with its
     * stack trace and shown as Print Failed.
     */
    private void proceedWithPrinting(Label label, String patientName, String patientPhone) {
        try {
            // Add null safety check for context
            if (getContext() == null || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                Log.w("HomeFragment", "Cannot proceed with printing - activity is null or finishing");
                return;
            }
            
            if (isPrinterConnected()) {
                SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                // Only the exact value 70x50 picks the wide layout. The default 50x50 and every
                // other value go to the 48x50 printText.
                String papersize = sharedPreferences.getString("paper_size", "50x50");

                // Use patient data from HomeFragment fields or fallback to defaults
                String finalPatientName = etPatientName.getText().toString().trim();
                String finalPatientPhone = etPatientContact.getText().toString().trim();
                
                // If fields are empty, use passed parameters
                if (TextUtils.isEmpty(finalPatientName)) {
                    finalPatientName = patientName; // Use passed parameter as fallback
                }
                if (TextUtils.isEmpty(finalPatientPhone)) {
                    finalPatientPhone = patientPhone; // Use passed parameter as fallback
                }
                
                // If still empty, use default values from settings
                if (TextUtils.isEmpty(finalPatientName)) {
                    finalPatientName = sharedPreferences.getString("default_patient_name", "");
                }
                if (TextUtils.isEmpty(finalPatientPhone)) {
                    finalPatientPhone = sharedPreferences.getString("default_patient_contact", "");
                }

                // The dispenser is looked up through getDispByFromSharedPreferences on every
                // print, so a changed session name appears on the next label without reloading.
                if ("70x50".equals(papersize)) {
                    printText70x50(
                            label.getInstruction(),
                            label.getCaution(),
                            label.getTitle(),
                            getDispByFromSharedPreferences(),
                            "", // pharm (empty)
                            finalPatientName, // Use finalized patient name
                            getPrintParam(1, 0));
                } else {
                    printText(
                            label.getInstruction(),
                            label.getCaution(),
                            label.getTitle(),
                            getDispByFromSharedPreferences(),
                            "", // pharm (empty)
                            finalPatientName, // Use finalized patient name
                            getPrintParam(1, 0));
                }
            } else {
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    Toast.makeText(getContext(), "Printer not connected", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("HomeFragment", "Error in proceedWithPrinting: " + e.getMessage(), e);
            Toast.makeText(getContext(), "Print Failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gets the dispenser's name from TokenManager, falling back to SharedPreferences
     */
    private String getDispByFromSharedPreferences() {
        // Returns the session's full name when TokenManager has one, and otherwise the saved
        // fullname preference. A detached fragment or any exception gives empty text, so the Disp
        // By box prints blank rather than stopping the print.
        try {
            // Add null safety check for context
            if (getContext() == null) {
                return "";
            }
            
            // Get fullname from TokenManager
            String fullname = TokenManager.getUserFullName(getContext());
            if (!TextUtils.isEmpty(fullname)) {
                return fullname;
            }
            
            // Fallback to SharedPreferences
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
            fullname = sharedPreferences.getString("fullname", "");
            return fullname;
        } catch (Exception e) {
            Log.e("HomeFragment", "Error getting disp by from preferences: " + e.getMessage());
            return "";
        }
    }

    @Override
    public void onTextEdit(View view) {

    }

    /**
     * Sets up the collapsible patient information section
     */
    private void setupCollapsiblePatientInfo() {
        // Restores the section state saved under patient_info_expanded, collapsed when nothing was
        // saved, and routes clicks on both the header and the checkbox to togglePatientInfo.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        
        // Load saved state
        boolean isExpanded = sharedPreferences.getBoolean("patient_info_expanded", false);
        
        // Set up checkbox state
        cbPatientInfo.setChecked(isExpanded);
        
        // Update UI based on saved state
        if (isExpanded) {
            patientInfoContent.setVisibility(View.VISIBLE);
            ivExpandCollapse.setRotation(270); // Point up when expanded
        } else {
            patientInfoContent.setVisibility(View.GONE);
            ivExpandCollapse.setRotation(90); // Point down when collapsed
        }
        
        // Set up click listeners
        patientInfoHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePatientInfo();
            }
        });
        
        cbPatientInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePatientInfo();
            }
        });
    }
    
    /**
     * Toggles the patient info section visibility
     */
    private void togglePatientInfo() {
        // Visibility, not the checkbox, is taken as the current state. A checkbox tap has already
        // flipped the box before this runs, and the setChecked calls below bring it back in line
        // with the body.
        boolean isCurrentlyExpanded = patientInfoContent.getVisibility() == View.VISIBLE;
        boolean newState = !isCurrentlyExpanded;
        
        // Update content visibility
        if (newState) {
            patientInfoContent.setVisibility(View.VISIBLE);
            ivExpandCollapse.setRotation(270); // Point up when expanded
            cbPatientInfo.setChecked(true);
        } else {
            patientInfoContent.setVisibility(View.GONE);
            ivExpandCollapse.setRotation(90); // Point down when collapsed
            cbPatientInfo.setChecked(false);
        }
        
        // Save state
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored so that setupCollapsiblePatientInfo reopens the section in this state the next
        // time the view is built.
        editor.putBoolean("patient_info_expanded", newState);
        editor.apply();
    }

    // Method to refresh the adapter with current data
    private void refreshAdapter() {
        // Redraws the rows at once and, when online, starts the full background sync, which
        // empties Room and downloads every page again. Without a token that sync returns quietly.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        
        // Also refresh data from background sync to get latest data from server
        if (isOnline()) {
            syncDataInBackground();
        }
    }

    /**
     * Builds the alternative middle graphic: two 50 px circles centred at x 50 and x 450 on y 100,
     * joined by a line from one rim to the other, x 100 to x 400. It is static, so it needs no
     * fragment state.
     */
    public static Bitmap createCircleLineBitmap() {
        int circle1X = 50;
        int circle1Y = 100;
        int circle2X = 450;
        int circle2Y = 100;
        int radius = 50;

        // The width is the rightmost centre plus the radius, 450 + 50 = 500, so the right circle
        // just fits. The height of 300 leaves the lower half of the bitmap blank.
        int bitmapWidth = Math.max(circle1X, circle2X) + radius;
        int bitmapHeight = 300;
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);

        canvas.drawCircle(circle1X, circle1Y, radius, paint);
        canvas.drawCircle(circle2X, circle2Y, radius, paint);

        // Starting at circle1X + radius and ending at circle2X - radius keeps the line outside
        // both circles.
        canvas.drawLine(circle1X + radius, circle1Y, circle2X - radius, circle2Y, paint);

        return bitmap;
    }

    /**
     * An update edits the row found by title, and any other type adds a new row. Either way a
     * success dialog follows on the UI thread, and its OK button calls refreshAdapter, which may
     * start a full sync.
     */
    @Override
    public void updateLabel(View view, Label label, String type) {
        if(type == "update") {
            updateLabelInLocalDatabase(label, new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Success")
                                    .setMessage("Template updated successfully")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Refresh the home fragment to show updated data
                                            refreshAdapter();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            });
        }else{
            saveLabelToLocalDatabase(label, new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Success")
                                    .setMessage("Template added successfully")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Refresh the home fragment to show new data
                                            refreshAdapter();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Saves a label to the local database
     */
    private void saveLabelToLocalDatabase(Label label, Runnable callback) {
        // A plain thread, not executorService, does the insert, with a database built and closed
        // for this call alone. Fields the label lacks get empty text or 0. A failure is only
        // logged and the callback does not run, so no success dialog appears.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppDatabase db = Room.databaseBuilder(getContext(), AppDatabase.class, "drugdatabase").build();
                    
                    // Create an OfflineDrug object from the label
                    OfflineDrug offlineDrug = new OfflineDrug();
                    offlineDrug.setDrugName(label.getTitle());
                    offlineDrug.setInstruction(label.getInstruction());
                    offlineDrug.setCaution(label.getCaution());
                    offlineDrug.setStrength(""); // Set default empty value
                    offlineDrug.setDosageForm(""); // Set default empty value
                    offlineDrug.setQuantityToBeTaken(0); // Set default value
                    offlineDrug.setDirection(""); // Set default empty value
                    offlineDrug.setDuration(""); // Set default empty value
                    offlineDrug.setCreatedAt(new Date().toString());
                    offlineDrug.setUpdatedAt(new Date().toString());
                    offlineDrug.setCompanyId(0); // Set default value
                    // The cast keeps the low 32 bits of the millisecond clock, so the resulting id
                    // can be negative.
                    offlineDrug.setId((int) System.currentTimeMillis()); // ID derived from current time
                    
                    db.offlineDrugDao().insert(offlineDrug);
                    db.close();
                    
                    Log.d("HomeFragment", "Label saved to local database: " + label.getTitle());
                    
                    if (callback != null) {
                        getActivity().runOnUiThread(callback);
                    }
                } catch (Exception e) {
                    Log.e("HomeFragment", "Error saving label to local database", e);
                }
            }
        }).start();
    }

    /**
     * Updates a label in the local database
     */
    private void updateLabelInLocalDatabase(Label label, Runnable callback) {
        // Loads every row and takes the first one whose name equals the label title exactly, case
        // included, then rewrites its instruction, caution and update time. Without a match, it
        // builds a new row the same way saveLabelToLocalDatabase does.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppDatabase db = Room.databaseBuilder(getContext(), AppDatabase.class, "drugdatabase").build();
                    
                    // Find existing drug by name to update
                    List<OfflineDrug> existingDrugs = db.offlineDrugDao().findAll();
                    OfflineDrug existingDrug = null;
                    
                    for (OfflineDrug drug : existingDrugs) {
                        // A stored row with a null name throws here. The catch logs it, and the
                        // callback never runs.
                        if (drug.getDrugName().equals(label.getTitle())) {
                            existingDrug = drug;
                            break;
                        }
                    }
                    
                    if (existingDrug != null) {
                        // Update existing drug
                        existingDrug.setInstruction(label.getInstruction());
                        existingDrug.setCaution(label.getCaution());
                        existingDrug.setUpdatedAt(new Date().toString());
                        
                        // The existing row keeps its id and is written back through insert, so the
                        // outcome depends on the DAO's conflict rule for that id.
                        db.offlineDrugDao().insert(existingDrug);
                        Log.d("HomeFragment", "Label updated in local database: " + label.getTitle());
                    } else {
                        // If not found, create new
                        OfflineDrug offlineDrug = new OfflineDrug();
                        offlineDrug.setDrugName(label.getTitle());
                        offlineDrug.setInstruction(label.getInstruction());
                        offlineDrug.setCaution(label.getCaution());
                        offlineDrug.setStrength(""); // Set default empty value
                        offlineDrug.setDosageForm(""); // Set default empty value
                        offlineDrug.setQuantityToBeTaken(0); // Set default value
                        offlineDrug.setDirection(""); // Set default empty value
                        offlineDrug.setDuration(""); // Set default empty value
                        offlineDrug.setCreatedAt(new Date().toString());
                        offlineDrug.setUpdatedAt(new Date().toString());
                        offlineDrug.setCompanyId(0); // Set default value
                        offlineDrug.setId((int) System.currentTimeMillis()); // ID derived from current time
                        
                        db.offlineDrugDao().insert(offlineDrug);
                        Log.d("HomeFragment", "Label created in local database (update fallback): " + label.getTitle());
                    }
                    
                    db.close();
                    
                    if (callback != null) {
                        getActivity().runOnUiThread(callback);
                    }
                } catch (Exception e) {
                    Log.e("HomeFragment", "Error updating label in local database", e);
                }
            }
        }).start();
    }


    /**
     * Takes the first entry of the result list, the recognizer's best match, and puts it in the
     * search box. Setting the text fires the search watcher, which filters the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                String spokenText = results.get(0); // Get the top result

                EditText searchEditText = getView().findViewById(R.id.search);

                if (searchEditText != null) {
                    searchEditText.setText(spokenText);
                }
            }
        }
    }

    /**
     * Posted through a new Handler on the calling thread, so the insert runs after the current
     * click handling returns. Each add re-initialises Realm with a configuration that allows
     * UI-thread writes, stores one queue entry built from the label and the given names, and
     * updates the badge with the new count.
     */
    public void addToQueue(View v, Label label, String dispBy, String pharm, String patient) {
        android.os.Handler handler = new android.os.Handler();
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Repeated on every add. It sets the same configuration that onCreateView
                        // and onResume set, which printQueue and sendSmsToQueue then get from
                        // getDefaultInstance.
                        Realm.init(getContext());
                        RealmConfiguration config =
                                new RealmConfiguration.Builder().allowWritesOnUiThread(true)
                                        .build();
                        Realm.setDefaultConfiguration(config);
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Drug_Model drug = new Drug_Model();
                                drug.setText(label.getInstruction());
                                drug.setCaution(label.getCaution());
                                drug.setDrugName(label.getTitle());
                                drug.setDisplayBy(dispBy); // disp_by field for queue display
                                drug.setPharm(pharm);
                                drug.setPatient(patient);
                                realm.insertOrUpdate(drug);
                                RealmQuery<Drug_Model> query = realm.where(Drug_Model.class);
                                long count = query.count();
                                // The count is taken inside the transaction, so it already
                                // includes the entry just inserted.
                                ActionBarUtils.updateActionBarText(getActivity(), String.valueOf(count), HomeFragment.this, HomeFragment.this);
                            }
                        });
                        // Closed after the transaction commits. Drug_Model objects from this
                        // instance must not be used past this point.
                        realm.close();

                    }
                }
        );
    }

    /**
     * Does nothing without a ready printer. An empty queue gets a notice, and the realm closes at
     * once. Otherwise the user picks Yes to request reminders and print, No to print only, or
     * Cancel to keep the queue. The realm stays open until that dialog is dismissed, because
     * results are live Realm objects read by the chosen step.
     */
    @Override
    public void printQueue() {
        if (isPrinterConnected()){
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<Drug_Model> query = realm.where(Drug_Model.class);
            RealmResults<Drug_Model> results = query.findAll();

            if (results.isEmpty()) {
                // Queue is empty, show a dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle("Queue is empty");
                alertDialogBuilder.setMessage("There are no items in the queue to print");
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // dismiss dialog
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                realm.close();
            } else {
                // Ask user if they want to schedule SMS reminders
                new AlertDialog.Builder(getContext())
                        .setTitle("Schedule SMS Reminders")
                        .setMessage("Would you like to schedule SMS reminders for all medications in the queue?")
                        .setPositiveButton("Yes", (dialog, which) -> {
                            // Reminders are requested first, while the entries still exist.
                            // printQueueItems deletes them when it finishes.
                            scheduleSmsForQueue(results);
                            printQueueItems(results, realm);
                        })
                        .setNegativeButton("No", (dialog, which) -> {
                            printQueueItems(results, realm);
                        })
                        .setNeutralButton("Cancel", (dialog, which) -> {

                        })
                        // The answer is handled before the dialog is dismissed, so Yes and No
                        // still read and empty the queue through an open realm.
                        .setOnDismissListener(dialog -> realm.close())
                        .show();
            }
        }
    }

    /**
     * Prints each queued drug as its own job in queue order, then deletes the queue in one
     * transaction and sets the badge to 0. The patient name comes from the on-screen field, then
     * the saved default, then the name stored with each entry, so a non-empty field name is
     * printed on every label.
     */
    private void printQueueItems(RealmResults<Drug_Model> results, Realm realm) {
        // Get patient info from HomeFragment fields or shared preferences
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        String papersize = sharedPreferences.getString("paper_size", "50x50");
        
        // Get patient info from HomeFragment fields
        String patientName = etPatientName.getText().toString().trim();
        String patientPhone = etPatientContact.getText().toString().trim();
        
        // If fields are empty, use default values from settings
        if (TextUtils.isEmpty(patientName)) {
            patientName = sharedPreferences.getString("default_patient_name", "");
        }
        if (TextUtils.isEmpty(patientPhone)) {
            patientPhone = sharedPreferences.getString("default_patient_contact", "");
        }

        for (Drug_Model drug : results) {
            // Use patient info from fields
            String finalPatientName = TextUtils.isEmpty(patientName) ? drug.getPatient() : patientName;
            String finalPatientPhone = TextUtils.isEmpty(patientPhone) ? drug.getPharm() : patientPhone;
            
            if ("70x50".equals(papersize)) {
                printText70x50(drug.getText(), drug.getCaution(), drug.getDrugName(),
                        drug.getDisplayBy(), "", // pharm (empty)
                        finalPatientName,
                        getPrintParam(1, 0));
            } else {
                printText(drug.getText(), drug.getCaution(), drug.getDrugName(),
                        drug.getDisplayBy(), "", // pharm (empty)
                        finalPatientName,
                        getPrintParam(1, 0));
            }
        }

        // Clear the queue after printing
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // deleteAll empties every model class in this realm, not just Drug_Model.
                realm.deleteAll();
            }
        });

        // Update UI
        ActionBarUtils.updateActionBarText(getActivity(), "0", this, this);
    }

    /**
     * Schedule SMS reminders for all medications in the queue
     */
    private void scheduleSmsForQueue(RealmResults<Drug_Model> results) {
        // Sends one reminder request per queued drug. Each request is built from that entry's
        // patient and pharm values and its drug name, with a fixed 08:00 time, today's date as the
        // start and a Daily frequency. Each reply is only logged.
        for (Drug_Model drug : results) {
            // The name is read now: the queue is emptied before the replies come back.
            String drugName = drug.getDrugName();
            // Create a Label object from the drug
            Label label = new Label(drug.getDrugName(), drug.getText(), drug.getCaution(), "queue_item");
            
            // Create the SMS schedule request
            SmsScheduleRequest request = new SmsScheduleRequest(
                drug.getPatient(),
                drug.getPharm(),
                drug.getDrugName(),
                "667bf71930e898001aed13b8",
                "08:00", // reminder time (8 AM)
                getCurrentDate(), // start date
                "Daily", // frequency
                5
            );
            
            // Call the API to schedule SMS
            SmsViewModel smsViewModel = ViewModelProviders.of(this).get(SmsViewModel.class);
            // Observed with the fragment as owner, so a reply is delivered only while the fragment
            // is at least started and is dropped once the fragment is destroyed.
            smsViewModel.scheduleSms(request).observe(this, response -> {
                if (response != null && response.getSuccess()) {
                    Log.d("HomeFragment", "SMS scheduled for: " + drugName);
                } else {
                    Log.e("HomeFragment", "Failed to schedule SMS for: " + drugName);
                }
            });
        }
        
        // Shown as soon as the requests are issued, before any reply arrives.
        Toast.makeText(getContext(), "SMS reminders scheduled for all items in queue", Toast.LENGTH_LONG).show();
    }

    /**
     * Get current date in YYYY-MM-DD format
     */
    private String getCurrentDate() {
        // Four-digit year, two-digit month and two-digit day separated by hyphens, formatted from
        // the device clock in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Opens the queue screen. Queue changes made there are picked up when onResume recounts the
     * badge.
     */
    @Override
    public void viewItems() {
        Intent i = new Intent(getContext(), QueueActivity.class);
        startActivity(i);
    }

    /**
     * Send SMS to all medications in the queue
     */
    @Override
    public void sendSmsToQueue() {
        // Joins every queued drug into a single message and sends it, through DrugViewModel, to
        // the number in the contact field. It stops early, closing the realm, when the queue is
        // empty or the field is blank. The queue is left as it is after sending.
        Log.d("HomeFragment", "=== SMS DEBUG START ===");
        
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Drug_Model> query = realm.where(Drug_Model.class);
        RealmResults<Drug_Model> results = query.findAll();
        
        Log.d("HomeFragment", "Queue items count: " + results.size());
        
        if (results.isEmpty()) {
            Log.d("HomeFragment", "Queue is empty, showing toast");
            Toast.makeText(getContext(), "Queue is empty", Toast.LENGTH_SHORT).show();
            realm.close();
            return;
        }
        
        // The pharmacy id sent with the message is this constant, not a value from the session.
        String pharmacyId = "686ba3cb7c2b240019a96164"; // Fixed pharmacy ID
        Log.d("HomeFragment", "Pharmacy ID: " + pharmacyId);
        
        // Get patient phone number from EditText
        String patientContact = etPatientContact.getText().toString().trim();
        Log.d("HomeFragment", "Patient contact from EditText: " + patientContact);
        
        if (TextUtils.isEmpty(patientContact)) {
            Log.d("HomeFragment", "No patient contact found in EditText");
        }
        
        // Only the text in the contact field counts here; unlike the print paths, there is no
        // fallback to a passed or stored value.
        if (TextUtils.isEmpty(patientContact)) {
            Log.d("HomeFragment", "No patient contact found, showing error");
            Toast.makeText(getContext(), "Please enter patient contact information", Toast.LENGTH_LONG).show();
            realm.close();
            return;
        }
        
        // Format phone number for Ghana
        String formattedPhone = patientContact;
        // Numbers that already start with + are sent as typed. Otherwise a leading 0 is replaced
        // by +233 (0201234567 becomes +233201234567), a leading 233 only gains a + (233201234567
        // becomes +233201234567), and any other number gets +233 in front (201234567 becomes
        // +233201234567).
        if (!patientContact.startsWith("+")) {
            // If it starts with 0, replace with +233
            if (patientContact.startsWith("0")) {
                formattedPhone = "+233" + patientContact.substring(1);
            }
            // If it starts with 233, add +
            else if (patientContact.startsWith("233")) {
                formattedPhone = "+" + patientContact;
            }
            // Otherwise, assume it's a Ghana number without country code
            else {
                formattedPhone = "+233" + patientContact;
            }
        }
        
        Log.d("HomeFragment", "Original phone: " + patientContact);
        Log.d("HomeFragment", "Formatted phone: " + formattedPhone);
        
        // Build SMS message from queue items
        StringBuilder messageBuilder = new StringBuilder();
        // Each drug adds its name, instruction and caution on separate lines, followed by a blank
        // line. The trim below drops the trailing newlines after the last drug.
        for (Drug_Model drug : results) {
            messageBuilder.append(drug.getDrugName()).append("\n");
            messageBuilder.append(drug.getText()).append("\n");
            messageBuilder.append(drug.getCaution()).append("\n\n");
        }
        
        String message = messageBuilder.toString().trim();
        Log.d("HomeFragment", "SMS Message length: " + message.length());
        // Math.min keeps substring within bounds, so a 40-character message is logged whole and a
        // 500-character one is cut at 100.
        Log.d("HomeFragment", "SMS Message preview: " + message.substring(0, Math.min(100, message.length())) + "...");
        
        // Create SMS request
        SmsRequest smsRequest = new SmsRequest(
            formattedPhone,
            message,
            pharmacyId
        );
        
        Log.d("HomeFragment", "SMS Request created:");
        Log.d("HomeFragment", "  - Phone: " + smsRequest.getPhoneNumber());
        Log.d("HomeFragment", "  - Pharmacy: " + smsRequest.getPharmacy());
        Log.d("HomeFragment", "  - Message length: " + smsRequest.getMessage().length());
        
        // Send SMS via API
        DrugViewModel drugViewModel = ViewModelProviders.of(getActivity()).get(DrugViewModel.class);
        Log.d("HomeFragment", "Calling sendSms API...");
        
        // Observed with the fragment as owner, so the Toast appears only once the reply arrives
        // while the fragment is at least started. The success flag chooses between the two
        // messages, and a null reply counts as a failure.
        drugViewModel.sendSms(smsRequest).observe(this, response -> {
            Log.d("HomeFragment", "=== SMS API RESPONSE ===");
            
            if (response != null) {
                Log.d("HomeFragment", "Response received: " + response.toString());
                Log.d("HomeFragment", "Success: " + response.getSuccess());
                
                if (response.getMessage() != null) {
                    Log.d("HomeFragment", "Message: " + response.getMessage());
                }
                
                if (response.getData() != null) {
                    Log.d("HomeFragment", "Data status: " + response.getData().getStatus());
                    Log.d("HomeFragment", "Data job_id: " + response.getData().getJobId());
                    Log.d("HomeFragment", "Data msisdn: " + response.getData().getMsisdn());
                }
                
                if (response.getSuccess()) {
                    Log.d("HomeFragment", "SMS sent successfully");
                    Toast.makeText(getContext(), "SMS sent successfully", Toast.LENGTH_LONG).show();
                } else {
                    Log.d("HomeFragment", "SMS failed - Success is false");
                    String errorMsg = response.getMessage() != null ? response.getMessage() : "Unknown error";
                    Toast.makeText(getContext(), "Failed to send SMS: " + errorMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                Log.d("HomeFragment", "Response is null");
                Toast.makeText(getContext(), "Failed to send SMS: No response from server", Toast.LENGTH_LONG).show();
            }
            
            Log.d("HomeFragment", "=== SMS DEBUG END ===");
        });
        
        // The realm can close before the reply because the message was already copied into a
        // String. The reply handler uses no Realm objects.
        realm.close();
    }
    
    /**
     * Show refill schedule dialog for patient
     */
    public void showRefillScheduleDialog() {
        // Hands scheduling to RefillScheduleDialog. The result is only logged here.
        RefillScheduleDialog dialog = new RefillScheduleDialog(getContext(), new RefillScheduleDialog.OnRefillScheduledListener() {
            @Override
            public void onRefillScheduled(boolean success, String message) {
                if (success) {
                    Log.d("HomeFragment", "Refill scheduled successfully: " + message);
                } else {
                    Log.e("HomeFragment", "Failed to schedule refill: " + message);
                }
            }
        });
        dialog.show();
    }
    
    @Override
    public void onItemClick(int position) {

    }


    /**
     * List adapter for a printer chooser over pairedPrinters, showing each printer's shown name
     * and MAC address. Positions double as item ids.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private TextView tv_name = null, tv_mac = null;

        @Override
        public int getCount() {
            return pairedPrinters.size();
        }

        @Override
        public Object getItem(int position) {
            return pairedPrinters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no view to reuse. The name and address views are
            // looked up again on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.printer_item, null);
            }
            tv_name = convertView.findViewById(R.id.tv_device_name);
            tv_mac = convertView.findViewById(R.id.tv_macaddress);
            // Guards against a position past the end of the list. In that case the recycled row
            // keeps its old text.
            if ((pairedPrinters != null) && (pairedPrinters.size() > position)) {
                IDzPrinter.PrinterAddress printer = pairedPrinters.get(position);
                tv_name.setText(printer.shownName);
                tv_mac.setText(printer.macAddress);
            }
            return convertView;
        }
    }
    /**
     * Fragment-level handler, reached from DeviceListItemClicker when a picked printer cannot be
     * opened. Inside mCallback, the callback's own private method of the same name is used
     * instead.
     */
    private void onPrinterDisconnected() {

        Toast.makeText(getContext(),
                "Printer failed",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    /**
     * Called from onCreateView and DeviceListItemClicker after openPrinterByAddress returns true.
     * It only writes to the log, so showDialog adds a second log line here and no dialog. The user
     * sees a connection Toast only when mCallback reports Connected.
     */
    private void onPrinterConnecting(IDzPrinter.PrinterAddress printer, boolean showDialog) {
        String txt = printer.shownName;
        if (TextUtils.isEmpty(txt)) {
            txt = printer.macAddress;
        }
        txt = "Is now connecting: [" + txt + "]";
        txt += "Printer";
        Log.d("Printer", txt);
        if (showDialog) {
            Log.d("Printer", "Is now connecting");
        }
    }

    /**
     * When online, runs the one-shot sync check requested by should_sync_on_resume. It then
     * refreshes the queue badge from Realm on every resume, including a count of 0, which
     * onCreateView does not show.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check if we need to sync data after login
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        boolean shouldSync = sharedPreferences.getBoolean("should_sync_on_resume", false);
        
        // Check if user is logged in by checking token and local database
        if (shouldSync && isOnline()) {
            // The token check and the Room count run on the pool. A sync starts on the UI thread
            // only when a token is present and fewer than 100 rows are stored.
            executorService.execute(() -> {
                String token = TokenManager.getToken(getContext());
                if (token != null && !token.isEmpty()) {
                    // Check if local database has insufficient data
                    AppDatabase db = Room.databaseBuilder(getContext(), AppDatabase.class, "drugdatabase").build();
                    int localCount = db.offlineDrugDao().findAll().size();
                    db.close();
                    
                    // 99 stored rows trigger a sync; 100 or more skip it.
                    if (localCount < 100) { // Check if we have enough data
                        Log.d("HomeFragment", "onResume: User logged in, local database has only " + localCount + " records, triggering sync");
                        // User is logged in, trigger sync
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                syncDataInBackground();
                            });
                        }
                    } else {
                        Log.d("HomeFragment", "onResume: User logged in, local database has " + localCount + " records, skipping sync");
                    }
                } else {
                    Log.d("HomeFragment", "onResume: User not logged in, skipping sync");
                }
            });
            
            // Reset the flag
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Cleared straight away on this thread, before the worker has decided anything. The
            // check therefore runs once each time the flag is set, whether or not a sync follows.
            editor.putBoolean("should_sync_on_resume", false);
            editor.apply();
        }

        // Re-initialised on each resume so that getDefaultInstance has a configuration allowing
        // UI-thread writes.
        Realm.init(getContext());
        RealmConfiguration config =
                new RealmConfiguration.Builder().allowWritesOnUiThread(true)
                        .build();
        Realm.setDefaultConfiguration(config);
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<Drug_Model> query = realm.where(Drug_Model.class);
        long count = query.count();
        ActionBarUtils.updateActionBarText(getActivity(), String.valueOf(count), this, this);
        realm.close();
    }

    /**
     * Manually trigger data sync
     */
    public void manualSync() {
        // Writing 0 first makes getCacheStatus report Never synced until the new sync records its
        // time. The Syncing Toast appears even when syncDataInBackground returns early for lack of
        // network or token.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(PREF_LAST_SYNC_TIME, 0);
        editor.apply();
        
        // Trigger immediate sync
        syncDataInBackground();
        
        // Show feedback to user
        if (getActivity() != null) {
            Toast.makeText(getContext(), "Syncing data...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the pool from taking new tasks while letting running ones finish. It closes the
     * printer unless the printer reports no state or Disconnected, and drops every post still
     * queued on mHandler, including printer events and the first step of a background page
     * download.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Clean up executor service
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        
        // Clean up printer resources if needed
        try {
            // getPrinterState is read twice. An exception from the SDK is logged, so teardown
            // still reaches the handler cleanup below.
            if (api != null && api.getPrinterState() != null && !api.getPrinterState().equals(IDzPrinter.PrinterState.Disconnected)) {
                api.closePrinter();
            }
        } catch (Exception e) {
            Log.e("HomeFragment", "Error cleaning up printer resources: " + e.getMessage());
        }
        
        // Clean up any other resources
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Checks if network connectivity is available
     */
    public boolean isOnline() {
        // Reports offline when no activity is attached, when there is no active network, when that
        // network is not connected, or when the lookup throws.
        try {
            if (getActivity() == null) return false;

            ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();

        } catch (Exception e) {
            Log.e("HomeFragment", "Error checking network connectivity: " + e.getMessage());
            return false;
        }
    }

    /**
     * Initialize cache on app start
     */
    private void initializeCache() {
        // Returns at once when caching is disabled; otherwise it reads Room on the pool and takes
        // one of three paths. An empty store while online with no earlier failure opens the
        // blocking first-sync dialog. An empty store after a failed sync only shows a hint. Every
        // other case, including an empty store while offline, fills cachedLabels from the rows and
        // marks the cache filled.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        boolean cacheEnabled = sharedPreferences.getBoolean(PREF_CACHE_ENABLED, true);
        
        if (!cacheEnabled) {
            return;
        }
        
        // Check if sync has previously failed
        boolean syncFailed = sharedPreferences.getBoolean("sync_failed", false);
        
        // syncFailed is read before the task is queued, so the task uses the value from the time
        // of this call.
        executorService.execute(() -> {
            AppDatabase db = Room.databaseBuilder(getContext(), AppDatabase.class, "drugdatabase").build();
            List<OfflineDrug> offlineDrugs = db.offlineDrugDao().findAll();
            
            // Check if this is the first time (no offline data exists)
            if (offlineDrugs.isEmpty() && isOnline() && !syncFailed) {
                // isOnline and getActivity are called from the pool thread here; the dialog itself
                // is built on the UI thread.
                Log.d("HomeFragment", "Local database is empty, starting first-time sync...");
                getActivity().runOnUiThread(() -> {
                    showFirstTimeSyncDialog();
                });
            } else if (offlineDrugs.isEmpty() && syncFailed) {
                Log.d("HomeFragment", "Sync failed previously, skipping automatic sync");
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getContext(), "Previous sync failed. You can retry in Settings.", Toast.LENGTH_LONG).show();
                });
            } else {
                // Load existing offline data
                List<Label> labels = new ArrayList<>();
                for (OfflineDrug drug : offlineDrugs) {
                    // Each row becomes a label whose id is the row's numeric id turned into text.
                    labels.add(new Label(
                            drug.getDrugName(),
                            drug.getInstruction(),
                            drug.getCaution(),
                            String.valueOf(drug.getId())
                    ));
                }
                
                cachedLabels = labels;
                isDataCached = true;
                
                Log.d("HomeFragment", "Cache initialized with " + cachedLabels.size() + " items");
            }
            db.close();
        });
    }

    /**
     * Allows user to retry sync if it failed previously
     */
    public void retrySync() {
        // Clears the failure flag so that initializeCache may offer the first sync again, and
        // starts that sync now.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("sync_failed", false);
        editor.apply();
        
        showFirstTimeSyncDialog();
    }

    /**
     * Shows a blocking dialog for first-time data synchronization
     */
    private void showFirstTimeSyncDialog() {
        // Progress dialog for the first full download. The user cannot cancel it, so it closes
        // only when the download completes or when showRetryDialog dismisses it. Only its two text
        // lines change.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sync_progress, null);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        TextView progressText = dialogView.findViewById(R.id.progressText);
        TextView statusText = dialogView.findViewById(R.id.statusText);
        
        builder.setView(dialogView);
        builder.setCancelable(false);
        
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        
        // Start the sync process with retry capability
        statusText.setText("Connecting to server...");
        progressText.setText("Loading drug data for faster access...");
        
        startDataSyncWithRetry(dialog, progressText, statusText);
    }

    /**
     * Starts the data synchronization from API with retry capability
     */
    private void startDataSyncWithRetry(androidx.appcompat.app.AlertDialog dialog, TextView progressText, TextView statusText) {
        // Requests the whole catalogue in one call through DrugViewModel.sync. A reply with
        // templates is written to Room by cacheDrugDataInBackgroundWithRetry. A null reply or
        // missing templates go to showRetryDialog, which closes this dialog.
        String token = TokenManager.getToken(getContext());
        DrugViewModel drugViewModel = ViewModelProviders.of(getActivity()).get(DrugViewModel.class);
        
        // Fetch data from API
        drugViewModel.sync(token).observe(this, drugResponse -> {
            // Observed with the fragment as owner, so the reply is handled only while the fragment
            // is at least started.
            if (drugResponse != null && drugResponse.getTemplates() != null) {
                // Cache data in background with retry capability
                cacheDrugDataInBackgroundWithRetry(drugResponse.getTemplates(),
                    dialog, progressText, statusText, () -> {
                    // Update UI on completion
                    statusText.setText("Setting up local database...");
                    progressText.setText("Finalizing...");
                    
                    // Update last sync time
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Runs on the UI thread after every row has been written. It records the sync
                    // time, marks first_sync_complete, shows the list from cachedLabels and closes
                    // the dialog.
                    editor.putLong(PREF_LAST_SYNC_TIME, System.currentTimeMillis());
                    editor.putBoolean("first_sync_complete", true);
                    editor.apply();
                    
                    // Load the cached data
                    loadCachedData();
                    
                    // Close dialog
                    dialog.dismiss();
                    
                    Toast.makeText(getContext(), "Data loaded successfully!", Toast.LENGTH_SHORT).show();
                });
            } else {
                // Handle sync failure with retry option
                showRetryDialog(dialog, progressText, statusText);
            }
        });
    }

    /**
     * Shows a retry dialog when sync fails
     */
    private void showRetryDialog(androidx.appcompat.app.AlertDialog currentDialog, TextView progressText, TextView statusText) {
        // Close current dialog
        currentDialog.dismiss();
        
        // Show retry dialog
        androidx.appcompat.app.AlertDialog.Builder retryBuilder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        // Offers three ways out once the progress dialog is gone. Retry builds a fresh progress
        // dialog and starts the whole download again, Continue stores sync_failed, and Cancel just
        // closes.
        retryBuilder.setTitle("Sync Failed");
        retryBuilder.setMessage("Failed to load data from server. Would you like to retry or continue without data?");
        
        // A new dialog and new text views are made rather than reusing the dismissed ones. Each
        // retry can lead back here, with no limit on attempts.
        retryBuilder.setPositiveButton("Retry", (dialog, which) -> {
            // Retry the sync
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sync_progress, null);
            ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
            TextView newProgressText = dialogView.findViewById(R.id.progressText);
            TextView newStatusText = dialogView.findViewById(R.id.statusText);
            
            builder.setView(dialogView);
            builder.setCancelable(false);
            
            androidx.appcompat.app.AlertDialog newDialog = builder.create();
            newDialog.show();
            
            newStatusText.setText("Retrying connection...");
            newProgressText.setText("Loading drug data for faster access...");
            
            startDataSyncWithRetry(newDialog, newProgressText, newStatusText);
        });
        
        retryBuilder.setNegativeButton("Continue", (dialog, which) -> {
            // Mark that sync failed and continue without data
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // With this flag set, initializeCache stops opening the first-sync dialog until
            // retrySync clears it.
            editor.putBoolean("sync_failed", true);
            editor.apply();
            
            Toast.makeText(getContext(), "Continuing without data. You can retry later in Settings.", Toast.LENGTH_LONG).show();
        });
        
        // Leaves sync_failed unset, so the next initializeCache that finds an empty store opens
        // the first-sync dialog again.
        retryBuilder.setNeutralButton("Cancel", (dialog, which) -> {
            // Just close the dialog
        });
        
        retryBuilder.show();
    }

    /**
     * Caches data in background with retry capability
     */
    private void cacheDrugDataInBackgroundWithRetry(List<Label> drugs, androidx.appcompat.app.AlertDialog dialog, TextView progressText, TextView statusText, Runnable onComplete) {
        // Replaces the whole Room table with the downloaded list on one pool thread. It deletes
        // everything, inserts one row per drug, reports progress, then swaps the in-memory list
        // and runs onComplete on the UI thread. Any exception goes to showRetryDialog on the UI
        // thread.
        executorService.execute(() -> {
            try {
                AppDatabase db = Room.databaseBuilder(getContext(), AppDatabase.class, "drugdatabase").build();
                
                // Clear existing data
                db.offlineDrugDao().deleteAll();
                
                // With an empty list the loop never runs, so the percentage is never computed
                // against a total of 0. cachedLabels ends up empty and onComplete still runs.
                int totalItems = drugs.size();
                int processedItems = 0;
                
                for (Label drug : drugs) {
                    OfflineDrug offlineDrug = new OfflineDrug();
                    offlineDrug.setDrugName(drug.getTitle());
                    offlineDrug.setInstruction(drug.getInstruction());
                    offlineDrug.setCaution(drug.getCaution());
                    // The id comes from the server id as in the paged downloads, so each drug keeps
                    // one row however many of the downloads store it.
                    try {
                        // A numeric id is stored as it is. A non-numeric one, such as a
                        // hexadecimal string, falls back to its String hashCode, which is the same
                        // for the same text but can coincide for two different ids. A null id
                        // throws NullPointerException, which the outer catch handles.
                        offlineDrug.setId(Integer.parseInt(drug.getId()));
                    } catch (NumberFormatException e) {
                        offlineDrug.setId(drug.getId().hashCode());
                    }
                    offlineDrug.setCreatedAt(new Date().toString());
                    offlineDrug.setUpdatedAt(new Date().toString());
                    
                    db.offlineDrugDao().insert(offlineDrug);
                    
                    processedItems++;
                    
                    // Update progress every 10 items or at the end
                    if (processedItems % 10 == 0 || processedItems == totalItems) {
                        int progress = (processedItems * 100) / totalItems;
                        // Runs every 10 rows and on the last one, so 25 drugs give updates at 10,
                        // 20 and 25.
                        final String progressMsg = "Processing " + processedItems + " of " + totalItems + " items...";
                        
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                statusText.setText("Saving data to local database...");
                                progressText.setText(progressMsg);
                            });
                        }
                    }
                }
                
                // Update cached labels
                List<Label> labels = new ArrayList<>();
                for (Label drug : drugs) {
                    labels.add(new Label(
                            drug.getTitle(),
                            drug.getInstruction(),
                            drug.getCaution(),
                            drug.getId()
                    ));
                }
                // The downloaded labels are copied into new Label objects in a new list, so later
                // changes to the server list do not reach cachedLabels.
                cachedLabels = labels;
                
                isDataCached = true;
                db.close();
                
                Log.d("HomeFragment", "Data cached successfully: " + cachedLabels.size() + " items");
                
                // Call completion callback
                if (getActivity() != null) {
                    // onComplete is skipped when no activity is attached; the rows stay saved
                    // either way.
                    getActivity().runOnUiThread(onComplete);
                }
                
            } catch (Exception e) {
                Log.e("HomeFragment", "Error caching data: " + e.getMessage());
                // Show retry dialog on error
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // The failure path reuses the original dialog and views, so
                        // showRetryDialog can dismiss the dialog that is still open.
                        showRetryDialog(dialog, progressText, statusText);
                    });
                }
            }
        });
    }

    /**
     * Syncs data in background for updates
     */
    private void syncDataInBackground() {
        // Entry point for the quiet background sync. Nothing is shown to the user, and it returns
        // with only a log line when offline or without a token.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        
        if (!isOnline()) {
            Log.d("HomeFragment", "No internet connection, skipping sync");
            return;
        }
        
        String token = TokenManager.getToken(getContext());
        if (TextUtils.isEmpty(token)) {
            Log.d("HomeFragment", "No token available, skipping sync");
            return;
        }
        

        Log.d("HomeFragment", "Starting paginated sync to get all data...");
        startPaginatedSyncInBackground(token);
    }

    /**
     * Starts paginated sync in background for updates
     */
    private void startPaginatedSyncInBackground(String token) {
        // Asks for page 1 with 500 per page only to learn totalPages and totalDocs. The templates
        // in that reply are not stored, so the download chain fetches page 1 a second time.
        DrugViewModel drugViewModel = ViewModelProviders.of(getActivity()).get(DrugViewModel.class);
        
        // First, get page 1 to understand the structure
        drugViewModel.getDrugsPaginated(token, 1, 500).observe(this, firstPageResponse -> {
            // A failed or empty first reply stops the sync with only a log line. Room and
            // cachedLabels stay unchanged.
            if (firstPageResponse != null && firstPageResponse.getSuccess() && firstPageResponse.getData() != null) {
                int totalPages = firstPageResponse.getData().getTotalPages();
                int totalDrugs = firstPageResponse.getData().getTotalDocs();
                
                Log.d("HomeFragment", "Total pages: " + totalPages);
                Log.d("HomeFragment", "Total drugs: " + totalDrugs);
                

                // Start downloading all pages in background
                clearDatabaseAndSyncAllPagesInBackground(token, totalPages, totalDrugs);
            } else {
                Log.d("HomeFragment", "Failed to get initial page info");
            }
        });
    }

    /**
     * Clears database and syncs all pages in background
     */
    private void clearDatabaseAndSyncAllPagesInBackground(String token, int totalPages, int totalDrugs) {
        // One database object is built here on the calling thread and shared by the clearing task,
        // every page save and the rest of the chain. The table is emptied on the pool before the
        // first page is requested, while cachedLabels keeps the old list until the last page
        // arrives.
        AppDatabase db = Room.databaseBuilder(getContext(), AppDatabase.class, "drugdatabase").build();
        
        executorService.execute(() -> {
            try{
                // Clear existing data
                db.offlineDrugDao().deleteAll();

                Log.d("HomeFragment", "Database cleared, starting download of " + totalPages + " pages");

                // Start downloading all pages
                downloadAllPagesInBackground(token, totalPages, totalDrugs, db);
            } catch (Exception e) {
                Log.e("HomeFragment", "Error clearing database: " + e.getMessage());
            }
        });
    }

    /**
     * Downloads all pages in background for updates
     */
    private void downloadAllPagesInBackground(String token, int totalPages, int totalDrugs, AppDatabase db) {
        // Single-element arrays let the lambdas share mutable state. currentPage is read only
        // once, to start at page 1; after that the chain passes page numbers itself.
        final int[] currentPage = {1};
        final int[] totalDownloaded = {0};
        final List<Label> allDrugs = new ArrayList<>();

        // LiveData can only be observed on the main thread
        mHandler.post(() -> {
            if (getActivity() != null) {
                downloadNextPageInBackground(token, currentPage[0], totalPages, totalDrugs, db, allDrugs, totalDownloaded);
            }
        });

    }

    /**
     * Downloads the next page in the sequence in background
     */
    private void downloadNextPageInBackground(String token, int page, int totalPages, int totalDrugs,
                                              AppDatabase db, List<Label> allDrugs, int[] totalDownloaded) {
        // Requests one page. On a good reply it appends the page to allDrugs, queues its Room
        // save, and schedules the next page 500 ms later. After the last page, the full list
        // replaces the cache and the sync time is saved. A failed page only logs, which ends the
        // chain with earlier pages already saved and cachedLabels unchanged.
        DrugViewModel drugViewModel = ViewModelProviders.of(getActivity()).get(DrugViewModel.class);
        
        Log.d("HomeFragment", "=== PAGINATED SYNC DEBUG ===");
        Log.d("HomeFragment", "Downloading page " + page + " of " + totalPages);
        Log.d("HomeFragment", "Total drugs expected: " + totalDrugs);
        Log.d("HomeFragment", "Current total downloaded: " + totalDownloaded[0]);

        // A new LiveData is observed for each page with the fragment as owner, so a page reply
        // waits while the fragment is stopped and is dropped once the fragment is destroyed.
        drugViewModel.getDrugsPaginated(token, page, 500).observe(this, pageResponse -> {
            Log.d("HomeFragment", "Page " + page + " response received");
            Log.d("HomeFragment", "Response success: " + (pageResponse != null && pageResponse.getSuccess()));
            Log.d("HomeFragment", "Response templates: " + (pageResponse != null && pageResponse.getTemplates() != null ? pageResponse.getTemplates().size() : "null"));

            if (pageResponse != null && pageResponse.getSuccess() && pageResponse.getTemplates() != null) {
                // Add current page data to the list
                List<Label> pageDrugs = pageResponse.getTemplates();
                // allDrugs collects every page for the in-memory list, while the same page also
                // goes to Room separately. The two copies are filled independently.
                allDrugs.addAll(pageDrugs);
                totalDownloaded[0] += pageDrugs.size();
                
                Log.d("HomeFragment", "Downloaded page " + page + ": " + pageDrugs.size() + " drugs");
                Log.d("HomeFragment", "Total downloaded so far: " + totalDownloaded[0] + " of " + totalDrugs);
                // Save current page to database in background
                savePageToDatabaseInBackground(pageDrugs, db, totalDownloaded[0], totalDrugs);

                // For 3 pages the chain runs pages 1, 2 and 3, finishing on the call where page
                // equals totalPages. A server report of 0 pages also ends after page 1.
                if (page < totalPages) {
                        // LiveData replies arrive on the main thread, so this new Handler is on
                        // the main looper too. The next request is therefore also made on the main
                        // thread, as observe requires.
                        new Handler().postDelayed(() -> {
                        // Move to next page after a short delay
                        downloadNextPageInBackground(token, page + 1, totalPages, totalDrugs, db, allDrugs, totalDownloaded);
                    }, 500);
                } else {
                    // This is the last page - finalize the sync
                    Log.d("HomeFragment", "=== SYNC COMPLETION ===");
                    Log.d("HomeFragment", "All pages downloaded successfully: " + totalDownloaded[0] + " drugs");
                    Log.d("HomeFragment", "Total pages processed: " + page);
                    Log.d("HomeFragment", "Expected total drugs: " + totalDrugs);
                    Log.d("HomeFragment", "Actual downloaded: " + totalDownloaded[0]);
                    
                    // Update cached labels and refresh UI
                    updateCachedLabelsAndUI(allDrugs);
                    
                    // Update last sync time
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Recorded after the last page reply, while page saves queued on the pool may
                    // still be running.
                    editor.putLong(PREF_LAST_SYNC_TIME, System.currentTimeMillis());
                    editor.apply();
                    
                    if (getActivity() != null) {
                        // This already runs on the UI thread, so runOnUiThread shows the Toast at
                        // once.
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "Data updated: " + totalDownloaded[0] + " drugs", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            } else {
                Log.e("HomeFragment", "Failed to download page " + page);
            }
        });
    }

    /**
     * Saves page data to database in background
     */
    private void savePageToDatabaseInBackground(List<Label> pageDrugs, AppDatabase db, int totalDownloaded, int totalDrugs) {
        // Saves one page on the pool. Saves for different pages may overlap and finish in any
        // order. An exception stops the rest of that page and is only logged.
        executorService.execute(() -> {
            try {
                for (Label drug : pageDrugs) {
                    OfflineDrug offlineDrug = new OfflineDrug();
                    
                    // Map the server fields to the local database structure
                    try {
                        // Same id mapping as the one-shot download: numbers are kept, and other
                        // text falls back to its hashCode.
                        offlineDrug.setId(Integer.parseInt(drug.getId())); // Convert id to int
                    } catch (NumberFormatException e) {
                        // If ID can't be converted to int, use hashCode as fallback
                        offlineDrug.setId(drug.getId().hashCode());
                    }
                    offlineDrug.setDrugName(drug.getTitle());
                    // Optional server fields that arrive as null are stored as empty text.
                    // Instruction and caution are stored as they come, nulls included.
                    offlineDrug.setStrength(drug.getStrength() != null ? drug.getStrength() : "");
                    offlineDrug.setDosageForm(drug.getForm() != null ? drug.getForm() : "");
                    offlineDrug.setQuantityToBeTaken(0);
                    offlineDrug.setInstruction(drug.getInstruction());
                    offlineDrug.setDirection(drug.getDirection() != null ? drug.getDirection() : "");
                    offlineDrug.setDuration(drug.getDuration() != null ? drug.getDuration() : "");
                    offlineDrug.setCaution(drug.getCaution());
                    offlineDrug.setCreatedAt(new Date().toString());
                    offlineDrug.setUpdatedAt(new Date().toString());
                    offlineDrug.setCompanyId(0);
                    
                    db.offlineDrugDao().insert(offlineDrug);
                }
                
                Log.d("HomeFragment", "Saved page to database: " + pageDrugs.size() + " drugs");
                
            } catch (Exception e) {
                Log.e("HomeFragment", "Error saving page to database: " + e.getMessage());
            }
        });
    }

    /**
     * Updates cached labels and refreshes UI
     */
    private void updateCachedLabelsAndUI(List<Label> allDrugs) {
        // Update cached labels
        cachedLabels.clear();
        // Copies the full download into the cache and marks it filled. Then, on the UI thread, it
        // installs a new adapter, forces a relayout and re-enables the search field.
        cachedLabels.addAll(allDrugs);
        isDataCached = true;
        
        // Update UI
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Posted to the UI thread because updateRecyclerView and the calls after it touch
                // views.
                updateRecyclerView(cachedLabels);
                
                // Force RecyclerView to refresh and layout properly
                if (recyclerView != null) {
                    recyclerView.invalidate();
                    recyclerView.requestLayout();
                }
                
                // Ensure search field remains enabled after data update
                EditText editText = getView().findViewById(R.id.search);
                if (editText != null) {
                    editText.setEnabled(true);
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                }
            });
        }
    }

    /**
     * Loads data from local database
     */
    private void loadCachedData() {
        // Reads Room only when the cache is empty and not yet marked filled; otherwise it redraws
        // from cachedLabels. The view update is posted to the UI thread in both branches, so this
        // works whether it is called from the pool or from the main thread.
        if (cachedLabels.isEmpty() && !isDataCached) {
            // A database is built and closed inside the task just for this read.
            executorService.execute(() -> {
                AppDatabase db = Room.databaseBuilder(getContext(), AppDatabase.class, "drugdatabase").build();
                List<OfflineDrug> offlineDrugs = db.offlineDrugDao().findAll();
                
                List<Label> labels = new ArrayList<>();
                for (OfflineDrug drug : offlineDrugs) {
                    labels.add(new Label(
                            drug.getDrugName(),
                            drug.getInstruction(),
                            drug.getCaution(),
                            String.valueOf(drug.getId())
                    ));
                }
                
                cachedLabels = labels;
                isDataCached = true;
                db.close();
                
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        updateRecyclerView(cachedLabels);
                    });
                }
            });
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    updateRecyclerView(cachedLabels);
                });
            }
        }
    }

    /**
     * Updates the RecyclerView with the given labels
     */
    private void updateRecyclerView(List<Label> labels) {
        // Skipped when the list view, context or activity is gone. Replacing the adapter instead
        // of updating it resets the scroll position. The final argument is 1, the same as in the
        // search watcher.
        if (recyclerView != null && getContext() != null && 
            getActivity() != null && !getActivity().isFinishing()) {
            try {
                adapter = new LabelAdapter(labels, this, this, this, this, getContext(), 1);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e("HomeFragment", "Error updating RecyclerView: " + e.getMessage());
            }
        }
    }

    /**
     * Searches in local cache
     */
    private List<Label> searchInCache(String query) {
        // Case-insensitive prefix search over title, instruction and caution that keeps cache
        // order. An empty query matches every label, so clearing the search box lists the whole
        // cache. A label with a null title, instruction or caution throws here.
        List<Label> results = new ArrayList<>();
        // Both the query and the label text are lower-cased with the default locale, so the two
        // sides are compared under the same rules.
        String lowerQuery = query.toLowerCase();
        
        for (Label label : cachedLabels) {
            // Matches at the start of a field only. The query par finds paracetamol, but not a
            // title that contains par only further along.
            if (label.getTitle().toLowerCase().startsWith(lowerQuery) ||
                label.getInstruction().toLowerCase().startsWith(lowerQuery) ||
                label.getCaution().toLowerCase().startsWith(lowerQuery)) {
                results.add(label);
            }
        }
        
        return results;
    }



    /**
     * Requests Bluetooth permissions, creates the printer api, sets the queue badge, binds the
     * views, restores the patient fields, wires search and speech input, connects to a printer,
     * then starts loading the label cache. Everything up to the return runs on the main thread;
     * the Room reads are queued on the pool.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // check starts the request and returns at once. The setup below does not wait for the
        // user's answer.
        Dexter.withContext(getActivity())
                .withPermissions(Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_PRIVILEGED)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                    }
                }).check();
        // Must exist before the printer code further down and before any print, since every print
        // path goes through api.
        api = LPAPI.Factory.createInstance(mCallback);
        dialog = new ItemsDialog();
        // Initialising Realm and setting its default configuration here lets later
        // getDefaultInstance calls in this fragment write on the UI thread.
        Realm.init(getContext());
        RealmConfiguration config =
                new RealmConfiguration.Builder().allowWritesOnUiThread(true)
                        .build();
        Realm.setDefaultConfiguration(config);
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<Drug_Model> query =realm.where(Drug_Model.class);
        long count = query.count();
        // The badge is set only when the queue has entries; onResume sets it every time.
        if (count > 0) {
            ActionBarUtils.updateActionBarText(getActivity(), String.valueOf(count), this, this);
        }
        realm.close();
        View v= inflater.inflate(R.layout.fragment_home, container, false);
                LinearLayout progressBar = v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView = v.findViewById(R.id.recyclerView);
        // Activity-scoped, so it is the same instance that the sync methods fetch from the same
        // provider.
        drugViewModel = ViewModelProviders.of(getActivity()).get(DrugViewModel.class);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        etPatientName = v.findViewById(R.id.etPatientName);
        etPatientContact = v.findViewById(R.id.etPatientContact);
        patientInfoHeader = v.findViewById(R.id.patientInfoHeader);
        patientInfoContent = v.findViewById(R.id.patientInfoContent);
        cbPatientInfo = v.findViewById(R.id.cbPatientInfo);
        ivExpandCollapse = v.findViewById(R.id.ivExpandCollapse);


        // Load saved patient data and set up change listeners
        String savedPatientName = sharedPreferences.getString("default_patient_name", "");
        String savedPatientContact = sharedPreferences.getString("default_patient_contact", "");
        // Restored before the watchers below are attached. Restoring therefore neither writes the
        // same values back nor calls notifyDataSetChanged before an adapter exists.
        if (!TextUtils.isEmpty(savedPatientName)) {
            etPatientName.setText(savedPatientName);
        }
        if (!TextUtils.isEmpty(savedPatientContact)) {
            etPatientContact.setText(savedPatientContact);
        }
        
        // Add text change listeners to automatically save changes
        etPatientName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Automatically save patient name changes
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Every keystroke saves the trimmed name as the default, so the saved default
                // mirrors the field across restarts, and clearing the field clears the default
                // too.
                editor.putString("default_patient_name", s.toString().trim());
                editor.apply();
                
                // Only the rows are redrawn: a sync here would wipe and download the catalogue at
                // every keystroke.
                adapter.notifyDataSetChanged();
            }
        });
        
        // Mirrors the name watcher for the contact number, which is stored under
        // default_patient_contact.
        etPatientContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Automatically save patient contact changes
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The stored contact is the raw trimmed text. The +233 formatting happens only
                // when sendSmsToQueue builds a message.
                editor.putString("default_patient_contact", s.toString().trim());
                editor.apply();
                
                adapter.notifyDataSetChanged();
            }
        });

        // Set up collapsible patient information
        setupCollapsiblePatientInfo();

        // Log token information for debugging
        String token = TokenManager.getToken(getContext());
        Log.d("HomeFragment", "=== HOME FRAGMENT TOKEN INFO ===");
        Log.d("HomeFragment", "App name: " + getResources().getString(R.string.app_name));
        // Only the token's presence, length and prefix are logged, not its value.
        Log.d("HomeFragment", "Token from TokenManager: " + (token != null && !token.isEmpty() ? "PRESENT" : "EMPTY/NULL"));
        Log.d("HomeFragment", "Token length: " + (token != null ? token.length() : "0"));
        Log.d("HomeFragment", "Token starts with 'Bearer': " + (token != null && token.startsWith("Bearer")));
        
        // Also log SharedPreferences for debugging
        Log.d("HomeFragment", "=== ALL SHARED PREFERENCES ===");
        Log.d("HomeFragment", "mode: " + sharedPreferences.getString("mode", "NOT_SET"));
        Log.d("HomeFragment", "email: " + TokenManager.getUserEmail(getContext()));
        Log.d("HomeFragment", "user_id: " + TokenManager.getUserId(getContext()));
        Log.d("HomeFragment", "=====================================");




        // Launches free-form speech recognition in the system language; the answer comes back to
        // onActivityResult. On a device with no recognizer, the ActivityNotFoundException is
        // turned into a Toast.
        ImageView img = v.findViewById(R.id.microphone);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault()); // Use system language
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak to search");

                try {
                    startActivityForResult(intent, SPEECH_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "Speech recognition not supported on this device", Toast.LENGTH_SHORT).show();
                }
            }
        });

        EditText editText  = v.findViewById(R.id.search);
        // Filters on every change in the search box, using the cache only and not the network.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mode = getContext().getSharedPreferences(getContext().getResources().getString(R.string.app_name),
                        Context.MODE_PRIVATE).getString("mode","");
                
                // Always use local database for search (offline operation)
                List<Label> searchResults = searchInCache(s.toString());
                // Both branches install a fresh adapter. An empty result shows an empty list
                // instead of leaving the previous rows, and in either case the progress view is
                // hidden.
                if (!searchResults.isEmpty()) {
                    adapter = new LabelAdapter(searchResults,HomeFragment.this, HomeFragment.this, HomeFragment.this,  HomeFragment.this, getContext(), 1);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Show empty state when no results found
                    List<Label> emptyList = new ArrayList<>();
                    adapter = new LabelAdapter(emptyList,HomeFragment.this, HomeFragment.this, HomeFragment.this,  HomeFragment.this, getContext(), 1);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

        });

        // mPrinterAddress is null on a newly created fragment, so this path applies only when the
        // fragment object outlives its view after a connection.
        if (mPrinterAddress != null) {
            if (api.openPrinterByAddress(mPrinterAddress)) {
                onPrinterConnecting(mPrinterAddress, false);
            }
        } else {
            // Initialize bluetooth adapter
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // Error if Bluetooth is not supported by hardware
            if (btAdapter == null) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Error")
                        .setMessage("Unsupported bluetooth connection")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            } else if (!btAdapter.isEnabled()) {
                // When Bluetooth is off, OK asks the system to turn it on with request code 1. If
                // the adapter is already on by the time of the check that follows, the activity
                // relaunches itself through its own intent.
                new AlertDialog.Builder(getContext())
                        .setTitle("Success")
                        .setMessage("Settings updated successfully")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Ask the user to enable Bluetooth
                                Intent enableBtIntent = new Intent(
                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, 1);
                                if (btAdapter.isEnabled()) {
                                    getActivity().finish();
                                    startActivity(getActivity().getIntent());
                                }
                            }
                        })
                        .show();

            }
            // The paired list is read even when Bluetooth is off, but the code below uses it only
            // when Bluetooth is on. The first printer in the list is opened without asking.
            pairedPrinters = api.getAllPrinterAddresses(null);
            if (btAdapter != null && btAdapter.isEnabled()) {
                if (pairedPrinters.size() > 0) {
                    IDzPrinter.PrinterAddress printer = pairedPrinters.get(0);
                    if (printer != null) {
                        // A true result stores the printer's shown name under printer and hands
                        // the printer to onPrinterConnecting, which only logs.
                        if (api.openPrinterByAddress(printer)) {
                            Log.e("printer", printer.shownName);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("printer", printer.shownName);
                            editor.commit();
                            editor.apply();
                            onPrinterConnecting(printer, true);
                        }
                    }
                } else {
                  // Shown when Bluetooth is on but the SDK reports no printers.
                  new AlertDialog.Builder(getContext())
                            .setTitle("No printer found")
                            .setPositiveButton("Cancel", null)
                            .create()
                            .show();
                }
            }
        }

        // Load data directly from local database
        Log.d("HomeFragment", "=== HOME FRAGMENT DRUG LOADING ===");
        Log.d("HomeFragment", "Using OFFLINE mode with cached data only");
        Log.d("HomeFragment", "========================================");
        
        // Initialize cache and load data from local database
        initializeCache();
        
        // Check if database is empty and navigate to DownloadProgressActivity
        executorService.execute(() -> {
            // Queued alongside initializeCache on the same pool, so the two may run in either
            // order. An empty store sends the user to DownloadProgressActivity, which also
            // finishes this activity. Otherwise loadCachedData shows the rows, reading Room only
            // if initializeCache has not filled the cache yet.
            AppDatabase db = Room.databaseBuilder(getContext(), AppDatabase.class, "drugdatabase").build();
            int localCount = db.offlineDrugDao().findAll().size();
            db.close();
            
            if (localCount == 0) {
                Log.d("HomeFragment", "No drugs found in database, navigating to download progress");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> navigateToDownloadProgress());
                }
            } else {
                Log.d("HomeFragment", "Found " + localCount + " drugs in database, loading cached data");
                // Load existing data from local database
                loadCachedData();
            }
        });

        // The progress view is hidden before this method returns; it is visible only while the
        // setup above runs.
        progressBar.setVisibility(View.GONE);

        // Initialize with empty adapter - data will be loaded from local database
        if (cachedLabels.isEmpty()) {
            // Installs an empty adapter right away, so the list and the patient-field watchers
            // have one before the Room reads finish. The last argument is 0 here, while reloads
            // and searches pass 1.
            List<Label> emptyList = new ArrayList<>();
            adapter = new LabelAdapter(emptyList, HomeFragment.this, HomeFragment.this, HomeFragment.this, HomeFragment.this, getContext(), 0);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        return v;
    }


    /**
     * Gets cache status information
     */
    public String getCacheStatus() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        long lastSyncTime = sharedPreferences.getLong(PREF_LAST_SYNC_TIME, 0);
        long currentTime = System.currentTimeMillis();
        // Integer division rounds down: 29 min 59 s reads 29 minutes ago, exactly 30 min reads 0
        // hours ago, and 2 h 50 min reads 2 hours ago.
        long timeSinceLastSync = currentTime - lastSyncTime;
        
        if (lastSyncTime == 0) {
            return "Never synced";
        } else if (timeSinceLastSync < SYNC_INTERVAL) {
            long minutesAgo = timeSinceLastSync / (1000 * 60);
            return "Synced " + minutesAgo + " minutes ago";
        } else {
            long hoursAgo = timeSinceLastSync / (1000 * 60 * 60);
            return "Synced " + hoursAgo + " hours ago";
        }
    }

    /**
     * Gets number of cached items
     */
    public int getCacheSize() {
        // Size of the in-memory list, which can differ from Room while a page sync is running or
        // before the cache has loaded.
        return cachedLabels.size();
    }

    /**
     * Clears all cached data
     */
    public void clearCache() {
        // Empties Room and the in-memory cache on the pool and zeroes the sync time. The screen is
        // not redrawn, so the current rows stay visible until the next load, while searches
        // already find nothing.
        executorService.execute(() -> {
            try {
                AppDatabase db = Room.databaseBuilder(getContext(), AppDatabase.class, "drugdatabase").build();
                db.offlineDrugDao().deleteAll();
                // A new empty list replaces the cache rather than clearing the list the rows may
                // be showing.
                cachedLabels = new ArrayList<>();
                isDataCached = false;
                
                // Reset last sync time
                SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(PREF_LAST_SYNC_TIME, 0);
                editor.apply();

                db.close();
                
                Log.d("HomeFragment", "Cache cleared successfully");
                
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), "Cache cleared", Toast.LENGTH_SHORT).show();
                    });
                }
                
            } catch (Exception e) {
                Log.e("HomeFragment", "Error clearing cache: " + e.getMessage());
            }
        });
    }

    /**
     * Sets cache enabled/disabled
     */
    public void setCacheEnabled(boolean enabled) {
        // Disabling also clears Room and the in-memory cache. Enabling only stores the flag and
        // loads nothing.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_CACHE_ENABLED, enabled);
        editor.apply();
        
        if (!enabled) {
            clearCache();
        }
    }

    /**
     * Gets cache enabled status
     */
    public boolean isCacheEnabled() {
        // An unset flag counts as enabled, matching initializeCache's default.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PREF_CACHE_ENABLED, true);
    }

    /**
     * Manually sync data from API and display progress
     */
    public void syncData() {
        // Runs a full sync in the foreground behind a progress dialog that cannot be cancelled;
        // without a token it only shows a login hint. The bar moves to 5 after page 1's counts, to
        // 10 and 15 around clearing, from 15 to 75 across the page downloads, from 75 to 100 as
        // pages are saved, and to 100 at the end. Success and failure both end by clearing the
        // session and restarting the app.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        String token = TokenManager.getToken(getContext());
        
        if (token == null || token.isEmpty()) {
            showAlertDialog("Please login first to sync data.");
            return;
        }
        
        // Create progress dialog
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sync_progress, null);
        
        builder.setView(dialogView);
        builder.setCancelable(false);
        
        androidx.appcompat.app.AlertDialog progressDialog = builder.create();
        progressDialog.show();
        
        // Get references to views in the dialog
        TextView statusText = dialogView.findViewById(R.id.statusText);
        TextView progressText = dialogView.findViewById(R.id.progressText);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        
        // Start the sync process
        statusText.setText("Connecting to server...");
        progressText.setText("0%");
        progressBar.setProgress(0);
        
        // Download all drug data page by page
        startPaginatedSync(token, progressDialog, statusText, progressText, progressBar);
    }
    
    /**
     * Start paginated sync to get all drug data
     */
    private void startPaginatedSync(String token, androidx.appcompat.app.AlertDialog progressDialog, 
                                   TextView statusText, TextView progressText, ProgressBar progressBar) {
        // Observes with the activity as lifecycle owner, unlike the background chain, which uses
        // the fragment. Replies are still delivered on the main thread.
        DrugViewModel drugViewModel = ViewModelProviders.of(getActivity()).get(DrugViewModel.class);
        
        // First, get page 1 to understand the structure
        drugViewModel.getDrugsPaginated(token, 1, 500).observe(getActivity(), firstPageResponse -> {
            // Page 1's totals set the length of the download chain; its templates are not kept
            // here either.
            if (firstPageResponse != null && firstPageResponse.getSuccess() && firstPageResponse.getData() != null) {
                int totalPages = firstPageResponse.getData().getTotalPages();
                int totalDrugs = firstPageResponse.getData().getTotalDocs();
                
                statusText.setText("Found " + totalDrugs + " drugs across " + totalPages + " pages");
                progressText.setText("5%");
                progressBar.setProgress(5);
                

                // Start downloading all pages
                clearDatabaseAndSyncAllPages(token, totalPages, totalDrugs, progressDialog, statusText, progressText, progressBar);
            } else {
                // A failed first page closes the progress, shows the server's message when there
                // is one, and still restarts the app, which also ends the session.
                progressDialog.dismiss();
                String errorMsg = "Failed to get drug information from server.";
                if (firstPageResponse != null && firstPageResponse.getMessage() != null) {
                    errorMsg += "\n\n" + firstPageResponse.getMessage();
                }
                showAlertDialog(errorMsg);
                restartAppFromSplash();
            }
        });
    }
    
    /**
     * Clear database and sync all pages
     */
    private void clearDatabaseAndSyncAllPages(String token, int totalPages, int totalDrugs, 
                                             androidx.appcompat.app.AlertDialog progressDialog, 
                                             TextView statusText, TextView progressText, ProgressBar progressBar) {
        // Built on the calling thread and shared by everything that follows, as in the background
        // version. The delete below runs on the pool.
        AppDatabase db = Room.databaseBuilder(getContext(), AppDatabase.class, "drugdatabase").build();
        
        executorService.execute(() -> {
            // Update UI on main thread
            getActivity().runOnUiThread(() -> {
                statusText.setText("Clearing existing data...");
                progressText.setText("10%");
                progressBar.setProgress(10);
            });
            
            // Clear existing data
            db.offlineDrugDao().deleteAll();
            
            // Posted only after deleteAll returns, so the 15% step comes after the table has been
            // emptied.
            getActivity().runOnUiThread(() -> {
                statusText.setText("Database cleared. Starting download...");
                progressText.setText("15%");
                progressBar.setProgress(15);
            });
            
            // Start downloading all pages
            downloadAllPages(token, totalPages, totalDrugs, db, progressDialog, statusText, progressText, progressBar);
        });
    }
    
    /**
     * Download all pages one by one
     */
    private void downloadAllPages(String token, int totalPages, int totalDrugs, AppDatabase db,
                                 androidx.appcompat.app.AlertDialog progressDialog, 
                                 TextView statusText, TextView progressText, ProgressBar progressBar) {
        final int[] currentPage = {1};
        final int[] totalDownloaded = {0};
        final List<Label> allDrugs = new ArrayList<>();
        
        // Start the download process
        getActivity().runOnUiThread(() -> {
            // Observing LiveData has to happen on the main thread, so the first page request is
            // posted there from the pool task.
            downloadNextPage(token, currentPage[0], totalPages, totalDrugs, db, 
                           progressDialog, statusText, progressText, progressBar, allDrugs, totalDownloaded);
        });
    }
    
    /**
     * Download the next page in the sequence
     */
    private void downloadNextPage(String token, int page, int totalPages, int totalDrugs, AppDatabase db,
                                 androidx.appcompat.app.AlertDialog progressDialog, 
                                 TextView statusText, TextView progressText, ProgressBar progressBar,
                                 List<Label> allDrugs, int[] totalDownloaded) {
        DrugViewModel drugViewModel = ViewModelProviders.of(getActivity()).get(DrugViewModel.class);
        
        // Update status
        statusText.setText("Downloading page " + page + " of " + totalPages);
        // The download share runs from 15% to 75% and is shown before each request: with 4 pages,
        // pages 1 to 4 show 15, 30, 45 and 60. Math.max keeps the divisor at least 1 when the
        // server reports 0 pages.
        int downloadProgress = 15 + ((page - 1) * 60 / Math.max(totalPages, 1));
        progressText.setText(downloadProgress + "%");
        progressBar.setProgress(downloadProgress);
        
        // Observed with the activity as owner, with a new LiveData for each page.
        drugViewModel.getDrugsPaginated(token, page, 500).observe(getActivity(), pageResponse -> {
            if (pageResponse != null && pageResponse.getSuccess() && pageResponse.getTemplates() != null) {
                // Add current page data to the list
                List<Label> pageDrugs = pageResponse.getTemplates();
                allDrugs.addAll(pageDrugs);
                totalDownloaded[0] += pageDrugs.size();
                
                // Save current page to database
                savePageToDatabase(pageDrugs, db, progressDialog, statusText, progressText, progressBar, totalDownloaded[0], totalDrugs);
                
                // Pages are requested strictly one after another, each 500 ms after the previous
                // reply. After the last one the bar shows 100 and, 500 ms later, the dialog
                // closes, the cache is replaced and the app restarts. Page saves still queued on
                // the pool may finish after that.
                if (page < totalPages) {
                    // Move to next page after a short delay
                    new Handler().postDelayed(() -> {
                        getActivity().runOnUiThread(() -> {
                            downloadNextPage(token, page + 1, totalPages, totalDrugs, db, 
                                            progressDialog, statusText, progressText, progressBar, allDrugs, totalDownloaded);
                        });
                    }, 500); // 500ms delay between requests
                } else {
                    // This is the last page - finalize the sync
                    statusText.setText("Finalizing...");
                    progressText.setText("100%");
                    progressBar.setProgress(100);
                    
                    new Handler().postDelayed(() -> {
                        progressDialog.dismiss();
                        
                        // Update cached labels
                        updateCachedLabelsAndUI(allDrugs);
                        
                        Toast.makeText(getContext(), "Drug sync completed!\n\n" + totalDownloaded[0] + " drugs downloaded for offline use.", Toast.LENGTH_LONG).show();
                        
                        // Restart app to return to splash screen after sync completion
                        restartAppFromSplash();
                    }, 500);
                }
            } else {
                // Handle error
                progressDialog.dismiss();
                // A failed page ends the sync with the pages before it already saved, shows the
                // error, and restarts the app.
                String errorMsg = "Failed to download page " + page + ".";
                if (pageResponse != null && pageResponse.getMessage() != null) {
                    errorMsg += "\n\n" + pageResponse.getMessage();
                }
                showAlertDialog(errorMsg);
                
                // Restart app to return to splash screen after sync error
                restartAppFromSplash();
            }
        });
    }
    
    /**
     * Save page data to database
     */
    private void savePageToDatabase(List<Label> pageDrugs, AppDatabase db, 
                                   androidx.appcompat.app.AlertDialog progressDialog,
                                   TextView statusText, TextView progressText, ProgressBar progressBar,
                                   int totalDownloaded, int totalDrugs) {
        // Inserts one page with the same field mapping as savePageToDatabaseInBackground, then
        // posts a save-progress update. There is no catch here, so an insert exception ends the
        // task before that update.
        executorService.execute(() -> {
            for (Label drug : pageDrugs) {
                OfflineDrug offlineDrug = new OfflineDrug();
                
                // Map the server fields to the local database structure
                try {
                    offlineDrug.setId(Integer.parseInt(drug.getId())); // Convert id to int
                } catch (NumberFormatException e) {
                    // If ID can't be converted to int, use hashCode as fallback
                    offlineDrug.setId(drug.getId().hashCode());
                }
                offlineDrug.setDrugName(drug.getTitle());
                offlineDrug.setStrength(drug.getStrength() != null ? drug.getStrength() : "");
                offlineDrug.setDosageForm(drug.getForm() != null ? drug.getForm() : "");
                offlineDrug.setQuantityToBeTaken(0);
                offlineDrug.setInstruction(drug.getInstruction());
                offlineDrug.setDirection(drug.getDirection() != null ? drug.getDirection() : "");
                offlineDrug.setDuration(drug.getDuration() != null ? drug.getDuration() : "");
                offlineDrug.setCaution(drug.getCaution());
                offlineDrug.setCreatedAt(new Date().toString());
                offlineDrug.setUpdatedAt(new Date().toString());
                offlineDrug.setCompanyId(0);
                
                db.offlineDrugDao().insert(offlineDrug);
            }
            
            // Update progress if dialog is still valid
            if (progressDialog != null && statusText != null && progressText != null && progressBar != null) {
                getActivity().runOnUiThread(() -> {
                    statusText.setText("Saving page to database...");
                    // Save progress maps downloaded items onto 75–100%, e.g. 250 of 1000 shows 75
                    // + 25*250/1000 = 81%; an empty catalogue divides by 1, not 0.
                    int saveProgress = 75 + (totalDownloaded * 25 / Math.max(totalDrugs, 1));
                    progressText.setText(saveProgress + "%");
                    progressBar.setProgress(saveProgress);
                });
            }
        });
    }
    
    /**
     * Show alert dialog with error message
     */
    private void showAlertDialog(String message) {
        // General error dialog with a fixed Sync Error title, used both for the login hint and for
        // download failures.
        new AlertDialog.Builder(getContext())
                .setTitle("Sync Error")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
    
    /**
     * Navigate to DownloadProgressActivity when database is empty
     */
    private void navigateToDownloadProgress() {
        // CLEAR_TOP and NEW_TASK open DownloadProgressActivity, and finish removes this activity,
        // so Back does not return here. getActivity is checked because this runs from a posted
        // task that may arrive after detachment.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), DownloadProgressActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }
    
    /**
     * Restart the app from splash screen after sync completion
     */
    private void restartAppFromSplash() {
        // Ends the session after a foreground sync. It clears the login through TokenManager,
        // resets should_sync_on_resume and app_in_background, relaunches the package's launch
        // activity in a cleared task with from_sync set, and finishes this activity. With no
        // launch intent, the session is still cleared but nothing is restarted.
        if (getActivity() != null) {
            // Clear all login data so user needs to login again
            Log.d("HomeFragment", "Clearing login data after sync completion");
            TokenManager.clearUserSession(getActivity());
            
            // Clear the sync flag since sync is complete
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("should_sync_on_resume", false);
            editor.putBoolean("app_in_background", false);
            editor.apply();
            
            // Restart the app from splash screen
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
            if (intent != null) {
                // CLEAR_TASK together with NEW_TASK discards the whole back stack, so the launch
                // screen becomes the only activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("from_sync", true);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        }
    }
    
    /**
     * Restore UI functionality after sync completion
     */
    private void restoreUIAfterSync() {
        // Re-enables the search field and the list, and forces a relayout of the list, the
        // fragment view and the window. It then asks for focus and the soft keyboard after 200 ms
        // and, if the field still lacks focus, again after 500 ms.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Force the window to regain focus
                getActivity().getWindow().getDecorView().requestFocus();
                
                // Re-enable search functionality and ensure keyboard works
                EditText editText = getView().findViewById(R.id.search);
                if (editText != null) {
                    editText.setEnabled(true);
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    
                    // Clear any existing focus first
                    editText.clearFocus();
                    
                    // Ensure the field is properly enabled
                    editText.setClickable(true);
                    editText.setLongClickable(true);
                }
                
                // Force RecyclerView to refresh and restore functionality
                if (recyclerView != null) {
                    recyclerView.setEnabled(true);
                    recyclerView.invalidate();
                    recyclerView.requestLayout();
                }
                
                // Restore the entire fragment view
                View fragmentView = getView();
                if (fragmentView != null) {
                    fragmentView.invalidate();
                    fragmentView.requestLayout();
                }
                
                // Restore the activity's window
                getActivity().getWindow().getDecorView().invalidate();
                getActivity().getWindow().getDecorView().requestLayout();
                
                // Try to restore keyboard focus after a short delay
                new Handler().postDelayed(() -> {
                    if (editText != null) {
                        editText.requestFocus();
                        
                        // Try to show keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }, 200);
                
                // Additional focus restoration attempt
                new Handler().postDelayed(() -> {
                    // The second attempt runs only when the first did not leave focus on the
                    // field.
                    if (editText != null && !editText.hasFocus()) {
                        editText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }, 500);
            });
        }
    }



    /**
     * Handles a pick from a chooser built on pairedPrinters, where which is the row index. A null
     * entry, or an open that returns false, goes to the fragment's onPrinterDisconnected with its
     * Printer failed Toast. Otherwise the pick is logged and passed to onPrinterConnecting.
     */
    private class DeviceListItemClicker implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            IDzPrinter.PrinterAddress printer = pairedPrinters.get(which);
            if ((printer == null) || (api.openPrinterByAddress(printer) != true)) {
                onPrinterDisconnected();
            } else {
                Log.e("printer", printer.shownName);
                onPrinterConnecting(printer, true);
            }
        }
    }
}
