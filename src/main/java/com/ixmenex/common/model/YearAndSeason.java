package com.ixmenex.common.model;

import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.UsList;

/**
 * Seasons the server offers for the label and factory download.
 */
public class YearAndSeason {
    public UsList<CDS> seasons;
}
