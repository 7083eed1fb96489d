package androidx.databinding;

/**
 * Written by hand in the shape the data binding compiler generates: the app declares no instance
 * binding adapters, so the component has no getters.
 */
public interface DataBindingComponent {
}
