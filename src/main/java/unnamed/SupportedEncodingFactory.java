/*
 * Creates encoders only for encodings in the set given at construction. Each new EncoderInstance
 * gets the stored converters and buffer factory along with the host, encoding and options.
 */
package unnamed;

import java.util.Set;

public final class SupportedEncodingFactory implements SupportedEncodingFactoryBase {
    public final Set supportedEncodings;
    public final ConverterProvider converters;
    public final BufferFactory bufferFactory;

    public SupportedEncodingFactory(Set supportedEncodings, ConverterProvider converters, BufferFactory bufferFactory) {
        this.supportedEncodings = supportedEncodings;
        this.converters = converters;
        this.bufferFactory = bufferFactory;
    }

    @Override
    public Encoder create(String host, Class portSingle, v30 encoding, EncoderOptions options) {
        // An encoding outside the set throws IllegalArgumentException naming it and the whole
        // supported set, and nothing is created.
        if (!supportedEncodings.contains(encoding)) {
            String message = String.format("%s is not supported byt this factory. Supported encodings are: %s.", new Object[]{encoding, supportedEncodings});
            throw new IllegalArgumentException(message);
        } else {
            return new EncoderInstance(converters, host, encoding, options, bufferFactory);
        }
    }
}
