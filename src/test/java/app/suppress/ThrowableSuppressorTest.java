/*
 * Checks that ThrowableSuppressor.addSuppressed attaches the second throwable to the first and
 * throws NullPointerException when either argument is null.
 */
package app.suppress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ThrowableSuppressorTest {
    /**
     * The empty anonymous body shows that the type needs no overrides before addSuppressed can be
     * used.
     */
    private final ThrowableSuppressor suppressor = new ThrowableSuppressor() {
    };

    @Test
    public void addsTheSuppressedExceptionAndRefusesNull() {
        Exception cause = new Exception("cause");
        Exception suppressed = new Exception("suppressed");
        suppressor.addSuppressed(cause, suppressed);
        assertArrayEquals(new Throwable[]{suppressed}, cause.getSuppressed());

        assertThrows(NullPointerException.class, () -> suppressor.addSuppressed(cause, null));
        assertThrows(NullPointerException.class, () -> suppressor.addSuppressed(null, suppressed));
    }
}
