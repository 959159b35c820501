/*
 * INFO type that declares no fields of its own.
 */
package com.ixmenex.common.model;

public class Info_RfidStatus implements Info {
}
