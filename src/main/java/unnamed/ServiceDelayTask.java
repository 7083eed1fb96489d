package unnamed;

import com.google.android.gms.measurement.internal.e;

/**
 * 任务执行时按服务状态以 2000L 调用 {@code b} <p> 继承 {@link QueuedTask}
 *
 */
public final class ServiceDelayTask extends QueuedTask {
    public final e service;

    public ServiceDelayTask(e service, TaskScheduler scheduler) {
        super(scheduler);
        this.service = service;
    }

    @Override
    public final void runTask() {
        // b is called with 2000L only when service.a.t() holds. Otherwise the run does nothing.
        if (service.a.t()) {
            e.K0(service).b(2000L);
        }

    }
}
