/*
 * Shows the saved exception list and lets the user add entries to it. An ExceptionViewModel
 * supplies the list as observed data. Each change refreshes the adapter and saves the whole list
 * as JSON through Helper under PREF_NAME_EXCEPTION_LIST, so that preference mirrors the latest
 * list. The floating button starts AddExceptionActivity for a result, and a RESULT_OK reply
 * becomes an Exception inserted through the view model, which in turn fires the observer. On first
 * launch without contacts permission, a one-time dialog explains the need and can request it.
 */
package com.lannotec.rdmute;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.lannotec.rdmute.adapters.ExceptionListAdapter;
import com.lannotec.rdmute.data.Exception;
import com.lannotec.rdmute.data.ExceptionViewModel;
import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;

import java.util.List;

public class ExceptionListActivity extends AppCompatActivity {

    private static final String TAG = "EXCEPTION_LIST";
    /**
     * onActivityResult matches this code to recognise replies from AddExceptionActivity.
     */
    public static final int ADD_EXCEPTION_ACTIVITY_REQUEST_CODE = 1;

    @BindView(R.id.recycler_exception)
    RecyclerView mRecyclerView;

    @BindView(R.id.fab)
    FloatingActionButton mFloatingActionButton;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    private Context mContext;
    private ExceptionViewModel mExceptionViewModel;
    /**
     * Keeps the permission dialog once it is built, so the null check below stops this instance
     * from building a second one.
     */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_list);
        ButterKnife.bind(this);

        // Kept so that the anonymous dialog listeners can reach the activity as a Context.
        mContext = this;

        /* Setup Toolbar */
        setSupportActionBar(mToolbar);
        mToolbar.setTitle(R.string.title_exception_list);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(true); }

        /* Setup RecyclerView */
        final ExceptionListAdapter adapter = new ExceptionListAdapter(this);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        /* Setup ViewModel */
        mExceptionViewModel = ViewModelProviders.of(this).get(ExceptionViewModel.class);
        // The observer is bound to this activity's lifecycle, so it only receives lists while the
        // activity is active.
        mExceptionViewModel.getAllExceptions().observe(this, new Observer<List<Exception>>() {
            @Override
            public void onChanged(@Nullable final List<Exception> exceptions) {
                adapter.setExceptions(exceptions);

                Gson gson = new Gson();
                // The full list is rewritten on every change rather than updated entry by entry.
                Helper.putPrefString(getApplicationContext(), Constants.PREF_NAME_EXCEPTION_LIST, gson.toJson(exceptions));
            }
        });

        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExceptionListActivity.this, AddExceptionActivity.class);
                startActivityForResult(intent, ADD_EXCEPTION_ACTIVITY_REQUEST_CODE);
            }
        });

        // The dialog appears only while the flag is false and the permission is missing. Either
        // button sets the flag, so the dialog is not shown again even if the permission is later
        // refused.
        if (!Helper.getPrefBoolean(mContext, Constants.PREF_NAME_IS_READ_CONTACTS_MESSAGE_SHOW, false)) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (mDialog == null) {
                    mDialog = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.str_message)
                            .setMessage(R.string.msg_for_read_contacts)
                            .setPositiveButton(R.string.btn_proceed, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Helper.putPrefBoolean(mContext, Constants.PREF_NAME_IS_READ_CONTACTS_MESSAGE_SHOW, true);
                                    dialogInterface.dismiss();

                                    // Runtime requests exist only from API 23; on older versions
                                    // the permission is settled at install time.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 9999);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Helper.putPrefBoolean(mContext, Constants.PREF_NAME_IS_READ_CONTACTS_MESSAGE_SHOW, true);
                                    dialogInterface.dismiss();
                                }
                            })
                            .setCancelable(true)
                            .show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other combination, including a cancelled add, shows the not-saved toast.
        if (requestCode == ADD_EXCEPTION_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            // Exception here is the imported data class, which shadows java.lang.Exception in this
            // file.
            Exception exception = new Exception();
            exception.setName(data.getStringExtra(AddExceptionActivity.EXTRA_REPLY_DISPLAY_NAME));
            exception.setPhoneNumber(data.getStringExtra(AddExceptionActivity.EXTRA_REPLY_PHONE_NUMBER));
            // The contact details stay as the JSON string AddExceptionActivity produced.
            exception.setData(data.getStringExtra(AddExceptionActivity.EXTRA_REPLY_CONTACT_DATA));

            // The new entry reaches the screen through the observer set up in onCreate, not
            // through a direct adapter update.
            mExceptionViewModel.insert(exception);
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_empty_not_saved, Toast.LENGTH_LONG).show();
        }
    }
}
