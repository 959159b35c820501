/*
 * Public-field holder pairing a style, color and size with a move quantity and per-tag details.
 */
package com.ixmenex.fnf.model;

import com.ixmenex.common.domain.UsList;

public class AvailScs {
    public String cdStyle;
    public String cdColor;
    public String cdSize;
    public int qtMove;
    public UsList<AvailScsCode> details;
}
