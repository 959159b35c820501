/*
 * Adds the label-and-fact REST calls and a style search dialog to a base fact-download form. When
 * the dialog is shown it loads the season list in the background and puts an "all" entry in front.
 * The season side button opens a nested checklist built from that list and writes the chosen
 * codes, joined with commas, back into the season field. The style side button sends those seasons
 * and the typed style text to a search, and the results fill the dialog list. Confirming copies
 * the checked styles and quantities into the form's main list and shows their total.
 */
package com.ixmenex.fnf.form;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.Form_Def_Fact_Download;
import com.ixmenex.common.model.YearAndSeason;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.model.FactDownloadSearchRequest;
import com.ixmenex.fnf.webservice.Rest;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Supplies the label-and-fact endpoints and the search popup the base download form asks for, and
 * reuses its main list and total view.
 */
public class Form_LabelAndFact_Download extends Form_Def_Fact_Download
{
    /**
     * Returns the call without executing it, so the caller decides when and on which thread it
     * runs.
     */
    @Override
    protected Call<ResponseBody> getUidDbByStylesRestService(List<String> styles){
        return Rest.USUNG_LABEL_AND_FACT.getUidDbByStyles(styles);
    }

    /**
     * Builds the dialog with a season field, a style field and a checklist of found styles; its
     * title is set on the built dialog.
     */
    @Override
    protected void popupShowSearchDp()
    {
        UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {

            // Starts empty and is replaced when the season load in onShowingDailog succeeds, so
            // the season picker lists no rows before that load finishes.
            private UsList<CDS> SEASON_CDS = new UsList<>();
            // Kept as fields so the nested picker, the search task and the positive handler all
            // read the same two inputs.
            private UsEditText
                    etSeason, etStyle;

            @Override
            public void onLayoutInflated(final UsDlgListView dlg, final UsListView listView)
            {
                (etSeason = dlg.addView(UsEditText.class)).setTitle(R.string.header_season);
                        etSeason.setStyle(5);
                        etSeason.useSideButton(true);
                        // The field is read-only, so its value changes only through the season
                        // picker.
                        etSeason.setEditEnable(false);
                        // A null code stands for no season filter; the picker and the search both
                        // treat a null or blank code that way.
                        etSeason.setCDS(new CDS(null, getString(R.string.common_all)));
                        etSeason.setOnButtonClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener()
                                {
                                    @Override
                                    public void onLayoutInflated(final UsDlgListView dlg, final UsListView listView)
                                    {
                                        final List<String> selectedSeason;
                                        // Recovers the current choice by splitting the stored
                                        // comma-joined code, so those seasons come up already
                                        // checked; the "all" state checks nothing.
                                        if(etSeason.getCDS()==null || StringUtils.isBlank(etSeason.getCDS().getCode()))
                                        {
                                            selectedSeason = new UsList<>();
                                        }
                                        else
                                        {
                                            selectedSeason = Arrays.asList(etSeason.getCDS().getCode().split(","));
                                        }

                                        // The hidden TEMP0 column keeps each season's code beside
                                        // its display text, so the positive handler can read the
                                        // codes back from checked rows.
                                        listView.setAdapter(adapter -> adapter.addHeader(DefHeader.Check).addHeader(DefHeader.SEASON)
                                                .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false)));

                                        for(CDS cds : SEASON_CDS)
                                        {
                                            Row row = listView.newRow();
                                            row.cell(DefHeader.SEASON).setText(cds.getDisplay());
                                            row.cell(DefHeader.TEMP0).setText(cds.getCode());

                                            if(selectedSeason.contains(cds.getCode()))
                                            {
                                                // "T" is the value that marks the check cell as
                                                // checked.
                                                row.cell(DefHeader.Check).setText("T");
                                            }
                                        }

                                        listView.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onPositiveBtnClick(UsListView listView)
                                    {
                                        StringBuilder code = new StringBuilder(),
                                                season = new StringBuilder() ;

                                        RowList rowList = listView.getCheckedRow();
                                        // With nothing checked, the field falls back to "all"
                                        // after the toast.
                                        if(rowList.size()==0)
                                        {
                                            UsToast.show(root, R.string.msg_no_selected);
                                            etSeason.setCDS(new CDS(null, getString(R.string.common_all)));
                                        }
                                        else if(rowList.size()>1 && rowList.contains(
                                                row -> StringUtils.equals(row.cell(DefHeader.SEASON).getText(), getString(R.string.common_all)
                                        )))
                                        {
                                            // Mixing "all" with specific seasons is refused, and
                                            // the field keeps its previous value.
                                            UsToast.show(root, R.string.msg_wrong_select_season);
                                        }
                                        else
                                        {
                                            for(Row row : rowList)
                                            {
                                                // Joins codes and display names in row order;
                                                // checked rows with codes S1 and S2 and names Spring
                                                // and Summer give "S1,S2" and "Spring,Summer".
                                                if(code.toString().isEmpty())
                                                {
                                                    code.append(row.cell(DefHeader.TEMP0).getText());
                                                    season.append(row.cell(DefHeader.SEASON).getText());
                                                }
                                                else
                                                {
                                                    code.append(",").append(row.cell(DefHeader.TEMP0).getText());
                                                    season.append(",").append(row.cell(DefHeader.SEASON).getText());
                                                }
                                            }
                                            // If only the "all" row was checked, the joined
                                            // display equals the "all" text and the code is stored
                                            // as null, which restores the unfiltered state;
                                            // otherwise the joined codes are kept.
                                            etSeason.setCDS(new CDS(season.toString().equals(getString(R.string.common_all))?null:code.toString(), season.toString()));
                                        }
                                    }
                                }).show();

                            }
                        });
                (etStyle = dlg.addView(UsEditText.class)).setTitle(R.string.common_style_loc);
                        etStyle.useSideButton(true);
                        // Typed style text is upper-cased as it is entered.
                        etStyle.setFilters(new InputFilter[]{ new InputFilter.AllCaps()});
                        etStyle.setOnButtonClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>()
                                {
                                    @Override
                                    public void onPreExecute()
                                    {
                                        // Clears the previous results and locks the style field
                                        // while the request runs; onPostExecute unlocks it.
                                        listView.clear();
                                        etStyle.setEnabled(false);
                                    }

                                    @Override
                                    public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
                                    {
                                        FactDownloadSearchRequest request = new FactDownloadSearchRequest();

                                        // Sends the same comma-joined codes, split back into a
                                        // list, as the season filter; in the "all" state SEASONS
                                        // gets no entries from here.
                                        if(etSeason.getCDS()!=null && !StringUtils.isBlank(etSeason.getCDS().getCode()))
                                        {
                                            request.SEASONS.addAll(Arrays.asList(etSeason.getCDS().getCode().split(",")));
                                        }
                                        // A blank style is sent as an empty string rather than as
                                        // whitespace.
                                        request.CD_STYLE = StringUtils.isBlank(etStyle.getText()) ? "" : etStyle.getText();
                                        Response<JsonArray> response = Rest.USUNG_LABEL_AND_FACT.getSearchStyle(request).execute();
                                        if(response.isSuccessful())
                                        {
                                            return response.body();
                                        }
                                        // On a failed response the error body text is shown and
                                        // null is returned, which onPostExecute treats as no
                                        // results.
                                        UsToast.show(root, response.errorBody().string());
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(JsonArray array)
                                    {
                                        // Each result element is handed to the list's display
                                        // path, which builds one row per element through
                                        // onNewDisplay.
                                        if(array!=null)
                                        {
                                            for(JsonElement element : array)
                                            {
                                                listView.displayObject(element);
                                            }
                                        }

                                        etStyle.setEnabled(true);
                                        // The style text is cleared after every search, whether it
                                        // found anything or not.
                                        etStyle.setText("");
                                    }
                                });
                            }
                        });
                // Sets the dialog list's columns for the search results: a check box, style and
                // quantity, with a footer row.
                listView.setAdapter(new UsListView.OnAdapterInitialize<JsonObject>()
                {
                    @Override
                    public void onInitialize(UsListAdapter adapter)
                    {
                        adapter
                                .addHeader(DefHeader.Check)
                                .addHeader(DefHeader.CD_STYLE)
                                .addHeader(DefHeader.QT).isHaveFooter(true);
                    }

                    @Override
                    public void onNewDisplay(UsListAdapter adapter, JsonObject displayObject)
                    {
                        Row row = adapter.newRow();
                        // Reads the CD_STYLE and QTY keys of each result into the style and
                        // quantity cells.
                        row.cell(DefHeader.CD_STYLE).setText(DefRest.getString(displayObject,"CD_STYLE"));
                        row.cell(DefHeader.QT).setIntText(DefRest.getInt(displayObject,"QTY"));
                    }
                });
            }

            @Override
            public void onPositiveBtnClick(UsListView listView)
            {
                // Only checked rows are copied; unchecked search results are dropped.
                List<Row> selectedRow = listView.getCheckedRow();

                int size = selectedRow.size();

                if(size > 0)
                {
                    // Called once, only when at least one row is checked, and before any new rows
                    // are appended.
                    onCustomerDepartChanged();

                    int totalCount = 0;

                    for(Row sr : selectedRow)
                    {
                        // New rows are appended to the form's main list; this handler removes none
                        // of the rows already there.
                        Row sheetRow = mListView.newRow();
                        sheetRow.cell(DefHeader.CD_STYLE).setText(sr.cell(DefHeader.CD_STYLE).getText());
                        // The quantity is read back as an int from the dialog cell and added to
                        // the running total.
                        int qt = sr.cell(DefHeader.QT).getAsInt();
                        sheetRow.cell(DefHeader.QT).setIntText(qt);
                        totalCount += qt;
                    }
                    mListView.notifyDataSetChanged();

                    // The total is the sum of the rows copied in this confirmation; checked
                    // quantities 3 and 5 show 8.
                    mTvTotalCount.setText(DefCommon.formatDecimal(totalCount));

                }
                else
                {
                    // With nothing checked, only the toast is shown and the main list is left
                    // unchanged.
                    UsToast.show(root, R.string.msg_no_selected);

                }
            }

            @Override
            public void onShowingDailog(AlertDialog dialog, Button positiveButton, Button negativeButton)
            {
                // Seasons are loaded again each time the dialog is shown, so the picker reflects
                // the server's current list.
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>()
                {
                    @Override
                    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
                    {
                        Response<YearAndSeason> response = Rest.USUNG_LABEL_AND_FACT.getYearAndSeason().execute();

                        if(response.isSuccessful())
                        {
                            // Replaces the shared list with the server's seasons and inserts the
                            // "all" entry with a null code at index 0, so it is the first row in
                            // the picker.
                            SEASON_CDS = response.body().seasons;
                            SEASON_CDS.add(0, new CDS(null, getString(R.string.common_all)));
                            return true;
                        }
                        else
                        {
                            // On failure the error body is shown and SEASON_CDS keeps its previous
                            // contents, which is empty on the first showing.
                            UsToast.showErrorBody(root, response);
                            return false;
                        }
                    }
                });
            }

        }).setTitle(R.string.dlg_title_select_code_product).show();

    }
}
