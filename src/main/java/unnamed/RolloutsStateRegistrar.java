/*
 * Connects user metadata to the deferred rollouts source. With null metadata it only logs.
 * Otherwise it builds a listener from the metadata and registers a callback that runs when the
 * source becomes available.
 */
package unnamed;

public class RolloutsStateRegistrar {
    public final DeferredSource rolloutsSubscriber;

    public RolloutsStateRegistrar(DeferredSource rolloutsSubscriber) {
        this.rolloutsSubscriber = rolloutsSubscriber;
    }

    public void registerWithUserMetadata(k32 userMetadata) {
        if (userMetadata == null) {
            ls0.f().k("Didn't successfully register with UserMetadata for rollouts listener");
        } else {
            st rolloutsListener = new st(userMetadata);
            this.rolloutsSubscriber.onAvailable(provider -> {
                // ends in an exception either way
                ly1.a(provider.get());
                throw null;
            });
        }
    }
}
