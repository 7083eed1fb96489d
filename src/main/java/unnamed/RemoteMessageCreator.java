/*
 * Writes and reads message type d as a single Bundle stored in field 2. writeRemoteMessage puts
 * c_3 there between ParcelWriter's header calls. createFromParcel loops until the value from u,
 * keeps the field where i(header) is 2, passes every other field to t, and calls h before building
 * the message.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public class RemoteMessageCreator implements Parcelable.Creator {
   public static void writeRemoteMessage(com.google.firebase.messaging.d message, Parcel parcel, int flags) {
      int start = ParcelWriter.beginHeader(parcel);
      ParcelWriter.writeBundle(parcel, 2, message.c_3, false);
      ParcelWriter.finishHeader(parcel, start);
   }

   @Override
   public com.google.firebase.messaging.d createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.u(parcel);
      Bundle data = null;

      // If field 2 never appears, the message is built with a null Bundle; if it appears twice,
      // the later one wins.
      while (parcel.dataPosition() < end) {
         int header = SafeParcelReader.n(parcel);
         if (SafeParcelReader.i(header) != 2) {
            SafeParcelReader.t(parcel, header);
         } else {
            data = SafeParcelReader.a(parcel, header);
         }
      }

      SafeParcelReader.h(parcel, end);

      return new com.google.firebase.messaging.d(data);
   }

   @Override
   public com.google.firebase.messaging.d[] newArray(int size) {
      return new com.google.firebase.messaging.d[size];
   }
}
