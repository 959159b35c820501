/*
 * Two process kinds: a return and the cancellation of a return.
 */
package com.ixmenex.fnf.formV2.backup;

enum ProcessType {RETURN, RETURN_CANCEL}
