// Stand-in for Play services' tasks: called with the completed task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
