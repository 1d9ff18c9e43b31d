/*
 * Checks two compat helpers under Robolectric. The adaptive icon helper must build an icon that
 * holds the very background and foreground drawables it was given. A notification posted through
 * the side channel's Proxy must reach a Stub implementation with every argument intact, including
 * a null tag and a null notification.
 */
package compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import compat.drawable.AdaptiveIconHelper;
import compat.notification.NotificationSideChannel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompatTest {
  @Test
  public void adaptiveIconKeepsBackgroundAndForeground() {
    Drawable bg = new ColorDrawable(0xff000000);
    Drawable fg = new ColorDrawable(0xffffffff);
    AdaptiveIconDrawable icon = AdaptiveIconHelper.createAdaptiveIcon(bg, fg);
    assertSame(bg, icon.getBackground());
    assertSame(fg, icon.getForeground());
  }

  @Test
  public void notificationPostedThroughProxyReachesTheStub() throws Exception {
    List<Object[]> posted = new ArrayList<>();
    // The anonymous Stub records each call's arguments, so the test can compare what the Proxy
    // delivered.
    NotificationSideChannel.Stub service = new NotificationSideChannel.Stub() {
      @Override
      public void postNotification(String source, int id, String tag, Notification notification) {
        posted.add(new Object[] {source, id, tag, notification});
      }
    };
    // asInterface on a local Stub hands back the same object rather than wrapping it in a Proxy.
    assertSame(service, NotificationSideChannel.Stub.asInterface(service));

    // A Proxy over the Stub calls it through transact, so the arguments pass through a Parcel; for
    // that reason the notification's channel and title are compared rather than the instance.
    NotificationSideChannel proxy = new NotificationSideChannel.Stub.Proxy(service);
    Notification sent = new Notification.Builder(RuntimeEnvironment.getApplication(), "reminders").setContentTitle("Water plants").build();
    proxy.postNotification("com.example", 7, "tag", sent);
    // This second call checks that a null tag and a null notification arrive as null.
    proxy.postNotification("com.example", 8, null, null);

    assertEquals(2, posted.size());
    assertEquals(List.of("com.example", 7, "tag"), List.of(posted.get(0)).subList(0, 3));
    Notification received = (Notification) posted.get(0)[3];
    assertEquals("reminders", received.getChannelId());
    assertEquals("Water plants", received.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(8, posted.get(1)[1]);
    assertNull(posted.get(1)[2]);
    assertNull(posted.get(1)[3]);
  }
}
