/*
 * Sets up the app-wide networking. It lazily builds one Retrofit Api whose OkHttp client rewrites
 * each request's host when an override is set, adds the stored bearer token and publishes every
 * status code on a shared bus. It also installs a separate OkHttp client as the socket.io default.
 * Both clients go through redirect, which reads serverAddress on every request, so setting the
 * override after the clients exist still takes effect. A call adapter makes every Single-returning
 * Api method run on the io scheduler and report on the main thread.
 */
package hub.mtel.kissmatch;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import db.SessionStore;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;
import io.socket.client.IO;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class App extends Application {

    /**
     * Retrofit resolves Api paths against this root, and the terms, privacy and csp links are
     * built by appending to it. Those links are plain strings and never pass through redirect.
     */
    private static final String BASE_URL = "https://app.example/";

    private static App instance;
    private static Api api;
    private static Gson gson;
    /**
     * toSerialized lets the interceptor threads of concurrent REST calls emit onto one subject
     * without overlapping onNext calls. A PublishSubject keeps no history, so a subscriber only
     * sees codes from responses that finish after it subscribes.
     */
    private static final Subject<Integer> bus = PublishSubject.<Integer>create().toSerialized();

    /**
     * "host:port" that every REST and socket.io request is sent to instead of the host it names,
     * over plain http; null keeps the named hosts. Tests and the start command set it (or the
     * system property kissmatch.server) to the backend stand-in on 127.0.0.1.
     */
    private static String serverAddress = System.getProperty("kissmatch.server");

    public static void setServerAddress(String hostAndPort) {
        serverAddress = hostAndPort;
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is only set here, so getInstance returns null until the Application has been
        // created.
        instance = this;
        FirebaseApp.initializeApp(this);
        // socket.io clients (chat, calls, audio rooms) take their connections from this client
        OkHttpClient sockets = new OkHttpClient.Builder()
                .readTimeout(1, TimeUnit.MINUTES)
                .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
                .build();
        // These defaults must be in place before any socket is created. This client is separate
        // from the REST one, so socket traffic gets no Authorization header and adds no codes to
        // the bus.
        IO.setDefaultOkHttpCallFactory(sockets);
        IO.setDefaultOkHttpWebSocketFactory(sockets);
    }

    private static Request redirect(Request request) {
        if (serverAddress == null) {
            return request;
        }
        HttpUrl server = HttpUrl.get("http://" + serverAddress + "/");
        // Only scheme, host and port change; path, query and headers carry over, so an Api path
        // under BASE_URL keeps that path on the override server.
        return request.newBuilder()
                .url(request.url().newBuilder().scheme("http").host(server.host()).port(server.port()).build())
                .build();
    }

    /**
     * Every HTTP status code of the REST calls; BaseActivity logs out on 401.
     */
    public static Subject<Integer> getBus() {
        return bus;
    }

    public static synchronized Api getApi() {
        if (api == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request.Builder request = redirect(chain.request()).newBuilder();
                        // The token is read on each request, not when the client is built, so a
                        // login or logout applies to the next call without rebuilding Api.
                        String token = SessionStore.getAccessToken();
                        if (token != null) {
                            request.header("Authorization", "Bearer " + token);
                        }
                        Response response = chain.proceed(request.build());
                        // Every completed response is published, successes included. If
                        // chain.proceed throws, no code is emitted and the exception goes to the
                        // call.
                        bus.onNext(response.code());
                        return response;
                    })
                    .build();
            api = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(getGson()))
                    .addCallAdapterFactory(new MainThreadCallAdapterFactory())
                    .build()
                    .create(Api.class);
        }
        return api;
    }

    /**
     * Dates as the server sends them: "yyyy-MM-dd'T'HH:mm:ss" in UTC.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
                        try {
                            // A new SimpleDateFormat per call, because SimpleDateFormat is not
                            // thread-safe and several OkHttp threads may convert at once. Text
                            // that lacks a field of the pattern fails to parse and surfaces as a
                            // JsonParseException.
                            return isoFormat().parse(json.getAsString());
                        } catch (ParseException e) {
                            throw new JsonParseException(e);
                        }
                    })
                    .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(isoFormat().format(date)))
                    .create();
        }
        return gson;
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Analytics event: written to the log.
     */
    public void logEvent(String event) {
        Log.i("App", "event: " + event);
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public String getLanguageTag() {
        // Only the language part, for example "en" for an en_US locale, without the region.
        return getLocale().getLanguage();
    }

    public String getTermsUrl(String language) {
        return BASE_URL + "terms?lang=" + language;
    }

    public String getPrivacyUrl(String language) {
        return BASE_URL + "privacy?lang=" + language;
    }

    public String getCspUrl(String language) {
        return BASE_URL + "csp?lang=" + language;
    }

    /**
     * Retrofit's RxJava adapter, with every Single subscribed on the io scheduler and delivered on
     * the main thread, so no call site adds schedulers.
     */
    private static final class MainThreadCallAdapterFactory extends CallAdapter.Factory {

        private final CallAdapter.Factory rx = RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io());

        @Override
        @SuppressWarnings("unchecked")
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            // Returning null tells Retrofit this factory does not handle the type, so other return
            // types fall through to any later factory.
            if (getRawType(returnType) != Single.class) {
                return null;
            }
            CallAdapter<Object, Single<?>> adapter = (CallAdapter<Object, Single<?>>) rx.get(returnType, annotations, retrofit);
            return new CallAdapter<Object, Single<?>>() {
                @Override
                public Type responseType() {
                    return adapter.responseType();
                }

                @Override
                public Single<?> adapt(Call<Object> call) {
                    // The wrapped factory already subscribes on io, so the HTTP work stays there
                    // while onSuccess and onError run on the main thread.
                    return adapter.adapt(call).observeOn(AndroidSchedulers.mainThread());
                }
            };
        }
    }
}
