package com.elvavia.approved.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.elvavia.approved.models.OfflineDrug;

import java.util.List;

/**
 * Room access to the offline drug catalogue. Callers run every call off the main thread.
 */
@Dao
public interface OfflineDrugDao {

    // Re-inserting a drug with an existing id replaces the stored row, which is how edits are saved.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(OfflineDrug drug);

    /**
     * Returns every row; with no ORDER BY the order is unspecified, and an empty table gives an
     * empty list.
     */
    @Query("SELECT * FROM OfflineDrug")
    List<OfflineDrug> findAll();

    /**
     * Clears the whole table.
     */
    @Query("DELETE FROM OfflineDrug")
    void deleteAll();
}
