/*
 * When the app is not eligible, logs and stops; otherwise starts a new thread that runs
 * registerTriggers. getTriggerRegistry() is evaluated on the calling thread, not the new one.
 */
package unnamed;

public final class TriggerRegistrar implements Runnable {
   public MeasurementContext app;

   public TriggerRegistrar(MeasurementContext app) {
      this.app = app;
   }

   @Override
   public final void run() {
      MeasurementContext app = this.app;
      if (!app.getConfig().isAppEligible()) {
         app.getLogger().getChannel().log("registerTrigger called but app not eligible");
      } else {
         (new Thread(app.getTriggerRegistry()::registerTriggers)).start();
      }
   }
}
