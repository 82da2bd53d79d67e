/*
 * Declares a Room database at schema version 1 that holds one entity, OfflineDrug, reached through
 * its DAO. getInstance hands out one shared instance per process, stored in the file
 * "drugdatabase.db".
 */
package com.elvavia.approved.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(
        entities = {com.elvavia.approved.models.OfflineDrug.class},
        version = 1,
        exportSchema = false
)
public abstract class AppDatabase extends RoomDatabase {

    public abstract com.elvavia.approved.dao.OfflineDrugDao offlineDrugDao();

    // Singleton pattern to prevent multiple instances
    private static volatile AppDatabase INSTANCE;

    // Double-checked locking: the volatile field lets callers skip the lock once it is set, and
    // the second null test inside the lock stops two threads that both saw null from each building
    // a database. The application context is used so the instance never holds on to an activity.
    public static AppDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(
                            context.getApplicationContext(),
                            AppDatabase.class,
                            "drugdatabase.db"
                    ).build();
                }
            }
        }
        return INSTANCE;
    }
}
