/*
 * Lists each local work type reachable from the last main menu with its unsent, sent, confirmed
 * and total record counts, and opens a per-type popup to send, delete or confirm those records.
 * searchWorks collects LocalWork instances from the menu's FormSub entries. A background task then
 * runs online checks, reads local counts, and replaces the sent count of OnlineCheckable works
 * with server totals fetched in one request by business name. Clicking a count cell goes through
 * popupTransList, which opens a list dialog driven by TransPopupListener or ConfirmPopupListener.
 * Each listener keeps its own date range and filter, reloads its list through requestReDraw, and
 * reruns searchWorks on close only after an action was started.
 */
package com.ixmenex.common.formV2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstSubMenuFragment;
import com.ixmenex.common.app.DefaultForm;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.AbstSubGroup;
import com.ixmenex.common.app.menu.BaseSub;
import com.ixmenex.common.app.menu.FormSub;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.DefaultFormListener;
import com.ixmenex.common.form.ExceptionHandleable;
import com.ixmenex.common.form.LocalWork;
import com.ixmenex.common.form.OnlineCheckable;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Business;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_DsStyleQty;
import com.ixmenex.common.model.Info_Qty;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Info_TransQty;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.AbstHeader;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sqlcipher.database.SQLiteException;

import retrofit2.Response;

/**
 * Hooks come from onDefault(), which yields a FormListener; getDefaultInstatnt supplies one whose
 * methods are all the no-op defaults.
 */
public class Form_Def_Cmn_Trans_v2 extends AbstSubMenuFragment implements DefaultForm<Form_Def_Cmn_Trans_v2.FormListener> {

	/**
	 * Main count table; each row's tag holds the LocalWork that the row's counts belong to.
	 */
	UsListView        mListView;
	UsDateView        mDvWork;
	/**
	 * Week-range selector; it is only filled when useInquiryBaseDate() returns true.
	 */
	UsSpinner         mUsSpinner;

	/**
	 * Date texts captured at the start of each searchWorks; popups receive these copies rather
	 * than reading mDvWork later.
	 */
	String DT_FROM;
	String DT_TO;

	/**
	 * Every hook has a default, so an implementation overrides only the ones it needs.
	 */
	public interface FormListener extends DefaultFormListener {
		default void onDateChange (Form_Def_Cmn_Trans_v2 v2, UsDateView.Type type, String date) {}
		default void onCreateView (Context context, UsDateView dateView, UsSpinner usSpinner) {}
		default void onTransTypeChanged (Context context, Boolean YN_TRANS, UsButton btnSend, UsButton btnDel) {}
		default void onDlgListViewScanBarcode (Context context, UsListView ul_dlg, String barcode) {}
		default void onAdditionalDlgListView (Context context, UsListView ul_list, UsDlgListView dlg, UsDateView dvWork, TransPopupListener listener) {}
		default void onDlgComponentChangeNotify (Context context, UsListView ul_dlg, boolean checked) {}
		/**
		 * A non-null return replaces the standard confirmation text shown before the checked rows
		 * are sent.
		 */
		default String useTransAlertDiffQty (LocalWork localWork, RowList rows) {return null;}
		/**
		 * @return 데이터 검색 기준날짜를 주 단위(1~4주) 선택으로 사용할것인가
		 */
		default boolean useInquiryBaseDate () {return false;}
		/**
		 * Drives both the visibility of the total column and whether the popup's radio group
		 * offers the "all" option.
		 */
		default boolean useTotal () {return false;}
	}

	@Override
	public Class<FormListener> getDefaultFormListenerClass () {
		return FormListener.class;
	}

	@Override
	public FormListener getDefaultInstatnt () {
		return new FormListener() {};
	}

	@Override
	public View getContentView (LayoutInflater inflater) {
		// Search reruns searchWorks; close hands control back to root through replaceInitFragment.
		setBtnTitle(R.id.submenu_btn1, R.string.btn_search, v -> searchWorks());
		setBtnTitle(R.id.submenu_btn2, R.string.btn_close, v -> root.replaceInitFragment());

		View  view      = inflater.inflate(R.layout.form_def_cmn_trans, null, false);
		mDvWork = view.findViewById(R.id.dv_work);
		mUsSpinner = view.findViewById(R.id.dv_range);
		// Any date selection immediately reruns the search with the new range.
		mDvWork.setOnDateSelectedListener((type, from, to) -> searchWorks());

		// The hook runs before setInquiryBaseDate, so the week setup is applied on top of whatever
		// the hook did to the date view and spinner.
		onDefault().onCreateView(root, mDvWork, mUsSpinner);
		if (onDefault().useInquiryBaseDate()) {
			setInquiryBaseDate();
		}

		mListView = view.findViewById(R.id.us_listView);
		// Each count column opens popupTransList with a (YN_TRANS, YN_CONFIRM) pair: unsent is
		// (false, null), sent (true, null), confirm (true, false) and total (null, null). The
		// LocalWork comes from the row tag set in onPostExecute.
		mListView.setAdapter(adapter -> {
			adapter
				.addHeader(DefHeader.TP_WORK, Properties.build().setGravity(Gravity.START))
				.addHeader(DefHeader.QT_TRANS_NO, Properties.build().setCellClickListener((header, row, cell) -> popupTransList((LocalWork) row.getTag(), false, null)))
				.addHeader(DefHeader.QT_TRANS_YES, Properties.build().setCellClickListener((header, row, cell) -> popupTransList((LocalWork) row.getTag(), true, null)))
				.addHeader(DefHeader.QT_TRANS_CONFIRM, Properties.build().setCellClickListener((header, row, cell) -> popupTransList((LocalWork) row.getTag(), true, false)).setVisible(true))
				.addHeader(DefHeader.QT_TRANS_TOT, Properties.build().setVisible(onDefault().useTotal()).setCellClickListener((header, row, cell) -> popupTransList((LocalWork) row.getTag(), null, null)).setIntValueHandleType(Properties.IntValueHandleType.EMPTY_TO_EMPTY))
				.setDecorator(new UsListAdapter.Decorator () {
					@Override
					public void onCellCreate (View cellView, Row row, AbstHeader header, int position_row, int position_column) {
						// A 2-pixel margin on every side leaves gaps between cells, so the
						// alternating backgrounds stay apart.
						ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) cellView.getLayoutParams();
						mlp.setMargins(2, 2, 2, 2);
					}
					@Override
					public void onDecorate (View cellView, Row row, AbstHeader header, int position_row, int position_column) {
						// Even and odd row indexes get two different backgrounds, giving striped
						// rows.
						cellView.setBackgroundColor(Color.parseColor(position_row % 2 == 0 ? "#ffcdd2" : "#ffebee"));
					}
				}).isHaveFooter(true);
		});
		// The first load happens while the view is being built, so the table is filled without the
		// user pressing search.
		searchWorks();

		return view;
	}

	/**
	 * Fills the spinner with four entries whose codes are day counts: 7, 14, 21 and 28. The stored
	 * preference holds that day count, so the spinner is matched by code. For two weeks, 14 is
	 * stored and -14 is passed to setToday.
	 */
	private void setInquiryBaseDate () {
		String weekRes = getString(R.string.common_week);
		for (int i=1; i<=4; i++) {
			mUsSpinner.add(new CDS(i*7, String.valueOf(i) + " " + weekRes));
		}
		mUsSpinner.setBy(CDS.Type.CODE, String.valueOf(DefPref.LAST_INQUIRY_BASE_WEEK.get()));
		mDvWork.setToday(Calendar.DATE, -DefPref.LAST_INQUIRY_BASE_WEEK.get());
		// On selection the new day count is saved first, so the next screen opening restores it;
		// the date view is then updated before searching.
		mUsSpinner.setOnSpinnerListener(cds -> {
			DefPref.LAST_INQUIRY_BASE_WEEK.set(cds.getIntCode());
			mDvWork.setToday(Calendar.DATE, -cds.getIntCode());
			searchWorks();
		});
	}

	/**
	 * A customer or department change invalidates the counts, so they are reloaded.
	 */
	@Override
	protected void onCustomerDepartChanged () {
		searchWorks();
	}

	/**
	 * Public so the popups can refresh the parent table when they close. An early return happens
	 * before the list is cleared, so the previous rows remain when no work type is found.
	 */
	public void searchWorks () {
		DT_FROM = mDvWork.getFromDateText();
		DT_TO = mDvWork.getToDateText();

        // Insertion order keeps rows in menu order; values stay null until the background task
        // fills them.
        Map<LocalWork, Info_TransQty> localWorks = new LinkedHashMap<>();
        if (MenuActivity.getLastMainMenu() != null) {

            // Quick menus come first, then group entries that are not already in the list. The
            // contains check uses equals, so a sub that appears in both places is visited once.
            List<BaseSub> mainMenuList = new ArrayList<>(MenuActivity.getLastMainMenu().getQuickMenus());
            for(AbstSubGroup group : MenuActivity.getLastMainMenu().getGroups()) {
				for(BaseSub sub : group.getSubs()) {
					if (!mainMenuList.contains(sub))
						mainMenuList.add(sub);
				}
            }

            // The label lets the duplicate check below skip straight to the next menu entry.
            nextSub:
            for(BaseSub iSub : mainMenuList) {
                if (iSub instanceof FormSub) {
                    FormSub formSub = (FormSub) iSub;
                    // Only entries whose fragment class is a LocalWork count; each is built with
                    // its no-arg constructor just to query names and counts, never shown.
                    if (LocalWork.class.isAssignableFrom (formSub.getFragmentClass())) {
                        try {
                            LocalWork localWork = (LocalWork) formSub.getFragmentClass ().newInstance();

							// When TP_CUSTOMER is "9", only works named WMS_INVENTORY or
							// SHOP_INVENTORY are kept; for any other setting every LocalWork is
							// kept.
							if ((!DefSetting.TP_CUSTOMER.equals("9")) || (localWork.getBusinessName().equals("WMS_INVENTORY") || localWork.getBusinessName().equals("SHOP_INVENTORY"))) {
								// 같은 작업명의 작업은 한 번만 추가
								for (LocalWork localWorkT : localWorks.keySet()) {
									// Deduplicates by name resource id, so two fragment classes
									// sharing a work name give one row, and the one met first in
									// menu order wins.
									if (localWorkT.getWorkNameRes() == localWork.getWorkNameRes()) {
										continue nextSub;
									}
								}
								localWorks.put(localWork, null);
							}

                        } catch (Exception e)  {
                            // Any instantiation failure shows a toast and the loop continues with
                            // the next entry; only IllegalAccessException is also logged.
                            if (e instanceof IllegalAccessException)
                                Log.e(getClass().getSimpleName(), "IllegalAccessException exception", e);
                            UsToast.show(root, "로컬 작업 유형을 찾는 중 오류가 발생했습니다.");
                        }
                    }
                }
            }
        }
        if (localWorks.size() == 0) {
            UsToast.show(root, R.string.msg_no_founds_available_work_type);
            return;
        }

		// onPreExecute clears the table on the UI thread before the background work starts.
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>  () {
			@Override
			protected void onPreExecute () {
				mListView.clear();
			}

			@Override
			public Boolean doInBackground () throws IOException, UsRetrofit.ResponseException {

				// Works that implement OnlineCheckableLocalWork are checked online. These checks all
				// run before any local count is read.
				for (Map.Entry<LocalWork, Info_TransQty> localWorkInfoTransQtyEntry : localWorks.entrySet()) {
					if (localWorkInfoTransQtyEntry.getKey() instanceof OnlineCheckableLocalWork) {
						((OnlineCheckableLocalWork) localWorkInfoTransQtyEntry.getKey ()).onTransedCheck(root, DT_FROM, DT_TO);
					}
				}

				//LOCAL 건수 가져오기
				for (Map.Entry<LocalWork, Info_TransQty> localWorkInfoTransQtyEntry : localWorks.entrySet ()) {
					// Every work gets a fresh Info_TransQty, even when getTransStatus returns null
					// or throws. The later loops therefore always find a non-null value to write
					// into.
					Info_TransQty info_transQty = new Info_TransQty();

					try {
						JsonObject transStatus = localWorkInfoTransQtyEntry.getKey ().getTransStatus(DT_FROM, DT_TO);
						if (transStatus != null) {
							// The confirm count is read only when the key exists and is not JSON
							// null; otherwise the field keeps its initial value. The sent and
							// unsent counts are read unconditionally.
							if (transStatus.get("QT_TRANS_CONFIRM") != null && !transStatus.get("QT_TRANS_CONFIRM").isJsonNull()) {
								info_transQty.QT_TRANS_CONFIRM = DefRest.getInt(transStatus, "QT_TRANS_CONFIRM");
							}
							info_transQty.QT_TRANS_YES = DefRest.getInt(transStatus, "QT_TRANS_YES");
							info_transQty.QT_TRANS_NO = DefRest.getInt(transStatus, "QT_TRANS_NO");
						}
					} catch (SQLiteException e) {
						// An SQLiteException for one work shows a warning toast naming its
						// business and keeps that work's empty counts. Other exceptions leave
						// doInBackground.
						UsToast.show(root, String.format("%s\n%s", "[warning]", localWorkInfoTransQtyEntry.getKey().getBusinessName()));
					}
					// Replacing the value of an existing key does not change the map's structure,
					// so this is allowed during the entrySet iteration.
					localWorks.put(localWorkInfoTransQtyEntry.getKey(), info_transQty);
				}

                //전송 건수는 Business Name으로 한번에 가져옴
					List<String> businessNames = new ArrayList<>();
					for (Map.Entry<LocalWork, Info_TransQty> localWorkInfoTransQtyEntry : localWorks.entrySet()) {
						if (localWorkInfoTransQtyEntry.getKey() instanceof OnlineCheckable) {
							if (!businessNames.contains(localWorkInfoTransQtyEntry.getKey().getBusinessName()))  {
								businessNames.add(localWorkInfoTransQtyEntry.getKey().getBusinessName());
								localWorkInfoTransQtyEntry.getValue().QT_TRANS_YES = 0;
							}
						}
					}
					if (businessNames.size() > 0) {
						// One request covers all names, passed as a JSON array such as ["A","B"].
						Response<List<Business<Info_Qty>>> businessesCounts = DefRest.DEF_USUNG_COMMON.getTransedBusinessesCount(DT_FROM, DT_TO, new Gson().toJson(businessNames)).execute();
						if (businessesCounts.isSuccessful()) {
							for (Business<Info_Qty> businessesCount : businessesCounts.body()) {
								for (Map.Entry<LocalWork, Info_TransQty> localWorkInfoTransQtyEntry : localWorks.entrySet ()) {
									// Each returned business updates only the first matching
									// OnlineCheckable entry in map order; the break leaves later
									// entries with the same name untouched.
									if (localWorkInfoTransQtyEntry.getKey() instanceof OnlineCheckable && Objects.equals(businessesCount.CD_BUSINESS, localWorkInfoTransQtyEntry.getKey().getBusinessName())) {
										localWorkInfoTransQtyEntry.getValue().QT_TRANS_YES = businessesCount.INFO.QTY;
										break;
									}
								}
							}
						} else {
							// On an HTTP failure the error body is shown as a toast, but the task
							// still returns true, so rows are drawn with the local counts and
							// reset zeros.
							UsToast.show(root, businessesCounts.errorBody().string());
						}
					}
				return true;
			}

			@Override
			protected void onPostExecute (Boolean value) {
			 // Rows follow map order. The total is unsent plus sent, read back from the cells: 3
			 // unsent and 5 sent give 8, and the confirm count is not added.
			 if (value != null && value) {
				for (Map.Entry<LocalWork, Info_TransQty> localWorkInfoTransQtyEntry : localWorks.entrySet()) {
					Row row = mListView.newRow();
					row.cell(DefHeader.TP_WORK).setText(localWorkInfoTransQtyEntry.getKey().getWorkNameRes());
					row.cell(DefHeader.QT_TRANS_CONFIRM).setIntText(localWorkInfoTransQtyEntry.getValue().QT_TRANS_CONFIRM);
					row.cell(DefHeader.QT_TRANS_YES).setIntText(localWorkInfoTransQtyEntry.getValue().QT_TRANS_YES);
					row.cell(DefHeader.QT_TRANS_NO).setIntText(localWorkInfoTransQtyEntry.getValue().QT_TRANS_NO);
					row.cell(DefHeader.QT_TRANS_TOT).setIntText(row.cell (DefHeader.QT_TRANS_NO).getAsInt () + row.cell (DefHeader.QT_TRANS_YES).getAsInt ());
					// The column click listeners read this tag to know which work a cell belongs
					// to.
					row.setTag(localWorkInfoTransQtyEntry.getKey());
				}
			mListView.notifyDataSetChanged();
			}
			}
		});
	}

	/**
	 * A confirm filter is only meaningful for the two inventory business names; for any other work
	 * a non-null YN_CONFIRM just shows a message. Otherwise a non-null YN_CONFIRM opens the
	 * confirm popup, which gets no LocalWork. A null YN_CONFIRM opens the transfer popup. Both
	 * dialogs drop their standard buttons and rely on their own close button.
	 */
	private void popupTransList (final LocalWork localWork, Boolean YN_TRANS, Boolean YN_CONFIRM) {
		if (!localWork.getBusinessName().equals("WMS_INVENTORY") && !localWork.getBusinessName().equals("SHOP_INVENTORY") && YN_CONFIRM != null) {
			UsDlgSimple.build(root).setMsg("마감 기능은 재고실사만 존재합니다.").show();
		} else {
			if (YN_CONFIRM != null) {
				UsDlgListView.build (root, new ConfirmPopupListener (this, root, DT_FROM, DT_TO, YN_CONFIRM))
						.setTitle (getString (R.string.common_tp_work) + " : " + getString (localWork.getWorkNameRes ()))
						.removePositiveButton ().removeNegativeButton ().show ();
			} else {
				UsDlgListView.build (root, new TransPopupListener (this, root, localWork, DT_FROM, DT_TO, YN_TRANS))
						.setTitle (getString (R.string.common_tp_work) + " : " + getString (localWork.getWorkNameRes ()))
						.removePositiveButton ().removeNegativeButton ().show ();
			}
		}
	}

	/**
	 * Drives the send/delete popup for one LocalWork. The list's columns and rows come from the
	 * LocalWork, while the filter and buttons live here.
	 */
	public static class TransPopupListener implements UsDlgListView.OnLayoutInflateListener {

		public LocalWork mLocalWork;
		/**
		 * Null means all records, true means sent and false means unsent; the radio group updates
		 * it and requestReDraw passes it on.
		 */
		public Boolean YN_TRANS;
		String DT_FROM;
		String DT_TO;

		/**
		 * Set as soon as a send or delete starts; the close button then reruns the parent's
		 * searchWorks so its counts match.
		 */
		boolean needReDrawFragment = false;
		Context mContext;
		Form_Def_Cmn_Trans_v2 mFormFragment;

		UsListView mListView;
		UsButton btnClose, btnSend, btnDelete;
		UsRadioGroup rgTrans;
		UsDateView dvWork;

		public TransPopupListener (Form_Def_Cmn_Trans_v2 formFragment, Context context, LocalWork localWork, String DT_FROM, String DT_TO, Boolean YN_TRANS) {
			mFormFragment = formFragment;
			mContext = context;
			mLocalWork = localWork;
			this.DT_FROM = DT_FROM;
			this.DT_TO = DT_TO;
			this.YN_TRANS = YN_TRANS;
		}

		@Override
		public void onLayoutInflated (final UsDlgListView usDlgListView, UsListView usListView) {
			mListView = usListView;
			{
				// Shows the range passed in and cannot be edited; requestReDraw reads its dates
				// back.
				dvWork = usDlgListView.addView(UsDateView.class);

				dvWork.setTitle(R.string.common_dt);
				dvWork.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
				dvWork.setDateFrom(DT_FROM);
				dvWork.setDateTo(DT_TO);
				dvWork.setEnabled(false);
			}
			// The hook receives this listener, so it can read YN_TRANS or call requestReDraw
			// itself.
			mFormFragment.onDefault().onAdditionalDlgListView (mContext, mListView, usDlgListView, dvWork, this);
			{
				rgTrans = new UsRadioGroup(mContext);
				rgTrans.setOrientation(LinearLayout.HORIZONTAL);
				rgTrans.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				// With useTotal the group offers an "all" option. The initial check mirrors
				// YN_TRANS, with null selecting "all".
				rgTrans.setPreDefine (mFormFragment.onDefault().useTotal() ? UsRadioGroup.PreDefine.TRANS_ALL : UsRadioGroup.PreDefine.TRANS);
				if (YN_TRANS == null)
					rgTrans.check (R.id.rb_trans_all);
				else
					rgTrans.check (YN_TRANS ? R.id.rb_trans_yes : R.id.rb_trans_no);
				// Maps the checked id to YN_TRANS, notifies the LocalWork and then the form hook
				// with the send and delete buttons, then reloads the list. The buttons are
				// assigned further down this method, before any change can fire.
				rgTrans.setOnCheckedChangeListener ((group, checkedId) -> {
					switch (checkedId) {
						case R.id.rb_trans_all:
							YN_TRANS = null;
							break;
						case R.id.rb_trans_yes:
							YN_TRANS = true;
							break;
						case R.id.rb_trans_no:
							YN_TRANS = false;
							break;
					}
					mLocalWork.onTransTypeChanged(mContext, YN_TRANS, btnSend, btnDelete);
					mFormFragment.onDefault().onTransTypeChanged(mContext, YN_TRANS, btnSend, btnDelete);
					requestReDraw();
				});

				LinearLayout ll_radio = usDlgListView.addView(LinearLayout.class);
				ll_radio.setOrientation(LinearLayout.HORIZONTAL);
				ll_radio.addView(rgTrans);
			}
			{
				ConstraintLayout cly = usDlgListView.addView(ConstraintLayout.class);
				cly.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// The LocalWork may add its own header views here; the container is hidden when it
				// adds none.
				mLocalWork.onTransPopupMstInitialize (cly);
				// View 가 하나도 attach 안되어 있을 경우, Visibility Gone
				if (cly.getChildCount() == 0)
					cly.setVisibility(View.GONE);
			}
			{
				btnSend = new UsButton(mContext);
				btnSend.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				btnSend.setText(R.string.btn_trans);
				btnSend.setOnClickListener(View -> {
					// Nothing checked gives a toast. Otherwise the hook's message, if any,
					// replaces the default confirmation text, and confirming calls
					// onTransSendBtnClicked.
					RowList rows = mListView.getCheckedRow();
					if (rows.size() != 0) {
						String mDiffMessage = mFormFragment.onDefault().useTransAlertDiffQty(mLocalWork, rows);
						if (mDiffMessage != null) {
							UsDlgSimple.build(mContext, () -> onTransSendBtnClicked(rows)).setMsg(mDiffMessage).setNegativeButton().show();
						} else {
							UsDlgSimple.build(mContext, () -> onTransSendBtnClicked(rows)).setMsg(R.string.msg_confirm_trans_selected).setNegativeButton().show();
						}
					} else UsToast.show(mContext, R.string.msg_no_selected);
				});
				btnDelete = new UsButton(mContext);
				btnDelete.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				btnDelete.setText(R.string.btn_delete);
				btnDelete.setOnClickListener(View -> {
								// When more than one row exists and all of them are checked, the
								// first dialog adds a "delete all" line and a second confirmation
								// follows. With 5 of 5 rows checked there are two dialogs; with a
								// single row checked there is one.
								final RowList rows = mListView.getCheckedRow();
								if (rows.size() != 0) {
									UsDlgSimple.build(mContext, () -> {
										if (mListView.getCount() > 1 && rows.size() == mListView.getCount())
											UsDlgSimple.build(mContext, () -> onSend(rows)).setMsg(R.string.msg_confirm_delete_ask_twice).setNegativeButton().show();
										else onSend(rows);
									}).setTitle(R.string.text_notice).setStrikingMsg((mListView.getCount() > 1 && rows.size() == mListView.getCount() ? mContext.getString(R.string.msg_confirm_delete_all) + "\n" : "") + mContext.getString(R.string.msg_confirm_delete_selected)).setNegativeButton().show();
								} else UsToast.show(mContext, R.string.msg_no_selected);
							}
				);
				// Its click handler is set in onShowingDailog, because the dialog to dismiss is
				// only available there.
				btnClose = new UsButton(mContext);
				btnClose.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				btnClose.setText(R.string.btn_close);
				LinearLayout ll_bottom = usDlgListView.addView(UsDlgListView.ContentLayoutType.BOTTOM, LinearLayout.class);
				ll_bottom.setOrientation(LinearLayout.HORIZONTAL);
				ll_bottom.addView(btnSend);
				ll_bottom.addView(btnDelete);
				ll_bottom.addView(btnClose);
			}
			// Columns and cell behaviour are defined entirely by the LocalWork.
			mListView.setAdapter(adapter -> mLocalWork.onTransPopupListAdapterInitialize (mContext, adapter));
			// Scanned barcodes then arrive through onScanBarcode.
			usDlgListView.listenScanner ();
		}

		/**
		 * Deletes through the LocalWork in the background. On success it shows the work's delete
		 * message for the current filter and re-runs the button hook. The list is reloaded even
		 * after a failure.
		 */
		private void onSend (RowList rows) {
			UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {
				@Override
				public Boolean doInBackground () throws IOException, UsRetrofit.ResponseException {

					return mLocalWork.onTransDeleteButtonClicked (mContext, rows);
				}

				@Override
				protected void onPostExecute (Boolean value) {
					if (value != null && value) {

						UsDlgSimple.build(mContext).setMsg(mLocalWork.getDeleteSuccessTextRes(YN_TRANS)).show();
						mFormFragment.onDefault().onTransTypeChanged (mContext, YN_TRANS, btnSend, btnDelete);
					}
					requestReDraw();
				}
			});
			// Set when the task is started, not when it succeeds, so closing refreshes the parent
			// either way.
			needReDrawFragment = true;
		}

        /**
         * Sends the checked rows through the LocalWork in the background; the list is reloaded
         * whether or not the send succeeds.
         */
        private void onTransSendBtnClicked (RowList rows) {
            UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground () throws IOException, UsRetrofit.ResponseException {
                    return mLocalWork.onTransSendButtonClicked (mContext, rows);
                }

                @Override
                protected void onPostExecute (Boolean value) {
                    if (value != null && value) {
                        UsDlgSimple.build(mContext).setMsg(R.string.msg_trans_success).show();
                    }
                    requestReDraw();
                }

                @Override
                public boolean onException (Context context, Exception exception) {
                    // A socket error or timeout shows a no-response dialog. After it is
                    // acknowledged, a work implementing ExceptionHandleable handles the rows
                    // itself and the list is reloaded. Returning true marks the exception handled;
                    // any other exception is left to UsAsync.
                    if (exception instanceof SocketException || exception instanceof SocketTimeoutException) {
                        UsDlgSimple.build(context, () -> {
                            if (mLocalWork instanceof ExceptionHandleable) {
                                ((ExceptionHandleable) mLocalWork).onExceptionAction(context, rows);
                                requestReDraw();
                            }
                        }).setMsg(R.string.msg_server_isnt_response).show();
                        return true;
                    } else return false;
                }
            });
            needReDrawFragment = true;
        }

		@Override
		public boolean onScanBarcode (String barcode) {
			// Scans go only to the form hook, which gets the popup's list; returning true reports
			// the scan as consumed.
			mFormFragment.onDefault().onDlgListViewScanBarcode(mContext, mListView, barcode);
			return true;
		}

		@Override
		public void onShowingDailog (AlertDialog dialog, Button DlgBtnPositive, Button DlgBtnNegative) {
			// Dismisses the dialog and refreshes the parent only when an action was started; any
			// exception during this is swallowed.
			btnClose.setOnClickListener(View -> {
				try {
					dialog.dismiss();
					if (needReDrawFragment) {
						mFormFragment.searchWorks();
					}
				} catch (Exception e) {}
			});
			// Unlike ConfirmPopupListener, onLayoutInflated here never calls requestReDraw. The
			// first list content depends on this call re-applying the current selection.
			rgTrans.performCurrentCheckedChange ();
		}

		/**
		 * Clears the list, then lets the LocalWork fill it for the date view's range and YN_TRANS.
		 * On a true result the hook is told whether the sent filter is active; it gets false for
		 * both "all" and unsent.
		 */
		public void requestReDraw () {
			UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {
				@Override
				protected void onPreExecute () {
					mListView.clear();
				}

				@Override
				public Boolean doInBackground () throws IOException, UsRetrofit.ResponseException {
					return mLocalWork.onTransPopupRequestReDraw(mContext, mListView, dvWork.getFromDateText(), dvWork.getToDateText(), YN_TRANS);
				}

				@Override
				protected void onPostExecute (Boolean value) {
					if (value != null && value) {
						mListView.notifyDataSetChanged();
						mFormFragment.onDefault().onDlgComponentChangeNotify (mContext, mListView, YN_TRANS != null && YN_TRANS);
					}
				}
			});
		}
	}

	/**
	 * Drives the inventory confirmation popup. Rows come straight from the shop service for the
	 * date range, and no LocalWork is involved.
	 */
	public static class ConfirmPopupListener implements UsDlgListView.OnLayoutInflateListener {

		/**
		 * Null means all, true means confirmed and false means unconfirmed; it is sent as the
		 * filter on each reload.
		 */
		public Boolean    YN_CONFIRM;
		String DT_FROM;
		String DT_TO;

		boolean needReDrawFragment = false;
		Context mContext;
		Form_Def_Cmn_Trans_v2 mFormFragment;

		UsListView mListView;
		UsButton   btnConfirm, btnMiddleSummary, btnClose;
		UsRadioGroup rgConfirm;
		UsDateView dvWork;

		public ConfirmPopupListener (Form_Def_Cmn_Trans_v2 formFragment, Context context, String DT_FROM, String DT_TO, Boolean YN_CONFIRM) {
			mFormFragment = formFragment;
			mContext = context;
			this.DT_FROM = DT_FROM;
			this.DT_TO = DT_TO;
			this.YN_CONFIRM = YN_CONFIRM;
		}

		@Override
		public void onLayoutInflated (final UsDlgListView usDlgListView, UsListView usListView) {
			mListView = usListView;
			{
				dvWork = usDlgListView.addView(UsDateView.class);

				dvWork.setTitle(R.string.common_dt);
				dvWork.setSelectionMode (UsDateView.SELECTION_MODE_RANGE);
				dvWork.setDateFrom(DT_FROM);
				dvWork.setDateTo(DT_TO);
				dvWork.setEnabled(false);

			}
			{
				rgConfirm = new UsRadioGroup (mContext);
				rgConfirm.setOrientation (LinearLayout.HORIZONTAL);
				rgConfirm.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				rgConfirm.setPreDefine (UsRadioGroup.PreDefine.CONFIRM);
				if (YN_CONFIRM == null) {
					rgConfirm.check (R.id.rb_confirm_all);
				} else {
					rgConfirm.check(YN_CONFIRM ? R.id.rb_confirm_yes : R.id.rb_confirm_no);
				}
				// The confirmed filter hides the summary and confirm buttons, since confirmed rows
				// are not offered for confirming again; any other filter shows them.
				rgConfirm.setOnCheckedChangeListener ((group, checkedId) -> {
					switch (checkedId) {
						case R.id.rb_confirm_all:
							YN_CONFIRM = null;
							break;
						case R.id.rb_confirm_yes:
							YN_CONFIRM = true;
							break;
						case R.id.rb_confirm_no:
							YN_CONFIRM = false;
							break;
					}
					if (YN_CONFIRM != null && YN_CONFIRM) {
						btnMiddleSummary.setVisibility(View.GONE);
						btnConfirm.setVisibility(View.GONE);
					} else {
						btnMiddleSummary.setVisibility(View.VISIBLE);
						btnConfirm.setVisibility(View.VISIBLE);
					}
					requestReDraw();
				});

				LinearLayout ll_radio = usDlgListView.addView(LinearLayout.class);
				ll_radio.setOrientation (LinearLayout.HORIZONTAL);
				ll_radio.addView(rgConfirm);
			}
			{
				// The container is hidden when it has no children.
				ConstraintLayout cly = usDlgListView.addView(ConstraintLayout.class);
				cly.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// View 가 하나도 attach 안되어 있을 경우, Visibility Gone
				if (cly.getChildCount() == 0)
					cly.setVisibility(View.GONE);
			}
			{
				btnMiddleSummary = new UsButton(mContext);
				btnMiddleSummary.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				btnMiddleSummary.setText(R.string.btn_middle_summary);
				// Middle summary sends with keepTodayConfirm true. needReDrawFragment is set on
				// every click, even when nothing is checked or the dialog is cancelled.
				btnMiddleSummary.setOnClickListener(View -> {
					final RowList rows = mListView.getCheckedRow();
					if (rows.size() != 0) {
						UsDlgSimple.build(mContext, () -> onTransSendBtnClicked(rows, true)).setMsg(R.string.msg_confirm_trans_selected3).setNegativeButton().show();
					} else UsToast.show(mContext, R.string.msg_no_selected);
					needReDrawFragment = true;
				});
				btnConfirm = new UsButton(mContext);
				btnConfirm.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				btnConfirm.setText(R.string.btn_confirm);
				// Confirm sends the same request with keepTodayConfirm false.
				btnConfirm.setOnClickListener(View -> {
					final RowList rows = mListView.getCheckedRow();
					if (rows.size() != 0) {
						UsDlgSimple.build(mContext, () -> onTransSendBtnClicked(rows, false)).setMsg(R.string.msg_confirm_trans_selected2).setNegativeButton().show();
					} else UsToast.show(mContext, R.string.msg_no_selected);
					needReDrawFragment = true;
				});
				btnClose = new UsButton(mContext);
				btnClose.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				btnClose.setText(R.string.btn_close);
				LinearLayout ll_bottom = usDlgListView.addView(UsDlgListView.ContentLayoutType.BOTTOM, LinearLayout.class);
				ll_bottom.setOrientation (LinearLayout.HORIZONTAL);
				ll_bottom.addView (btnMiddleSummary);
				ll_bottom.addView (btnConfirm);
				ll_bottom.addView (btnClose);
			}
			// The cells defined here, apart from the check column, are the ones
			// onTransSendBtnClicked and requestReDraw read and write.
			mListView.setAdapter(adapter -> adapter
				.addHeader(DefHeader.Check)
				.addHeader(DefHeader.DT_TARGET)
				.addHeader(DefHeader.CD_TARGET)
				.addHeader(DefHeader.DS_TARGET)
				.addHeader(DefHeader.QT, Properties.build().setWidth(80))
					.isHaveFooter(true)
			);
			usDlgListView.listenScanner ();
			// Loads the list right away, using the initial YN_CONFIRM.
			requestReDraw();
		}

		/**
		 * Builds one Bill per checked row from its date and code cells, and posts them with
		 * keepTodayConfirm sent as "Y" or "N".
		 */
		private void onTransSendBtnClicked (final RowList rows, boolean keepTodayConfirm) {
			UsAsync.execute(mContext, new UsAsync.OnExecuteCallback <Boolean> () {
				// Written in the background and read in onPostExecute to show the server's
				// message.
				String msg = "";
				@Override
				public Boolean doInBackground () throws IOException, UsRetrofit.ResponseException {
					UsList<Bill> req = new UsList<> ();
					for (Row row : rows) {
						// Dashes are stripped, so a yyyy-MM-dd cell text is sent as yyyyMMdd.
						String         DT_SEND        = row.cell (DefHeader.DT_TARGET).getText ().replace("-", "");
						String         CD_AP          = row.cell (DefHeader.CD_TARGET).getText ();
						Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill = new Bill<> ();
						bill.DT_TARGET = DT_SEND;
						bill.CD_TARGET = CD_AP;
						req.add (bill);
					}

					// Retrofit
					Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_SHOP.postShopInventoryConfirmV2(keepTodayConfirm ? "Y" : "N", req).execute();
					if (response != null && response.isSuccessful ()) {
						ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> applyBill = response.body ();
						// When the server applies everything, its message is kept for
						// onPostExecute. Otherwise a result dialog lists every bill, colouring
						// applied rows as success and the rest as errors, and the task returns
						// false so no success message appears.
						if (applyBill.YN_APPLY)
						{
							msg = applyBill.DS_MSG;
							return true;
						} else {
							msg = applyBill.DS_MSG;
							UsDlgListView.build(mContext, (dlg, ul_dlg) -> {
								ul_dlg.setAdapter(adapter -> adapter
										.addHeader(DefHeader.DT_TARGET, R.string.common_dt_work)
										.addHeader(DefHeader.CD_TARGET, R.string.common_work_num)
										.addHeader(DefHeader.DS_TRANS,  Properties.build().setGravity(Gravity.START))
										.isSelectRow(true));

								for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : applyBill.INFO) {
									Row row = ul_dlg.newRow();
									row.cell(DefHeader.DT_TARGET).setText(bill.DT_TARGET);
									row.cell(DefHeader.CD_TARGET).setText(bill.CD_TARGET);
									row.cell(DefHeader.DS_TRANS).setText(bill.INFO.DS_REMARK);
									row.setTag(bill);
									if (bill.INFO.YN_APPLY) {
										row.setSuccessBackgroundColor ();
									} else {
										row.setErrorBackgroundColor ();
									}
								}
								ul_dlg.notifyDataSetChanged();
							}).setTitle (R.string.dlg_title_trans_result).removeNegativeButton().show();
							return false;
						}

					} else {
						// An unsuccessful HTTP response shows its error body and returns false;
						// the list is still reloaded in onPostExecute.
						UsDlgSimple.build(mContext).setMsg (response.errorBody ().string ()).show ();
						return false;
					}
				}

				@Override
				protected void onPostExecute (Boolean value) {
					if (value != null && value) {
						UsDlgSimple.build(mContext).setMsg(msg).show();
					}
					requestReDraw();
				}

				@Override
				public boolean onException (Context context, Exception exception) {
					// A socket error or timeout shows a no-response dialog that reloads the list
					// once acknowledged; other exceptions are left to UsAsync.
					if (exception instanceof SocketException || exception instanceof SocketTimeoutException) {
						UsDlgSimple.build(context, () -> {
							requestReDraw();
						}).setMsg(R.string.msg_server_isnt_response).show();
						return true;
					} else return false;
				}
			});
		}

		@Override
		public void onShowingDailog (AlertDialog dialog, Button DlgBtnPositive, Button DlgBtnNegative) {
			// Dismisses the dialog and refreshes the parent only when a summary or confirm click
			// happened; any exception is swallowed.
			btnClose.setOnClickListener(View -> {
				try {
					dialog.dismiss();
					if (needReDrawFragment) {
						mFormFragment.searchWorks();
					}
				} catch (Exception e) {}
			});
		}

		/**
		 * Clears the list and fetches confirmation targets for the date view's range, with
		 * YN_CONFIRM sent as "Y" or "N". Each returned bill becomes a row of date, code,
		 * description and quantity.
		 */
		public void requestReDraw () {
			UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Response<UsList<Bill<Info_DsStyleQty>>>>() {
				@Override
				protected void onPreExecute () {
					mListView.clear();
				}

				@Override
				public Response<UsList<Bill<Info_DsStyleQty>>> doInBackground () throws IOException, UsRetrofit.ResponseException {
					return Rest.USUNG_SHOP.getShopInventoryConfirmList(dvWork.getFromDateText(), dvWork.getToDateText(), YN_CONFIRM ? "Y" : "N").execute();
				}

				@Override
				protected void onPostExecute (Response<UsList<Bill<Info_DsStyleQty>>> usListInfoViewHolderUsListResponse) {
					// On an unsuccessful response nothing is added or notified, so the list stays
					// cleared.
					if (usListInfoViewHolderUsListResponse.isSuccessful()) {
						for (Bill<Info_DsStyleQty> item : usListInfoViewHolderUsListResponse.body()) {
							Row row = mListView.newRow();
							row.cell(DefHeader.DT_TARGET).setText(item.DT_TARGET);
							row.cell(DefHeader.CD_TARGET).setText(item.CD_TARGET);
							row.cell(DefHeader.DS_TARGET).setText(item.DS_TARGET);
							row.cell (DefHeader.QT).setIntText (item.INFO.QTY);
						}
					mListView.notifyDataSetChanged();
					}
				}
			});
		}
	}
}
