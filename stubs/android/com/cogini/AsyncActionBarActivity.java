// Stand-in for the outside library's AsyncActionBarActivity: AsyncActivity's task keeping on top
// of the app's BaseActivity (custom action bar).
package com.cogini;

import android.os.Bundle;

import com.ralbelor.shruti.activity.BaseActivity;

public abstract class AsyncActionBarActivity extends BaseActivity {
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
