/*
 * Implements the abstract database for its single table. The open helper it builds creates or
 * drops the exception table, checks on open that the existing table has the three expected
 * columns, and runs any registered callbacks. The invalidation tracker watches that same table,
 * clearAllTables empties it in a transaction, and the DAO is created once on first request and
 * then reused.
 */
package com.lannotec.rdmute.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Room's implementation of AppDatabase: creates the exception table, checks it on open and hands
 * out the one ExceptionDao.
 */
public class AppDatabase_Impl extends AppDatabase {
  private volatile ExceptionDao _exceptionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version that the helper writes to and compares with the database file's
    // version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // phone_number is NOT NULL and the sole primary key, so inserting the same number twice
        // conflicts; name and data may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `exception` (`phone_number` TEXT NOT NULL, `name` TEXT, `data` TEXT, PRIMARY KEY(`phone_number`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `exception`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the opened database for the base class before the tracker and any callbacks run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected shape (type, not-null, primary-key position) and compares it with
        // what TableInfo.read finds; any difference, such as a missing data column, aborts the
        // open with both descriptions in the message.
        final HashMap<String, TableInfo.Column> _columnsException = new HashMap<String, TableInfo.Column>(3);
        _columnsException.put("phone_number", new TableInfo.Column("phone_number", "TEXT", true, 1));
        _columnsException.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsException.put("data", new TableInfo.Column("data", "TEXT", false, 0));
        final TableInfo _infoException = new TableInfo("exception", _columnsException,
            new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingException = TableInfo.read(_db, "exception");
        if (! _infoException.equals(_existingException)) {
          throw new IllegalStateException("Migration didn't properly handle exception(com.lannotec.rdmute.data.Exception).\n"
                  + " Expected:\n" + _infoException + "\n"
                  + " Found:\n" + _existingException);
        }
      }
    }, "");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "exception");
  }

  @Override
  public void clearAllTables() {
    // Room forbids this on the main thread. endTransaction commits the DELETE only after
    // setTransactionSuccessful, so a failure rolls it back.
    super.assertNotMainThread();
    try {
      super.beginTransaction();
      super.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `exception`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public ExceptionDao exceptionDao() {
    // Same double-checked pattern as the database singleton: the volatile field makes the unlocked
    // read see a fully built DAO.
    if (_exceptionDao != null) {
      return _exceptionDao;
    } else {
      synchronized(this) {
        if(_exceptionDao == null) {
          _exceptionDao = new ExceptionDao_Impl(this);
        }
        return _exceptionDao;
      }
    }
  }
}
