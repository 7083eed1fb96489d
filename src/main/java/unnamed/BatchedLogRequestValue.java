/*
 * Wraps a required list of log requests and derives equality, hash and text from that list alone;
 * a null list fails in the constructor.
 */
package unnamed;

import java.util.List;

public final class BatchedLogRequestValue extends EventBatch {
   public final List logRequests;

   public BatchedLogRequestValue(List logRequests) {
      if (logRequests != null) {
         this.logRequests = logRequests;
      } else {
         throw new NullPointerException("Null logRequests");
      }
   }

   @Override
   public List getItems() {
      return this.logRequests;
   }

   @Override
   public boolean equals(Object ox) {
      if (ox == this) {
         return true;
      } else {
         // Any EventBatch whose getItems list equals this list counts as equal, not only instances
         // of this class.
         if (ox instanceof EventBatch) {
            EventBatch e = (EventBatch)ox;
            if (this.logRequests.equals(e.getItems())) {
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public int hashCode() {
      // Equal lists give equal hashes. An empty list hashes to 1, so the result is 1 ^ 1000003 =
      // 1000002.
      return this.logRequests.hashCode() ^ 1000003;
   }

   @Override
   public String toString() {
      return "BatchedLogRequest{logRequests=" + this.logRequests + "}";
   }
}
