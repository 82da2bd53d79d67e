/*
 * Lists every Drug_Model stored in the default Realm and lets the user check rows for a refill,
 * delete one row, clear the whole queue, or schedule an SMS for one row. The activity passes
 * itself to ItemsAdapter as all three listeners, so row events come back to onItemClick (delete),
 * onItemSelected (selection and button label) and onSmsClick (SMS dialog). The realm field must be
 * opened in onCreate before the query and adapter are built, and it is closed in onDestroy. After
 * each delete or clear, a fresh query result is bound to a new ItemsAdapter rather than updating
 * the old one.
 */
package com.elvavia.approved.ui

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elvavia.approved.R
import com.elvavia.approved.interfaces.CheckboxSelectionListener
import com.elvavia.approved.interfaces.IndividualSmsClickListener
import com.elvavia.approved.interfaces.OnItemClickListener
import com.elvavia.approved.models.Drug_Model
import com.elvavia.approved.models.Label
import com.elvavia.approved.ui.adapters.ItemsAdapter

import io.realm.Realm
import io.realm.RealmResults

class QueueActivity : AppCompatActivity(), OnItemClickListener, IndividualSmsClickListener,
    CheckboxSelectionListener {
    private lateinit var recyclerView: RecyclerView
    /**
     * All Drug_Model rows from the current query; reassigned after every delete or clear and
     * handed to a new adapter.
     */
    private lateinit var itemsResults: RealmResults<Drug_Model>
    /**
     * Holds the checked drugs across adapter rebuilds; a deleted row leaves it, and a cleared
     * queue or a successful refill empties it.
     */
    private val selectedItems = mutableSetOf<Drug_Model>()
    /** The Realm opened in onCreate for the list, closed in onDestroy. */
    private lateinit var realm: Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_queue)

        val actionbar = supportActionBar
        // The !! throws if the theme supplies no action bar; the custom view set below holds the
        // refill button that onItemSelected looks up again to relabel.
        actionbar!!.title = "Items inside queue"
        actionbar.setDisplayHomeAsUpEnabled(true)

        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayShowCustomEnabled(true)
        val inflater = layoutInflater
        val customView = inflater.inflate(R.layout.action_bar_refill, null)
        actionbar.customView = customView


        val refillAllButton = customView.findViewById<Button>(R.id.refill_all_button)
        refillAllButton.setOnClickListener {
            // Guards the dialog so it never opens with an empty name list.
            if (selectedItems.isEmpty()) {
                Toast.makeText(this, "Please select items to refill", Toast.LENGTH_LONG).show()
            } else {
                // The names are copied into a new list at click time, so later checks or unchecks
                // do not change what the open dialog was given.
                val selectedDrugNames = selectedItems.map { it.drugName }
                val refillDialog = RefillScheduleDialog(this, object : RefillScheduleDialog.OnRefillScheduledListener {
                    override fun onRefillScheduled(success: Boolean, message: String) {
                        if (success) {
                            // Handle successful refill scheduling
                            Log.d("QueueActivity", "Refill scheduled successfully: $message")
                            Toast.makeText(this@QueueActivity, "Refill scheduled successfully", Toast.LENGTH_LONG).show()

                            // Clear selected items after successful refill
                            selectedItems.clear()
                            // Rebinds every row after the set is emptied; the label is reset by
                            // hand because clearing the set does not go through onItemSelected,
                            // which normally updates it.
                            recyclerView.adapter?.notifyDataSetChanged()
                            refillAllButton.text = "Refill All"
                        } else {
                            // Handle error
                            Log.e("QueueActivity", "Failed to schedule refill: $message")
                            Toast.makeText(this@QueueActivity, "Failed to schedule refill: $message", Toast.LENGTH_LONG).show()
                        }
                    }
                } , selectedDrugNames)
                refillDialog.show()
            }
        }

        // Must come before the query below, which reads from this instance.
        realm = Realm.getDefaultInstance()

        // Fetch items from Realm
        itemsResults = realm.where(Drug_Model::class.java).findAll()

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Set the adapter
        recyclerView.adapter = ItemsAdapter(itemsResults, this, this, this)
        val clearQueueTextView = findViewById<TextView>(R.id.clear_queue_text_view)
        clearQueueTextView.setOnClickListener {
                // Runs synchronously on this thread, so the query below already sees an empty
                // Realm; the selection is emptied afterwards because the checked objects no longer
                // exist.
                realm.executeTransaction { bgRealm ->
                    // Delete everything stored in the Realm
                    bgRealm.deleteAll()
                }
            selectedItems.clear()
            refillAllButton.text = "Refill All"
            // Update the RecyclerView adapter with the new data
            itemsResults = realm.where(Drug_Model::class.java).findAll()
            recyclerView.adapter = ItemsAdapter(
                itemsResults,
                this,
                this,
                this
            )
            Toast.makeText(this, "Queue cleared successfully", Toast.LENGTH_LONG).show()

        }
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * Looks the row up by position in a fresh query of all Drug_Model rows, so position 2 deletes
     * the third row of that result. The drug is deselected first, while the object is still valid,
     * so the Refill count drops before deleteFromRealm.
     */
    override fun onItemClick(position: Int) {
        Log.e("", position.toString())
        val realm = Realm.getDefaultInstance()
        val resultsToDelete = realm.where(Drug_Model::class.java).findAll()
        val itemToDelete = resultsToDelete[position]
        onItemSelected(itemToDelete!!, false)
        realm.executeTransaction {
            itemToDelete!!.deleteFromRealm()
        }

        itemsResults = realm.where(Drug_Model::class.java).findAll()
        recyclerView.adapter = ItemsAdapter(
            itemsResults,
            this,
            this,
            this
        )
        Toast.makeText(this, "Item deleted successfully", Toast.LENGTH_LONG).show()
        realm.close()
    }

    /**
     * Because selectedItems is a set, checking the same drug twice keeps one entry. The label
     * follows the size: with none checked it reads "Refill All", with two checked "Refill (2)".
     * When the action bar or its custom view is null, the set still changes but no label is
     * updated.
     */
    override fun onItemSelected(drug: Drug_Model, isSelected: Boolean) {
            if (isSelected) {
                selectedItems.add(drug)
            } else {
                selectedItems.remove(drug)
            }
            // Update Refill All button text
            val actionbar = supportActionBar
            if (actionbar != null && actionbar.customView != null) {
                val refillAllButton = actionbar.customView.findViewById<Button>(R.id.refill_all_button)
                if (selectedItems.isEmpty()) {
                    refillAllButton.text = "Refill All"
                } else {
                    refillAllButton.text = "Refill (${selectedItems.size})"
                }
            }

    }

    /**
     * Builds a Label from the drug's fields, using the row position as its id, and passes the
     * drug's patient and pharm to the dialog; the result is only reported by a toast.
     */
    override fun onSmsClick(view: View, drug: Drug_Model, position: Int) {
        val label = Label().apply {
            id = position.toString()
            title = drug.drugName
            caution = drug.caution
            instruction = drug.text
        }

        val smsDialog = SmsScheduleDialog(label, drug.patient, drug.pharm)
        smsDialog.setOnSmsScheduledListener { success, message ->
            if (success) {
                Toast.makeText(this, "SMS scheduled successfully", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Failed to schedule SMS: $message", Toast.LENGTH_LONG).show()
            }
        }
        smsDialog.show(supportFragmentManager, "SmsScheduleDialog")
    }


}
