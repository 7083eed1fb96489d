/*
 * Gives serialization code one append interface over any Appendable, and wrap chooses the
 * implementation once. A StringBuilder gets a direct sink that calls the builder, which throws no
 * checked exceptions. Any other Appendable is wrapped so that each append runs through execute,
 * which turns an IOException into an unchecked SerializationException. Every append returns the
 * sink, so calls can be chained.
 */
package unnamed;

import java.io.IOException;

import org.jsoup.SerializationException;

public abstract class AppendableSink {
   public abstract AppendableSink append(char c);

   public abstract AppendableSink append(CharSequence sequence);

   public abstract AppendableSink append(char[] chars, int offset, int length);

   /**
    * Only a StringBuilder instance takes the direct path; other targets, a StringBuffer included,
    * go through AppendableWriter.
    */
   public static AppendableSink wrap(Appendable appendable) {
      if (appendable instanceof StringBuilder) {
         return new AppendableSink.StringBuilderSink((StringBuilder) appendable);
      }
      return new AppendableSink.AppendableWriter(appendable);
   }

   public static final class AppendableWriter extends AppendableSink {
      public final Appendable appendable;

      public AppendableWriter(Appendable appendable) {
         this.appendable = appendable;
      }

      @Override
      public AppendableSink append(char[] chars, int offset, int length) {
         // Appendable has no char-array overload, so the slice is copied into a new String. For
         // example, offset 2 and length 3 over "abcdef" appends "cde".
         return this.execute(() -> this.appendable.append(new String(chars, offset, length)));
      }

      @Override
      public AppendableWriter append(char c) {
         return this.execute(() -> this.appendable.append(c));
      }

      @Override
      public AppendableWriter append(CharSequence sequence) {
         return this.execute(() -> this.appendable.append(sequence));
      }

      public final AppendableWriter execute(AppendableWriter.IoAction ioAction) {
         try {
            ioAction.run();
            return this;
         } catch (IOException e) {
            // Wrapping lets callers skip a throws clause; the sink is returned only when the
            // action completed.
            throw new SerializationException(e);
         }
      }

      public interface IoAction {
         void run() throws IOException;
      }
   }

   public static final class StringBuilderSink extends AppendableSink {
      public final StringBuilder builder;

      public StringBuilderSink(StringBuilder builder) {
         this.builder = builder;
      }

      @Override
      public AppendableSink append(char[] chars, int offset, int length) {
         this.builder.append(chars, offset, length);
         return this;
      }

      @Override
      public StringBuilderSink append(char c) {
         this.builder.append(c);
         return this;
      }

      @Override
      public StringBuilderSink append(CharSequence sequence) {
         this.builder.append(sequence);
         return this;
      }

      @Override
      public String toString() {
         return this.builder.toString();
      }
   }
}
