/*
 * Parks a thread named GmsDynamite at the lowest Android thread priority. It waits on its own
 * monitor forever, and an interrupt ends the loop so that run returns.
 */
package unnamed;

public final class DynamiteWaiterThread extends Thread {
   public DynamiteWaiterThread(ThreadGroup group, String name) {
      super(group, "GmsDynamite");
   }

   @Override
   public final void run() {
      android.os.Process.setThreadPriority(19);

      synchronized (this) {
         try {
            while (true) {
               this.wait();
            }
         } catch (InterruptedException e) {
            // an interrupt lets the thread end
         }
      }
   }
}
