/*
 * Binds a list of Label objects to drug_list_row rows whose title, instruction and caution are
 * editable, along with dispenser, pharmacy and patient fields. Each bind fills the label text,
 * prefills the other three fields from the session and preferences, and hides the update and add
 * buttons. Text watchers on the three label fields show those buttons when the text changes.
 * Pressing either one writes a new Label, which keeps the old id, into the list and reports it to
 * UpdateLabelListener with "update" or "add". The print and queue buttons pass the row's current
 * field text to their own listeners.
 */
package com.elvavia.approved.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvavia.approved.R;
import com.elvavia.approved.interfaces.AddToQueueClickListener;
import com.elvavia.approved.interfaces.EditSearchListener;
import com.elvavia.approved.interfaces.PrintOnClickListener;
import com.elvavia.approved.interfaces.UpdateLabelListener;
import com.elvavia.approved.models.Label;
import com.elvavia.approved.utils.TokenManager;

import java.util.ArrayList;
import java.util.List;

public class LabelAdapter extends RecyclerView.Adapter<LabelAdapter.MyViewHolder> {
    /**
     * The constructor stores the caller's list object itself, so replacements made through
     * labels.set on update or add are seen by the caller.
     */
    List<Label> labels = new ArrayList<>();
    PrintOnClickListener clickListener;
    AddToQueueClickListener addToQueueClickListener;
    EditSearchListener editSearchListener;
    UpdateLabelListener updateLabelListener;
    private Context context;
    /**
     * Handed to every holder; 0 selects the holder branch that also caps the patient field length.
     */
    private int symbol;

    /**
     * context is kept to read the preferences file and the signed-in user's name on every bind.
     */
    public LabelAdapter(List<Label> labels, PrintOnClickListener clickListener, EditSearchListener editSearchListener, UpdateLabelListener updateLabelListener, AddToQueueClickListener addToQueueClickListener, Context context, int symbol) {
        this.labels = labels;
        this.clickListener = clickListener;
        this.editSearchListener = editSearchListener;
        this.updateLabelListener = updateLabelListener;
        this.symbol = symbol;
        this.addToQueueClickListener = addToQueueClickListener;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The row is not attached to the parent here; RecyclerView attaches it when it lays out
        // the holder.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drug_list_row, viewGroup, false);
        return new MyViewHolder(view, symbol);
    }

    /**
     * this is to set the field in the front to display the data that was brought in
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        if (symbol == 0) {
        }

        String title_name = labels.get(position).getTitle();
        String instruction = labels.get(position).getInstruction();
        String caution = labels.get(position).getCaution();

        if (title_name != null) {
            holder.title.setText(title_name);
        }
        if (instruction != null) {
            holder.instruction.setText(instruction);
        }
        if (caution != null) {
            holder.caution.setText(caution);
        }
        // Text set while binding is no edit, though a reused row's watchers see it
        holder.updateLbl.setVisibility(View.GONE);
        holder.addLbl.setVisibility(View.GONE);

        // Prefill values are read on every bind: the signed-in user's name from the session, the
        // defaults from the preferences file named after app_name. The patient fields always take
        // the stored defaults, empty or not, so a recycled row never keeps another row's patient.
        SharedPreferences preferences = context.getSharedPreferences(
                context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        String username = TokenManager.getUserFullName(context);
        String defaultPatientName = preferences.getString("default_patient_name", "");
        holder.pharmEditText.setText(preferences.getString("default_patient_contact", ""));
        if (username != null) {
            holder.dispByEditText.setText(username);
        }
        holder.patientEditText.setText(defaultPatientName);

        // Click listeners are replaced on each bind. They read getAdapterPosition when clicked
        // rather than capturing position, so a row that moved after binding still acts on the item
        // it shows now.
        holder.printLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text is taken from the screen, so edits not yet saved through update
                // or add are still printed.
                clickListener.onClick(v, labels.get(holder.getAdapterPosition()), holder.instruction.getText().toString(), holder.caution.getText().toString(), holder.title.getText().toString(), holder.dispByEditText.getText().toString(), holder.pharmEditText.getText().toString(), holder.patientEditText.getText().toString());
            }
        });
        holder.updateLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting each field to its own text fires the watchers, which make the buttons
                // visible; the hide calls at the end of this handler must stay after it.
                holder.title.setText(holder.title.getText().toString());
                holder.caution.setText(holder.caution.getText().toString());
                holder.instruction.setText(holder.instruction.getText().toString());
                // The new Label is built from the on-screen title, instruction and caution, in
                // that order, plus the id of the item it replaces.
                labels.set(holder.getAdapterPosition(), new Label(holder.title.getText().toString(), holder.instruction.getText().toString(), holder.caution.getText().toString(), labels.get(holder.getAdapterPosition()).getId()));

                // The action string is the only difference between this handler and the add
                // handler.
                updateLabelListener.updateLabel(v, labels.get(holder.getAdapterPosition()), "update");
                holder.updateLbl.setVisibility(View.GONE);
                holder.addLbl.setVisibility(View.GONE);
            }
        });

        holder.addToQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label passed here comes from the list, so unsaved edits to title,
                // instruction or caution are left out; the other three texts are read from the
                // screen.
                addToQueueClickListener.addToQueue(v, labels.get(holder.getAdapterPosition()),holder.dispByEditText.getText().toString(),holder.pharmEditText.getText().toString(),holder.patientEditText.getText().toString());
            }
        });

        holder.addLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.title.setText(holder.title.getText().toString());
                holder.caution.setText(holder.caution.getText().toString());
                holder.instruction.setText(holder.instruction.getText().toString());
                labels.set(holder.getAdapterPosition(), new Label(holder.title.getText().toString(), holder.instruction.getText().toString(), holder.caution.getText().toString(), labels.get(holder.getAdapterPosition()).getId()));

                updateLabelListener.updateLabel(v, labels.get(holder.getAdapterPosition()), "add");
                holder.updateLbl.setVisibility(View.GONE);
                holder.addLbl.setVisibility(View.GONE);
            }
        });

        // Any change to title, caution or instruction reveals the update and add buttons. The
        // watchers are added at a row view's first bind only, and later binds reuse them.
        if (holder.watched) {
            return;
        }
        // The watchers capture the holder rather than a position or a Label, so they stay correct
        // after the row view is rebound to another item.
        holder.watched = true;
        holder.title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText calls made during a later bind also fire this; the bind hides the
                // buttons again.
                holder.updateLbl.setVisibility(View.VISIBLE);
                holder.addLbl.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        holder.caution.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                holder.updateLbl.setVisibility(View.VISIBLE);
                holder.addLbl.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        holder.instruction.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                holder.updateLbl.setVisibility(View.VISIBLE);
                holder.addLbl.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    // this method is used to get the number of data to be displayed in the list

    @Override
    public int getItemCount() {
        // Reads the caller's list directly; when the caller changes it, RecyclerView learns of the
        // change only through the notify methods.
        return labels.size();
    }

    // this class is used to define the parts of the model to displayed

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView addToQueue;
        private EditText instruction, caution, title;
        private EditText patientEditText, pharmEditText, dispByEditText;
        private TextView printLbl, addLbl, updateLbl, symbolTextView;
        private View prescription;
        /**
         * False for a freshly created holder; onBindViewHolder sets it at the first bind so the
         * text watchers are added only once per row view.
         */
        private boolean watched;

        /**
         * Both branches look up the same view ids. Only symbol 0 also keeps the prescription view
         * and puts a length filter on the patient field.
         */
        public MyViewHolder(View itemView, int symbol) {
            super(itemView);

            if (symbol == 0) {

                title = itemView.findViewById(R.id.title);
                prescription = itemView.findViewById(R.id.prescription);
                // instruction is bound to the same view id as prescription.
                instruction = itemView.findViewById(R.id.prescription);
                caution = itemView.findViewById(R.id.cautionTxt);
                printLbl = itemView.findViewById(R.id.printLabel);
                addLbl = itemView.findViewById(R.id.add_label);
                updateLbl = itemView.findViewById(R.id.update_label);
                patientEditText = itemView.findViewById(R.id.patientEditText);
                // A LengthFilter also trims text passed to setText, so a stored default patient
                // name of 20 characters shows as its first 14, and typing stops at 14.
                int maxLength = 14;
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(maxLength);
                patientEditText.setFilters(filters);
                dispByEditText = itemView.findViewById(R.id.dispByEditText);
                pharmEditText = itemView.findViewById(R.id.pharmEditText);
                addToQueue = itemView.findViewById(R.id.addToQueue);
            } else {
                title = itemView.findViewById(R.id.title);
                instruction = itemView.findViewById(R.id.prescription);
                caution = itemView.findViewById(R.id.cautionTxt);
                printLbl = itemView.findViewById(R.id.printLabel);
                addLbl = itemView.findViewById(R.id.add_label);
                updateLbl = itemView.findViewById(R.id.update_label);
                patientEditText = itemView.findViewById(R.id.patientEditText);
                dispByEditText = itemView.findViewById(R.id.dispByEditText);
                pharmEditText = itemView.findViewById(R.id.pharmEditText);
                addToQueue = itemView.findViewById(R.id.addToQueue);
            }

        }
    }
}
