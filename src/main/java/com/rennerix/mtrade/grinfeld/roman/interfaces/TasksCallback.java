/*
 * Unlike most listeners here, it receives the loaded list itself rather than the task.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.entity.Task;

import java.util.List;

/**
 * Told when TasksLoadTask has loaded the tasks.
 */
public interface TasksCallback {

    void onTasksLoaded(List<Task> tasks);
}
