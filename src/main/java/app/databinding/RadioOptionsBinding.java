/*
 * Wraps an already inflated view tree that contains ten radio buttons; bind is the only way to
 * create an instance. bind looks up each button by id in a fixed order, stops at the first one
 * absent with an exception naming its id, and otherwise stores all ten through the private
 * constructor.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import androidx.viewbinding.ViewBindings;
import com.verizon.trustedconnection.R;

public final class RadioOptionsBinding {
  /**
   * Set from the rootView that bind was given, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout root;

  /**
   * The radio fields are declared in the same string order as their ids, which puts radio14
   * through radio20 between radio1 and radio2.
   */
  @NonNull
  public final RadioButton radio1;

  @NonNull
  public final RadioButton radio14;

  @NonNull
  public final RadioButton radio15;

  @NonNull
  public final RadioButton radio16;

  @NonNull
  public final RadioButton radio17;

  @NonNull
  public final RadioButton radio18;

  @NonNull
  public final RadioButton radio19;

  @NonNull
  public final RadioButton radio2;

  @NonNull
  public final RadioButton radio20;

  @NonNull
  public final RadioButton radio5;

  /**
   * Called only from bind after every lookup has returned a view, so each argument is non-null.
   */
  private RadioOptionsBinding(@NonNull LinearLayout root, @NonNull RadioButton radio1,
      @NonNull RadioButton radio14, @NonNull RadioButton radio15, @NonNull RadioButton radio16,
      @NonNull RadioButton radio17, @NonNull RadioButton radio18, @NonNull RadioButton radio19,
      @NonNull RadioButton radio2, @NonNull RadioButton radio20, @NonNull RadioButton radio5) {
    this.root = root;
    this.radio1 = radio1;
    this.radio14 = radio14;
    this.radio15 = radio15;
    this.radio16 = radio16;
    this.radio17 = radio17;
    this.radio18 = radio18;
    this.radio19 = radio19;
    this.radio2 = radio2;
    this.radio20 = radio20;
    this.radio5 = radio5;
  }

  @NonNull
  public static RadioOptionsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // Lookups run in string order of the id names: radio_1, radio_14 to radio_20, then radio_2 and
    // radio_5. If radio_2 and radio_5 are both absent, radio_2 is reported.
    missingId: {
      id = R.id.radio_1;
      // The cast throws ClassCastException if the view under this id is not a RadioButton; only an
      // absent view takes the break.
      RadioButton radio1 = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio1 == null) {
        break missingId;
      }

      id = R.id.radio_14;
      RadioButton radio14 = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio14 == null) {
        break missingId;
      }

      id = R.id.radio_15;
      RadioButton radio15 = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio15 == null) {
        break missingId;
      }

      id = R.id.radio_16;
      RadioButton radio16 = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio16 == null) {
        break missingId;
      }

      id = R.id.radio_17;
      RadioButton radio17 = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio17 == null) {
        break missingId;
      }

      id = R.id.radio_18;
      RadioButton radio18 = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio18 == null) {
        break missingId;
      }

      id = R.id.radio_19;
      RadioButton radio19 = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio19 == null) {
        break missingId;
      }

      id = R.id.radio_2;
      RadioButton radio2 = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio2 == null) {
        break missingId;
      }

      id = R.id.radio_20;
      RadioButton radio20 = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio20 == null) {
        break missingId;
      }

      id = R.id.radio_5;
      RadioButton radio5 = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio5 == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all ten lookups succeed, so a wrong root type
      // fails here.
      return new RadioOptionsBinding((LinearLayout) rootView, radio1, radio14, radio15, radio16,
          radio17, radio18, radio19, radio2, radio20, radio5);
    }
    // Reached only by a break. A missing radio_19, for example, yields a message ending in
    // :id/radio_19.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
