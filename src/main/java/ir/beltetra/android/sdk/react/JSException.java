package ir.beltetra.android.sdk.react;

import java.io.PrintWriter;

/** An error thrown in JS: it keeps the JS name and stack, which the recorded exception shows. */
class JSException extends Exception {
    private final String name;
    private final String jsStackTrace;

    JSException(String name, String message, String stackTrace) {
        super(message);
        this.name = name;
        this.jsStackTrace = stackTrace;
    }

    @Override
    public String toString() {
        return name + ": " + getMessage();
    }

    @Override
    public void printStackTrace(PrintWriter writer) {
        writer.println(this);
        writer.println(jsStackTrace);
    }
}
