/*
 * Binds a collection widget's task list by returning a CalendarWidgetFactory built from the
 * application context and the binding intent.
 */
package com.ralderex.tusk;

import android.content.Intent;
import android.widget.RemoteViewsService;

public final class CalendarTasksService extends RemoteViewsService {
  public CalendarTasksService() {
  }

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new CalendarWidgetFactory(this.getApplicationContext(), intent);
  }
}
