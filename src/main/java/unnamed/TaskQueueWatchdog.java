/*
 * Writes a warning to the app container's logger whenever the base QueuedTask signals that tasks
 * have waited in the queue too long.
 */
package unnamed;

public final class TaskQueueWatchdog extends QueuedTask {
  public final AppContainer app;

  public TaskQueueWatchdog(AppContainer app, TaskScheduler taskScheduler) {
    super(taskScheduler);
    this.app = app;
  }

  @Override public final void onTaskQueuedTooLong() {
    app.getLogger().getWarningLog().log("Tasks have been queued for a long time");
  }
}
