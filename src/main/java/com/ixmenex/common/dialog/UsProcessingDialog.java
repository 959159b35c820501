/*
 * Wraps an AlertDialog around the dlg_processing layout to show a count-based progress bar, a
 * title, an "n/max" counter and a status line, with an optional cancel button. The constructor
 * wires up every view and listener. Callers then call show(), push changes through updateProgress,
 * updateStatus and updateTitle, and finish with dismiss(). The update methods change nothing
 * unless the dialog is showing, so updates sent before show() or after dismiss() are dropped. The
 * cancel button and, once the dialog is made cancelable, the back key both reach the same
 * OnCancelListener.
 */
package com.ixmenex.common.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixmenex.R;

/**
 * 处理中对话框工具类
 * 提供标准的处理中对话框UI展示
 */
public class UsProcessingDialog {
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView progressText;
    private TextView statusText;
    private TextView cancelButton;
    private LinearLayout cancelButtonContainer;
    /**
     * Denominator for the counter text and the percentage, and also the progress bar maximum; it
     * is fixed at construction.
     */
    private int maxItems;
    /**
     * Handlers read this field when they fire rather than capturing it, so replacing it through
     * setOnCancelListener also affects handlers already attached.
     */
    private OnCancelListener cancelListener;
    
    /**
     * 取消监听器接口
     */
    public interface OnCancelListener {
        void onCancel();
    }
    
    /**
     * 创建处理中对话框
     * @param context 上下文
     * @param maxItems 最大项数
     * @param title 标题
     * @param initialStatus 初始状态文本
     */
    public UsProcessingDialog(Context context, int maxItems, String title, String initialStatus) {
        this(context, maxItems, title, initialStatus, false, null);
    }
    
    /**
     * 创建处理中对话框（可取消）
     * @param context 上下文
     * @param maxItems 最大项数
     * @param title 标题
     * @param initialStatus 初始状态文本
     * @param cancelable 是否可取消
     * @param cancelListener 取消监听器
     */
    public UsProcessingDialog(Context context, int maxItems, String title, String initialStatus, 
                              boolean cancelable, OnCancelListener cancelListener) {
        this.maxItems = maxItems;
        this.cancelListener = cancelListener;
        
        // 创建自定义布局
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_processing, null);
        progressBar = view.findViewById(R.id.progressBar);
        titleText = view.findViewById(R.id.titleText);
        progressText = view.findViewById(R.id.progressText);
        statusText = view.findViewById(R.id.statusText);
        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButtonContainer = view.findViewById(R.id.cancelButtonContainer);
        
        // The status line shows initialStatus rather than a percentage until the first
        // updateProgress call replaces it.
        progressBar.setMax(maxItems);
        progressBar.setProgress(0);
        titleText.setText(title);
        progressText.setText("0/" + maxItems);
        statusText.setText(initialStatus);
        
        // 设置取消按钮
        if (cancelable && cancelListener != null) {
            cancelButtonContainer.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(v -> {
                if (this.cancelListener != null) {
                    this.cancelListener.onCancel();
                }
                // dismiss() does not fire the dialog's cancel callback, so the listener is called
                // directly before closing.
                dismiss();
            });
        } else {
            cancelButtonContainer.setVisibility(View.GONE);
        }
        
        // 创建对话框
        dialog = new AlertDialog.Builder(context, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
                .setView(view)
                .setCancelable(false) // 默认不可取消
                .create();
        dialog.setCanceledOnTouchOutside(false);
        
        // 如果启用取消功能，设置返回键监听器
        if (cancelable && cancelListener != null) {
            dialog.setOnCancelListener(dialogInterface -> {
                if (this.cancelListener != null) {
                    this.cancelListener.onCancel();
                }
            });
        }
        
        // Runs on every show. The transparent background lets the layout draw its own shape, and
        // the width is 90% of the screen: a 1080 px wide screen gives (int) 972.0 = 972 px.
        dialog.setOnShowListener(dialogInterface -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // 设置对话框宽度为屏幕宽度的90%
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                int width = (int) (displayMetrics.widthPixels * 0.9);
                window.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
    }
    
    /**
     * 启用或禁用取消按钮
     * @param enabled 是否启用
     */
    public void enableCancelButton(boolean enabled) {
        // Acts only while the button container is visible; the text turns red when enabled and
        // grey when disabled, and clickability follows the flag.
        if (cancelButtonContainer.getVisibility() == View.VISIBLE) {
            cancelButton.setTextColor(Color.parseColor(enabled ? "#F44336" : "#9E9E9E"));
            cancelButton.setClickable(enabled);
        }
    }
    
    /**
     * 显示处理中对话框
     */
    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
    
    /**
     * 关闭处理中对话框
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    /**
     * 更新进度
     * @param current 当前进度
     */
    @SuppressLint("SetTextI18n")
    public void updateProgress(int current) {
        // Example: maxItems 8 and current 3 give 3/8 = 0.375, times 100 = 37.5, truncated to 37,
        // so the texts become "3/8" and "37%"; the percentage overwrites whatever updateStatus
        // last set.
        if (dialog != null && dialog.isShowing()) {
            progressBar.setProgress(current);
            progressText.setText(current + "/" + maxItems);
            
            // 计算百分比
            int percentage = (int) ((float) current / maxItems * 100);
            statusText.setText(percentage + "%");
        }
    }
    
    /**
     * 更新状态文本
     * @param text 状态文本
     */
    public void updateStatus(String text) {
        if (dialog != null && dialog.isShowing()) {
            statusText.setText(text);
        }
    }
    
    /**
     * 更新标题
     * @param title 标题文本
     */
    public void updateTitle(String title) {
        if (dialog != null && dialog.isShowing()) {
            titleText.setText(title);
        }
    }
    
    /**
     * 设置是否可取消
     * @param cancelable 是否可取消
     */
    public void setCancelable(boolean cancelable) {
        if (dialog != null) {
            // Back-key cancel and button visibility switch together; the button's click handler is
            // attached here if the constructor did not attach it.
            dialog.setCancelable(cancelable);
            if (cancelButtonContainer != null) {
                cancelButtonContainer.setVisibility(cancelable ? View.VISIBLE : View.GONE);
            }
            // hasOnClickListeners keeps any handler already attached. If no listener is set, the
            // new handler only closes the dialog.
            if (cancelable && cancelButton != null && !cancelButton.hasOnClickListeners()) {
                cancelButton.setOnClickListener(v -> {
                    if (cancelListener != null) {
                        cancelListener.onCancel();
                    }
                    dismiss();
                });
            }
        }
    }
    
    /**
     * 设置取消监听器
     * @param listener 取消监听器
     */
    public void setOnCancelListener(OnCancelListener listener) {
        // The button handlers use this field too. A null listener clears the field but leaves an
        // earlier dialog cancel callback in place, and that callback then finds the field null and
        // does nothing.
        this.cancelListener = listener;
        if (dialog != null && listener != null) {
            dialog.setOnCancelListener(dialogInterface -> {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            });
        }
    }
    
    /**
     * 检查是否正在显示
     * @return 是否正在显示
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
