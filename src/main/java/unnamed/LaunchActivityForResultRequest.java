/*
 * Holds an Intent and a host. When a() runs, it starts the intent for a result on that host with
 * request code 2; a null intent makes a() do nothing.
 */
package unnamed;

import android.content.Intent;

public final class LaunchActivityForResultRequest extends nc2 {
   public final Intent intent;
   public final qq0 host;

   public LaunchActivityForResultRequest(Intent intent, qq0 host, int code) {
      this.intent = intent;
      this.host = host;
      super();
   }

   @Override
   public final void a() {
      Intent intent = this.intent;
      if (intent != null) {
         this.host.startActivityForResult(intent, 2);
      }
   }
}
