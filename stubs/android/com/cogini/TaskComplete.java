// Stand-in for the outside library's TaskComplete: holds the callback a task calls when it has
// finished.
package com.cogini;

public class TaskComplete {
    public interface OnTaskCompleted {
        void onTaskCompleted();
    }
}
