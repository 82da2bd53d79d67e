/*
 * Shows a five-row settings list and acts on taps by row position: opening the profile or settings
 * screens, syncing the drug catalogue for offline use, or logging out. A sync checks for a stored
 * token, opens a non-cancellable progress dialog and requests page 1 at 500 items per page just to
 * learn the page and item counts. It then empties the offline drug table on a background thread
 * and downloads pages one after another from the UI thread, converting each page into OfflineDrug
 * rows inserted on a separate thread. The activity saved at sync start carries every later dialog
 * and UI-thread call, and a failed page opens a dialog to retry, keep what was gathered, or
 * cancel.
 */
package com.elvavia.approved.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.elvavia.approved.R;
import com.elvavia.approved.database.AppDatabase;
import com.elvavia.approved.interfaces.RecyclerItemClickListener;
import com.elvavia.approved.models.Label;
import com.elvavia.approved.models.SettingsItem;
import com.elvavia.approved.ui.LoginActivity;
import com.elvavia.approved.ui.ProfileActivity;
import com.elvavia.approved.ui.SettingsActivity;
import com.elvavia.approved.ui.adapters.SettingsAdapter;
import com.elvavia.approved.viewmodels.DrugViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsFragment extends Fragment implements RecyclerItemClickListener {

    // The activity a sync runs in: the sync goes on when the user leaves this screen, and
    // getActivity() is null from then on.
    private FragmentActivity activity;

    /**
     * Builds on the saved activity field, so syncData must have set it before any call; logout
     * does not use this helper.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The order of this list fixes the positions onClick switches on, so adding or moving a
        // row means changing that switch too.
        List<SettingsItem> settingsItem = new ArrayList<>();
        settingsItem.add(new SettingsItem("Profile"));
        settingsItem.add(new SettingsItem("Settings"));
        settingsItem.add(new SettingsItem("Sync data"));
        settingsItem.add(new SettingsItem("Offline/Online mode"));
        settingsItem.add(new SettingsItem("Logout"));

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // Passing this fragment as the listener routes each row tap to onClick with the row's
        // position.
        SettingsAdapter settingsAdapter = new SettingsAdapter(getContext(), settingsItem, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(settingsAdapter);

        return view;
    }

    @Override
    public void onClick(int position) {
        // Position 3 (Offline/Online mode) does nothing, and default catches position 4 (Logout)
        // as well as any other position.
        switch (position) {
            case 0:
                startActivity(new Intent(getActivity(), ProfileActivity.class));
                break;
            case 1:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            case 2:
                syncData();
                break;
            case 3:
                break;
            default:
                logout();
                break;
        }
    }

    public void syncData() {
        // Must come first: the empty-token alert below and every later step of the sync go through
        // this field.
        activity = getActivity();
        String token = com.elvavia.approved.utils.TokenManager.getToken(getContext());

        // An empty token stops the sync here with an alert; no progress dialog is shown and no
        // request is made.
        if (token.isEmpty()) {
            showAlertDialog("Please login first to sync data.");
            return;
        }

        // Create and show progress dialog
        AlertDialog.Builder progressBuilder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sync_progress, null);
        progressBuilder.setView(dialogView);
        // Non-cancellable so Back cannot close it mid-sync; only the success and failure paths
        // dismiss it.
        progressBuilder.setCancelable(false);

        AlertDialog progressDialog = progressBuilder.create();
        progressDialog.show();

        // Get dialog views
        TextView statusText = dialogView.findViewById(R.id.statusText);
        TextView progressText = dialogView.findViewById(R.id.progressText);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);

        // Show initial status
        statusText.setText("Connecting to server...");
        progressText.setText("0%");
        progressBar.setProgress(0);

        // Start paginated sync
        startPaginatedSync(token, progressDialog, statusText, progressText, progressBar);
    }

    private void startPaginatedSync(String token, AlertDialog progressDialog, TextView statusText,
                                    TextView progressText, ProgressBar progressBar) {
        // Get total pages first
        DrugViewModel drugViewModel = ViewModelProviders.of(getActivity()).get(DrugViewModel.class);

        // This first request only reads totalPages and totalDocs; its items are not kept, and page
        // 1 is requested again by downloadNextPage. Here success needs getData() to be non-null,
        // while page downloads check getTemplates() instead.
        drugViewModel.getDrugsPaginated(token, 1, 500).observe(getActivity(), firstPageResponse -> {
            if (firstPageResponse != null && firstPageResponse.getSuccess() && firstPageResponse.getData() != null) {
                int totalPages = firstPageResponse.getData().getTotalPages();
                int totalDrugs = firstPageResponse.getData().getTotalDocs();

                Log.d("SettingsFragment", "Total pages: " + totalPages);
                Log.d("SettingsFragment", "Total drugs: " + totalDrugs);

                statusText.setText("Found " + totalDrugs + " drugs across " + totalPages + " pages");
                progressText.setText("5%");
                progressBar.setProgress(5);

                // Clear database and start downloading all pages
                clearDatabaseAndSyncAllPages(token, totalPages, totalDrugs, progressDialog, statusText, progressText, progressBar);

            } else {
                // A null response, a false success flag or missing data ends the sync before the
                // database is touched; the server's message is appended when there is one.
                progressDialog.dismiss();
                String errorMessage = "Failed to get drug information from server.";
                if (firstPageResponse != null && firstPageResponse.getMessage() != null) {
                    errorMessage += "\n\n" + firstPageResponse.getMessage();
                }
                showAlertDialog(errorMessage);
            }
        });
    }

    private void clearDatabaseAndSyncAllPages(String token, int totalPages, int totalDrugs,
                                              AlertDialog progressDialog, TextView statusText,
                                              TextView progressText, ProgressBar progressBar) {

        // Builds a new Room instance named "drugdatabase" on each sync instead of calling
        // AppDatabase.getInstance; this one instance is passed through every download and save
        // step.
        AppDatabase db = Room.databaseBuilder(activity, AppDatabase.class, "drugdatabase").build();

        // Clear existing data in background; the executor's thread ends once the task is done
        java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        // Room rejects queries on the main thread unless told otherwise, so deleteAll runs here,
        // with view updates posted back through runOnUiThread.
        executor.execute(() -> {
            // Update UI to show database clearing
            activity.runOnUiThread(() -> {
                statusText.setText("Clearing existing data...");
                progressText.setText("10%");
                progressBar.setProgress(10);
            });

            // Clear all existing data
            db.offlineDrugDao().deleteAll();

            // Update UI to show clearing complete
            activity.runOnUiThread(() -> {
                statusText.setText("Database cleared. Starting download...");
                progressText.setText("15%");
                progressBar.setProgress(15);
            });

            // Now download all pages
            downloadAllPages(token, totalPages, totalDrugs, db, progressDialog, statusText, progressText, progressBar);
        });
        // shutdown returns at once without waiting, so the clearing and the first page request
        // happen after this method has returned.
        executor.shutdown();
    }

    private void downloadAllPages(String token, int totalPages, int totalDrugs, AppDatabase db,
                                  AlertDialog progressDialog, TextView statusText,
                                  TextView progressText, ProgressBar progressBar) {

        // Download pages recursively
        int[] currentPage = {1}; // Use array to modify from lambda
        int[] totalDownloaded = {0}; // Track total downloaded
        List<Label> allDrugs = new ArrayList<>(); // Collect all drugs

        // Start with page 1
        activity.runOnUiThread(() -> downloadNextPage(token, currentPage[0], totalPages, totalDrugs, db,
                progressDialog, statusText, progressText, progressBar, allDrugs, totalDownloaded));
    }

    private void downloadNextPage(String token, int page, int totalPages, int totalDrugs, AppDatabase db,
                                  AlertDialog progressDialog, TextView statusText,
                                  TextView progressText, ProgressBar progressBar,
                                  List<Label> allDrugs, int[] totalDownloaded) {

        // ViewModelProviders.of(activity) returns the same DrugViewModel for the activity on each
        // call.
        DrugViewModel drugViewModel = ViewModelProviders.of(activity).get(DrugViewModel.class);

        // Update status for current page
        statusText.setText("Downloading page " + page + " of " + totalPages);

        // Calculate progress percentage for download phase (15% to 75%)
        int downloadProgress = 15 + ((page - 1) * 60 / Math.max(totalPages, 1));
        // With 4 pages, page 3 gives 15 + 2*60/4 = 45 and the last page 15 + 3*60/4 = 60, so this
        // phase stops short of 75; Math.max keeps a page count of 0 from dividing by zero.
        progressText.setText(downloadProgress + "%");
        progressBar.setProgress(downloadProgress);

        // Get current page
        drugViewModel.getDrugsPaginated(token, page, 500).observe(activity, pageResponse -> {
            // Success here needs a true flag and a non-null template list; each page's items are
            // appended to allDrugs and also handed straight to savePageToDatabase.
            if (pageResponse != null && pageResponse.getSuccess() && pageResponse.getTemplates() != null) {
                List<Label> pageDrugs = pageResponse.getTemplates();
                allDrugs.addAll(pageDrugs);
                totalDownloaded[0] += pageDrugs.size();

                Log.d("SettingsFragment", "Downloaded page " + page + ": " + pageDrugs.size() + " drugs");
                Log.d("SettingsFragment", "Total downloaded so far: " + totalDownloaded[0] + " of " + totalDrugs);

                // Save this page to database immediately
                savePageToDatabase(pageDrugs, db, progressDialog, statusText, progressText, progressBar, totalDownloaded[0], totalDrugs);

                // Continue with next page if there are more
                if (page < totalPages) {
                    // Small delay to show progress, then download next page
                    new android.os.Handler().postDelayed(() -> {
                        // The observer runs on the main thread, so the no-argument Handler posts
                        // there and runOnUiThread runs its body right away; after each 500 ms
                        // pause the page number rises by one until it equals totalPages.
                        activity.runOnUiThread(() ->
                                downloadNextPage(token, page + 1, totalPages, totalDrugs, db,
                                        progressDialog, statusText, progressText, progressBar,
                                        allDrugs, totalDownloaded)
                        );
                    }, 500);
                } else {
                    // All pages downloaded - show completion in progress dialog
                    statusText.setText("Finalizing...");
                    // The last page's save runs on its own thread and is not awaited here, so its
                    // progress update may still arrive after this.
                    progressText.setText("100%");
                    progressBar.setProgress(100);

                    new android.os.Handler().postDelayed(() -> {
                        // The count shown is the number of items received across all pages, not a
                        // count read back from the database.
                        progressDialog.dismiss();
                        showSuccessDialog("Drug sync completed successfully!\n\n" + totalDownloaded[0] + " drugs downloaded for offline use.");
                    }, 500);
                }

            } else {
                // The old progress dialog is closed before the retry dialog opens; a retry builds
                // a fresh one.
                progressDialog.dismiss();
                String errorMessage = "Failed to download page " + page + ".";
                if (pageResponse != null && pageResponse.getMessage() != null) {
                    errorMessage += "\n\n" + pageResponse.getMessage();
                }
                // Passes the failed page number with the shared list and count, so a retry resumes
                // at that page and keeps the totals gathered so far.
                showRetryDialogForPage(token, page, totalPages, totalDrugs, db, errorMessage, allDrugs, totalDownloaded);
            }
        });
    }

    private void savePageToDatabase(List<Label> pageDrugs, AppDatabase db,
                                    AlertDialog progressDialog, TextView statusText,
                                    TextView progressText, ProgressBar progressBar,
                                    int totalDownloaded, int totalDrugs) {
        // A new single-thread executor per call means the saves of different pages may run at the
        // same time on separate threads.
        java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Each label becomes one OfflineDrug row: strength, form, direction and duration turn
            // null into an empty string, while title, instruction and caution are copied as they
            // are; quantity and companyId are fixed at 0 and both timestamps are the current time
            // as Date.toString text.
            for (Label lbl : pageDrugs) {
                // Create new OfflineDrug
                com.elvavia.approved.models.OfflineDrug offlineDrug =
                    new com.elvavia.approved.models.OfflineDrug();

                // Set ID (convert String to int)
                try {
                    // A numeric id such as "42" is stored as 42; any other text, or a number
                    // outside the int range, throws NumberFormatException and the string's
                    // hashCode is used instead.
                    offlineDrug.setId(Integer.parseInt(lbl.getId()));
                } catch (NumberFormatException e) {
                    offlineDrug.setId(lbl.getId().hashCode());
                }

                // Set drug name from title
                offlineDrug.setDrugName(lbl.getTitle());

                // Set strength from backend
                offlineDrug.setStrength(lbl.getStrength() != null ? lbl.getStrength() : "");

                // Set dosage form from backend
                offlineDrug.setDosageForm(lbl.getForm() != null ? lbl.getForm() : "");

                // Set quantity to 0
                offlineDrug.setQuantityToBeTaken(0);

                // Set instruction
                offlineDrug.setInstruction(lbl.getInstruction());

                // Set direction from backend
                offlineDrug.setDirection(lbl.getDirection() != null ? lbl.getDirection() : "");

                // Set duration from backend
                offlineDrug.setDuration(lbl.getDuration() != null ? lbl.getDuration() : "");

                // Set caution
                offlineDrug.setCaution(lbl.getCaution());

                // Set timestamps
                offlineDrug.setCreatedAt(new Date().toString());
                offlineDrug.setUpdatedAt(new Date().toString());

                // Set companyId to 0
                offlineDrug.setCompanyId(0);

                // Insert the drug into offline database
                db.offlineDrugDao().insert(offlineDrug);
            }

            // Update UI to show database saving (only if dialog is still available)
            if (progressDialog != null && statusText != null && progressText != null && progressBar != null) {
                // The Continue and Save choices pass null for all four views, so those saves
                // insert rows without touching the UI. In the share formula the count received,
                // not a count of rows saved, is set against totalDocs.
                activity.runOnUiThread(() -> {
                    statusText.setText("Saving page to database...");
                    // Saving maps into 75-100 by share of drugs received; 1000 of 2000 gives 75 +
                    // 1000*25/2000 = 87. An empty catalogue divides by 1, not 0.
                    int saveProgress = 75 + ((totalDownloaded * 25) / Math.max(totalDrugs, 1));
                    progressText.setText(saveProgress + "%");
                    progressBar.setProgress(saveProgress);
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Uses the saved activity, so it can still show after the user has left this screen; OK simply
     * closes the dialog.
     */
    private void showSuccessDialog(String message) {
        new AlertDialog.Builder(activity)
                .setTitle("Sync Complete")
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dialog dismissed
                    }
                })
                .show();
    }

    /**
     * Offers three choices after a page fails. Retry Page restarts the chain at the failed page
     * with a new progress dialog; Continue hands everything in allDrugs to savePageToDatabase when
     * anything was received; Cancel asks whether to save that list, and with nothing received it
     * just closes.
     */
    private void showRetryDialogForPage(String token, int failedPage, int totalPages, int totalDrugs, AppDatabase db,
                                        String errorMessage, List<Label> allDrugs, int[] totalDownloaded) {
        AlertDialog.Builder retryBuilder = new AlertDialog.Builder(activity);
        retryBuilder.setTitle("Download Failed");
        retryBuilder.setMessage(errorMessage + "\n\nWould you like to retry this page or continue with the data downloaded so far?");

        retryBuilder.setPositiveButton("Retry Page", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Show progress dialog again and retry the failed page
                AlertDialog.Builder progressBuilder = new AlertDialog.Builder(activity);
                View retryDialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_sync_progress, null);
                ProgressBar progressBar = retryDialogView.findViewById(R.id.progressBar);
                TextView progressText = retryDialogView.findViewById(R.id.progressText);
                TextView statusText = retryDialogView.findViewById(R.id.statusText);

                progressBuilder.setView(retryDialogView);
                progressBuilder.setCancelable(false);

                AlertDialog newProgressDialog = progressBuilder.create();
                newProgressDialog.show();

                // Show retry status
                statusText.setText("Retrying page " + failedPage + "...");
                // progressText shows a page count here rather than a percentage until
                // downloadNextPage sets a percentage.
                progressText.setText("Downloading page " + failedPage + " of " + totalPages);

                // Called directly, since a dialog click already runs on the main thread, and the
                // new dialog's views replace the closed one's for the rest of the chain.
                downloadNextPage(token, failedPage, totalPages, totalDrugs, db, newProgressDialog,
                        statusText, progressText, progressBar, allDrugs, totalDownloaded);
            }
        });

        retryBuilder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Save the partial data we have and continue
                if (allDrugs.size() > 0) {
                    // With null views the save runs without progress updates, and the success
                    // dialog is shown at once rather than after the inserts finish.
                    savePageToDatabase(allDrugs, db, null, null, null, null, totalDownloaded[0], totalDrugs);
                    showSuccessDialog("Partial sync completed!\n\n" + totalDownloaded[0] + " drugs downloaded for offline use.\n\nSome pages failed to download, but you can retry later.");
                } else {
                    showAlertDialog("No data was downloaded. Please try again later.");
                }
            }
        });

        retryBuilder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel, offering to save the partial data
                if (allDrugs.size() > 0) {
                    // Only shown when something was received; Discard keeps no extra handling and
                    // rows already saved page by page stay in the database.
                    new AlertDialog.Builder(activity)
                            .setTitle("Sync Cancelled")
                            .setMessage("Sync was cancelled. " + totalDownloaded[0] + " drugs were downloaded. Would you like to save this partial data?")
                            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    savePageToDatabase(allDrugs, db, null, null, null, null, totalDownloaded[0], totalDrugs);
                                    showSuccessDialog("Partial data saved!\n\n" + totalDownloaded[0] + " drugs downloaded for offline use.");
                                }
                            })
                            .setNegativeButton("Discard", null)
                            .show();
                }
            }
        });

        retryBuilder.show();
    }

    /**
     * Uses getContext and getActivity instead of the saved field, so logout works whether or not a
     * sync has run.
     */
    public void logout() {
        new AlertDialog.Builder(getContext())
                .setTitle("Log out of app")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear the stored user session
                        boolean clearSuccess = com.elvavia.approved.utils.TokenManager.clearUserSession(getContext());
                        Log.d("SettingsFragment", "User session cleared: " + clearSuccess);

                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        // NEW_TASK with CLEAR_TOP starts the login screen on a cleared back stack
                        // above it, and finishing the host activity keeps Back from returning to
                        // this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
