/*
 * Declares the getter and setter for an object that holds one Drawable.
 */
package compat.drawable;

import android.graphics.drawable.Drawable;

public interface DrawableHolder {

  void setDrawable(Drawable drawable);

  Drawable getDrawable();
}
