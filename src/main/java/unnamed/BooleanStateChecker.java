/*
 * Two boolean queries for implementers to answer: whether enabled, and whether ready.
 */
package unnamed;

public interface BooleanStateChecker {
   boolean isEnabled();

   boolean isReady();
}
