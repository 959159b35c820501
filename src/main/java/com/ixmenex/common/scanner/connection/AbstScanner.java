/*
 * Base for one scanner connection; device subclasses implement start, stop, connection handling
 * and the device setting calls. Reads that subclasses receive pass through the rule flags held
 * here (continuous reading, new tags only, tag encoding, filter) before they reach mListener.
 * Settings live in a SharedPreferences file named after the concrete class. showScannerOption
 * loads them, lets the user edit them, then saves and applies them. Sound volume is also kept in a
 * static field, so playSound follows whichever scanner called setVolume last.
 */
package com.ixmenex.common.scanner.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.FormSub;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.OnScannerListener;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;
import com.ixmenex.common.scanner.option.Power;
import com.ixmenex.common.scanner.option.ScannerCustomPref;
import com.ixmenex.common.scanner.option.ScannerSetting;
import com.ixmenex.common.scanner.option.Volume;
import com.ixmenex.common.views.UsSpinner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 스캐너 연결 하나. 읽기 규칙(연속 읽기, 새 태그만, 태그 인코딩, EPC 필터)과 설정(화면별 출력, 소리 크기)을
 * 가지고, 장비별 연결 클래스가 읽은 코드를 이 규칙대로 리스너(열린 화면)에 전달한다.
 */
public abstract class AbstScanner {

    /** EPC 필터: 통과한 태그만 화면에 전달된다. */
    public interface Filter {
        /**
         * Returning true lets the EPC through; subclasses skip this check while tagEncode is set.
         */
        boolean doFilter(String epc);
    }

    /**
     * The concrete class name is appended to this prefix, so each scanner type keeps its own
     * separate settings file.
     */
    private static final String PREF_NAME = "SCANNER_SETTING_";

    /** 소리에 쓰이는 현재 크기 (마지막으로 설정된 스캐너의 것). */
    private static Volume sVolume = Volume.HIGH;

    protected Context mContext;
    protected OnScannerListener mListener;
    protected String mBluetoothAddress;
    protected Filter mFilter;

    /** 한 번 읽은 뒤에도 멈추지 않고 계속 읽음. */
    protected boolean continousReading;
    /** 이번 읽기에서 처음 읽힌 태그만 전달 (readTagSet 에 기록; clear() 로 비움). */
    protected boolean onlyNewTag;
    /**
     * Subclasses rely on Set.add returning false for an EPC already present to drop repeats;
     * entries stay until clear() is called.
     */
    protected final Set<String> readTagSet = new HashSet<>();
    /** 태그 인코딩 화면: 길이와 필터 검사 없이 전달. */
    protected boolean tagEncode;
    /** 읽힐 때까지 기다림 (꺼져 있으면 정해진 시간 뒤 멈춘다). */
    protected boolean waitUntilReading;

    /**
     * Volume for this instance, while sVolume holds the value used by the static playSound.
     */
    private Volume mVolume = Volume.HIGH;

    public AbstScanner(Context context, OnScannerListener listener, String bluetoothAddress) {
        mContext = context;
        mListener = listener;
        mBluetoothAddress = bluetoothAddress;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void disconnect();

    public abstract boolean isConnected();

    /** 연결을 놓는다; disconnect 이면 장비 연결도 끊는다. */
    public abstract void release(boolean disconnect);

    /** 화면 항목의 저장된 출력(없으면 권장 출력)과 소리 크기를 장비에 적용한다. */
    public abstract boolean setScannerSetting(AbstFormScannerOption option);

    /** 출력 단계의 장비 값. */
    public abstract int getPowerValue(Power power);

    protected abstract List<ScannerCustomPref> getCustomSettings();

    protected abstract void applyCustomSetting(ScannerCustomPref preference);

    public MODE getMode() {
        // The mode is decided by whether the subclass implements RfidInteractable; a subclass that
        // switches modes overrides this.
        return this instanceof RfidInteractable ? MODE.RFID : MODE.BARCODE;
    }

    /** 트리거 모드 전환 (RFID <-> 바코드); 한 모드만 있는 장비는 하지 않는다. */
    public void onModeChange() {
    }

    public void Dispose() {
    }

    public void requestBatteryState() {
    }

    public String getBluebirdRFR900Serialnum() {
        return "";
    }

    public void setListener(OnScannerListener listener) {
        mListener = listener;
    }

    public void setFilter(Filter filter) {
        mFilter = filter;
    }

    public void continousReading(boolean isContinuous) {
        continousReading = isContinuous;
    }

    public void onlyNewTag(boolean isNewOnly) {
        onlyNewTag = isNewOnly;
    }

    public void tagEncode(boolean isTagEncode) {
        tagEncode = isTagEncode;
    }

    /** 읽은 태그 기록을 비운다. */
    public void clear() {
        readTagSet.clear();
    }

    /**
     * getPowerMin and getPowerMax bound the power choices offered in showScannerOption; subclasses
     * override them to narrow the range.
     */
    public Power getPowerMin() {
        return Power.VALUE_01;
    }

    public Power getPowerMax() {
        return Power.VALUE_30;
    }

    /**
     * getVolumeMin and getVolumeMax likewise bound the volume spinner, and getDefaultSetting
     * starts from getVolumeMax.
     */
    public Volume getVolumeMin() {
        return Volume.MUTE;
    }

    public Volume getVolumeMax() {
        return Volume.HIGH;
    }

    /** 소리 크기의 장비 값 (기본: 0 ~ 1). */
    public float getVolumeValue(Volume volume) {
        // The first constant gives 0 and the last gives 1. With five constants, for example,
        // ordinal 2 gives 2/4 = 0.5.
        return (float) volume.ordinal() / (Volume.values().length - 1);
    }

    public Volume getVolume() {
        return mVolume;
    }

    public void setVolume(Volume volume) {
        // A null volume is ignored; otherwise the value updates both this instance and the shared
        // static used for sounds.
        if (volume == null) return;
        mVolume = volume;
        sVolume = volume;
    }

    public static void playSound(SoundHelper.Type type) {
        playSound(type, 1.0f);
    }

    public static void playSound(SoundHelper.Type type, float rate) {
        // Uses the static sVolume, not any one instance's volume, so this works without a scanner
        // reference.
        SoundHelper.play(type, sVolume, rate);
    }

    private SharedPreferences getSettingPreferences() {
        return mContext.getSharedPreferences(PREF_NAME + getClass().getName(), Context.MODE_PRIVATE);
    }

    /** 이 스캐너 종류에 저장된 설정. 저장된 적 없으면 권장 설정. */
    protected ScannerSetting loadSetting() {
        SharedPreferences pref = getSettingPreferences();
        // As long as any key is stored, the saved settings are loaded in place of the defaults.
        if (pref.getAll().isEmpty()) return getDefaultSetting();
        return ScannerSetting.load(pref);
    }

    protected void saveSetting(ScannerSetting setting) {
        setting.save(getSettingPreferences());
    }

    /** 업무 앱의 권장 설정 (OnScannerSettingListener.onDefaultSetting). */
    protected ScannerSetting getDefaultSetting() {
        ScannerSetting setting = new ScannerSetting();
        setting.setVolume(getVolumeMax());
        // The setting starts at maximum volume; the project's listener can then change it,
        // including the power for each screen option.
        ProjectManager.onScannerSettingListener().onDefaultSetting(this, setting);
        return setting;
    }

    /** 사용자가 설정을 바꾸도록 고른 설정 항목들을 적용한다. */
    public void applyCustomSettings() {
        // A null list means the device has no extra settings. Only entries whose useCustomSetting
        // returns true are sent to the device.
        List<ScannerCustomPref> prefs = getCustomSettings();
        if (prefs == null) return;
        for (ScannerCustomPref pref : prefs) {
            if (pref.useCustomSetting()) applyCustomSetting(pref);
        }
    }

    /**
     * 스캐너 옵션 창: 현재 화면 항목의 출력, 소리 크기, 장비 설정 항목. 확인하면 저장하고 적용한다.
     */
    public void showScannerOption(AbstMain main, MenuType menuType) {
        final Context context = mContext;
        // One setting object is loaded and kept for the dialog; the OK handler writes the user's
        // choices into it and saves it.
        final ScannerSetting setting = loadSetting();
        // Only FormSub menu types supply a screen option, and without one the power spinner is not
        // built.
        final AbstFormScannerOption option = menuType instanceof FormSub ? ((FormSub) menuType).getOption() : null;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        Spinner powerSpinner = null;
        final List<Power> powers = new ArrayList<>();
        if (option != null) {
            // The list covers every Power ordinal from min to max inclusive, so spinner position i
            // always maps back to powers.get(i).
            for (int i = getPowerMin().ordinal(); i <= getPowerMax().ordinal(); i++) powers.add(Power.values()[i]);
            List<String> names = new ArrayList<>();
            // The labels show the device-specific value from Power.value, not the constant names.
            for (Power p : powers) names.add(String.valueOf(p.value(this)));
            TextView title = new TextView(context);
            title.setText(option.titleRes());
            layout.addView(title);
            powerSpinner = new Spinner(context);
            powerSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
            // The preselected power is the saved one for this option, or else the default. If it
            // falls outside the offered range, the spinner stays on its first entry.
            Power current = setting.containsPower(option) ? setting.getPower(option) : getDefaultSetting().getPower(option);
            if (current != null && powers.contains(current)) powerSpinner.setSelection(powers.indexOf(current));
            layout.addView(powerSpinner);
        }

        final List<Volume> volumes = new ArrayList<>();
        for (int i = getVolumeMin().ordinal(); i <= getVolumeMax().ordinal(); i++) volumes.add(Volume.values()[i]);
        List<String> volumeNames = new ArrayList<>();
        for (Volume v : volumes) volumeNames.add(context.getString(v.getTitleRes()));
        final Spinner volumeSpinner = new Spinner(context);
        volumeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, volumeNames));
        if (volumes.contains(setting.getVolume())) volumeSpinner.setSelection(volumes.indexOf(setting.getVolume()));
        layout.addView(volumeSpinner);

        // prefs and prefViews are index-aligned, so entry i of each belongs to the same row.
        final List<ScannerCustomPref> prefs = getCustomSettings() == null ? new ArrayList<>() : getCustomSettings();
        final List<View> prefViews = new ArrayList<>();
        for (ScannerCustomPref pref : prefs) {
            View row = LayoutInflater.from(context).inflate(pref.getLayoutId(), layout, false);
            // The input can be null for a row with no CheckBox or UsSpinner; it is still added so
            // the two lists stay aligned.
            View input = findInput(row);
            if (input != null) pref.onOptionViewCreated(input);
            prefViews.add(input);
            layout.addView(row);
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        final Spinner finalPowerSpinner = powerSpinner;
        new AlertDialog.Builder(context)
                .setView(scrollView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Spinner positions are turned back into values through the same lists that
                    // built the spinners.
                    if (finalPowerSpinner != null) setting.setPower(option, powers.get(finalPowerSpinner.getSelectedItemPosition()));
                    setting.setVolume(volumes.get(volumeSpinner.getSelectedItemPosition()));
                    for (int i = 0; i < prefs.size(); i++) {
                        View input = prefViews.get(i);
                        // Only CheckBox with BoolValue and UsSpinner with IntValue pairs are
                        // written back. Other rows, and a spinner with nothing selected, leave
                        // their preference unchanged.
                        if (input instanceof CheckBox && prefs.get(i) instanceof ScannerCustomPref.BoolValue) {
                            ((ScannerCustomPref.BoolValue) prefs.get(i)).set(((CheckBox) input).isChecked());
                        } else if (input instanceof UsSpinner && prefs.get(i) instanceof ScannerCustomPref.IntValue
                                && ((UsSpinner) input).getSelectedCDS() != null) {
                            ((ScannerCustomPref.IntValue) prefs.get(i)).set(((UsSpinner) input).getSelectedCDS().getIntCode());
                        }
                    }
                    // Saving comes first because setScannerSetting reads through loadSetting and
                    // must see the new values. Custom settings are then applied. With a screen
                    // option, power and volume go to the device; without one, only the volume is
                    // set. The success sound then plays at the new volume.
                    saveSetting(setting);
                    applyCustomSettings();
                    if (option != null) setScannerSetting(option);
                    else setVolume(setting.getVolume());
                    ScannerHelper.playSound(SoundHelper.Type.SUCCESS);
                })
                .show();
    }

    /**
     * Searches depth-first in child order and returns the first CheckBox or UsSpinner found, or
     * null if there is none.
     */
    private static View findInput(View view) {
        if (view instanceof CheckBox || view instanceof UsSpinner) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findInput(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
