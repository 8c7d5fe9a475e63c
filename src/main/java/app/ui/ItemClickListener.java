package app.ui;

import android.view.View;

import androidx.core.view.ViewCompat;

/** Class implements ClickListener for DropdownAdapter items. */
class ItemClickListener implements View.OnClickListener {

  /**
   * These are package-private so that ItemClickRunnable can read the adapter and the position.
   */
  final DropdownAdapter adapter;
  final int position;

  ItemClickListener(DropdownAdapter adapter, int position) {
    this.adapter = adapter;
    this.position = position;
  }

  /** Delivers the selection after a short delay. */
  @Override
  public void onClick(View view) {
    // The selection runs at least 150 ms after the click, on an animation frame of this view.
    ViewCompat.postOnAnimationDelayed(view, new ItemClickRunnable(this), 150L);
  }
}
