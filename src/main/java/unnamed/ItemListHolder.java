/*
 * Parcelable pair of a list and a label, written in the numbered-field format that ParcelWriter
 * provides: items as field 1, label as field 2.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class ItemListHolder extends ParcelableBase {
   public static final Parcelable.Creator<ItemListHolder> CREATOR = new ItemListHolderCreator();
   public final List items;
   public final String label;

   public ItemListHolder(List items, String label) {
      this.items = items;
      this.label = label;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      List items = this.items;
      // The position returned by beginHeader must be passed to finishHeader so the header can be
      // completed once both fields are written.
      int headerStart = ParcelWriter.beginHeader(parcel);
      ParcelWriter.writeList(parcel, 1, items, false);
      ParcelWriter.writeString(parcel, 2, this.label, false);
      ParcelWriter.finishHeader(parcel, headerStart);
   }
}
