/*
 * Finds the recycler view, floating button and toolbar that ExceptionListActivity marks with
 * @BindView and assigns them to its fields. The one-argument constructor searches from the
 * window's decor view, so it has to run after setContentView. unbind nulls each field and fails on
 * a second call.
 */
package com.lannotec.rdmute;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ExceptionListActivity_ViewBinding implements Unbinder {
  private ExceptionListActivity target;

  @UiThread
  public ExceptionListActivity_ViewBinding(ExceptionListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ExceptionListActivity_ViewBinding(ExceptionListActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_exception, "field 'mRecyclerView'", RecyclerView.class);
    target.mFloatingActionButton = Utils.findRequiredViewAsType(source, R.id.fab, "field 'mFloatingActionButton'", FloatingActionButton.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ExceptionListActivity target = this.target;
    // this.target is cleared first, so a repeated unbind throws here instead of clearing the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mFloatingActionButton = null;
    target.mToolbar = null;
  }
}
