/*
 * Shows progress while the local offline drug table is replaced with the full drug list from the
 * server. startDownload fetches page one to learn the page and item counts. A background task then
 * keeps the old rows and empties the table, and downloadNextPage chains one request per page of
 * 500. Each page is saved on the executor before the next one is requested. Cancel, onDestroy or a
 * failed page ends the chain and puts the old rows back, while finishing the last page closes the
 * database. After the cancel button, completion or an error, the screen shows a status and returns
 * to MainActivity two seconds later.
 */
package com.elvavia.approved.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.room.Room;

import com.elvavia.approved.R;
import com.elvavia.approved.database.AppDatabase;
import com.elvavia.approved.models.Label;
import com.elvavia.approved.models.OfflineDrug;
import com.elvavia.approved.utils.TokenManager;
import com.elvavia.approved.viewmodels.DrugViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadProgressActivity extends AppCompatActivity {
    private static final String TAG = "DownloadProgressActivity";
    
    private ProgressBar progressBar;
    private TextView tvStatus;
    private TextView tvProgress;
    private TextView tvDownloadedCount;
    private TextView tvTotalCount;
    private TextView tvPageInfo;
    private Button btnCancel;
    
    private ExecutorService executorService;
    private Handler mainHandler;
    /**
     * Set by the cancel button and by onDestroy. It is read by downloadNextPage before each
     * request, by its save callback, and by the save loop before each insert.
     */
    private boolean isDownloadCancelled = false;
    
    private int totalDrugs = 0;
    /**
     * Counts inserts across all pages for the progress bar. It is reset to zero in
     * clearDatabaseAndSyncAllPages and raised only on the executor thread.
     */
    private int downloadedDrugs = 0;
    /** The rows from before the download, put back by restorePreviousDrugs if it does not finish. */
    private List<OfflineDrug> previousDrugs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_progress);
        
        // Initialize views
        progressBar = findViewById(R.id.progressBar);
        tvStatus = findViewById(R.id.tvStatus);
        tvProgress = findViewById(R.id.tvProgress);
        tvDownloadedCount = findViewById(R.id.tvDownloadedCount);
        tvTotalCount = findViewById(R.id.tvTotalCount);
        tvPageInfo = findViewById(R.id.tvPageInfo);
        btnCancel = findViewById(R.id.btnCancel);
        
        // Initialize executor service and handler
        executorService = Executors.newCachedThreadPool();
        mainHandler = new Handler(Looper.getMainLooper());
        
        // Setup cancel button
        btnCancel.setOnClickListener(v -> {
            // The flag stops work only at the next check. A page request already in flight still
            // returns, its save inserts nothing, and the callback then sees the flag and restores
            // the old rows.
            isDownloadCancelled = true;
            tvStatus.setText("Download cancelled");
            btnCancel.setVisibility(View.GONE);
            
            // Go back to main activity after a short delay
            mainHandler.postDelayed(() -> {
                navigateToMainActivity();
            }, 2000);
        });
        
        // Start the download process
        startDownload();
    }
    
    /**
     * With a stored token, asks for page one at 500 per page only to read the paging totals. The
     * drugs in that reply are not saved, because the chain later requests page one again.
     */
    private void startDownload() {
        tvStatus.setText("Checking authentication...");
        
        String token = TokenManager.getToken(this);
        if (token != null && !token.isEmpty()) {
            tvStatus.setText("Connecting to server...");
            
            DrugViewModel drugViewModel = ViewModelProviders.of(this).get(DrugViewModel.class);
            
            // Get the first page to determine total pages
            drugViewModel.getDrugsPaginated(token, 1, 500).observe(this, firstPageResponse -> {
                // A null reply, a false success or missing data all end on the same failure
                // message.
                if (firstPageResponse != null && firstPageResponse.getSuccess() && firstPageResponse.getData() != null) {
                    int totalPages = firstPageResponse.getData().getTotalPages();
                    int totalDrugs = firstPageResponse.getData().getTotalDocs();
                    
                    Log.d(TAG, "Total pages: " + totalPages);
                    Log.d(TAG, "Total drugs: " + totalDrugs);
                    
                    // A zero count skips the chain entirely, so the table is left untouched.
                    if (totalDrugs > 0) {
                        tvTotalCount.setText("Total: " + totalDrugs + " drugs");
                        tvPageInfo.setText("Found " + totalDrugs + " drugs across " + totalPages + " pages");
                        // The bar's maximum is the item count, and each insert sets the progress
                        // to the running insert count, so a list of 1000 drugs fills the bar at
                        // the 1000th insert.
                        progressBar.setMax(totalDrugs);
                        btnCancel.setVisibility(View.VISIBLE);
                        
                        // Clear existing database and download all pages
                        clearDatabaseAndSyncAllPages(token, totalPages, totalDrugs);
                    } else {
                        tvStatus.setText("No drugs found");
                        mainHandler.postDelayed(() -> navigateToMainActivity(), 2000);
                    }
                } else {
                    tvStatus.setText("Failed to get drug information");
                    mainHandler.postDelayed(() -> navigateToMainActivity(), 2000);
                }
            });
        } else {
            tvStatus.setText("Authentication failed");
            mainHandler.postDelayed(() -> navigateToMainActivity(), 2000);
        }
    }
    
    /**
     * Runs on the main thread up to execute. The table work then happens on the executor, because
     * Room rejects queries on the main thread by default.
     */
    private void clearDatabaseAndSyncAllPages(String token, int totalPages, int totalDrugs) {
        // Reset counters
        downloadedDrugs = 0;
        
        executorService.execute(() -> {
            try {
                // Open the local drug database
                AppDatabase db = Room.databaseBuilder(
                    this, AppDatabase.class, "drugdatabase").build();
                
                // Clear existing database, keeping its rows in case the download does not finish
                previousDrugs = db.offlineDrugDao().findAll();
                // The old rows are read before the delete so that restorePreviousDrugs has them.
                // If findAll throws, nothing is deleted and the catch below ends the flow.
                db.offlineDrugDao().deleteAll();
                
                // Every view update is posted to mainHandler, because this block runs on an
                // executor thread.
                mainHandler.post(() -> tvStatus.setText("Database cleared. Starting download..."));
                
                // Start downloading all pages
                downloadAllPages(token, totalPages, totalDrugs, db);
                
            } catch (Exception e) {
                // A failure to open, read or clear the table stops here, before downloadAllPages
                // is reached, so no page request starts.
                Log.e(TAG, "Database error: " + e.getMessage());
                mainHandler.post(() -> {
                    tvStatus.setText("Database error: " + e.getMessage());
                    mainHandler.postDelayed(() -> navigateToMainActivity(), 2000);
                });
            }
        });
    }
    
    /**
     * Sets up the state the page chain carries between calls: a one-element array for the running
     * total, so that the callbacks can add to it, and a list of every page's labels.
     */
    private void downloadAllPages(String token, int totalPages, int totalDrugs, AppDatabase db) {
        final int[] currentPage = {1};
        final int[] totalDownloaded = {0}; // Use array to make it effectively final
        final List<Label> allDrugs = new ArrayList<>();
        
        // Start with first page
        mainHandler.post(() -> {
            // The chain starts on the main thread because downloadNextPage updates views and
            // observes LiveData, which must happen there.
            downloadNextPage(token, currentPage[0], totalPages, totalDrugs, db, allDrugs, totalDownloaded);
        });
    }
    
    /**
     * Requests one page and saves it on the executor. Only the save's completion, on the main
     * thread, schedules page + 1, so one page is fetched or saved at a time. Pages are numbered
     * from 1, and with 3 pages the save of page 3 leads to the completion branch.
     */
    private void downloadNextPage(String token, int page, int totalPages, int totalDrugs, 
                                AppDatabase db, List<Label> allDrugs, final int[] totalDownloaded) {
        // Every cancel ends here: one seen before a request, and one during saving, whose
        // completion comes back here instead of going on. The earlier rows are put back.
        if (isDownloadCancelled) {
            Log.d(TAG, "Download cancelled at page " + page);
            if (db != null) {
                restorePreviousDrugs(db);
            }
            return;
        }
        
        tvStatus.setText("Downloading page " + page + " of " + totalPages);
        tvPageInfo.setText("Processing page " + page + " of " + totalPages + " (" + totalDownloaded[0] + "/" + totalDrugs + " drugs)");
        
        DrugViewModel drugViewModel = ViewModelProviders.of(this).get(DrugViewModel.class);
        
        drugViewModel.getDrugsPaginated(token, page, 500).observe(this, pageResponse -> {
            // An empty but non-null list passes this check, saves nothing, and the chain moves on
            // to the next page.
            if (pageResponse != null && pageResponse.getSuccess() && pageResponse.getTemplates() != null) {
                List<Label> pageDrugs = pageResponse.getTemplates();
                allDrugs.addAll(pageDrugs);
                totalDownloaded[0] += pageDrugs.size();
                
                Log.d(TAG, "Downloaded page " + page + ": " + pageDrugs.size() + " drugs");
                Log.d(TAG, "Total downloaded so far: " + totalDownloaded[0] + " of " + totalDrugs);
                
                // Save current page to database
                savePageToDatabase(pageDrugs, db, totalDownloaded[0], totalDrugs, () -> {
                    // After saving, check if we need to download more pages
                    if (page < totalPages || isDownloadCancelled) {
                        // Download next page
                        mainHandler.postDelayed(() -> {
                            // When the flag is set, this call lands in the cancel branch and
                            // restores the old rows, even if this page was the last one.
                            downloadNextPage(token, page + 1, totalPages, totalDrugs, db, allDrugs, totalDownloaded);
                        }, 500); // Small delay between requests
                    } else {
                        // All pages downloaded and saved
                        mainHandler.post(() -> {
                            tvStatus.setText("Download completed successfully!");
                            tvPageInfo.setText("Downloaded " + totalDownloaded[0] + " drugs from " + totalPages + " pages");
                            btnCancel.setVisibility(View.GONE);
                            
                            // Close database
                            if (db != null) {
                                // This is the close on success; the restore paths close the
                                // database themselves.
                                db.close();
                            }
                            
                            // Navigate back to main activity
                            mainHandler.postDelayed(() -> navigateToMainActivity(), 2000);
                        });
                    }
                });
            } else {
                Log.e(TAG, "Failed to get drugs from page " + page + ": " + (pageResponse != null ? pageResponse.getMessage() : "Unknown error"));
                mainHandler.post(() -> {
                    tvStatus.setText("Failed to download page " + page);
                    tvPageInfo.setText("Error: " + (pageResponse != null ? pageResponse.getMessage() : "Unknown error"));
                    // Any failed or empty page stops the whole chain. The rows from before the
                    // download are put back in place of the pages saved so far.
                    if (db != null) {
                        restorePreviousDrugs(db);
                    }
                    mainHandler.postDelayed(() -> navigateToMainActivity(), 2000);
                });
            }
        });
    }
    
    /**
     * Inserts one page's rows on the executor, one insert at a time. It posts onComplete to the
     * main thread whether the loop ends, breaks on cancel or throws, and the chain continues or
     * ends from there.
     */
    private void savePageToDatabase(List<Label> pageDrugs, AppDatabase db, int totalDownloaded, int totalDrugs, Runnable onComplete) {
        executorService.execute(() -> {
            try {
                for (Label drug : pageDrugs) {
                    // A cancel stops inserting mid-page; the rows already inserted stay until the
                    // restore replaces them.
                    if (isDownloadCancelled) {
                        Log.d(TAG, "Download cancelled during drug processing");
                        break;
                    }
                    
                    try {
                        OfflineDrug offlineDrug = convertToOfflineDrug(drug);
                        db.offlineDrugDao().insert(offlineDrug);
                        
                        // The count rises only after a successful insert, so a row whose insert
                        // throws is not counted.
                        downloadedDrugs++;
                        
                        // Update progress on UI thread
                        mainHandler.post(() -> {
                            // The posted Runnable reads downloadedDrugs when it runs, so it may
                            // show a later count than the insert that posted it.
                            progressBar.setProgress(downloadedDrugs);
                            // Integer division truncates: 333 of 1000 gives 33%, and a zero total
                            // shows 0% instead of dividing by zero.
                            int percentage = totalDrugs > 0 ? (downloadedDrugs * 100 / totalDrugs) : 0;
                            tvProgress.setText(percentage + "%");
                            tvDownloadedCount.setText("Downloaded: " + downloadedDrugs);
                        });
                        
                        // Short pause after each insert
                        Thread.sleep(10);
                        
                    } catch (Exception e) {
                        Log.e(TAG, "Error processing drug: " + e.getMessage());
                    }
                }
                
                Log.d(TAG, "Processed " + pageDrugs.size() + " drugs. Total downloaded: " + downloadedDrugs);
                
                // Call completion callback
                mainHandler.post(onComplete);
                
            } catch (Exception e) {
                Log.e(TAG, "Error saving page to database: " + e.getMessage());
                // The completion still runs after an outer failure, so the chain goes on to the
                // next page.
                mainHandler.post(onComplete);
            }
        });
    }
    
    /**
     * Replaces what an unfinished download saved with the rows from before it, then closes the
     * database. It runs on its own thread, as the executor may already be shut down.
     */
    private void restorePreviousDrugs(AppDatabase db) {
        new Thread(() -> {
            db.offlineDrugDao().deleteAll();
            for (OfflineDrug drug : previousDrugs) {
                db.offlineDrugDao().insert(drug);
            }
            db.close();
        }).start();
    }

    /**
     * Copies the label's fields onto a new OfflineDrug. A numeric id string such as "42" keeps its
     * value, and any other string uses its String hashCode as the int id.
     */
    private OfflineDrug convertToOfflineDrug(Label label) {
        try {
            OfflineDrug offlineDrug = new OfflineDrug();
            
            offlineDrug.setDrugName(label.getTitle());
            offlineDrug.setInstruction(label.getInstruction());
            offlineDrug.setCaution(label.getCaution());
            offlineDrug.setStrength(label.getStrength());
            offlineDrug.setDosageForm(label.getForm());
            offlineDrug.setDirection(label.getDirection());
            offlineDrug.setDuration(label.getDuration());
            offlineDrug.setCreatedAt(label.getCreatedAt());
            offlineDrug.setUpdatedAt(label.getUpdatedAt());
            
            // Handle ID conversion safely
            try {
                int id = Integer.parseInt(label.getId());
                offlineDrug.setId(id);
            } catch (NumberFormatException e) {
                // If getId returns null, parseInt throws NumberFormatException and this call then
                // throws NullPointerException, which the outer catch turns into the default row.
                offlineDrug.setId(label.getId().hashCode()); // Use hashCode if not numeric
            }
            
            return offlineDrug;
        } catch (Exception e) {
            Log.e(TAG, "Error converting drug object: " + e.getMessage());
            // The default row has id 0 and the name Unknown Drug, so each failed conversion
            // inserts a row with that same id.
            return createDefaultOfflineDrug();
        }
    }
    
    private OfflineDrug createDefaultOfflineDrug() {
        OfflineDrug offlineDrug = new OfflineDrug();
        offlineDrug.setDrugName("Unknown Drug");
        offlineDrug.setInstruction("");
        offlineDrug.setCaution("");
        offlineDrug.setStrength("");
        offlineDrug.setDosageForm("");
        offlineDrug.setDirection("");
        offlineDrug.setDuration("");
        offlineDrug.setCreatedAt("");
        offlineDrug.setUpdatedAt("");
        offlineDrug.setId(0);
        return offlineDrug;
    }
    
    private void navigateToMainActivity() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task forward
            // instead of creating a new one, and finish removes this screen either way.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "Error navigating to MainActivity: " + e.getMessage());
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A save or a next-page call still pending then ends as a cancel, which closes the database.
        isDownloadCancelled = true;
        if (executorService != null) {
            // shutdown lets tasks already queued run but refuses new ones. A pending completion
            // then routes to the cancel branch through the flag set above.
            executorService.shutdown();
        }
    }
}
