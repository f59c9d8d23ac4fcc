/*
 * A list view that passes every scroll change to a weakly referenced listener after the superclass
 * has handled it.
 */
package net.drarefen.transaction.ui.accounts;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import net.drarefen.ui.MQListView;

/** List view that reports scroll changes */
public class AccountsList extends MQListView {

  /** Scroll callback */
  interface OnScrollChangedListener {
    public void onScrolled(int newX, int newY, int oldX, int oldY);
  }

  private WeakReference<OnScrollChangedListener> listener = null;

  public AccountsList(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AccountsList(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
    super.onScrollChanged(newX, newY, oldX, oldY);

    // Nothing is reported when no listener was set or it has been collected.
    OnScrollChangedListener listener = (this.listener == null) ?
      null : this.listener.get();
    if (listener != null)
      listener.onScrolled(newX, newY, oldX, oldY);
  }

  /**
   * Only a weak reference is kept, so the caller must hold the listener elsewhere for callbacks to
   * keep arriving.
   */
  public void setOnScrollChangedListener(OnScrollChangedListener listener) {
    this.listener = new WeakReference<OnScrollChangedListener>(listener);
  }
}
