/*
 * Sends this device's FCM token to the backend in the background. enqueueRegistration schedules
 * one unique job. doWork waits for the token, sends it, and sets the registered flag after a
 * successful response; a null token or any exception requests a retry.
 */
package hub.mtel.kissmatch.push;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import db.SessionStore;

import hub.mtel.kissmatch.App;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import retrofit2.Response;

public class PushRegistrationWorker extends Worker {

    public PushRegistrationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try
        {
            // Tasks.await blocks, which is allowed because a Worker runs off the main thread.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());

            if (token != null)
            {
                sendTokenToServer(token);
                return ListenableWorker.Result.success();
            }
            else
            {
                return ListenableWorker.Result.retry();
            }
        }
        catch (Exception e)
        {
            return ListenableWorker.Result.retry();
        }
    }

    private void sendTokenToServer(String token) {
        try
        {
            // Failures are rethrown so doWork's catch returns retry. A non-successful response
            // leaves the flag false, yet doWork still reports success.
            Response response = App.getApi()
                    .registerPushToken(token, "ANDROID", 60)
                    .execute();
            if (response.isSuccessful())
            {
                SessionStore.setPushTokenRegistered(true);
            }
            else
            {
                response.errorBody();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static void enqueueRegistration(Context context) {
        // With KEEP, a request made while a job with this name is pending or running is dropped.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "PushRegistrationWorker",
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(PushRegistrationWorker.class).build()
        );
    }

}
