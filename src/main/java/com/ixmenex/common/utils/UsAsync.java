/*
 * Runs a callback's work on an AsyncTask worker thread, optionally behind a transparent progress
 * dialog whose Back key can cancel the task after a confirmation. The static execute variants
 * build a new task, store it in a static slot that isRunning reads, and start it. executeRest
 * wraps a Retrofit Call or OnCall so that a successful response body reaches onPostSuccessExecute,
 * while a failed response shows its error body and runs an optional failure action. Exceptions
 * thrown during the work go first to the callback's onException. Any it does not handle are
 * matched by type to a dialog or toast, and the result becomes null.
 */
package com.ixmenex.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.google.gson.JsonSyntaxException;
import com.ixmenex.R;
import com.ixmenex.common.database.NoSuchTableException;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.ProductConvertException;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

import net.sqlcipher.database.SQLiteDiskIOException;

import retrofit2.Call;
import retrofit2.Response;

public class UsAsync extends AsyncTask<Void, Void, Object> {
    private static final String TAG = UsAsync.class.getSimpleName();
    /**
     * Holds only the most recently started task; each execute overwrites it, so isRunning reports
     * on that task alone.
     */
    private static UsAsync LAST_US_ASYNC;

    private Context mContext;
    private OnExecuteCallback mCallback;
    private AlertDialog dialog;
    private AlertDialog mCancelDialog;
    private boolean mShowProgress;

    /**
     * The dialog exists only when showProgress is true, so every later dialog use checks for null.
     * setCancelable(false) means Back never closes it directly; with cancelable, Back instead
     * opens a confirmation whose listener dismisses the progress dialog and calls cancel(true),
     * which interrupts the worker thread.
     */
    public UsAsync(Context context, OnExecuteCallback callback, boolean showProgress, boolean cancelable) {
        this.mContext = context;
        this.mCallback = callback;
        this.mShowProgress = showProgress;
        if (showProgress) {
            dialog = new AlertDialog.Builder(mContext).setView(new ProgressBar(mContext)).setCancelable(false).create();
            if (cancelable) {
                dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                    // Back asks for confirmation instead of closing at once.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        mCancelDialog = UsDlgSimple.build(mContext, (AbstListenDialog.OnListenDialogListener) () -> {
                                    dialog.dismiss();
                                    cancel(true);
                                })
                                .setMsg(R.string.msg_confirm_cancel)
                                .setNegativeButton()
                                .show();
                    }
                    // Returning true consumes every key, including Back's ACTION_DOWN, so only the
                    // ACTION_UP branch above reacts to Back.
                    return true;
                });
            }
            // Colour 0 is fully transparent, so only the spinning ProgressBar is visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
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

    /**
     * With no failure action, a non-successful response only shows its error body.
     */
    public static <T> void executeRest(Context context, Call<T> call, OnPrePostExecute<T> prePostExecute) {
        executeRest(context, () -> call.execute(), prePostExecute, null);
    }

    public static <T> void executeRest(Context context, OnCall<T> onCall, OnPrePostExecute<T> prePostExecute) {
        executeRest(context, onCall, prePostExecute, null);
    }

    /**
     * Adapts the Retrofit Call to OnCall by running call.execute() synchronously on the worker
     * thread.
     */
    public static <T> void executeRest(Context context, Call<T> call, OnPrePostExecute<T> prePostExecute, Action.P0 onRestFail) {
        executeRest(context, () -> call.execute(), prePostExecute, onRestFail);
    }

    /**
     * Runs with a progress dialog and without cancellation. The anonymous callback keeps the body
     * in a field between doInBackground and onPostExecute.
     */
    public static <T> void executeRest(Context context, OnCall<T> onCall, OnPrePostExecute<T> prePostExecute, Action.P0 onRestFail) {
        execute(context, new OnExecuteCallback<Boolean>() {
            T body;
            @Override
            protected void onPreExecute() {
                prePostExecute.onPreExecute();
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                Response<T> response = onCall.onCall();
                // Retrofit counts only 2xx codes as successful; the body can still be null, for
                // example on 204, and is passed on as is.
                if (response.isSuccessful()) {
                    body = response.body();
                    return true;
                } else {
                    // Returning false here is what makes onPostExecute run onRestFail rather than
                    // the success callback.
                    UsToast.showErrorBody(context, response);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                // isSuccess is null when doInBackground threw, because the task then returns null;
                // in that case neither the success callback nor onRestFail runs.
                if (isSuccess != null) {
                    if (isSuccess) {
                        prePostExecute.onPostSuccessExecute(body);
                    } else {
                        if (onRestFail != null) onRestFail.apply();
                    }
                }
            }
        });
    }

    public static void execute(Context context, final OnExecuteCallback callback) {
        execute(context, true, false, callback);
    }
    public static void executeCancelable(Context context, final OnExecuteCallback callback) {
        execute(context, true, true, callback);
    }
    public static void executeNonProgress(Context context, final OnExecuteCallback callback) {
        execute(context, false, false, callback);
    }
    /**
     * The three public entry points map to (progress, not cancelable), (progress, cancelable) and
     * (no progress, not cancelable).
     */
    private static void execute(Context context, boolean showProgress, boolean cancelable, final OnExecuteCallback callback) {
        LAST_US_ASYNC = new UsAsync(context, callback, showProgress, cancelable);
        LAST_US_ASYNC.execute();
    }

    /**
     * 낙관적 방법이므로 false 에 대한 확실한 검증이 필요함.
     */
    public static boolean isRunning () {
        // Only the latest task is checked, so this returns false when an earlier task is still
        // running but a newer one has finished or is still pending.
        return LAST_US_ASYNC != null && LAST_US_ASYNC.getStatus() == Status.RUNNING;
    }

    /**
     * onPreExecute, onPostExecute and onCancelled are called on the main thread; doInBackground
     * and onException are called on the worker thread.
     */
    public static abstract class OnExecuteCallback<Result> {
        protected void onPreExecute() {

        }

        /**
         * Whatever this throws, checked or unchecked, is caught by the task's doInBackground.
         */
        public abstract Result doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException;

        /**
         * Callback으로 Exception Hadle을 하면, return true.
         */
        public boolean onException(Context context, Exception e) {
            // The default false leaves the exception to the task's type-based handling.
            return false;
        }

        protected void onPostExecute(Result result) {
        }

        protected void onCancelled() {
        }
    }

    @Override
    protected void onPreExecute() {
        // The dialog is shown before the callback's onPreExecute, so it covers any setup the
        // callback does.
        if (dialog != null) {
            dialog.show();
        }

        if (mCallback != null) {
            mCallback.onPreExecute();
        }
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            // Without a callback, the task does nothing and its result is null.
            if (mCallback != null) {
                return mCallback.doInBackground();
            }
        } catch (Exception e) {
            // After cancel(true), an exception caused by the interrupt is dropped silently, with
            // no dialog.
            if (isCancelled()) {
                return null;
            } else if (!isCallbackHandleException(e)) {
                // Checks run in order and the first matching type wins, so the android
                // corrupt-database case is caught before its superclass SQLiteException near the
                // end.
                if (e instanceof ProductConvertException) {
                    UsToast.show(mContext, e.getMessage());
                } else if (e instanceof UsRetrofit.NeedUpdateException) {
                    // A project-level listener, when registered, replaces the generic update
                    // dialog.
                    if (ProjectManager.onProjectListener() != null) {
                        ProjectManager.onProjectListener().onNeedUpdate(mContext, (UsRetrofit.NeedUpdateException) e, null);
                    }else {
                        UsDlgSimple.build(mContext)
                                .setMsg(R.string.msg_update_version_exist)
                                .show();
                    }
                } else if (e instanceof UsRetrofit.RedirectionException) {
                    UsDlgSimple.build(mContext)
                            .setTitle(R.string.text_notice)
                            .setMsg("서버와 통신 중 강제 리다이렉션 행위가 발견되었습니다.\n" +
                                    "공공 와이파이가 연결된 경우 인터넷을 열어 인증을 갱신해주세요.\n" +
                                    "강제 이동 URL: " + ((UsRetrofit.RedirectionException) e).getLocationUrl()
                            ).show();
                } else if (e instanceof UsRetrofit.GatewayTimeoutException) {
                    UsDlgSimple.build(mContext)
                            .setTitle(R.string.text_notice)
                            .setMsg(((UsRetrofit.GatewayTimeoutException) e).getTimeoutMessageRes().intValue())
                            .show();
                } else if (e instanceof DefConst.MappingListNotFoundException) {
                    UsDlgSimple.build(mContext)
                            .setMsg(R.string.msg_base_init_is_fail)
                            .show();
                } else if (e instanceof NoSuchTableException) {
                    UsDlgSimple.build(mContext)
                            .setMsg(R.string.msg_plz_download_becuase_work_data_is_empty)
                            .show();

                    // Only some branches also pass the exception to UsRetrofit.handleException;
                    // the others just show their dialog.
                    UsRetrofit.handleException(e);
                } else if (e instanceof JsonSyntaxException) {
                    UsDlgSimple.build(mContext)
                            .setMsg(R.string.msg_server_response_is_wrong)
                            .show();

                    UsRetrofit.handleException(e);
                } else if (e instanceof SQLiteDatabaseCorruptException || e instanceof SQLiteDiskIOException) {
                    // A corrupt or disk I/O exception whose message lacks "disk", or has no
                    // message, shows nothing at all.
                    if (e.getMessage() != null && e.getMessage().contains("disk")) {
                        UsDlgSimple.build(mContext)
                                .setMsg("PDA 데이터 암호화가 실패했습니다.\n다시 다운로드 받아주세요.")
                                .removeNegativeButton()
                                .show();
                    }
                } else if (e instanceof IllegalStateException) {
                    if (e.getMessage() != null && e.getMessage().contains("database")) {
                        UsDlgSimple.build(mContext)
                                .setMsg("PDA 데이터베이스가 활성상태가 아닙니다.\n다시 다운로드 받아주세요.")
                                .removeNegativeButton()
                                .show();
                    } else {
                        // String.valueOf turns a null message into "null". The text is cut to 30
                        // characters and "..." is appended, so a 50-character message shows its
                        // first 30, and a 10-character one shows all 10 plus "...".
                        String message = String.valueOf(e.getMessage());
                        UsDlgSimple.build(mContext)
                                .setTitle("알 수 없는 오류")
                                .setMsg(message.substring(0, Math.min(30, message.length())) + "...")
                                .show();
                    }
                } else if (e instanceof UsRetrofit.CustomResponseException) {
                    UsDlgSimple.build(mContext)
                            .setMsg(mContext.getString(R.string.msg_server_isnt_response) + "\n" + ((UsRetrofit.CustomResponseException) e).getCustomErrMsg())
                            .show();

                    UsRetrofit.handleException(e);
                } else if (e instanceof IOException || e instanceof UsRetrofit.ResponseException) {
                    // The same exception types get different messages depending on connectivity;
                    // only the connected case forwards the exception to handleException.
                    if (DefCommon.isNetworkConnected(mContext)) {
                        UsDlgSimple.build(mContext)
                                .setMsg(R.string.msg_server_isnt_response)
                                .show();

                        UsRetrofit.handleException(e);
                    } else {
                        UsDlgSimple.build(mContext)
                                .setMsg(R.string.msg_network_isnt_connected)
                                .show();
                    }
                } else if (e instanceof SQLiteException) {
                    // The empty listener lets the dialog offer a report button without attaching
                    // any action to it.
                    UsDlgSimple.build(mContext, (AbstListenDialog.OnListenDialogListener) () -> {})
                            .setMsg(R.string.msg_plz_download_becuase_work_data_is_empty)
                            .setPositiveButtonListener(R.string.btn_report)
                            .setNegativeButton(R.string.common_ok)
                            .show();
                } else {
                    // Every remaining type is shown through the exception dialog.
                    UsDlgSimple.build(mContext).setException(e).show();
                }
            }
        }
        // Reached after any caught exception, and also when there is no callback.
        return null;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so a cancelled
        // callback gets only onCancelled.
        if (mCallback != null) {
            mCallback.onCancelled();
        }
    }

    boolean isCallbackHandleException(Exception e) {
        // Returns true only when a callback exists and claims the exception.
        return (mCallback != null && mCallback.onException(mContext, e));
    }


    @Override
    protected void onPostExecute(Object result) {
        // Closes a Back confirmation that is still open when the work finishes on its own.
        if (mCancelDialog != null) {
            mCancelDialog.dismiss();
        }
        if (mCallback != null) {
            mCallback.onPostExecute(result);
        }

        // isShowing guards the case where the confirmation path has already dismissed the dialog.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
