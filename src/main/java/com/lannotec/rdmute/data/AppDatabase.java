/*
 * Hands out the process-wide Room database file rdmute_database, built lazily on the first request
 * from the application context rather than from any activity.
 */
package com.lannotec.rdmute.data;

import android.app.Application;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;

/**
 * The app's Room database with the exception table. One instance is shared by the whole process.
 */
@Database(entities = {Exception.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase INSTANCE;

    public abstract ExceptionDao exceptionDao();

    public static AppDatabase getDatabase(Application application) {
        // Double-checked locking: the volatile field lets later calls skip the lock, and the
        // second check stops two threads that both saw null from each building a database.
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(application.getApplicationContext(),
                            AppDatabase.class, "rdmute_database").build();
                }
            }
        }
        return INSTANCE;
    }
}
