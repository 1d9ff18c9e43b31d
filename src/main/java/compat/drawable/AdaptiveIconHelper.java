/*
 * Creates an AdaptiveIconDrawable from a background layer and a foreground layer through one
 * static call.
 */
package compat.drawable;

import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;

public abstract class AdaptiveIconHelper {

  public static AdaptiveIconDrawable createAdaptiveIcon(Drawable bgDrawable, Drawable fgDrawable) {
    return new AdaptiveIconDrawable(bgDrawable, fgDrawable);
  }
}
