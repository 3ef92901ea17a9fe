/*
 * Declares asynchronous lookups of an id and a token, each returning a Task.
 */
package app.tasks;

import com.google.android.gms.tasks.Task;

public interface IdentityTaskSource {

    Task getId();

    Task getToken(boolean forceRefresh);
}
