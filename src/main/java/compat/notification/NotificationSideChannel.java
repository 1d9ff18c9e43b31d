/*
 * Defines a Binder interface for passing a notification to another process, with a Stub on the
 * receiving side and a Proxy on the calling side. asInterface returns the local object when the
 * binder lives in the same process and otherwise wraps the binder in a Proxy. The Proxy writes the
 * interface token, the source, the id, the tag and a marker-prefixed notification, then sends them
 * one-way under the first call code. Stub.onTransact reads the fields back in the same order and
 * calls postNotification. ParcelHelper writes the null marker that both sides rely on.
 */
package compat.notification;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
   // Interface token written at the start of every transaction.
   String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

   /**
    * The receiver implements this; callers reaching it through Proxy return without waiting,
    * because the call is one-way.
    */
   void postNotification(String source, int id, String tag, Notification notification) throws RemoteException;

   public abstract static class Stub extends Binder implements NotificationSideChannel {
      public Stub() {
         // Registering the descriptor lets queryLocalInterface find this object for callers in the
         // same process.
         this.attachInterface(this, NotificationSideChannel.DESCRIPTOR);
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Other codes, such as the framework's interface query, go to Binder's default handling.
         if (code != IBinder.FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
         } else {
            // Read in the order the Proxy writes: token, source, id, tag, then the notification
            // behind its 1/0 marker.
            data.enforceInterface(NotificationSideChannel.DESCRIPTOR);
            String source = data.readString();
            int id = data.readInt();
            String tag = data.readString();
            // A 0 marker yields a null notification, matching writeNullableParcelable.
            Notification notification = data.readInt() != 0 ? Notification.CREATOR.createFromParcel(data) : null;
            this.postNotification(source, id, tag, notification);
            // Returning true marks the code as handled; nothing is written to reply, since callers
            // send one-way.
            return true;
         }
      }

      public static NotificationSideChannel asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            // For a binder in the same process this returns the implementation itself, so no
            // parceling happens.
            IInterface iInterface = binder.queryLocalInterface(NotificationSideChannel.DESCRIPTOR);
            return iInterface instanceof NotificationSideChannel ? (NotificationSideChannel)iInterface : new Proxy(binder);
         }
      }

      public static class Proxy implements NotificationSideChannel {
         public IBinder binder;

         public Proxy(IBinder binder) {
            this.binder = binder;
         }

         @Override
         public IBinder asBinder() {
            return this.binder;
         }

         @Override
         public void postNotification(String source, int id, String tag, Notification notification) throws RemoteException {
            // Taken from the parcel pool and recycled in finally, even if transact throws.
            Parcel parcel = Parcel.obtain();

            try {
               parcel.writeInterfaceToken(NotificationSideChannel.DESCRIPTOR);
               parcel.writeString(source);
               parcel.writeInt(id);
               parcel.writeString(tag);
               ParcelHelper.writeParcelable(parcel, notification, 0);
               // One-way call without a reply parcel.
               this.binder.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY);
            } finally {
               parcel.recycle();
            }

         }
      }
   }

   abstract class ParcelHelper {
      /**
       * Delegates to the nullable variant, so a null notification is written as a single 0.
       */
      public static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
         writeNullableParcelable(parcel, parcelable, flags);
      }

      // A leading 1 or 0 marks whether a parcelable follows.
      public static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int flags) {
         if (parcelable != null) {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, flags);
         } else {
            parcel.writeInt(0);
         }

      }
   }
}
