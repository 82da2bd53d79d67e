/*
 * Binds a list of settings rows to a RecyclerView, passing row taps to one shared click listener
 * and turning the row at index 3 into an offline/online toggle. The toggle's state lives in the
 * preferences file named by the app_name string, under the key "mode", and every view holder reads
 * it to set its checkbox and title. A checkbox click opens a confirmation dialog. Confirming
 * online writes "online" at once. Confirming offline first loads the stored offline drugs on a
 * background thread, writes "offline" only if that list is non-empty, and otherwise offers to open
 * the row at index 2. Cancelling returns the checkbox to the stored mode.
 */
package com.elvavia.approved.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.elvavia.approved.R;
import com.elvavia.approved.database.AppDatabase;
import com.elvavia.approved.interfaces.RecyclerItemClickListener;
import com.elvavia.approved.models.OfflineDrug;
import com.elvavia.approved.models.SettingsItem;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.MyViewHolder> {
    /**
     * Row data indexed by adapter position; the reference is kept as passed, so its current size
     * is what getItemCount reports.
     */
    private List<SettingsItem> settingsItemList;
    /**
     * Each view holder uses this to open the preferences file and to build the Room database.
     */
    private Context mContext;
    /**
     * Receives the adapter position of a tapped row, and index 2 from the no-offline-data dialog.
     */
    private RecyclerItemClickListener recyclerItemClickListener;

    public SettingsAdapter(Context mContext, List<SettingsItem> settingsItemList, RecyclerItemClickListener listener) {
        this.settingsItemList = settingsItemList;
        this.mContext = mContext;
        this.recyclerItemClickListener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // For the offline row, updateCheckboxState below replaces this title with one naming the
        // mode; it runs again after a confirmed switch.
        String title = settingsItemList.get(position).getName();
        holder.itemName.setText(title);

        // Show checkbox only for offline mode item
        if (position == 3) {
            // Rebinding reads the stored mode again, so a recycled holder shows the current state
            // rather than the one from when it was built.
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.updateCheckboxState();
        } else {
            // Other rows hide the checkbox, but the click listener set in the constructor stays
            // attached.
            holder.checkBox.setVisibility(View.GONE);
        }

        // Make the entire row clickable
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured from the bind, so it
                // stays correct after items move; it is NO_POSITION (-1) if the row is being
                // removed.
                recyclerItemClickListener.onClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return settingsItemList.size();
    }

    /**
     * Non-static so it can reach the adapter's mContext and recyclerItemClickListener.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView itemName;
        private CheckBox checkBox;
        /**
         * Every holder opens the same file, so each one reads and writes the one shared "mode"
         * value.
         */
        SharedPreferences sharedPreferences;

        MyViewHolder(View view) {
            super(view);
            itemName = view.findViewById(R.id.setting_item);
            checkBox = view.findViewById(R.id.checkbox_item);
            sharedPreferences = mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

            // Set initial state
            updateCheckboxState();

            // Handle offline/online toggle
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleModeToggle();
                }
            });
        }

        /**
         * A missing key counts as "online", and any value other than exactly "online" counts as
         * offline; for example, both "offline" and "OFFLINE" check the box. It runs on
         * construction, on bind, on dialog cancellation and after each confirmed switch.
         */
        private void updateCheckboxState() {
            String mode = sharedPreferences.getString("mode", "online");
            boolean isOffline = !mode.equals("online");
            checkBox.setChecked(isOffline);

            if (isOffline) {
                itemName.setText("Offline/Online mode (Currently Offline)");
            } else {
                itemName.setText("Offline/Online mode (Currently Online)");
            }
        }

        private void handleModeToggle() {
            // The click has already flipped the checkbox, so checked here means offline was
            // requested; for example, an unchecked box is clicked, becomes checked, and the
            // offline dialog opens.
            boolean isGoingOffline = checkBox.isChecked();

            if (isGoingOffline) {
                // User is switching to offline mode
                showOfflineModeDialog();
            } else {
                // User is switching to online mode
                showOnlineModeDialog();
            }
        }

        private void showOfflineModeDialog() {
            // Nothing is stored until a positive button is pressed, and the checkbox keeps its
            // flipped state while the dialog is open.
            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            builder.setTitle("Switch to Offline Mode")
                    .setMessage("You're switching to offline mode.\n\n" +
                            "• You'll use locally stored drug data\n" +
                            "• No internet connection required\n" +
                            "• Some features may be limited\n\n" +
                            "Make sure you've synced your data first!")
                    .setPositiveButton("Switch to Offline", new DialogInterface.OnClickListener() {
                        // Confirming does not switch yet; whether the switch happens depends on
                        // the database check.
                        public void onClick(DialogInterface dialog, int id) {
                            // Check if offline data is available
                            checkOfflineDataAvailability();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Revert checkbox state
                            checkBox.setChecked(false);
                            dialog.dismiss();
                        }
                    })
                    // Back or a tap outside leaves the mode as stored, and the checkbox shows it
                    .setOnCancelListener(dialog -> updateCheckboxState());
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        private void showOnlineModeDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            builder.setTitle("Switch to Online Mode")
                    .setMessage("You're switching to online mode.\n\n" +
                            "• You'll use live data from the server\n" +
                            "• Internet connection required\n" +
                            "• All features will be available\n\n" +
                            "Continue?")
                    .setPositiveButton("Switch to Online", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Going online needs no data check, so the mode is written straight
                            // away.
                            switchToOnlineMode();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Revert checkbox state
                            checkBox.setChecked(true);
                            dialog.dismiss();
                        }
                    })
                    .setOnCancelListener(dialog -> updateCheckboxState());
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Builds a Room database named "drugdatabase" on the calling thread and runs the query on
         * a new thread, since Room refuses main-thread queries by default. The list is fully
         * loaded before the database is closed, so closing it first still leaves the list usable
         * for the emptiness test and the count.
         */
        private void checkOfflineDataAvailability() {
            // Check if offline data exists in the database
            AppDatabase db = Room.databaseBuilder(mContext, AppDatabase.class, "drugdatabase").build();

            // The outcome is handed back to the main thread because dialogs and checkbox updates
            // must run there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<OfflineDrug> offlineDrugs = db.offlineDrugDao().findAll();
                    db.close();

                    // Post the result back on the UI thread
                    if (itemView.getContext() instanceof Activity) {
                        ((Activity) itemView.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty list leaves the stored mode unchanged and only explains
                                // why.
                                if (offlineDrugs.isEmpty()) {
                                    // No offline data available
                                    showNoOfflineDataDialog();
                                } else {
                                    // Offline data available, switch to offline mode
                                    switchToOfflineMode(offlineDrugs.size());
                                }
                            }
                        });
                    } else {
                        // Fallback to Handler if context is not Activity
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Same outcome as the Activity branch, posted through the main
                                // looper instead.
                                if (offlineDrugs.isEmpty()) {
                                    // No offline data available
                                    showNoOfflineDataDialog();
                                } else {
                                    // Offline data available, switch to offline mode
                                    switchToOfflineMode(offlineDrugs.size());
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        /**
         * Both buttons uncheck the box, because the stored mode was never changed and is still
         * online.
         */
        private void showNoOfflineDataDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            builder.setTitle("No Offline Data")
                    .setMessage("You don't have any offline data available.\n\n" +
                            "Please sync your data first before switching to offline mode.")
                    .setPositiveButton("Sync Data", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Revert checkbox and go to sync
                            checkBox.setChecked(false);
                            dialog.dismiss();
                            if (recyclerItemClickListener != null) {
                                // Reuses the row callback as if the row at index 2 had been
                                // tapped, so whatever that row opens also opens here.
                                recyclerItemClickListener.onClick(2);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Revert checkbox state
                            checkBox.setChecked(false);
                            dialog.dismiss();
                        }
                    })
                    // Back or a tap outside leaves the mode as stored, and the checkbox shows it
                    .setOnCancelListener(dialog -> updateCheckboxState());
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk later, so the
         * updateCheckboxState call that follows already reads "offline".
         */
        private void switchToOfflineMode(int drugCount) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("mode", "offline");
            editor.apply();

            updateCheckboxState();

            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            // drugCount is the size of the list the check loaded; for example, 120 rows give "•
            // 120 drugs available offline".
            builder.setTitle("Offline Mode Activated")
                    .setMessage("You're now in offline mode.\n\n" +
                            "• " + drugCount + " drugs available offline\n" +
                            "• No internet connection required\n" +
                            "• You can switch back to online anytime")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Same steps as switchToOfflineMode without a count; nothing here checks for a connection.
         */
        private void switchToOnlineMode() {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("mode", "online");
            editor.apply();

            updateCheckboxState();

            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            builder.setTitle("Online Mode Activated")
                    .setMessage("You're now in online mode.\n\n" +
                            "• Live data from server\n" +
                            "• All features available\n" +
                            "• Internet connection required")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
