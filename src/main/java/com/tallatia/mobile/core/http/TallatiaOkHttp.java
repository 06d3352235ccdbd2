/*
 * Sends HTTP GET, POST and PUT requests through one shared OkHttp client, reached through a lazily
 * created singleton. That client's TLS setup trusts only certificates bundled as raw resources. A
 * call to query wraps its arguments in a TallatiaRequestTask and hands it to one of two thread
 * pools. Event-tracking requests go to a single-thread pool, and all others go to a pool sized to
 * the CPU core count. Each task builds the request, runs it synchronously or enqueues it, and
 * reports the outcome to the caller's listener as completion, HTTP error or failure.
 */
package com.tallatia.mobile.core.http;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.tallatia.mobile.R;
import com.tallatia.mobile.core.TallatiaCoreUtils;
import com.tallatia.mobile.core.Log;
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener;
import com.tallatia.mobile.datasdk.utils.AndroidDataUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class TallatiaOkHttp
    implements TallatiaHttpInterface
{
    /**
     * Method codes read by TallatiaRequestTask.run; only 2 and 3 are checked there, so any other
     * value, not just 1, is sent as a GET.
     */
    public static final int HTTP_GET = 1;
    public static final int HTTP_POST = 2;
    public static final int HTTP_PUT = 3;
    private static final String TAG = "TallatiaOkHttp";
    private static final int KEEP_ALIVE_TIME = 8;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile TallatiaOkHttp instance = null;
    /**
     * Pool for ordinary requests; its core and maximum sizes are both NUMBER_OF_CORES.
     */
    ThreadPoolExecutor mRequestThreadPool;
    private OkHttpClient mClient = null;
    private final BlockingQueue<Runnable> mRequestWorkQueue = new LinkedBlockingQueue();
    private Context mContext;
    /**
     * One worker thread, so synchronous event-tracking requests run one at a time in submission
     * order.
     */
    ThreadPoolExecutor mSingleRequestThreadPool;
    private final BlockingQueue<Runnable> mSingleRequestWorkQueue = new LinkedBlockingQueue();
    private ConnectionSpec spec;
    
    private TallatiaOkHttp()
    {
        // With core size equal to maximum size and an unbounded LinkedBlockingQueue, the pool
        // never grows past its core size. On a 4-core device, four requests run at once and a
        // fifth waits in the queue. The keep-alive only applies to threads above the core count,
        // so it has no effect here.
        this.mRequestThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, this.mRequestWorkQueue);
        this.mSingleRequestThreadPool = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, this.mSingleRequestWorkQueue);
        this.spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).cipherSuites(CipherSuite.TLS_DH_anon_WITH_AES_256_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256).build();
    }
    
    /**
     * Creates the instance at most once under the class lock, then builds the client on the first
     * call that passes a non-null context. Until that happens, getClient returns null.
     */
    public static TallatiaOkHttp getInstance(final Context context) {
        if (TallatiaOkHttp.instance == null) {
            synchronized (TallatiaOkHttp.class) {
                if (TallatiaOkHttp.instance == null) {
                    TallatiaOkHttp.instance = new TallatiaOkHttp();
                }
            }
        }
        else if (TallatiaOkHttp.instance.mContext == null && context != null) {
            TallatiaOkHttp.instance.mContext = context.getApplicationContext();
        }
        if (TallatiaOkHttp.instance.mClient == null && context != null) {
            // The application context is used rather than the caller's context, so the singleton
            // does not keep an activity alive.
            TallatiaOkHttp.instance.buildClient(context.getApplicationContext());
        }
        return TallatiaOkHttp.instance;
    }
    
    // Builds a TLS context that trusts only the bundled QA, production and AWS certificates.
    private SSLContext getSSLContext(final Context context) {
        // Left null if parsing throws; the exception is printed and the method carries on to the
        // key store step with whatever was parsed.
        Certificate qaCertificate = null;
        Certificate prodCertificate = null;
        Certificate awsCertificate = null;
        try {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            qaCertificate = factory.generateCertificate(context.getResources().openRawResource(R.raw.certdata_qa));
            prodCertificate = factory.generateCertificate(context.getResources().openRawResource(R.raw.certdata_prod));
            awsCertificate = factory.generateCertificate(context.getResources().openRawResource(R.raw.certdata_aws));
        }
        catch (CertificateException e) {
            e.printStackTrace();
        }
        SSLContext sslContext = null;
        try {
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty in-memory store, which is then filled
            // only with the three certificates below.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca_qa", qaCertificate);
            keyStore.setCertificateEntry("ca_prod", prodCertificate);
            keyStore.setCertificateEntry("ca_aws", awsCertificate);
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            // If any step in this block throws, the exception is printed and sslContext stays
            // null, which is what the method returns.
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (CertificateException e) {
            e.printStackTrace();
        }
        catch (KeyStoreException e) {
            e.printStackTrace();
        }
        catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return sslContext;
    }
    
    private OkHttpClient buildClient(final Context context) {
        // Idempotent: every request after the first reuses the same client, so all requests share
        // its connection pool and dispatcher.
        if (this.mClient != null) {
            return this.mClient;
        }
        // Every request passes through GzipRequestInterceptor. Connect, read and write each time
        // out after 30 seconds, and connection failures are retried.
        this.mClient = new OkHttpClient.Builder().addInterceptor(new GzipRequestInterceptor()).connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).retryOnConnectionFailure(true).sslSocketFactory(this.getSSLContext(context).getSocketFactory()).build();
        return this.mClient;
    }
    
    public OkHttpClient getClient() {
        return this.mClient;
    }
    
    @Override
    public void query(@NonNull final String url, final Map<String, String> headers, final Map<String, String> params, final String rawPostData, final int method, final TallatiaHttpOptions options, final OnTallatiaQueryCompleteListener listener) {
        // A null options value is allowed here; both the check below and the task's constructor
        // handle it.
        final TallatiaRequestTask tallatiaRequestTask = new TallatiaRequestTask(method, url, headers, params, rawPostData, listener, options);
        // Only requests whose options set isEventTracking go to the single-thread pool; a null
        // options value routes the request to the general pool.
        if (options != null && options.isEventTracking) {
            this.mSingleRequestThreadPool.execute(tallatiaRequestTask);
        }
        else {
            this.mRequestThreadPool.execute(tallatiaRequestTask);
        }
    }
    
    /**
     * Holds the arguments of one query call and builds and sends the request on a pool thread.
     */
    public class TallatiaRequestTask implements Runnable
    {
        private final MediaType JSON;
        int method;
        private final Map<String, String> headers;
        private final OnTallatiaQueryCompleteListener listener;
        private final Map<String, String> params;
        private final String rawPostData;
        private final String url;
        private final TallatiaHttpOptions options;

        private TallatiaRequestTask(final int method, final String url, final Map<String, String> headers, final Map<String, String> params, final String rawPostData, final OnTallatiaQueryCompleteListener listener, final TallatiaHttpOptions options) {
            // Media type used only for raw post bodies; form bodies carry OkHttp's own
            // form-encoded type.
            this.JSON = MediaType.parse("application/json; charset=utf-8");
            this.method = method;
            this.headers = headers;
            this.params = params;
            this.rawPostData = rawPostData;
            this.url = url;
            // Supplies default options so that run can read hideRawPostData and isAsyncCall
            // without null checks.
            if (options == null) {
                this.options = new TallatiaHttpOptions();
            }
            else {
                this.options = options;
            }
            this.listener = listener;
        }
        
        @Override
        public void run() {
            Log.d(TallatiaOkHttp.TAG, "URL: " + this.url);
            Request.Builder builder;
            if (this.method == HTTP_POST || this.method == HTTP_PUT) {
                builder = new Request.Builder().url(this.url);
                RequestBody body;
                // Raw post data takes precedence over params. TextUtils.isEmpty treats both null
                // and "" as empty, so either one falls through to the form body.
                if (!TextUtils.isEmpty(this.rawPostData)) {
                    if (this.options.hideRawPostData) {
                        Log.d(TallatiaOkHttp.TAG, "Sending raw post data");
                    }
                    else {
                        AndroidDataUtils.logExtended(TallatiaOkHttp.TAG, this.rawPostData);
                    }
                    body = RequestBody.create(this.JSON, this.rawPostData);
                }
                else {
                    // When params is null the form body is empty but still sent, so POST and PUT
                    // always carry a body.
                    final FormBody.Builder formBuilder = new FormBody.Builder();
                    if (this.params != null) {
                        for (final Map.Entry<String, String> entry : this.params.entrySet()) {
                            formBuilder.add(entry.getKey(), entry.getValue());
                        }
                    }
                    body = formBuilder.build();
                }
                // The PUT log always shows the URL, while the POST log leaves it out when
                // hideRawPostData is set.
                if (this.method == HTTP_PUT) {
                    Log.d(TallatiaOkHttp.TAG, "Request: PUT " + this.url);
                    builder.put(body);
                }
                else {
                    if (this.options.hideRawPostData) {
                        Log.d(TallatiaOkHttp.TAG, "Request: POST");
                    }
                    else {
                        Log.d(TallatiaOkHttp.TAG, "Request: POST " + this.url);
                    }
                    builder.post(body);
                }
            }
            else {
                String requestUrl = this.url;
                if (this.params != null) {
                    // A GET with params appends "?" and then the strings from createQueryString
                    // joined by '&'. With null params the URL is used unchanged.
                    requestUrl = this.url + "?" + TallatiaCoreUtils.join(TallatiaCoreUtils.createQueryString(this.params).toArray(new String[0]), '&');
                }
                builder = new Request.Builder().url(requestUrl);
                Log.v(TallatiaOkHttp.TAG, "Request: GET " + requestUrl);
            }
            // Headers are added for every method after the body is chosen. addHeader keeps any
            // earlier value with the same name rather than replacing it.
            if (this.headers != null) {
                for (final Map.Entry<String, String> header : this.headers.entrySet()) {
                    Log.d(TallatiaOkHttp.TAG, "Setting header " + header.getKey());
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }
            // In async mode the call is enqueued on OkHttp's own dispatcher, so the pool thread
            // returns at once. Event-tracking ordering is then not held by the single-thread pool,
            // and the listener is called on an OkHttp thread.
            if (this.options.isAsyncCall) {
                TallatiaOkHttp.this.buildClient(TallatiaOkHttp.this.mContext).newCall(builder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call, final IOException ex) {
                        ex.printStackTrace();
                        listener.onFailure(ex);
                    }
                    
                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        Log.d(TallatiaOkHttp.TAG, "Response: " + response.toString());
                        if (response.isSuccessful()) {
                            listener.onComplete(response.body().string());
                        }
                        else {
                            listener.onError(response.code(), response.body().string());
                        }
                    }
                });
            }
            else {
                try {
                    // Blocks the pool thread until the response arrives, which is what lets the
                    // single-thread pool run event-tracking requests strictly one after another.
                    final Response response = TallatiaOkHttp.this.buildClient(TallatiaOkHttp.this.mContext).newCall(builder.build()).execute();
                    Log.v(TallatiaOkHttp.TAG, "Response: " + response.toString());
                    if (response.isSuccessful()) {
                        this.listener.onComplete(response.body().string());
                    }
                    else {
                        this.listener.onError(response.code(), response.body().string());
                    }
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.listener.onFailure(ex);
                }
            }
        }
    }
}
