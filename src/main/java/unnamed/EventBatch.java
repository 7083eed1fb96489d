/*
 * Abstract holder of an item list. of wraps the given list in a ListEventBatch, and defaultConfig
 * builds an EventEncoder configured with a_4 that ignores null values.
 */
package unnamed;

import java.util.List;

public abstract class EventBatch {
   public static EventBatch of(List items) {
      return new ListEventBatch(items);
   }

   public static EventEncoder defaultConfig() {
      return (new EventEncoderBuilder()).configureWith(com.google.android.datatransport.cct.internal.a.a_4).ignoreNullValues(true).build();
   }

   public abstract List getItems();
}
