// Stand-in for androidx.core's NotificationCompat (not served): SubmitReport names the Builder type only.
package androidx.core.app;

public class NotificationCompat {

    public static class Builder {
    }
}
