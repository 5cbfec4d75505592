/*
 * Filters uncaught exceptions. Exceptions from threads other than the one that loaded the class
 * are dropped when their top stack frames match a fixed list; all others go to the default handler
 * that existed when the class was initialized. The thread id and the previous handler are both
 * captured once in the static initializer.
 */
package com.fenlerel.msdict.viewer;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final static Thread.UncaughtExceptionHandler defaultHandler;
    private final static long mainThreadId;
    private final static String[] ignoredFrames;
    
    static {
        ignoredFrames = new String [] {
            "com.google.android.gms.common.internal.zzbs.zza",
            "com.google.android.gms.common.internal.hi.J",
            "com.google.android.gms.internal.zzeb.zzb",
            "com.google.android.gms.common.internal.li.J"
        };
        
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The loading thread is treated as the main thread, and its exceptions are never ignored.
        mainThreadId = Thread.currentThread().getId();
    }

    /**
     * Checks the top frame against list entries 0, 1 and 3, or checks for entry 2 as the third
     * frame below two Parcel.readException frames. The caller guarantees at least one frame.
     */
    private static boolean isIgnorableTrace(StackTraceElement[] stackTrace) {
        boolean res = false;
        
        if (stackTrace[0].toString().contains(ignoredFrames[0])) {
            res = true;
        }
        else if (stackTrace[0].toString().contains(ignoredFrames[1])) {
            res = true;
        }
        else if (stackTrace.length > 2 &&
            stackTrace[0].toString().contains("android.os.Parcel.readException") &&
            stackTrace[1].toString().contains("android.os.Parcel.readException") &&
            stackTrace[2].toString().contains(ignoredFrames[2])) {
            
            res = true;
        }
        else if (stackTrace[0].toString().contains(ignoredFrames[3])) {
            res = true;
        }

        return res;
    }
    
    private static boolean shouldIgnore(Thread t, Throwable ex, long mainThreadId) {
        boolean res = false;

        if (ex != null && t.getId() != mainThreadId) {
            StackTraceElement[] stackTrace = ex.getStackTrace();
            if (stackTrace != null && stackTrace.length > 0) {
                res = isIgnorableTrace(ex.getStackTrace());
            }
        }
        
        return res;
    }
    
    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        // Ignored exceptions are not passed on at all, and when no previous handler existed
        // nothing is forwarded.
        if (defaultHandler != null && !shouldIgnore(t, ex, mainThreadId)) {
            defaultHandler.uncaughtException(t, ex);
        }
    }

}
