/*
 * Builds the main menu screen and runs project start-up work when it is created. onCreateView
 * collects 15 quick-menu icon and label slots and fills them from the serialized menu in the
 * arguments. It then calls the project listener to create tables and check old data, but only
 * until that work has finished once. After that it sets Crashlytics user keys and may warn once
 * that the local database has grown large. Taps on a filled slot send its BaseSub to the hosting
 * MenuActivity through confirmReplace.
 */
package com.ixmenex.common.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixmenex.R;
import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.BaseSub;
import com.ixmenex.common.app.menu.DefaultActionSub;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;

import java.util.ArrayList;
import java.util.List;

public class MainMenuFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Index i in mQuickIvs and index i in mQuickTvs belong to the same quick-menu slot.
	 */
	private List<ImageView> mQuickIvs;
	private List<TextView> mQuickTvs;

	private static final String TAG = MainMenuFragment.class.getSimpleName();

	/**
	 * Set in onAttach; the host activity must be a MenuActivity, or the cast fails.
	 */
	protected MenuActivity root;
	
	AbstMain mManutype;

	public MainMenuFragment() {
		mQuickIvs = new ArrayList<>();
		mQuickTvs = new ArrayList<>();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		root = (MenuActivity) activity;
		ScannerHelper.Initialize();
		// Resets the current submenu each time the fragment attaches.
		DefSetting.DS_SUBMENU = "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_menu, container, false);
		// Cleared first because onCreateView can run again on the same instance when the view is
		// recreated; without this the lists would keep old views and slot indexes would shift.
		mQuickIvs.clear();
		mQuickTvs.clear();
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_1));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_2));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_3));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_4));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_5));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_6));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_7));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_8));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_9));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_10));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_11));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_12));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_13));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_14));
		mQuickIvs.add((ImageView) v.findViewById(R.id.mainFrag_quick_iv_15));

		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_1));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_2));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_3));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_4));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_5));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_6));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_7));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_8));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_9));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_10));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_11));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_12));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_13));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_14));
		mQuickTvs.add((TextView) v.findViewById(R.id.mainFrag_quick_tv_15));

		setLogo(v);

		if (getArguments() != null) {
			mManutype = (AbstMain) getArguments().getSerializable(MenuType.class.getName());
			DefSetting.DS_MAINMENU = mManutype.getMenuType();

			List<BaseSub> quickMenus = mManutype.getQuickMenus();
			// Fills min(menu count, 15) slots; with 4 quick menus, slots 5 to 15 keep what the
			// layout gives them.
			for (int i = 0; i < quickMenus.size() && i < mQuickIvs.size(); i++) {
				BaseSub sub = quickMenus.get(i);

				TextView quickTv = mQuickTvs.get(i);

                // Two titles are swapped for their shorter menu resources; every other entry uses
                // its own title.
                quickTv.setText(sub.getTitleRes() == R.string.wms_other_enter_insp ? R.string.wms_other_enter_insp_menu :
						sub.getTitleRes() == R.string.wms_online_return ? R.string.wms_online_return_menu :
								sub.getTitleRes());
				// The BaseSub is stored as the tag on both the label and the icon, so onClick can
				// read it from either view.
				quickTv.setTag(sub);
				quickTv.setOnClickListener(this);

				ImageView quickIv = mQuickIvs.get(i);
				quickIv.setImageDrawable(getResources().getDrawable(sub.getIconRes()));
				quickIv.setTag(sub);
				quickIv.setOnClickListener(this);
			}

			// Tables are created on every view creation until the flag below is set, and always
			// before resource reading starts.
			if (!DefConst.CREATE_TABLES_AND_CHECK_OLD_DATAS) {
				if(ProjectManager.onProjectListener()!=null){
					ProjectManager.onProjectListener().createTables(root);
				}
			}

			// 리소스 읽기를 시작한 경우 나머지 초기화는 건너뛴다.
			if (ProjectManager.onProjectListener()!=null && ProjectManager.onProjectListener().initReadingResource(root)) {
				// Returning here skips the old-data check, the Crashlytics keys and the size
				// warning. The flag stays false, so the next view creation repeats createTables
				// and then reaches checkOldDatas.
				return v;
			} else {

				if (!DefConst.CREATE_TABLES_AND_CHECK_OLD_DATAS) {
					if(ProjectManager.onProjectListener()!=null){
						ProjectManager.onProjectListener().checkOldDatas(root);
					}
					// The flag is set only on this path, even when no project listener exists.
					DefConst.CREATE_TABLES_AND_CHECK_OLD_DATAS = true;
				}
			}
		}
		// Runs on every view creation, including when no menu arguments were given.
		FirebaseCrashlytics.getInstance().setUserId(DefSetting.CD_CUSTOMER);
		FirebaseCrashlytics.getInstance().setCustomKey("DS_MACHINE", DefSetting.EQUIP_NUM);
		FirebaseCrashlytics.getInstance().setCustomKey("CD_COMPANY", DefSetting.CD_COMPANY);
		FirebaseCrashlytics.getInstance().setCustomKey("CD_DEPART", DefSetting.CD_DEPART);

		if (!DefSetting.IS_10MB_CHECKED && DefCommon.isLocalDbStorageHeavy()) {
			UsDlgSimple.build(root, new AbstListenDialog.OnListenDialogListener() {
				@Override
				public void onPositiveBtnClick() {
					// mManutype is passed for two parameters; it is null if the fragment had no
					// arguments.
					DefaultActionSub.CMN_DELETE_OLD_DATA.getAction().onAction(root, root, mManutype, mManutype);
				}
			}).setPositiveButtonListener(R.string.submenu_title_cmn_delete_olddata).setNegativeButton().setMsg(R.string.msg_dbsize_over_10MB)
					.show();
			// Set as soon as the dialog is shown, whatever the user chooses, so the warning
			// appears only once while the flag stays true.
			DefSetting.IS_10MB_CHECKED = true;
		}

		return v;
	}

	@Override
	public void onClick(View v) {

		// Views without a BaseSub tag, such as slots that were never filled, do nothing when
		// clicked.
		if (v.getTag() != null && v.getTag() instanceof BaseSub) {
			root.confirmReplace((BaseSub) v.getTag());
		}
	}

	public void setLogo(View v) {
		ImageView logoBrand = (ImageView) v.findViewById(R.id.ivBrandLogo);
		// Without a project long-click listener, the logo gets no long-click behaviour.
		if (ProjectManager.logoLongClickListener() != null) {
			logoBrand.setOnLongClickListener(ProjectManager.logoLongClickListener());
		}
		if (ProjectManager.onProjectListener()!=null) {
			ProjectManager.onProjectListener().setBrandLogo(root, logoBrand);
		}
	}
}
