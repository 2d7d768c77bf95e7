/*
 * Finds each view that AddExceptionActivity marks with @BindView and assigns it to the matching
 * field, then clears those fields again on unbind. The one-argument constructor searches from the
 * window's decor view, so it only finds views after setContentView has run. findRequiredViewAsType
 * fails if an id is absent from the layout or its view has a different type.
 */
package com.lannotec.rdmute;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AddExceptionActivity_ViewBinding implements Unbinder {
  private AddExceptionActivity target;

  @UiThread
  public AddExceptionActivity_ViewBinding(AddExceptionActivity target) {
    // Uses the whole window as the search root, which suits an activity that owns its layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AddExceptionActivity_ViewBinding(AddExceptionActivity target, View source) {
    this.target = target;

    target.mEditException = Utils.findRequiredViewAsType(source, R.id.editException, "field 'mEditException'", EditText.class);
    target.mEditExceptionName = Utils.findRequiredViewAsType(source, R.id.editExceptionName, "field 'mEditExceptionName'", EditText.class);
    target.mBtnAdd = Utils.findRequiredViewAsType(source, R.id.btnAdd, "field 'mBtnAdd'", Button.class);
    target.mBtnAddFromContacts = Utils.findRequiredViewAsType(source, R.id.btnAddFromContacts, "field 'mBtnAddFromContacts'", ImageButton.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddExceptionActivity target = this.target;
    // target is nulled before the fields are cleared, so a second unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditException = null;
    target.mEditExceptionName = null;
    target.mBtnAdd = null;
    target.mBtnAddFromContacts = null;
    target.mToolbar = null;
  }
}
