/*
 * Contract for adding, updating and deleting data tasks; add returns the new key.
 */
package com.calvatro.project.support.data.task;

public interface IDataTaskWrite {

    Long add(DataTask task);

    int update(DataTask task);

    int delete(DataTask task);
}
