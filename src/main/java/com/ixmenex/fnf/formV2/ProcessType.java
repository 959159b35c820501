/*
 * Names two processing kinds: a return and the cancellation of a return.
 */
package com.ixmenex.fnf.formV2;

enum ProcessType {
    RETURN,
    RETURN_CANCEL
}
