/*
 * Runnable that asks a bound measurement service to bundle an event and always hands the outcome
 * to the container's result dispatcher. It gets the service interface from the AppContainer, calls
 * bundleEvent with the stored parameters and name, records the call, and in finally sends the
 * bytes to the stored BundleData callback; when the service is missing or the remote call fails,
 * null is sent after logging.
 */
package unnamed;

import android.os.RemoteException;

public final class ServiceEventTask implements Runnable {
    public final ServiceCallback eventParams;

    public final String eventName;

    public final BundleData callback;

    public final AppContainer measurementService;

    public ServiceEventTask(
            AppContainer appContainer, ServiceCallback eventParams,
            String eventName, BundleData bundleData
    ) {
        this.eventParams = eventParams;
        this.eventName = eventName;
        this.callback = bundleData;
        this.measurementService = appContainer;
    }

    @Override
    public final void run() {
        // Starts as null so the finally block sends null whenever bundling did not complete.
        byte[] bundledEvent = null;
        try {
            MeasurementServiceInterface service
                    = AppContainer
                    .getServiceInterface(this.measurementService);
            if (service == null) {
                this.measurementService.getLogger()
                        .error()
                        .log("Discarding data. Failed to send event to service to bundle");
                return;
            }
            bundledEvent = service.bundleEvent(
                    this.eventParams,
                    this.eventName
            );
            // Recorded only after bundleEvent returns without throwing.
            AppContainer
                    .recordServiceCall(this.measurementService);
            return;
        } catch (RemoteException e) {
            this.measurementService.getLogger()
                    .error()
                    .logWithValue(
                            "Failed to send event to the service to bundle",
                            e
                    );
        } finally {
            this.measurementService
                    .getResultDispatcher()
                    .sendBytes(
                            this.callback,
                            bundledEvent
                    );
        }
    }
}
