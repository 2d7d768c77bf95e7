/*
 * AndroidViewModel that gives the UI the exception data and passes every read and write on to one
 * ExceptionRepository. The live list is fetched once when it is built, so all observers share it
 * for as long as the ViewModel lives.
 */
package com.lannotec.rdmute.data;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import java.util.List;

public class ExceptionViewModel extends AndroidViewModel {

    private LiveData<List<Exception>> mAllExceptions;
    private ExceptionRepository mExceptionRepository;

    public ExceptionViewModel(Application application) {
        super(application);
        mExceptionRepository = new ExceptionRepository(application);
        // Kept once, so observers resubscribing after a configuration change get the same LiveData
        // instance.
        mAllExceptions = mExceptionRepository.getAllExceptions();
    }


    public LiveData<List<Exception>> getAllExceptions() {return mAllExceptions; }
    /**
     * Blocks the caller while the query runs, because the repository queries synchronously.
     */
    public List<Exception> select(String phoneNumber) {return mExceptionRepository.select(phoneNumber);}
    public void insert(Exception exception) {
        mExceptionRepository.insert(exception);
    }
    public void delete(Exception exception) {
        mExceptionRepository.delete(exception);
    }



}
