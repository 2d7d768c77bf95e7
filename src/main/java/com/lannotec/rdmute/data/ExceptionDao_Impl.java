/*
 * Room-generated implementation of ExceptionDao over the exception table with columns
 * phone_number, name and data. Inserts and deletes each run a prepared statement inside their own
 * transaction. getAll builds a LiveData that queries the table again whenever Room reports a
 * change to it, while findExceptionByPhoneNumber runs a single query on the caller's thread and
 * returns the rows. Both map every cursor row into a new Exception by column name.
 */
package com.lannotec.rdmute.data;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ExceptionDao_Impl implements ExceptionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfException;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfException;

  public ExceptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter prepares the INSERT OR REPLACE statement once and binds the fields of each entry
    // into it.
    this.__insertionAdapterOfException = new EntityInsertionAdapter<Exception>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `exception`(`phone_number`,`name`,`data`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Exception value) {
        // Placeholders are numbered from 1 in the column order of the query, and a null field is
        // stored as SQL NULL, not as an empty string.
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPhoneNumber());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getData() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getData());
        }
      }
    };
    // The delete matches on phone_number alone, so name and data of the passed entry are ignored;
    // with a null phone number it binds NULL, and "= NULL" matches no row.
    this.__deletionAdapterOfException = new EntityDeletionOrUpdateAdapter<Exception>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `exception` WHERE `phone_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Exception value) {
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPhoneNumber());
        }
      }
    };
  }

  @Override
  public void insert(Exception exception) {
    // setTransactionSuccessful runs only when the insert does not throw, so a failure makes
    // endTransaction roll back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfException.insert(exception);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Exception exception) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfException.handle(exception);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<Exception>> getAll() {
    final String _sql = "SELECT * FROM exception ORDER BY name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // ComputableLiveData calls compute() on a background executor while the LiveData is observed,
    // and runs it again after each invalidate().
    return new ComputableLiveData<List<Exception>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Exception> compute() {
        // The observer is created on the first compute only, so repeated recomputes do not
        // register it again.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("exception") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // A write to the exception table marks the data stale, which triggers a fresh
              // compute and a new list for the observers.
              invalidate();
            }
          };
          // The tracker holds the observer only weakly, so the _observer field keeps it alive as
          // long as this LiveData is.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
          // getCount() sizes the list up front; an empty table gives an empty list, not null.
          final List<Exception> _result = new ArrayList<Exception>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Exception _item;
            _item = new Exception();
            _item.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _item.setData(_cursor.getString(_cursorIndexOfData));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is reused by every recompute, so it is released only when this object is
        // garbage collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<Exception> findExceptionByPhoneNumber(String phoneNumber) {
    final String _sql = "SELECT * FROM exception WHERE phone_number LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null pattern binds SQL NULL, and LIKE NULL matches no row, so the result is an empty list.
    if (phoneNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, phoneNumber);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("phone_number");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final List<Exception> _result = new ArrayList<Exception>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Exception _item;
        _item = new Exception();
        _item.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setData(_cursor.getString(_cursorIndexOfData));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike getAll, this statement is used once and goes back to Room's pool as soon as the
      // cursor is closed.
      _statement.release();
    }
  }
}
