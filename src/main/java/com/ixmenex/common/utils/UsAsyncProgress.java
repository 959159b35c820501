package com.ixmenex.common.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

import retrofit2.Response;

/**
 * A horizontal progress dialog with a fixed max. The callback advances it through
 * incrementProgress or setProgress. Use it by constructing and then calling
 * execute(OnExecuteCallback).
 */
public class UsAsyncProgress extends AsyncTask<Void, Void, Object> {
    private Context context;
    private ProgressDialog asyncDialog;
    private String message;
    private static UsAsyncProgress instance;
    private OnExecuteCallback callback;

    public UsAsyncProgress(Context context, String message, int max){
        asyncDialog = new ProgressDialog(context);
        asyncDialog.setProgress(0);
        asyncDialog.setMax(max);
        this.context = context;
        this.message = message;
        // Overwritten by every construction. execute(OnExecuteCallback) starts the instance it is
        // called on.
        instance = this;
    }

    public void incrementProgress() {
        // Steps by one. For example, after max calls on a fresh task with max 10, the bar reads
        // 10.
        asyncDialog.setProgress(asyncDialog.getProgress()+ 1);
    }
    public void setProgress(int i) {
        asyncDialog.setProgress(i);
    }
    public int getProgress() {
        return asyncDialog.getProgress();
    }
    @Override
    protected void onPreExecute(){
        // The style must be set before show() for the horizontal bar to take effect.
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        asyncDialog.setMessage(message);
        asyncDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Void... aVoid) {
        Object resultObject = null;
        try {
            return resultObject = callback.doInBackground();
        } catch (Exception e) {
            // Only these types are logged. Any exception that the callback's onException does
            // not handle is shown; the result is null after any exception.
            if (e instanceof IOException
                    || e instanceof UsRetrofit.ResponseException
                    || e instanceof DefConst.MappingListNotFoundException) {
                Log.e("UsAsyncProcess.class", "UsAsyncProcess doInBackground exception", e);
            }
            if (!callback.onException(context, e)) {
                UsDlgSimple.build(context).setException(e).show();
            }
        }
        return resultObject;
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        // Dismissed before the callback's onPostExecute, which is the opposite order to UsAsync.
        asyncDialog.dismiss();

        if (callback != null) {
            callback.onPostExecute(result);
        }
    }

    public void execute(OnExecuteCallback callback) {
        // Must be assigned before starting, because doInBackground reads it on the worker thread.
        this.callback = callback;
        execute();
    }

    public void next() {
        incrementProgress();
    }

    public void execute(OnAsyncProgressCallback callback) {
        callback.progress = this;
        execute(new OnExecuteCallback<Void>() {
            @Override
            public Void doInBackground() throws IOException, UsRetrofit.ResponseException {
                callback.doInBackground();
                return null;
            }
        });
    }

    /**
     * Work that ends itself: donePostRun() when all of it is done, or rollback() and then
     * wait.postRun() when a step fails.
     */
    public abstract static class OnAsyncProgressCallback {
        private UsAsyncProgress progress;
        protected final Wait wait = new Wait();

        public abstract void doInBackground() throws IOException, UsRetrofit.ResponseException;

        /** The bar goes back to 0: the work did not get through. */
        protected void rollback() {
            progress.setProgress(0);
        }

        /** The bar is full, then the wait ends. */
        protected void donePostRun() {
            progress.setProgress(progress.asyncDialog.getMax());
            wait.postRun();
        }

        public class Wait {
            /** Closes the progress dialog (Dialog hands the close to its own thread). */
            public void postRun() {
                progress.asyncDialog.dismiss();
            }
        }
    }


    public abstract static class OnExecuteCallback<Result> {
        protected void onPreExecute() {
        }

        public abstract Result doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException;

        /**
         * Callback으로 Exception Hadle을 하면, return true.
         */
        public boolean onException(Context context, Exception e) {
            return false;
        }

        protected void onPostExecute(Result result) {
        }

        protected void onCancelled() {
        }
    }

    public interface OnCall<Result> {
        Response<Result> onCall() throws IOException;
    }

    public interface OnPrePostExecute<Result> {
        void onPostSuccessExecute(Result result);

        default void onPreExecute() {

        }
    }
}
