/*
 * Defines, as a deprecated contract, how a local work type manages its own SQLCipher table and
 * plugs into the transmission popup. Implementations must supply seven methods: a name resource, a
 * business name, table creation, transmission status JSON, popup redraw, and send and delete
 * handlers. Every other hook has a default: the version is 0, the delete message is msg_deleted,
 * and the rest do nothing.
 */
package com.ixmenex.common.form;

import android.content.Context;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;

import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

@Deprecated
public interface LocalWork {

    int getWorkNameRes();

    String getBusinessName();

    /**
     * The default returns the same message whatever showToast holds.
     */
    default int getDeleteSuccessTextRes(Boolean showToast) { return R.string.msg_deleted; }

    void onCreateTable(SQLiteDatabase db);

    /**
     * A table version of 0 means the upgrade and downgrade hooks, which do nothing by default,
     * only matter once an implementation reports a version.
     */
    default int getTableVersion() { return 0; }

    default void onDeleteLocalOldDatas(Context context, SQLiteDatabase db, String trade, Boolean showToast) {}

    default void onExceptionAction(Context context, Object e) {}

    default void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {}

    default void onDowngradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {}

    JsonObject getTransStatus(String objCd, String procStatus);

    //--- trans popup interfaces
    default void onTransPopupMstInitialize(ConstraintLayout constraintLayout) {}

    default void onTransPopupListAdapterInitialize(Context context, UsListAdapter adapter) {}

    /**
     * Returns whether the list was redrawn; it may throw IOException, so callers must handle
     * failed fetches.
     */
    boolean onTransPopupRequestReDraw(Context context, UsListView listView, String custCd, String transactionNumber, Boolean startDt) throws IOException;

    default void onTransPopupSearchClicked(Context context, UsList<View> views, UsListView listView, Form_Def_Cmn_Trans.TransPopupListener transPopupListener, Action.P0 onTransPopupClicked) {}

    default void onTransTypeChanged(Context context, Boolean showDialog, UsButton btnSearch, UsButton btnTrackingNumber) { }

    /**
     * Send and delete receive the popup's rows and return a success flag; both may throw
     * IOException.
     */
    boolean onTransSendButtonClicked(Context context, RowList rowList) throws IOException;

    boolean onTransDeleteButtonClicked(Context context, RowList rowList) throws IOException;
}
