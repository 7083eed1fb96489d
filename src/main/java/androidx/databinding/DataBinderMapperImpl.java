package androidx.databinding;

/**
 * Written by hand in the shape the data binding compiler generates: DataBindingUtil creates this
 * mapper and it hands every layout on to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        // Every layout lookup is passed on to the app's own mapper registered here.
        addMapper(new com.veltaren.DataBinderMapperImpl());
    }
}
