/*
 * Room DAO for the exception table: a live query that lists all rows sorted by name,
 * insert-or-replace, delete, and a blocking LIKE lookup by phone number.
 */
package com.lannotec.rdmute.data;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface ExceptionDao {
    @Query("SELECT * FROM exception ORDER BY name")
    LiveData<List<Exception>> getAll();

    /**
     * A row with the same key is overwritten instead of making the insert fail, so saving an
     * existing entry again updates it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Exception exception);

    @Delete
    void delete(Exception exception);

    /**
     * The argument is a LIKE pattern, so % and _ act as wildcards, and plain ASCII letters match
     * regardless of case.
     */
    @Query("SELECT * FROM exception WHERE phone_number LIKE :phoneNumber")
    List<Exception> findExceptionByPhoneNumber(String phoneNumber);
}
