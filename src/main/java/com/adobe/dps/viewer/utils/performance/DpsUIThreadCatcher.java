/*
 * When PERFORMANCE logging is on and the caller runs on the main looper's thread, logs a warning
 * that names the calling method, followed by a few more frames from further up the stack. Calls
 * from other threads, or calls made while the category is off, do nothing.
 */
package com.adobe.dps.viewer.utils.performance;

import android.os.Looper;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

public class DpsUIThreadCatcher {
    private static int STACK_BEGIN_INDEX = 3;
    private static int STACK_DEPTH = 4;

    public static void catchMeIfYouCan() {
        if (DpsLogCategory.PERFORMANCE.isEnabled() && Looper.myLooper() == Looper.getMainLooper()) {
            final int beginIndex = STACK_BEGIN_INDEX;
            final int endIndex = beginIndex + STACK_DEPTH;

            StackTraceElement[] msgStack = Thread.currentThread().getStackTrace();
            // Frame 3 is read as the caller of catchMeIfYouCan. With STACK_DEPTH 4, endIndex is 7,
            // so after the warning for frame 3 the loop logs frames 4, 5 and 6.
            StackTraceElement stackElement = msgStack[beginIndex];

            int i = beginIndex;
            final String methodName = stackElement.getMethodName();
            final String className = stackElement.getClassName();

            DpsLog.w(DpsLogCategory.PERFORMANCE, "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread", className, methodName);

            i++;
            for (; i < endIndex; i++) {
                DpsLog.w(DpsLogCategory.PERFORMANCE, msgStack[i].toString());
            }
        }
    }
}
