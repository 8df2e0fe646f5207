/*
 * Throws NullPointerException for null arguments, with three message styles: the bare name, "name
 * must not be null", or a message naming the calling class, method and parameter. Before throwing,
 * every path drops the stack frames of this class, so the trace starts at the code that passed the
 * null.
 */
package app.validation;

import java.util.Arrays;

public class Preconditions {
    private Preconditions() {
    }

    public static void checkNotNull(Object obj, String name) {
        if (obj == null) {
            throwNullPointer(name);
        }
    }

    public static void checkNotNullWithMessage(Object obj, String name) {
        if (obj == null) {
            NullPointerException e = new NullPointerException(name + " must not be null");
            throw filterStackTrace(e);
        }
    }

    public static void checkParameterNotNull(Object obj, String name) {
        if (obj == null) {
            throwParameterNull(name);
        }
    }

    private static String buildParameterMessage(String name) {
        // Index 4 skips getStackTrace, this method, throwParameterNull and checkParameterNotNull
        // to reach the caller of checkParameterNotNull, assuming getStackTrace is frame 0.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        return "Parameter specified as non-null is null: method " + caller.getClassName() + "." + caller.getMethodName() + ", parameter " + name;
    }

    private static <T extends Throwable> T filterStackTrace(T throwable) {
        return trimStackTrace(throwable, Preconditions.class.getName());
    }

    static <T extends Throwable> T trimStackTrace(T throwable, String offendingClassName) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();

        int lastOffendingClassIndex = -1;
        int length = stackTrace.length;

        for (int i = 0; i < length; i++) {
            StackTraceElement element = stackTrace[i];
            if (offendingClassName.equals(element.getClassName())) {
                lastOffendingClassIndex = i;
            }
        }

        // Keeps the frames after the last one from offendingClassName; if none match, the index
        // stays -1 and the full trace is kept.
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, lastOffendingClassIndex + 1, length));
        return throwable;
    }

    public static void throwNullPointer(String name) {
        NullPointerException e = new NullPointerException(name);
        throw filterStackTrace(e);
    }

    private static void throwParameterNull(String name) {
        NullPointerException e = new NullPointerException(buildParameterMessage(name));
        throw filterStackTrace(e);
    }
}
