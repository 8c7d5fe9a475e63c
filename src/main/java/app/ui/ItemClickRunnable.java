package app.ui;

/** Runnable class for item selection update. */
class ItemClickRunnable implements Runnable {

  final ItemClickListener clickListener;

  ItemClickRunnable(ItemClickListener clickListener) {
    this.clickListener = clickListener;
  }

  /** Inform the item selection events to the listeners. */
  @Override
  public void run() {
    // The item is read when this runs, so a list updated during the delay gives the new value at
    // that position.
    if (clickListener.position < 0 || clickListener.position >= clickListener.adapter.items.size()) {
      return;
    }
    this.clickListener.adapter.itemSelectListener.onItemSelected(clickListener.position, clickListener.adapter.items.get(clickListener.position));
  }
}
