// Stand-in for the outside library's AsyncActivity: an activity that keeps its running
// DetachableTasks across a configuration change (detached from the old instance, attached to the
// new one).
package com.cogini;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AsyncActivity extends AppCompatActivity {
    private TaskList tasks = new TaskList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tasks = TaskList.restore(getLastCustomNonConfigurationInstance(), this);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return tasks;
    }

    @Override
    protected void onDestroy() {
        tasks.detachAll();
        super.onDestroy();
    }

    /** Registers a task that is already running; it is not executed here. */
    public void startAsyncTask(DetachableTask<?, ?, ?> task) {
        tasks.add(task);
    }

    /** The registered tasks that have not finished. */
    public Iterable<DetachableTask<?, ?, ?>> getAsyncTasks() {
        return tasks.running();
    }

    /** True while the task is registered here and has not finished. */
    public boolean isActive(DetachableTask<?, ?, ?> task) {
        return tasks.isActive(task);
    }
}
