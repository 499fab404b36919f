/*
 * Stand-in for the platform's inbox task (not the platform's code).
 */
package com.adobe.granite.taskmanagement;

public interface Task {

    String getId();

    /** The repository path the task is about, or null. */
    String getContentPath();

    /** A null path takes it away. */
    void setContentPath(String contentPath);

    void setDescription(String description);
}
