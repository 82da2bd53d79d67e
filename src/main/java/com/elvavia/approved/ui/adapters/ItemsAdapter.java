/*
 * Shows each queued drug as a row with a name, a text line, a checkbox, a delete button and an SMS
 * button. Taps are passed to the three listeners given to the constructor. The checked drugs live
 * in one set inside the adapter. Each row's checkbox is rebuilt from that set whenever the row is
 * bound, so a recycled row shows the state of its new drug rather than its old one.
 */
package com.elvavia.approved.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvavia.approved.R;
import com.elvavia.approved.interfaces.CheckboxSelectionListener;
import com.elvavia.approved.interfaces.IndividualSmsClickListener;
import com.elvavia.approved.interfaces.OnItemClickListener;
import com.elvavia.approved.models.Drug_Model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Binds the queued labels to QueueActivity's list. Each row can be deleted, sent an SMS schedule,
 * or checked for a refill; the checked rows are kept here, so a new adapter starts unchecked, and
 * notifyDataSetChanged (QueueActivity's redraw after a refill) unchecks them all.
 */
public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.MyViewHolder> {
    /**
     * The caller's list is held as given, so changes the caller makes to it show up here once the
     * adapter is notified.
     */
    private List<Drug_Model> items;
    private OnItemClickListener onItemClickListener;
    private IndividualSmsClickListener smsClickListener;
    private CheckboxSelectionListener checkboxSelectionListener;
    /**
     * Because this is a HashSet, Drug_Model's equals and hashCode decide which rows count as the
     * same checked entry.
     */
    private final Set<Drug_Model> selected = new HashSet<>();

    public ItemsAdapter(List<Drug_Model> items, OnItemClickListener onItemClickListener,
                        IndividualSmsClickListener smsClickListener,
                        CheckboxSelectionListener checkboxSelectionListener) {
        this.items = items;
        this.onItemClickListener = onItemClickListener;
        this.smsClickListener = smsClickListener;
        this.checkboxSelectionListener = checkboxSelectionListener;
        // onChanged fires on notifyDataSetChanged but not on range notifications. Removing one row
        // with notifyItemRemoved therefore keeps the other rows checked.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                selected.clear();
            }
        });
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        Drug_Model drug = items.get(position);
        holder.title.setText(drug.getDrugName());
        holder.subtitle.setText(drug.getText());

        // The listener is cleared before the state is set, so binding does not report a change.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selected.contains(drug));
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selected.add(drug);
            } else {
                selected.remove(drug);
            }
            // The listener gets each single toggle with its drug and new state. It is never handed
            // the whole selection.
            checkboxSelectionListener.onItemSelected(drug, isChecked);
        });
        // The position is read when the tap happens, not when the row was bound, so it follows
        // rows that have moved since.
        holder.deleteButton.setOnClickListener(v -> onItemClickListener.onItemClick(holder.getAdapterPosition()));
        // Besides the position, the SMS listener gets the tapped view and the drug captured when
        // the row was bound.
        holder.smsButton.setOnClickListener(v -> smsClickListener.onSmsClick(v, drug, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the row's views once, when the row is created, so each later bind reuses them instead
     * of searching the layout again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title, subtitle;
        CheckBox checkBox;
        View deleteButton, smsButton;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title_text_view);
            subtitle = view.findViewById(R.id.subtitle_text_view);
            checkBox = view.findViewById(R.id.selection_checkbox);
            deleteButton = view.findViewById(R.id.delete_button);
            smsButton = view.findViewById(R.id.sms_button);
        }
    }
}
