/*
 * Binds a collection widget's settings list by returning a SettingsViewsFactory built from the
 * application context and the binding intent.
 */
package com.ralderex.tusk;

import android.content.Intent;
import android.widget.RemoteViewsService;

public final class CalendarSettingsService extends RemoteViewsService {
  public CalendarSettingsService() {
  }

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new SettingsViewsFactory(this.getApplicationContext(), intent);
  }
}
