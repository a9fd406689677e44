// Part of the stand-ins for the outside library's AsyncActivity and AsyncActionBarActivity: the
// tasks an activity keeps across a configuration change.
package com.cogini;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class TaskList {
    private final List<DetachableTask<?, ?, ?>> tasks = new ArrayList<>();

    /**
     * The list the previous instance retained, with its tasks attached to the new activity, or a
     * new list when there is none.
     */
    static TaskList restore(Object retained, Activity activity) {
        if (!(retained instanceof TaskList)) {
            return new TaskList();
        }
        TaskList list = (TaskList) retained;
        for (DetachableTask<?, ?, ?> task : new ArrayList<>(list.tasks)) {
            task.attach(activity);
        }
        list.dropFinished();
        return list;
    }

    void add(DetachableTask<?, ?, ?> task) {
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
    }

    List<DetachableTask<?, ?, ?>> running() {
        dropFinished();
        return tasks;
    }

    boolean isActive(DetachableTask<?, ?, ?> task) {
        return tasks.contains(task) && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    void detachAll() {
        for (DetachableTask<?, ?, ?> task : tasks) {
            task.detach();
        }
    }

    private void dropFinished() {
        for (Iterator<DetachableTask<?, ?, ?>> it = tasks.iterator(); it.hasNext(); ) {
            if (it.next().getStatus() == AsyncTask.Status.FINISHED) {
                it.remove();
            }
        }
    }
}
