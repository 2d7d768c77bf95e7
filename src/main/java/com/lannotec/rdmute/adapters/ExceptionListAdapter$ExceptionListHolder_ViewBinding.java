/*
 * Generated ButterKnife binding for one exception-list row holder: it copies the row's two text
 * views, contact badge and delete button into the holder's fields and clears them on unbind(). The
 * constructor does all lookups at once, so a missing or mistyped view fails when the holder is
 * created, not when the row is bound.
 */
package com.lannotec.rdmute.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lannotec.rdmute.R;

public class ExceptionListAdapter$ExceptionListHolder_ViewBinding implements Unbinder {
  private ExceptionListAdapter.ExceptionListHolder target;

  /**
   * The source is the inflated row view, so the ids are looked up only within that row and not
   * across the whole list.
   */
  @UiThread
  public ExceptionListAdapter$ExceptionListHolder_ViewBinding(ExceptionListAdapter.ExceptionListHolder target,
      View source) {
    this.target = target;

    target.txtPhoneNumber = Utils.findRequiredViewAsType(source, R.id.txtPhoneNumber, "field 'txtPhoneNumber'", TextView.class);
    target.txtDisplayName = Utils.findRequiredViewAsType(source, R.id.txtDisplayName, "field 'txtDisplayName'", TextView.class);
    target.contactBadge = Utils.findRequiredViewAsType(source, R.id.contactBadge, "field 'contactBadge'", QuickContactBadge.class);
    target.btnImageButton = Utils.findRequiredViewAsType(source, R.id.btnDelete, "field 'btnImageButton'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ExceptionListAdapter.ExceptionListHolder target = this.target;
    // Calling unbind() again throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtPhoneNumber = null;
    target.txtDisplayName = null;
    target.contactBadge = null;
    target.btnImageButton = null;
  }
}
