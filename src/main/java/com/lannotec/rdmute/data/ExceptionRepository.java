/*
 * Repository that gives access to the exception table through its DAO. The live list is built once
 * in the constructor and shared by all callers. Inserts and deletes are each sent to an AsyncTask
 * so they run off the calling thread, while select queries at once on the caller's thread.
 */
package com.lannotec.rdmute.data;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;

import java.util.List;

public class ExceptionRepository {
    private ExceptionDao exceptionDao;
    private LiveData<List<Exception>> mAllExceptions;

    public ExceptionRepository(Application application) {
        AppDatabase db = AppDatabase.getDatabase(application);
        exceptionDao = db.exceptionDao();
        // The live query is built once here, so every getAllExceptions caller observes the same
        // LiveData instance.
        mAllExceptions = exceptionDao.getAll();
    }

    public LiveData<List<Exception>> getAllExceptions() {
        return mAllExceptions;
    }
    /**
     * Synchronous: the query runs on the calling thread and the rows come straight back, unlike
     * insert and delete.
     */
    public List<Exception> select(String phoneNumber) {return exceptionDao.findExceptionByPhoneNumber(phoneNumber);}

    public void insert (Exception exception) {
        // A new task is needed for each call, since an AsyncTask can be executed only once.
        new insertAsyncTask(exceptionDao).execute(exception);
    }

    public void delete(Exception exception) {new deleteAsyncTask(exceptionDao).execute(exception);}

    private static class insertAsyncTask extends AsyncTask<Exception, Void, Void> {

        private ExceptionDao mAsyncTaskDao;

        insertAsyncTask(ExceptionDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final Exception... params) {
            // Only the first argument is used, so each task writes exactly one entry.
            mAsyncTaskDao.insert(params[0]);
            return null;
        }
    }

    private static class deleteAsyncTask extends AsyncTask<Exception, Void, Void> {

        private ExceptionDao mAsyncTaskDao;

        deleteAsyncTask(ExceptionDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final Exception... params) {
            mAsyncTaskDao.delete(params[0]);
            return null;
        }
    }
}
