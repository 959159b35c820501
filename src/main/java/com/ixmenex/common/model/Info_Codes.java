/*
 * INFO value holding a list of code strings, which starts out empty.
 */
package com.ixmenex.common.model;

import com.ixmenex.common.domain.UsList;

public class Info_Codes implements Info {
    public UsList<String> CODES = new UsList<>();
}
