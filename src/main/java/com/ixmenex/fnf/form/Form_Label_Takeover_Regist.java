/*
 * Runs a label takeover screen. The user searches order lines by date and product in a dialog and
 * picks one, and the server returns bills. Each bill holds products, and each product holds
 * sequences that carry expected uid strings and scanned uid records. RFID scans add matching uids
 * to the first bill's sequences, and two list adapters redraw from the shared mTargets list to
 * show per-sequence counts or per-serial status. Transmit validates, sends mTargets to the server,
 * copies back each bill's apply flag and message, then lists failures grouped by reason or resets
 * the form on success.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.ProductBill;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Cell;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Seq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

public class Form_Label_Takeover_Regist extends Form_Default_Inspection_Layout_Mst<UsList<Uid<String>>>
{
	/**
	 * Loaded bills for the selected order. The scan and long-click delete paths only use element
	 * 0. In each sequence, uids holds the expected serial strings and INFO holds the Uid records
	 * scanned so far.
	 */
	UsList<ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>>> mTargets	= new UsList<>();

	@Override
	protected void setViewsVisibility()
	{
		// Only the first text field, the order number, is used on this form.
		mEtSecond.setVisibility(View.GONE);
		mEtThird.setVisibility(View.GONE);
	}
	
	@Override
	protected void setViewsTitle()
	{
		mDvBill.setTitle(R.string.common_takeover_date);
		mEtFirst.setTitle(R.string.order_number);
	}

	@Override
    protected void enableButtons()
    {
		mEtFirst.useSideButton(true);
    }
	
	@Override
	protected void enableOtherFeatures()
	{
		setScannerStatusView(mCountView);
		// The date view is read-only here; its date text is stamped into each loaded bill's
		// DT_BILL after a load.
		mDvBill.setEnabled(false);
	}
	
	@Override
	protected void setBottomButtons()
	{
		// Clear asks for confirmation, then reuses onCustomerDepartChanged to reset every piece of
		// form state.
		setBottomButton(R.string.btn_clear, v -> 
		{
			if(mTargets.size() > 0)
			{
				UsDlgSimple.build(root, this::onCustomerDepartChanged).setMsg(R.string.msg_confirm_clear).setNegativeButton().show();
			}
			else
			{
				UsToast.show(root, R.string.msg_no_work);
			}
		});
		setBottomButton(R.string.btn_trans, v ->
		{
			if(mTargets.size() == 0)
			{
				UsToast.show(root, R.string.msg_no_work);
			}
			else
			{
				validate();
			}
		});
		// Closing only asks for confirmation when loaded work would be discarded.
		setBottomButton(R.string.btn_close, v ->
		{
			if(mTargets.size() > 0)
			{
				UsDlgSimple.build(root, () -> root.replaceInitFragment()).setMsg(R.string.msg_confirm_close).setNegativeButton().show();
			}
			else
			{
				root.replaceInitFragment();
			}
		});
	}

	/**
	 * Left empty because both adapters are installed in onAfterViews instead.
	 */
	@Override
	protected void onInitializeListAdapter() {}
	
	@Override
    protected void onAfterViews(View rootView)
    {
	    super.onAfterViews(rootView);
	
		// The style view shows one row per sequence, tagged with the Seq object, with its expected
		// count against its scanned count.
		mListView.setAdapter(R.id.rb_tp_style, new UsListView.OnCollectionAdapterInitialize<ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>>>(mTargets)
		{
			@Override
			public void onInitialize(UsListAdapter listAdapter)
			{
				listAdapter.addHeader(DefHeader.Index, Properties.build().setWidth(25))
					.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(180))
					.addHeader(Header.QTY_ORDER_ABBR, Properties.build().setWidth(45).setGravity(Gravity.CENTER))
					.addHeader(Header.QTY_TAKEOVER_ABBR, Properties.build().setWidth(45).setGravity(Gravity.CENTER))
					.setOnRowLongClickListener(row -> 
					{
						listAdapter.setSelectedRow(row);
						
						UsDlgSimple.build(root, () -> 
						{
							// Finds the product in the first bill whose sequence list holds the
							// tagged Seq by reference and removes that Seq, so it drops out of
							// totals and transmission as well as the view.
							mTargets.get(0).PRODUCTS.find(p -> ((UsList<Seq<UsList<Uid<String>>>>)p.INFO).contains(s -> row.getTag() == s)).INFO.remove(s -> row.getTag() == s);
							
							listAdapter.removeRow(row);
							listAdapter.notifyDataSetChanged();
							
							// When the last row is deleted, the whole form is reset as if cleared.
							if(listAdapter.rows().size() == 0)
							{
								onCustomerDepartChanged();
							}
							onDrawEnd();
							mListView.notifyDataSetChanged();
						}).setMsg(R.string.msg_confirm_delete_selected_line).setPositiveButtonListener(R.string.common_delete).setNegativeButton().show();
						return true;
					}).isSelectRow(true).isHaveFooter(true);
			}
			
			@Override
			public UsList<String> getConvertUidList()
			{
				return null;
			}
			
			@Override
			public void displayObject(UsListAdapter listAdapter, ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>> target)
			{
				for(Product<UsList<Seq<UsList<Uid<String>>>>> product : target.PRODUCTS)
				{
					for(Seq<UsList<Uid<String>>> style : product.INFO)
					{
						// Rows are looked up by their Seq tag, so a redraw after each scan updates
						// the existing row instead of adding a duplicate.
						Row row = listAdapter.row(style);
						
						if(row == null)
						{
							row = listAdapter.newRow();
							row.setTag(style);
							row.cell(DefHeader.CD_PROD).setText(mTargets.get(0).CD_TARGET + " - " + product.color + " - " + product.size + " - (" + style.seq + ")");
						}
						
						int qty_order = 0;
						int qty_in = 0;
						
						// For example, a sequence with 5 expected uids and 3 scans shows 5 and 3
						// and gets the error colour.
						qty_order += style.uids.size();
						qty_in += style.INFO.size();
						
						row.cell(Header.QTY_ORDER_ABBR).setIntText(qty_order);
						row.cell(Header.QTY_TAKEOVER_ABBR).setIntText(qty_in);
						
						// An applied bill is always shown as a success, whatever its counts;
						// otherwise equal counts give the normal colour and a mismatch gives the
						// error colour.
						if(target.INFO.YN_APPLY)
						{
							row.setSuccessBackgroundColor();
						}
						else if(qty_order == qty_in)
						{
							row.setNormalBackgroundColor();
						}
						else
						{
							row.setErrorBackgroundColor();
						}
					}
				}
			}
			
			@Override 
			public void onDrawEnd()
			{
				// The total is the number of scanned Uid records across all bills, products and
				// sequences; two sequences with 2 and 3 scans give 5.
				int total = mTargets.sum(idxs -> idxs.PRODUCTS.sum(p -> p.INFO.sum(s -> s.INFO.size())));
				mCountView.setTotal(total);
			}

			@Override
			public void onReDrawAll(UsListAdapter listAdapter)
			{
				super.onReDrawAll(listAdapter);
				
				for(ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>> idxs : mTargets)
				{
					displayObject(listAdapter, idxs);
				}
			}

			@Override
			public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> updateList) {}
		});
		
		// The serial view shows one row per expected uid string, tagged with that string, coloured
		// by whether it has been scanned.
		mListView.addAdapter(R.id.rb_tp_rfid, new UsListView.OnCollectionAdapterInitialize<ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>>>(mTargets)
		{
			@Override
			public void onInitialize(UsListAdapter listAdapter)
			{
				listAdapter.addHeader(DefHeader.Index)
					.addHeader(Header.DS_SERIAL, Properties.build().setGravity(Gravity.CENTER).setWidth(200));
			}

			@Override
			public UsList<String> getConvertUidList()
			{
				return null;
			}

			@Override
			public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> updateList) {}

			@Override
			public void displayObject(UsListAdapter listAdapter, ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>> target)
			{
				for(Product<UsList<Seq<UsList<Uid<String>>>>> product : target.PRODUCTS)
				{
					for(Seq<UsList<Uid<String>>> seq : product.INFO)
					{
						for(String uid : seq.uids)
						{
							// An expected uid counts as scanned when its first 32 characters equal
							// some scanned CD_UID, so every expected uid must be at least 32
							// characters long.
							if(seq.INFO.contains(i -> StringUtils.equals(i.CD_UID, uid.substring(0, 32))))
							{
								Row row = listAdapter.row(uid);
								
								if(row == null)
								{
									row = listAdapter.newRow();
									row.setTag(uid);
									// The serial column shows the text after the first "/"; with
									// no "/", indexOf gives -1 and the whole string is shown.
									row.cell(Header.DS_SERIAL).setText(uid.substring(uid.indexOf("/") + 1));
								}
								
								row.setNormalBackgroundColor();
							}
							else
							{
								Row row = listAdapter.row(uid);
								
								if(row == null)
								{
									row = listAdapter.newRow();
									row.setTag(uid);
									row.cell(Header.DS_SERIAL).setText(uid.substring(uid.indexOf("/") + 1));
								}
								
								row.setErrorBackgroundColor();
							}
						}
					}
				}
				
				// Rows are ordered by the integer value of their background colour, then by
				// numeric serial, so every serial text must parse as an int.
				Collections.sort(listAdapter.rows(), (a, b) -> 
				{
					int compareValue = a.getBackgroundColor() - b.getBackgroundColor();
					
					if(compareValue == 0)
					{
						compareValue = Integer.parseInt(a.cell(Header.DS_SERIAL).getText()) - Integer.parseInt(b.cell(Header.DS_SERIAL).getText());
					}
					return compareValue;
				});
			}


			@Override 
			public void onDrawEnd()
			{
				int total = mTargets.sum(idxs -> idxs.PRODUCTS.sum(p -> p.INFO.sum(s -> s.INFO.size())));
				mCountView.setTotal(total);
			}

			@Override
			public void onReDrawAll(UsListAdapter listAdapter)
			{
				super.onReDrawAll(listAdapter);
				
				for(ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>> idxs : mTargets)
				{
					displayObject(listAdapter, idxs);
				}
			}
		});
		
		// The order number's side button opens the order search dialog, which fills this form's
		// state once a row is chosen.
		mEtFirst.setOnButtonClickListener(v -> UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener()
		{
			UsDateView dateView;
			UsEditText editText;

			@Override
			public void onLayoutInflated(UsDlgListView dialog, UsListView listView)
			{
				dateView = dialog.addView(UsDateView.class);
				dateView.setTitle(R.string.order_date);
				dateView.setTitleWeight(0.3f);
				dateView.setSelectionMode(UsDateView.SELECTION_MODE_SINGLE);

				editText = dialog.addView(UsEditText.class);
				editText.setTitle(R.string.common_product);
				editText.setTitleWeight(0.3f);
				editText.setAllCaps(true);
				editText.useSideButton(true);
				// The product search sends the entered text JSON-encoded by Gson, with the chosen
				// order date, to the overview query.
				editText.setOnButtonClickListener(s -> UsAsync.execute(root, new UsAsync.OnExecuteCallback<ProductList<String>>()
				{
					@Override
					protected void onPreExecute()
					{
						listView.clear();
					}

					@Override
					public ProductList<String> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
					{
						Response<ProductList<String>> response = Rest.USUNG_FNF_LABEL.getUidDbByStylesOverview(new Gson().toJson(editText.getText()), dateView.getDateText()).execute();

						if(response.isSuccessful())
						{
							return response.body();
						}
						// A non-success response returns null, which onPostExecute reports as no
						// search result.
						return null;
					}

					@Override
					protected void onPostExecute(ProductList<String> bills)
					{
						if(bills == null || bills.size() == 0)
						{
							UsToast.show(root, R.string.msg_no_search_result);
						}
						else
						{
							// The server signals an empty search by returning a first element
							// whose style equals the localized no-result message.
							if(StringUtils.equals(bills.get(0).style, root.getString(R.string.msg_no_search_result)))
							{
								UsToast.show(root, R.string.msg_no_search_result);
							}
							else
							{
								for(Product<String> bill : bills)
								{
									Row row = listView.newRow();
									row.cell(DefHeader.CD_PROD).setText(bill.seq + "-" + bill.color + "-" + bill.size);
									row.cell(Header.QT_SENT).setText(bill.INFO);
									row.cell(DefHeader.QTY).setIntText(bill.qty);
									// Each result row is tagged with its Product so the positive
									// button can send it back as the load request.
									row.setTag(bill);
								}
								listView.notifyDataSetChanged();
							}
						}
					}
					
				}));

				listView.setAdapter(listAdapter -> listAdapter.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(130))
						.addHeader(DefHeader.QTY, Properties.build().setWidth(50))
						.addHeader(Header.QT_SENT, Properties.build().setWidth(50))
						.isSelectRow(true).isHaveFooter(true));
			}

			@Override
			public void onPositiveBtnClick(UsListView listView)
			{
				Row selectedRow = listView.getSelectedRow();
				
				if(selectedRow == null)
				{
					UsToast.show(root, R.string.msg_no_selected);
				}
				else
				{
					// The sent and quantity cell texts are compared as strings, and a row where
					// they match is treated as completed and cannot be loaded.
					if(StringUtils.equals(selectedRow.cell(Header.QT_SENT).getText(), selectedRow.cell(DefHeader.QTY).getText()))
					{
						UsToast.show(root, R.string.msg_cannot_get_completed_data);
					}
					else
					{
						UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>()
						{
							@Override
							protected void onPreExecute()
							{
								// Earlier targets, both views, the count and the scanner state are
								// wiped before the request, so old scans never mix with the new
								// order.
								mTargets.clear();
								mListView.clear();
								mCountView.clear();
								
								ScannerHelper.Clear();
							}

							@Override
							public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
							{
								Product<String> param = (Product<String>)selectedRow.getTag();
								// The tagged product is reused as the request parameter, with INFO
								// overwritten by the selected order date.
								param.INFO = dateView.getDateText();

								Response<UsList<ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>>>> response = Rest.USUNG_FNF_LABEL.getUidDbByStyles(param).execute();
								
								if(response.isSuccessful())
								{
									// mTargets is replaced by the response, and each bill is
									// stamped with the takeover date from the disabled date view.
									mTargets = response.body();
									for(ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>> bills : mTargets)
									{
										bills.DT_BILL = mDvBill.getDateText();
									}
									return true;
								}
								else
								{
									// On failure the error body text is shown as a toast and false
									// is returned, so nothing is displayed.
									UsToast.show(root, response.errorBody().string());
								}
								return false;
							}

							@Override
							protected void onPostExecute(Boolean retVal)
							{
								if(retVal != null && retVal)
								{
									for(ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>> product : mTargets)
									{
										mListView.displayObject(product);
									}
									if(mTargets.size() > 0)
									{
										// The order number field shows the first loaded bill's
										// target code.
										mEtFirst.setText(mTargets.get(0).CD_TARGET);
									}
								}
								// The search dialog is dismissed whether or not the load
								// succeeded.
								UsDlgListView.dismissLastDlg();
							}
						});
					}
				}
			}
		}).setTitle(R.string.order_information).show());
	}

	@Override
	protected boolean saveState(JsonObject state)
	{
		// Nothing is persisted, matching the empty restoreState below.
		return false;
	}

	@Override
	protected void restoreState(JsonObject state)
	{
		
	}
    
	@Override
	protected void onCustomerDepartChanged()
	{
		// Resets everything a loaded order touches: targets, order number, both views, the counter
		// and the scanner's buffer.
		mTargets.clear();
		
		mEtFirst.setText("");
		
		mListView.clear();
		mCountView.clear();

		ScannerHelper.Clear();
	}
	
	@Override
	public boolean onScannerRfidcodeDuvetica(String data, String duEpc)
	{
		// The EPC read on this path is passed through as the tid.
		return onScannerRfidcode(data, duEpc);
	}

	@Override 
	public boolean onScannerRfidcode(String data, String tid)
	{
		// Zero means no error. A missing order is checked before an empty tid, so only one message
		// is shown.
		int toastMsgId = 0;

		if (mTargets == null || mTargets.size() == 0)
		{
			toastMsgId = R.string.msg_no_selected;
		}
		else if (StringUtils.isEmpty(tid))
		{
			toastMsgId = R.string.msg_no_tid;
		}

		if (toastMsgId != 0)
		{
			UsToast.show(root, toastMsgId);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			// Each rejected scan plays the failure sound and stops the scanner.
			ScannerHelper.Stop();

			return false;
		}
		// Finds, in the first bill only, the first product with a sequence where some expected uid
		// contains the scanned data as a substring; the same lookup then picks that sequence.
		Product<UsList<Seq<UsList<Uid<String>>>>> filterProduct = mTargets.get(0).PRODUCTS.find(p -> p.INFO.find(s -> s.uids.contains(u -> u.contains(data))) != null);
		
		if(filterProduct != null)
		{
			Seq<UsList<Uid<String>>> filterIdx = filterProduct.INFO.find(s -> s.uids.contains(u -> u.contains(data)));
			
			// A tag is only added when no scanned CD_UID in that sequence already contains it, so
			// repeated reads of one tag return false.
			if(filterIdx != null && filterIdx.INFO.find(s -> s.CD_UID.contains(data)) == null)
			{
				Uid<String> newUid = new Uid<String>();
	
				newUid.CD_UID = data;
				newUid.INFO = tid;
				
				filterIdx.INFO.add(newUid);
				
				// The product's qty grows by one per new scan before the first bill is redrawn in
				// both views.
				filterProduct.qty++;
				
				mListView.displayObject(mTargets.get(0));
				return true;
			}
		}
		// Returns false when the tag matches no expected uid or was already scanned.
		return false;
	}

	@Override
	public void onScannerBarcode(String data)
	{
		// This form accepts RFID only, so every barcode is refused with the failure sound.
		UsToast.show(root, R.string.msg_only_rfid_tags);
		ScannerHelper.playSound(SoundHelper.Type.FAIL);
	}
	
	/**
	 * Counts scanned uids over all bills, then refuses when the first bill is already applied or
	 * nothing was scanned; otherwise it asks for confirmation before calling trans.
	 */
	private void validate()
	{
		int qty = 0;
		
		for(ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>> product : mTargets)
		{
			for(Product<UsList<Seq<UsList<Uid<String>>>>> style : product.PRODUCTS)
			{
				for(Seq<UsList<Uid<String>>> seq : style.INFO)
				{
					qty += seq.INFO.size();
				}
			}
		}

		int idMsg = 0;
		
		// The already-applied check is made first, so it wins even when the count is zero.
		if(mTargets.get(0).INFO.YN_APPLY)
		{
			idMsg = R.string.msg_already_transed;
		}
		else if(qty == 0)
		{
			idMsg = R.string.msg_nothing_inspected;
		}

		if(idMsg != 0)
		{
			UsDlgSimple.build(root).setMsg(idMsg).show();
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
		}
		else
		{
			UsDlgSimple.build(root, () -> trans()).setMsg(R.string.msg_confirm_trans).setPositiveButtonListener(R.string.btn_trans).setNegativeButton().show();
		}
	}
	
	private void trans()
	{
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<HashMap<String, List<String>>>()
		{
			@Override
			public HashMap<String, List<String>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
			{
				HashMap<String, List<String>> map = new HashMap<>();
				// All loaded bills are sent together, and the response is read back into mTargets
				// by position.
				Response<UsList<ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>>>> response = Rest.USUNG_FNF_LABEL.labelSendToFactory(mTargets).execute();

				if(response.isSuccessful())
				{
					for(ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>> bills : response.body())
					{
						// The apply flag and message are copied to the mTargets element at the
						// position indexOf finds for this bill in the response body.
						mTargets.get(response.body().indexOf(bills)).INFO.YN_APPLY = bills.INFO.YN_APPLY;
						mTargets.get(response.body().indexOf(bills)).INFO.DS_MSG = bills.INFO.DS_MSG;
						
						if(bills.INFO.YN_APPLY)
						{
							// Applied bills add no failure messages to the map.
							continue;
						}
						
						// Each message line is "reason : detail"; details are grouped by reason
						for(String message : bills.INFO.DS_MSG.split(" \n"))
						{
							// For example, "Dup : A01" and then "Dup : A02" make the key "Dup"
							// with details A01 and A02. Each part needs " : " in it, or index 1 is
							// out of range.
							if(map.size() == 0 || !map.containsKey(message.split(" : ")[0].trim()))
							{
								List<String> objList = new ArrayList<String>();
								objList.add(message.split(" : ")[1].trim());
								map.put(message.split(" : ")[0].trim(), objList);
							}
							else
							{
								if(map.containsKey(message.split(" : ")[0].trim()))
								{
									map.get(message.split(" : ")[0].trim()).add(message.split(" : ")[1].trim());
								}
							}
						}
					}
				}
				else
				{
					String errorMsg = response.errorBody().string();
					// A failed HTTP call stores the error body under a fixed key, so it is shown
					// in the same failure dialog.
					map.put("에러입니다.", new UsList<>(t -> t.add(errorMsg)));
				}

				return map;
			}

			@Override
			protected void onPostExecute(HashMap<String, List<String>> map)
			{
				// Any map entry means at least one failure to list; an empty map means every bill
				// was applied.
				if(map != null && map.size() != 0)
				{
					UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener()
					{
						UsListView msgListView;
						
						@Override
						public void onLayoutInflated(UsDlgListView dialog, UsListView listView)
						{
							// Shows two lists: reasons on top, and the selected reason's details
							// in the dialog's own list below.
							msgListView = dialog.addView(UsListView.class);
							msgListView.setAdapter(adapter -> adapter.addHeader(Header.FAILURE_REASON)
									.setOnRowSelctedChangeListener((row1, row2) -> 
									{
										setDetailMsg(row2, listView);
									}).isSelectRow(true));

							for(String reason : map.keySet())
							{
								Row row = msgListView.newRow();
								row.cell(Header.FAILURE_REASON).setText(reason);
								row.setTag(reason);
							}

							listView.setAdapter(adapter -> adapter.addHeader(Header.DETAIL).isSelectRow(true));
							// The first reason row is preselected when the dialog opens.
							msgListView.setSelectedRow(0);
						}

						private void setDetailMsg(Row row, UsListView listView)
						{
							listView.clear();

							for(String msg : map.get(row.getTag()))
							{
								Cell cell = listView.newRow().cell(Header.DETAIL);

								// A parenthesised part is moved onto its own line, so "A (x)" is
								// shown as "A" with "(x)" beneath.
								if(msg.contains("("))
								{
									msg = msg.replace("(", "\n(");
								}
								
								cell.setText(msg);
							}
						}

					}).setTitle("전송실패").removeNegativeButton().show();
				}
				else
				{
					// On success the views are redrawn, a success message is shown, and the form
					// is reset for the next order.
					mListView.reDraw();
					UsDlgSimple.build(root).setMsg(root.getString(R.string.msg_trans_success)).show();
					onCustomerDepartChanged();
				}
				
				// Plays the failure sound when a failure dialog was shown, and the barcode beep
				// otherwise.
				ScannerHelper.playSound((map != null && map.size() != 0) ? SoundHelper.Type.FAIL : SoundHelper.Type.BEEP_BARCODE);
			}
		});
	}
}
