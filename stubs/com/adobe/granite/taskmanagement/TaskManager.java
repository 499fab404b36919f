/*
 * Stand-in for the platform's task manager (not the platform's code), obtained by adapting a
 * ResourceResolver; a task is a node /var/taskmanagement/tasks/&lt;id&gt;. Implemented by the host
 * stand-in (stubs/host/HostTasks.java).
 */
package com.adobe.granite.taskmanagement;

import javax.jcr.RepositoryException;

public interface TaskManager {

    /** The task of this ID; a PathNotFoundException when there is none. */
    Task getTask(String id) throws RepositoryException;

    /** Creates a task for the assignee about this content path, with this description, and saves. */
    Task createTask(String assignee, String description, String contentPath) throws RepositoryException;

    /** Writes the task's fields to its node and saves. */
    void saveTask(Task task) throws RepositoryException;
}
