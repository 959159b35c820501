package com.ixmenex.common.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixmenex.common.utils.UsAsync;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Short messages at the bottom of the screen. Shown on the main thread whatever thread asks.
 */
public class UsToast {

    public static void show(Context context, CharSequence msg) {
        if (context == null || msg == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
        }
    }

    public static void show(Context context, int msgRes) {
        show(context, context.getString(msgRes));
    }

    public static void show(Context context, int msgRes, Object... args) {
        show(context, context.getString(msgRes, args));
    }

    /**
     * The error body of a failed response, or its status when the body can't be read.
     */
    public static void showErrorBody(Context context, Response<?> response) {
        String msg = null;
        try {
            if (response.errorBody() != null) msg = response.errorBody().string();
        } catch (IOException ignored) {
        }
        show(context, StringUtils.isBlank(msg) ? response.code() + " " + response.message() : msg);
    }

    /**
     * Runs the check; a message from it is shown and the action is not run (false), no message
     * runs the action and gives its result.
     */
    public static boolean showIfError(Context context, Function.P1<Context, String> check, Function.P1<Context, Boolean> action) {
        String error = check.apply(context);
        if (!StringUtils.isBlank(error)) {
            show(context, error);
            return false;
        }
        Boolean result = action.apply(context);
        return result != null && result;
    }

    /**
     * Like showIfError; with no error the call is executed in the background and its result
     * handed to the callback.
     */
    public static <T> void showIfErrorOrExecuteRest(Context context, Function.P1<Context, String> check, Call<T> call,
                                                    UsAsync.OnPrePostExecute<T> post, Action.P0 onRestFail) {
        showIfError(context, check, c -> {
            UsAsync.executeRest(c, call, post, onRestFail);
            return true;
        });
    }

    public static <T> void showIfErrorOrExecuteRest(Context context, Function.P1<Context, String> check, Call<T> call, UsAsync.OnPrePostExecute<T> post) {
        showIfError(context, check, c -> {
            UsAsync.executeRest(c, call, post);
            return true;
        });
    }
}
