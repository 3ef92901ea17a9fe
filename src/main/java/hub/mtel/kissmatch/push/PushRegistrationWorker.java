package hub.mtel.kissmatch.push;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import db.SessionStore;

import hub.mtel.kissmatch.App;

import w2.g_2;
import w2.q_2;
import w2.z_2;

import network.ApiResponse;

/**
 * Fetches the current FCM token and registers it with the server. doWork runs off the main thread,
 * so the blocking calls are allowed.
 */
public class PushRegistrationWorker extends Worker {

    public PushRegistrationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try
        {
            // Blocks until the Firebase token task finishes. A failure is caught below.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());

            if (token != null)
            {
                sendTokenToServer(token);
                return ListenableWorker.Result.c();
            }
            else
            {
                return ListenableWorker.Result.b();
            }
        }
        catch (Exception e)
        {
            return ListenableWorker.Result.b();
        }
    }

    private void sendTokenToServer(String token) {
        try
        {
            ApiResponse response = App.getApi()
                    .registerPushToken(token, "ANDROID", 60)
                    .execute();
            if (response.isSuccessful())
            {
                // Set to true only on a successful response. onNewToken resets it to false on
                // every token change.
                SessionStore.setPushTokenRegistered(true);
            }
            else
            {
                response.errorBody();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Invoked from onNewToken while a user is logged in.
     */
    public static void enqueueRegistration(Context context) {
        z_2.e(context).d(
                "PushRegistrationWorker",
                g_2.KEEP,
                new q_2.a_2(PushRegistrationWorker.class).a()
        );
    }

}
