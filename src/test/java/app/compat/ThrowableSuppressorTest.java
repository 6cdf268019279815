/*
 * Checks two things. First, ThrowableSuppressor.addSuppressed, called through an empty anonymous
 * subclass, attaches the second throwable to the first one's suppressed list. Second,
 * isAtLeastSdk(19) holds at Robolectric's SDK level.
 */
package app.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThrowableSuppressorTest {
    @Test
    public void addsTheExceptionToTheCause() {
        ThrowableSuppressor suppressor = new ThrowableSuppressor() {
        };
        Throwable cause = new IllegalStateException("cause");
        Throwable exception = new RuntimeException("exception");

        suppressor.addSuppressed(cause, exception);

        // The cause's suppressed array must hold exactly the one added exception.
        assertArrayEquals(new Throwable[] {exception}, cause.getSuppressed());
        assertTrue(suppressor.isAtLeastSdk(19));
    }
}
