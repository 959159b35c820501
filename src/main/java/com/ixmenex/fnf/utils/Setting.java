/*
 * Empty subclass reaching DefSetting's static fields through the Setting name.
 */
package com.ixmenex.fnf.utils;

import com.ixmenex.common.utils.DefSetting;

public class Setting extends DefSetting {
}
