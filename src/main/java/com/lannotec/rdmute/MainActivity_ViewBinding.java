/*
 * Generated ButterKnife binding that fills MainActivity's toolbar, button and progress-bar fields
 * from its view tree and clears them again. One constructor looks up each required view by id and
 * casts it to the field's type, and unbind() nulls every field. The binding keeps the activity in
 * its own field until unbind(), which may run only once per binding.
 */
package com.lannotec.rdmute;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Binds against the window's decor view, so every id below must exist somewhere in the
   * activity's content after its layout has been set.
   */
  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup fails at once if the id is absent or the view is of another class, and the quoted
   * field name goes into the error message.
   */
  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.rdMuteStartButton = Utils.findRequiredViewAsType(source, R.id.rdMuteStart, "field 'rdMuteStartButton'", Button.class);
    target.timerMuteButton = Utils.findRequiredViewAsType(source, R.id.btnTimerMute, "field 'timerMuteButton'", Button.class);
    target.mProgressBarTimer = Utils.findRequiredViewAsType(source, R.id.progressTimer, "field 'mProgressBarTimer'", ProgressBar.class);
    target.jediModeButton = Utils.findRequiredViewAsType(source, R.id.btnJediMode, "field 'jediModeButton'", ImageButton.class);
    target.mProgressBarJediMode = Utils.findRequiredViewAsType(source, R.id.progressJediMode, "field 'mProgressBarJediMode'", ProgressBar.class);
    target.calendarModeButton = Utils.findRequiredViewAsType(source, R.id.btnCalendarMode, "field 'calendarModeButton'", ImageButton.class);
    target.mProgressBarCalendarMode = Utils.findRequiredViewAsType(source, R.id.progressCalendarMode, "field 'mProgressBarCalendarMode'", ProgressBar.class);
    target.doNotDisturbModeButton = Utils.findRequiredViewAsType(source, R.id.btnDoNotDisturbMode, "field 'doNotDisturbModeButton'", ImageButton.class);
    target.mProgressBarDoNotDisturbMode = Utils.findRequiredViewAsType(source, R.id.progressDoNotDisturbMode, "field 'mProgressBarDoNotDisturbMode'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind() call finds target already null and throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so the binding no longer holds the
    // activity.
    this.target = null;

    target.toolbar = null;
    target.rdMuteStartButton = null;
    target.timerMuteButton = null;
    target.mProgressBarTimer = null;
    target.jediModeButton = null;
    target.mProgressBarJediMode = null;
    target.calendarModeButton = null;
    target.mProgressBarCalendarMode = null;
    target.doNotDisturbModeButton = null;
    target.mProgressBarDoNotDisturbMode = null;
  }
}
