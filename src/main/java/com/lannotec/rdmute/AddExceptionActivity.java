/*
 * Lets the user type or pick a phone number and a name, and returns them to the calling activity
 * as its result. The add button strips the typed number down to digits and plus signs. It
 * serializes any contact details picked earlier to JSON with Gson and finishes with RESULT_OK, or
 * with RESULT_CANCELED when the number field is empty. The contacts button opens the system phone
 * picker. onActivityResult reads the chosen row, keeps its contact id, lookup key and thumbnail
 * URI in mContactData, and fills both text fields, so that data is only sent if the pick happens
 * before add is pressed.
 */
package com.lannotec.rdmute;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.lannotec.rdmute.data.ContactData;

public class AddExceptionActivity extends AppCompatActivity {

    /**
     * ExceptionListActivity reads the reply intent with these same keys; the contact-data extra
     * holds a JSON string rather than an object.
     */
    public static final String EXTRA_REPLY_PHONE_NUMBER = "com.lannotec.rdmute.EXTRA_REPLY_PHONE_NUMBER";
    public static final String EXTRA_REPLY_DISPLAY_NAME = "com.lannotec.rdmute.EXTRA_REPLY_DISPLAY_NAME";
    public static final String EXTRA_REPLY_CONTACT_DATA = "com.lannotec.rdmute.EXTRA_REPLY_CONTACT_DATA";

    /**
     * Set by the most recent contact pick and replaced by each later one. It stays null when the
     * number was only typed, and Gson then writes the JSON text "null".
     */
    private ContactData mContactData;

    @BindView(R.id.editException)
    EditText mEditException;

    @BindView(R.id.editExceptionName)
    EditText mEditExceptionName;

    @BindView(R.id.btnAdd)
    Button mBtnAdd;

    @BindView(R.id.btnAddFromContacts)
    ImageButton mBtnAddFromContacts;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_exception);
        ButterKnife.bind(this);

        /* Setup Toolbar */
        setSupportActionBar(mToolbar);
        mToolbar.setTitle(R.string.title_add_exception_list);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(true); }

        mBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent replyIntent = new Intent();

                // Only the number field is checked, so a number with an empty name is still
                // accepted.
                if (TextUtils.isEmpty(mEditException.getText())) {
                    setResult(RESULT_CANCELED, replyIntent);
                } else {
                    Gson gson = new Gson();

                    String phone = mEditException.getText().toString().trim();
                    // Keeps only digits and '+', so " +1 (555) 010-2030 " becomes "+15550102030".
                    // The emptiness check runs before this step, so input made only of other
                    // characters, such as "--", gives an empty number.
                    phone = phone.replaceAll("[^0-9+]","");
                    String name = mEditExceptionName.getText().toString().trim();

                    replyIntent.putExtra(EXTRA_REPLY_PHONE_NUMBER, phone);
                    replyIntent.putExtra(EXTRA_REPLY_DISPLAY_NAME, name);
                    replyIntent.putExtra(EXTRA_REPLY_CONTACT_DATA, gson.toJson(mContactData));

                    setResult(RESULT_OK, replyIntent);
                }

                // Runs in both branches and delivers whichever result was set just above.
                finish();
            }
        });

        mBtnAddFromContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks from phone rows rather than whole contacts, so the returned URI points at
                // one number. The request code 0 is not checked in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returned intent is handled here, whatever its request or result code.
        if (null != data) {
            String phoneNumber = null;
            String name = null;
            String contactId = null;
            String contactKey = null;
            String photoUri = null;

            Uri uri = data.getData();

            // A null projection returns every column of the picked phone row, which is how the
            // number, name, id, lookup key and thumbnail columns below are all found.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                // Only the first row is read; an empty cursor leaves all five values null.
                if (cursor.moveToFirst()) {
                    int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    int contactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                    int contactLookupKeyIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                    int photoIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);

                    phoneNumber = cursor.getString(phoneIndex);
                    name = cursor.getString(nameIndex);
                    contactId = cursor.getString(contactIdIndex);
                    contactKey = cursor.getString(contactLookupKeyIndex);
                    photoUri = cursor.getString(photoIndex);
                }
                // Closed whether or not a row was found, so the cursor never outlives this call.
                cursor.close();
            }

            // Without a number, the fields and any earlier mContactData are left unchanged.
            if (phoneNumber != null) {
                mContactData = new ContactData();
                mContactData.setContactId(contactId);
                mContactData.setLookupKey(contactKey);
                mContactData.setPhotoThumbnailUri(photoUri);

                // Uses the same stripping as the add button, so the field already shows the form
                // that will be saved.
                phoneNumber = phoneNumber.replaceAll("[^0-9+]", "");
                mEditException.setText(phoneNumber);
                mEditExceptionName.setText(name);
            }
        }
    }
}
