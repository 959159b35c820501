/*
 * Defines scanner option entries, each bound through TypeSafePrefObj to a preference key and a
 * default value. Integer options extend IntValue. Their anonymous subclasses build a list of code
 * and label pairs, either by reading the static int fields of a Bluebird SDConsts or ZebraSettings
 * nested class through reflection, or from fixed Zebra enum values and C27 numbers. getLayoutId
 * names the row layout, and onOptionViewCreated fills the matching view: a UsSpinner gets the list
 * and the stored value, and a CheckBox gets its checked state. Only the three region options pass
 * true for useCustomSetting.
 */
package com.ixmenex.common.scanner.option;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import co.kr.bluebird.sled.SDConsts;

import com.ixmenex.R;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.CDSList;
import com.ixmenex.common.utils.preference.TypeSafePrefObj;
import com.ixmenex.common.views.UsSpinner;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.SESSION;
import com.zebra.rfid.api3.SL_FLAG;

import java.lang.reflect.Field;

/**
 * 업무 앱중 해당 기능을 사용하는 업무앱은 구현 한다.
 */
public interface ScannerCustomPref<T, V extends View> {
    /**
     * Interface fields are implicitly public static final, so each option is one shared instance;
     * this checkbox option is stored under MENU_ENABLE with default false.
     */
    BoolValue MENU_ENABLE = new BoolValue(
            R.string.scanner_custom_option_swing_menu_enable,
            R.drawable.swing_menu,
            "MENU_ENABLE",
            false,
            false);

    /**
     * Region options pass true as the last argument, the flag later returned by useCustomSetting;
     * the default 0 is stored as is and reaches the spinner as the text "0".
     */
    IntValue BLUEBIRD_REGION = new IntValue(
            R.string.scanner_custom_option_bluebird_region,
            R.drawable.swing_menu,
            "BLUEBIRD_REGION",
            0,
            true) {
        @Override
        protected CDSList onOptionViewCreated() {
            CDSList items = new CDSList();
            try {
                // getDeclaredFields returns the fields in no order the language guarantees, so the
                // spinner order follows the runtime; getInt(null) reads a static field of int or a
                // type that widens to int.
                Field[] fields = SDConsts.RFRegion.class.getDeclaredFields();
                for (Field f : fields) {
                    // Each field becomes one entry with its value as code and its field name as
                    // label; for example, a static int FOO = 3 gives code 3 labelled FOO.
                    items.add(new CDS(f.getInt(null), f.getName()));
                }
            } catch (Exception e) {
                // Any failure ends the loop but keeps the entries already added, so the list may
                // be partial or empty; an IllegalAccessException is logged a second time.
                Log.e(getClass().getSimpleName(), "ScannerCustomPref onOptionViewCreated-1 exception", e);
                if (e instanceof IllegalAccessException) {
                    Log.e(getClass().getSimpleName(), "ScannerCustomPref onOptionViewCreated-1-1 exception", e);
                }
            }

            return items;
        }
    };

    /**
     * Default 1 here and in the toggle option below; the same reflection scan runs over
     * SDConsts.RFMode.
     */
    IntValue BLUEBIRD_RFMODE = new IntValue(
            R.string.scanner_custom_option_bluebird_rfmode,
            R.drawable.swing_menu,
            "BLUEBIRD_RFMODE",
            1, false) {
        @Override
        protected CDSList onOptionViewCreated() {
            CDSList items = new CDSList();
            try {
                Field[] fields = SDConsts.RFMode.class.getDeclaredFields();
                for (Field f : fields) {
                    items.add(new CDS(f.getInt(null), f.getName()));
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(),
                        "ScannerCustomPref onOptionViewCreated-2 exception", e);
                if (e instanceof IllegalAccessException) {
                    Log.e(getClass().getSimpleName(),
                            "ScannerCustomPref onOptionViewCreated-2-1 exception", e);
                }
            }
            return items;
        }
    };
    IntValue BLUEBIRD_RFTOGGLE = new IntValue(
            R.string.scanner_custom_option_bluebird_rftoggle,
            R.drawable.swing_menu,
            "BLUEBIRD_RFTOGGLE",
            1, false) {
        @Override
        protected CDSList onOptionViewCreated() {
            CDSList items = new CDSList();
            try {
                // Same reflection scan as the region option, over the RFToggle constants.
                Field[] fields = SDConsts.RFToggle.class.getDeclaredFields();
                for (Field f : fields) {
                    items.add(new CDS(f.getInt(null), f.getName()));
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "ScannerCustomPref onOptionViewCreated-3 exception", e);
                if (e instanceof IllegalAccessException) {
                    Log.e(getClass().getSimpleName(), "ScannerCustomPref onOptionViewCreated-2-1 exception", e);
                }
            }
            return items;
        }
    };
    IntValue BLUEBIRD_RFINVSESSIONTARGET = new IntValue(
            R.string.scanner_custom_option_bluebird_rfinvsessiontarget,
            R.drawable.swing_menu,
            "BLUEBIRD_RFINVSESSIONTARGET",
            0, false) {
        @Override
        protected CDSList onOptionViewCreated() {
            CDSList items = new CDSList();
            try {
                // Same reflection scan, over RFInvSessionTarget; default 0.
                Field[] fields = SDConsts.RFInvSessionTarget.class.getDeclaredFields();
                for (Field f : fields) {
                    items.add(new CDS(f.getInt(null), f.getName()));
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "ScannerCustomPref onOptionViewCreated-4 exception", e);
                if (e instanceof IllegalAccessException) {
                    Log.e(getClass().getSimpleName(), "ScannerCustomPref onOptionViewCreated-2-1 exception", e);
                }
            }
            return items;
        }
    };
    IntValue BLUEBIRD_RFSESSION = new IntValue(
            R.string.scanner_custom_option_bluebird_rfsession,
            R.drawable.swing_menu,
            "BLUEBIRD_RFSESSION",
            0, false) {
        @Override
        protected CDSList onOptionViewCreated() {
            CDSList items = new CDSList();
            try {
                // Same reflection scan, over RFSession; the C27 session option later reuses this
                // option's name resource.
                Field[] fields = SDConsts.RFSession.class.getDeclaredFields();
                for (Field f : fields) {
                    items.add(new CDS(f.getInt(null), f.getName()));
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "ScannerCustomPref onOptionViewCreated-5 exception", e);
                if (e instanceof IllegalAccessException) {
                    Log.e(getClass().getSimpleName(), "ScannerCustomPref onOptionViewCreated-2-1 exception", e);
                }
            }
            return items;
        }
    };

    /**
     * Default 11 is checked against entries read from ZebraSettings.RegionIndex rather than from
     * SDConsts.
     */
    IntValue ZEBRA_REGION = new IntValue(
            R.string.scanner_custom_option_zebra_region,
            R.drawable.swing_menu,
            "ZEBRA_REGION",
            11,
            true) {
        @Override
        protected CDSList onOptionViewCreated() {
            CDSList items = new CDSList();
            try {
                Field[] fields = ZebraSettings.RegionIndex.class.getDeclaredFields();
                for (Field f : fields) {
                    items.add(new CDS(f.getInt(null), f.getName()));
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "ScannerCustomPref onOptionViewCreated-6 exception", e);
                if (e instanceof IllegalAccessException) {
                    Log.e(getClass().getSimpleName(), "ScannerCustomPref onOptionViewCreated-2-1 exception", e);
                }
            }
            return items;
        }
    };

    /**
     * Zebra options store the enum's getValue() int rather than the enum, so the default and every
     * entry code share one numbering.
     */
    IntValue ZEBRA_RFSESSION = new IntValue(
            R.string.scanner_custom_option_zebra_session,
            R.drawable.swing_menu,
            "ZEBRA_RFSESSION",
            SESSION.SESSION_S1.getValue(),
            false) {
        @Override
        protected CDSList onOptionViewCreated() {
            CDSList items = new CDSList();

            // Entries are added in fixed order S0 to S3 with toString() as label, unlike the
            // reflection lists whose order follows getDeclaredFields.
            items.add(new CDS(SESSION.SESSION_S0.getValue(), SESSION.SESSION_S0.toString()));
            items.add(new CDS(SESSION.SESSION_S1.getValue(), SESSION.SESSION_S1.toString()));
            items.add(new CDS(SESSION.SESSION_S2.getValue(), SESSION.SESSION_S2.toString()));
            items.add(new CDS(SESSION.SESSION_S3.getValue(), SESSION.SESSION_S3.toString()));

            return items;
        }
    };
    IntValue ZEBRA_INVT_STATE = new IntValue(
            R.string.scanner_custom_option_zebra_inventory_state,
            R.drawable.swing_menu,
            "ZEBRA_INVT_STATE",
            INVENTORY_STATE.INVENTORY_STATE_AB_FLIP.getValue(),
            false) {
        @Override
        protected CDSList onOptionViewCreated() {
            CDSList items = new CDSList();

            // AB_FLIP is listed first and is also the default.
            items.add(new CDS(INVENTORY_STATE.INVENTORY_STATE_AB_FLIP.getValue(), INVENTORY_STATE.INVENTORY_STATE_AB_FLIP.toString()));
            items.add(new CDS(INVENTORY_STATE.INVENTORY_STATE_A.getValue(), INVENTORY_STATE.INVENTORY_STATE_A.toString()));
            items.add(new CDS(INVENTORY_STATE.INVENTORY_STATE_B.getValue(), INVENTORY_STATE.INVENTORY_STATE_B.toString()));

            return items;
        }
    };

    IntValue ZEBRA_SL_FLAG = new IntValue(
            R.string.scanner_custom_option_zebra_sl_flag,
            R.drawable.swing_menu,
            "ZEBRA_SL_FLAG",
            SL_FLAG.SL_ALL.getValue(),
            false) {
        @Override
        protected CDSList onOptionViewCreated() {

            CDSList items = new CDSList();

            // SL_ALL is listed first and is also the default.
            items.add(new CDS(SL_FLAG.SL_ALL.getValue(), SL_FLAG.SL_ALL.toString()));
            items.add(new CDS(SL_FLAG.SL_FLAG_DEASSERTED.getValue(), SL_FLAG.SL_FLAG_DEASSERTED.toString()));
            items.add(new CDS(SL_FLAG.SL_FLAG_ASSERTED.getValue(), SL_FLAG.SL_FLAG_ASSERTED.toString()));

            return items;
        }
    };

    /*===============================================
     * C27 Setting value
     *===============================================
     */
    IntValue C27_REGION = new IntValue(
            R.string.scanner_custom_option_bluebird_region,
            R.drawable.swing_menu,
            "C27_REGION",
            22,
            true) {
        @Override
        protected CDSList onOptionViewCreated() {
            // Codes are fixed numbers with English labels; the default 22 has a matching entry,
            // Korea. This option reuses the Bluebird region name resource.
            CDSList items = new CDSList();
            items.add(new CDS(8, "USA"));
            items.add(new CDS(22, "Korea"));
            items.add(new CDS(1, "China"));
            items.add(new CDS(52, "Taiwan"));
            items.add(new CDS(53, "Vietnam"));

            return items;
        }
    };

    IntValue C27_SESSION = new IntValue(
            R.string.scanner_custom_option_bluebird_rfsession,
            R.drawable.swing_menu,
            "C27_SESSION",
            0, false) {
        @Override
        protected CDSList onOptionViewCreated() {
            CDSList items = new CDSList();
            // Codes 0 to 3 are written directly rather than read from an SDK class; the default 0
            // is S0.
            items.add(new CDS(0, "S0"));
            items.add(new CDS(1, "S1"));
            items.add(new CDS(2, "S2"));
            items.add(new CDS(3, "S3"));

            return items;
        }
    };
    /*===============================================
     * method of interface
     *===============================================
     */
    boolean useCustomSetting();

    /**
     * String resource id for the option title.
     */
    int getNameRes();

    /**
     * Drawable resource id; every option declared here passes swing_menu.
     */
    int getIconRes();

    /**
     * Layout of one option row; IntValue returns the spinner row and BoolValue the checkbox row,
     * matching the view type V each one accepts.
     */
    int getLayoutId();

    /**
     * Fills the given view with the option's choices, if any, and its current value.
     */
    void onOptionViewCreated(V view);

    /**
     * Current value; neither implementation defines it, so it comes from TypeSafePrefObj.
     */
    T get();

    /**
     * Abstract because each constant supplies its own no-argument entry list; key storage comes
     * from TypeSafePrefObj.IntValue.
     */
    abstract class IntValue extends TypeSafePrefObj.IntValue implements ScannerCustomPref<Integer, UsSpinner> {

        private int nameRes;
        private int iconRes;
        private boolean useCustomSetting;

        public IntValue(int nameRes, int iconRes, String key, int defaultValue, boolean useCustomSetting) {
            // Key and default go to TypeSafePrefObj; the other three arguments are kept only for
            // the getters below.
            super(key, defaultValue);
            this.nameRes = nameRes;
            this.iconRes = iconRes;
            this.useCustomSetting = useCustomSetting;
        }

        @Override
        public int getNameRes() {
            return nameRes;
        }

        @Override
        public int getIconRes() {
            return iconRes;
        }

        @Override
        public void onOptionViewCreated(UsSpinner view) {
            // Builds a new list on every call, so the reflection-based options scan their class
            // again each time a spinner is filled.
            CDSList list = onOptionViewCreated();
            for (CDS item : list) view.add(item);
            // The stored int is passed as decimal text, so 22 becomes "22", after all items have
            // been added.
            view.setByCode(String.valueOf(get()));
        }

        @Override
        public boolean useCustomSetting() {
            return useCustomSetting;
        }

        /**
         * Overload of the view method that returns each constant's entries; the loop above
         * iterates the result directly, so it must not be null.
         */
        protected abstract CDSList onOptionViewCreated();

        @Override
        public int getLayoutId() {
            return R.layout.dlg_scanner_custom_option_item_spinner;
        }

    }

    /**
     * Concrete, unlike IntValue, because a checkbox needs no entry list.
     */
    class BoolValue extends TypeSafePrefObj.BoolValue implements ScannerCustomPref<Boolean, CheckBox> {

        private int nameRes;
        private int iconRes;
        private boolean useCustomSetting;

        public BoolValue(int nameRes, int iconRes, String key, Boolean defaultValue, boolean useCustomSetting) {
            super(key, defaultValue);
            this.nameRes = nameRes;
            this.iconRes = iconRes;
            this.useCustomSetting = useCustomSetting;
        }

        @Override
        public int getNameRes() {
            return nameRes;
        }

        @Override
        public int getIconRes() {
            return iconRes;
        }

        @Override
        public void onOptionViewCreated(CheckBox cb) {
            // get() yields a Boolean that is unboxed for setChecked.
            cb.setChecked(get());
        }

        @Override
        public boolean useCustomSetting() {
            return useCustomSetting;
        }

        @Override
        public int getLayoutId() {
            return R.layout.dlg_scanner_custom_option_item_bool;
        }


    }


}
