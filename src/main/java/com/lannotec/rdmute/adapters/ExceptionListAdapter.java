/*
 * RecyclerView adapter that shows the stored exception entries, one row each, with phone number,
 * name, contact badge and a delete button. setExceptions swaps in a whole new list and redraws
 * every row, and onBindViewHolder reads the row's JSON data to link the badge to a contact and
 * load its photo. Deleting asks for confirmation and then sends the entry to the activity's
 * ExceptionViewModel. The adapter never edits its own list, so a deleted row disappears only once
 * a new list is passed to setExceptions.
 */
package com.lannotec.rdmute.adapters;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.lannotec.rdmute.R;
import com.lannotec.rdmute.data.ContactData;
import com.lannotec.rdmute.data.Exception;
import com.lannotec.rdmute.data.ExceptionViewModel;
import com.lannotec.rdmute.helper.Helper;

import java.util.List;

public class ExceptionListAdapter extends RecyclerView.Adapter<ExceptionListAdapter.ExceptionListHolder> {
    private final LayoutInflater mInflater;
    /**
     * Null until the first setExceptions call; the adapter shows zero rows while it is null.
     */
    private List<Exception> mExceptions;
    /**
     * Used for photo loading and resources, and cast to FragmentActivity on delete, so it must be
     * a FragmentActivity.
     */
    private Context mContext;
    /**
     * One parser is shared by all rows, because each bind parses that row's data JSON.
     */
    private Gson gson = new Gson();

    public ExceptionListAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ExceptionListAdapter.ExceptionListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mItemView = mInflater.inflate(R.layout.recycler_exception_item_2, parent, false);
        return new ExceptionListAdapter.ExceptionListHolder(mItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ExceptionListHolder holder, int position) {
        if (mExceptions != null) {
            // Final so the delete listener below captures this row's entry and not the position,
            // which can point to another entry once the list changes.
            final Exception current = mExceptions.get(position);
            holder.txtPhoneNumber.setText(current.getPhoneNumber());
            holder.txtDisplayName.setText(current.getName());
            // data holds the contact as JSON. A null result clears the badge, so a recycled row
            // does not keep the previous contact's link and photo.
            ContactData contactData = gson.fromJson(current.getData(), ContactData.class);
            if (contactData == null) {
                holder.contactBadge.assignContactUri(null);
                holder.contactBadge.setImageResource(R.drawable.ic_person_dark);
            } else {
                // The contact id is stored as text, so it must parse as a long or this bind throws
                // NumberFormatException.
                Uri contactUri = ContactsContract.Contacts.getLookupUri(Long.parseLong(contactData.getContactId()), contactData.getLookupKey());
                holder.contactBadge.assignContactUri(contactUri);
                // thumb
                Bitmap thumb = Helper.loadContactPhotoThumbnail(mContext, contactData.getPhotoThumbnailUri());
                if (thumb != null) {
                    RoundedBitmapDrawable mDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), thumb);
                    mDrawable.setCircular(true);
                    holder.contactBadge.setImageDrawable(mDrawable);
                } else {
                    // Also covers a recycled row whose photo load fails, so it cannot keep the
                    // previous contact's picture.
                    holder.contactBadge.setImageResource(R.drawable.ic_person_dark);
                }
            }

            // A new listener is set on every bind and replaces the old one, so a recycled button
            // always deletes the entry that is showing now.
            holder.btnImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's context is used for the dialog, so it follows the theme of the
                    // window that shows the row.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(holder.btnImageButton.getContext());
                    alertDialog.setTitle(R.string.title_delete);
                    alertDialog.setMessage(R.string.msg_delete);
                    // Tapping outside or pressing back does not close the dialog; the user has to
                    // pick OK or Close.
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ViewModelProviders returns the same ExceptionViewModel the activity
                            // already holds, so the delete goes through the shared repository and
                            // is not run against a new instance.
                            ViewModelProviders.of((FragmentActivity)mContext).get(ExceptionViewModel.class)
                                    .delete(current);
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });

        } else {
            holder.txtPhoneNumber.setText(R.string.str_no_phone_number);
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row, with no per-item animation, even when only
     * one entry changed.
     */
    public void setExceptions(List<Exception> exceptions) {
        mExceptions = exceptions;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound before data arrives.
        if (mExceptions != null)
            return mExceptions.size();
        else return 0;
    }

    /**
     * Inner, not static, so each holder keeps a reference to its adapter.
     */
    class ExceptionListHolder extends RecyclerView.ViewHolder {
        private ExceptionListHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields below through the generated
            // ExceptionListAdapter$ExceptionListHolder_ViewBinding; it has to run before
            // onBindViewHolder touches any of them.
            ButterKnife.bind(this, itemView);
        }

        @BindView(R.id.txtPhoneNumber) TextView txtPhoneNumber;
        @BindView(R.id.txtDisplayName) TextView txtDisplayName;
        @BindView(R.id.btnDelete) ImageButton btnImageButton;
        @BindView(R.id.contactBadge) QuickContactBadge contactBadge;
    }
}
