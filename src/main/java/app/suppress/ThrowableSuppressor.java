/*
 * Adds a suppressed exception to a throwable, using the Throwable method directly when the Android
 * SDK level is 19 or higher, or when no Android level can be read. Otherwise it falls back to the
 * base implementation. The SDK level is read once by reflection when the holder class is first
 * loaded.
 */
package app.suppress;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

public abstract class ThrowableSuppressor extends PlatformImplementations {

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    private boolean isSdkAtLeast(int sdkVersion) {
        Integer sdkInt = SdkIntHolder.sdkInt;
        // An unknown level counts as new enough, so on a plain JVM the direct Throwable call is
        // used.
        return sdkInt == null || sdkInt >= sdkVersion;
    }

    private static final class SdkIntHolder {
        public static final Integer sdkInt;

        static {
            Integer sdk;
            try {
                // Reading the field by reflection means no compile-time dependency on Android
                // classes. Any failure, such as the class being absent, yields null.
                Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (value instanceof Integer) {
                    sdk = (Integer) value;
                } else {
                    sdk = null;
                }
            } catch (Throwable ignored) {
                sdk = null;
            }

            // Zero or negative values are treated as unknown, the same as a failed lookup.
            sdkInt = sdk != null && sdk > 0 ? sdk : null;
        }
    }
}
