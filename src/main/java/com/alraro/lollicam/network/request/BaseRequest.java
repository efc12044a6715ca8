/*
 * Runs a Volley request synchronously on the calling worker thread and turns its raw reply into a
 * parsed value. Subclasses supply the URL, the Volley request, the queue, the parser and a log
 * tag. execute calls getUrl, then createRequest with a RequestFuture as both listeners, adds the
 * request to getQueue, waits up to the timeout and finally calls parseResponse. Each failure ends
 * in a NetworkException thrown by reportFailure, which also sends HTTP errors of 400 and above to
 * Crashlytics when that is enabled; T is the parsed type and R the raw Volley type.
 */
package com.alraro.lollicam.network.request;

import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.crashlytics.android.Crashlytics;
import com.alraro.lollicam.FeatureFlags;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.network.NetworkException;
import com.alraro.lollicam.network.request.base.BinaryRequest;
import com.alraro.lollicam.network.request.base.JsonObjectRequest;
import com.alraro.lollicam.network.request.base.TextRequest;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

/**
 * Base network request
 */
public abstract class BaseRequest<T, R> {
    /**
     * Milliseconds execute waits on the future; subclasses can change it from createRequest, which
     * runs before the wait begins.
     */
    private int timeout = 20000;
    private NetworkResponse response;

    /**
     * Written by startTiming and stopTiming to log the elapsed time of the last execute.
     */
    protected long startTime, endTime;

    /**
     * Raw reply kept between the wait and parseResponse; it stays null if the future returned
     * null.
     */
    private R result = null;

    /**
     * Set timeout
     * @param timeoutMs timeout in ms
     */
    protected void setTimeout(int timeoutMs) {
        timeout = timeoutMs;
    }

    /**
     * Execute
     * @return result data
     * @throws NetworkException
     */
    @SuppressWarnings({"deprecation", "MagicNumber"})
    public T execute() throws NetworkException {
        // request in UI thread will ANR.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkException("ExecuteOnMainThreadException");
        }

        startTiming();

        String url = getUrl();
        // A null URL means the subclass could not build one, so the network is skipped and execute
        // throws "making url failed!".
        if (url != null) {
            // executes request
            Request<R> request = null;
            try {
                // Because the future is both the success and the error listener, the outcome
                // arrives through get: either a value, or an ExecutionException wrapping the
                // VolleyError.
                RequestFuture<R> future = RequestFuture.newFuture();
                request = createRequest(url, future, future);
                if (SLConfig.isLoggingEnabled()) {
                    logRequest(request);
                }
                getQueue().add(request);
                // blocks for result
                result = future.get(timeout, TimeUnit.MILLISECONDS);
                // The NetworkResponse can be read only from the three base request types; any
                // other type gives null.
                response = getResponse(request);
                if (SLConfig.isLoggingEnabled()) {
                    logResponse(request);
                }
            } catch (JSONException e) {
                if (SLConfig.isLoggingEnabled() && request != null) {
                    logResponse(request);
                }
                // Each catch cancels the request in the queue and records the end time before
                // throwing, so the queue drops a request whose caller has stopped waiting.
                cancelRequest(request);
                stopTiming();
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logError(getTag(), e);
                }
                throwError(e.getMessage());
            } catch (InterruptedException e) {
                if (SLConfig.isLoggingEnabled()) {
                    logResponse(request);
                }
                cancelRequest(request);
                stopTiming();
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logError(getTag(), e);
                }
                throwError(e.getMessage());
            } catch (ExecutionException e) {
                if (SLConfig.isLoggingEnabled()) {
                    logResponse(request);
                }
                cancelRequest(request);
                stopTiming();
                // handleVolleyError always throws, so for a Volley cause the throwError below is
                // not reached and only covers other causes. Example: a 404 reply yields a
                // NetworkException with code 404 and, when enabled, a Crashlytics report.
                if (e.getCause() instanceof VolleyError) {
                    VolleyError error = (VolleyError) e.getCause();
                    if (SLConfig.isLoggingEnabled()) {
                        logVolleyError(error);
                    }
                    handleVolleyError(error, url);
                }

                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logError(getTag(), e);
                }
                throwError(e.getMessage());
            } catch (TimeoutException e) {
                if (SLConfig.isLoggingEnabled()) {
                    logResponse(request);
                }
                cancelRequest(request);
                stopTiming();
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logError(getTag(), e);
                }
                throwError(e.getMessage());
            }
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(getTag(), "making url failed!");
            }
            throwError("making url failed!");
        }

        // Reached only on success, since every catch above and the null-URL branch throw.
        stopTiming();

        // 작업 - 응답 데이터를 파싱
        T d = null;
        try {
            // Any Throwable from the parser, runtime errors included, is logged together with the
            // raw reply and rethrown as a NetworkException with code 8888, which reportFailure
            // does not report a second time.
            d = parseResponse(result);
        } catch (Throwable e) {
            String msg = getTag() + " parse failed\n" + result;
            String log = e + "\n" + msg;
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(getTag(), log);
            }

            if (FeatureFlags.isCrashlyticsEnabled()) {
                Crashlytics.getInstance().core.log(msg);
                Crashlytics.logException(e);
            }

            // throw exception to notify caller with the parse failure code
            throwErrorWithCode(log, 8888);
        }

        return d;
    }

    /**
     * Get tag string for log.
     * @return tag string
     */
    protected abstract String getTag();

    /**
     * Make url string for request.
     * @return url string
     */
    protected abstract String getUrl();

    /**
     * Make request
     * @return request
     */
    protected abstract Request<R> createRequest(String url, Response.Listener<R> listener, Response.ErrorListener errorListener) throws JSONException;

    /**
     * Parse the raw response.
     * @return parsed result
     */
    protected abstract T parseResponse(R network);

    /**
     * Get request queue for request.
     * @return request queue
     */
    protected abstract RequestQueue getQueue();

    /**
     * Report error with failure code.
     * @param error
     * @throws NetworkException
     */
    private void reportFailure(Throwable error, String url, String msg, int failureCode) throws NetworkException {
        // Reports only when a VolleyError and a URL are given and the status is at least 400 and
        // not 8888, so the -1 and 8888 codes never reach Crashlytics here. Reported or not, it
        // ends by throwing a NetworkException that carries msg and failureCode.
        if (error != null && failureCode != -1 && failureCode >= 400 && url != null && failureCode != 8888) {
            String example = "request " + url + " failed (" + failureCode + ")";
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(getTag(), "report " + example);
            }

            if (FeatureFlags.isCrashlyticsEnabled()) {
                Crashlytics.getInstance().core.log(example);
                Crashlytics.logException(error);
            }
        }

        throw new NetworkException(msg, failureCode);
    }

    /**
     * Throw a NetworkException without failure code. see reportFailure.
     * @param message
     * @throws NetworkException
     */
    private void throwError(String message) throws NetworkException {
        // Passes no error and code -1, so nothing is reported and the exception carries code -1.
        reportFailure(null, null, message, -1);
    }

    /**
     * Throw a NetworkException with the given failure code. see reportFailure.
     * @param message
     * @param failureCode
     * @throws NetworkException
     */
    private void throwErrorWithCode(String message, int failureCode) throws NetworkException {
        reportFailure(null, null, message, failureCode);
    }

    /**
     * Handle volley error. response code will be reported. see reportFailure.
     * @param error
     * @throws NetworkException
     */
    private void handleVolleyError(VolleyError error, String url) throws NetworkException {
        // Without a networkResponse there is no HTTP status, so the code is -1 and nothing is
        // reported.
        if (error.networkResponse != null) {
            reportFailure(error, url, error.getMessage(), error.networkResponse.statusCode);
        } else {
            reportFailure(error, url, error.getMessage(), -1);
        }
    }

    /**
     * Builds one debug entry with the method name, the URL and every request header; an
     * AuthFailureError from getHeaders is logged and the headers are left out.
     */
    @SuppressWarnings("deprecation")
    private void logRequest(Request<?> request) {
        String log = "";

        log = log + "REQUEST : " + methodName(request.getMethod()) + " " + request.getUrl() + "\n";
        try {
            Map<String, String> map = request.getHeaders();
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    log = log + entry.getKey() + " : " + entry.getValue() + "\n";
                }
            }
        } catch (AuthFailureError e) {
            SLLog.logErrorMessage(getTag(), "" + e);
        }

        SLLog.logDebug(getTag(), log);
    }

    /**
     * Uses the same getResponse lookup as execute, so other request types log "no response" after
     * a warning.
     */
    private void logResponse(Request<?> request) {
        String log = "";

        NetworkResponse response = getResponse(request);
        if (response != null) {
            log = log + "RESPONSE : " + response.statusCode + " " + response.networkTimeMs + "\n";
            if (response.headers != null) {
                for (Map.Entry<String, String> entry : response.headers.entrySet()) {
                    log = log + entry.getKey() + " : " + entry.getValue() + "\n";
                }
            }
            SLLog.logDebug(getTag(), log);
        } else {
            SLLog.logDebug(getTag(), "no response");
        }
    }

    /**
     * Each of the three base request classes keeps its own NetworkResponse; any other Request
     * subclass yields null and logs a warning.
     */
    private NetworkResponse getResponse(Request<?> request) {
        NetworkResponse response = null;

        if (request instanceof BinaryRequest) {
            response = ((BinaryRequest) request).getNetworkResponse();
        } else if (request instanceof JsonObjectRequest) {
            response = ((JsonObjectRequest) request).getNetworkResponse();
        } else if (request instanceof TextRequest) {
            response = ((TextRequest) request).getNetworkResponse();
        } else {
            SLLog.logWarning(getTag(), "cannot parse response data for " + request.getClass());
        }

        return response;
    }

    private void startTiming() {
        startTime = System.currentTimeMillis();
    }

    private void stopTiming() {
        endTime = System.currentTimeMillis();
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(getTag(), "stopped [elapsed " + (endTime - startTime) + "ms]");
        }
    }

    /**
     * Cancels through the queue with a filter that matches only this exact request and skips it if
     * it is already cancelled; a null target, as when createRequest threw, does nothing.
     */
    private void cancelRequest(final Request<R> target) {
        if (target != null) {
            getQueue().cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    boolean cancel = request.equals(target) && !request.isCanceled();
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(getTag(), (cancel ? "cancel " : "skip ") + request.getCacheKey());
                    }
                    return cancel;
                }
            });
        }
    }

    private void logVolleyError(VolleyError e) {
        // The code and network time stay -1 when the error carries no response; the prefix names
        // the Volley subtype, or stays "onError/" for any other type.
        int failureCode = -1;
        long networkTimeMs = -1;

        if (e.networkResponse != null) {
            failureCode = e.networkResponse.statusCode;
            networkTimeMs = e.networkResponse.networkTimeMs;
        }

        String prefix = "onError/";
        if (e instanceof NetworkError) {
            prefix += "NetworkError";
        } else if (e instanceof ServerError) {
            prefix += "ServerError";
        } else if (e instanceof AuthFailureError) {
            prefix += "AuthFailureError";
        } else if (e instanceof ParseError) {
            prefix += "ParseError";
        } else if (e instanceof TimeoutError) {
            prefix += "TimeoutError";
        }

        String log = prefix + " " + failureCode + " " + networkTimeMs + " " + e.getNetworkTimeMs() + "\n";
        if (e.networkResponse != null && e.networkResponse.headers != null) {
            for (Map.Entry<String, String> entry : e.networkResponse.headers.entrySet()) {
                log = log + entry.getKey() + " : " + entry.getValue() + "\n";
            }
        }
        log += "\n" + e.getMessage();
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logErrorMessage(getTag(), log);
        }
    }

    /**
     * Maps Volley's method constants to names for the request log; any value outside the known set
     * prints UNKNOWN.
     */
    @SuppressWarnings("deprecation")
    private String methodName(int method) {
        switch (method) {
            case Request.Method.DEPRECATED_GET_OR_POST: return "DEPRECATED_GET_OR_POST";
            case Request.Method.GET: return "GET";
            case Request.Method.POST: return "POST";
            case Request.Method.PUT: return "PUT";
            case Request.Method.DELETE: return "DELETE";
            case Request.Method.HEAD: return "HEAD";
            case Request.Method.OPTIONS: return "OPTIONS";
            case Request.Method.TRACE: return "TRACE";
            case Request.Method.PATCH: return "PATCH";
            default:
                return "UNKNOWN";
        }

    }
}
