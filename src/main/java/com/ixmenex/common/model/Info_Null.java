package com.ixmenex.common.model;

/**
 * INFO that carries nothing.
 */
public class Info_Null implements Info {
}
