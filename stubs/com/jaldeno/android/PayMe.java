// Stands in for the payment SDK's PayMe (com.jaldeno.android), whose billing service can't answer here. It answers
// unpaid: captureBuyer fails with a PayMeError, unless a test's own call to setTestAccepts(true) makes it accept for
// the current Application. Nothing in the app, a setting or a start can make it accept.
package com.jaldeno.android;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.jaldeno.android.error.PayMeError;
import com.jaldeno.android.model.CaptureBuyerRequest;
import com.jaldeno.android.model.CaptureBuyerResponse;
import com.jaldeno.android.model.Settings;

import java.util.UUID;

public final class PayMe {
    private static Application initializedFor;
    private static Application acceptingFor;

    private PayMe() {}

    public static synchronized void initialize(Settings settings) {
        initializedFor = ActivityThread.currentApplication();
    }

    /** For tests only: makes captureBuyer accept (true) or refuse (false) in the current Application. */
    public static synchronized void setTestAccepts(boolean accepts) {
        acceptingFor = accepts ? ActivityThread.currentApplication() : null;
    }

    public static void captureBuyer(CaptureBuyerRequest request, TransactionListener<CaptureBuyerResponse> listener) {
        Application app = ActivityThread.currentApplication();
        boolean initialized;
        boolean accepts;
        synchronized (PayMe.class) {
            initialized = initializedFor == app;
            accepts = acceptingFor == app;
        }
        String details = !initialized ? "The payment service is not initialized"
                : !accepts ? "The card was not charged: the payment service refused the buyer" : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (details != null) {
                listener.onFailed(new Exception(details), new PayMeError(details));
                return;
            }
            String number = request.getCreditCardNumber() == null ? "" : request.getCreditCardNumber().replaceAll("\\D", "");
            listener.onSuccess(new CaptureBuyerResponse("BUYER" + UUID.randomUUID().toString().replace("-", ""),
                    mask(number), request.getCreditCardExp()));
        });
    }

    /** First 6 and last 4 digits shown, the rest starred. */
    private static String mask(String number) {
        int shown = number.length() >= 10 ? 6 : 0;
        int last = Math.min(4, number.length());
        StringBuilder s = new StringBuilder(number.substring(0, shown));
        for (int i = shown; i < number.length() - last; i++) s.append('*');
        return s.append(number.substring(number.length() - last)).toString();
    }

    public interface TransactionListener<T> {
        void onSuccess(T response);

        void onFailed(Exception exception, PayMeError error);
    }
}
