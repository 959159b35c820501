/*
 * Pairs DT_PREENT with CD_PREENTBILL, built either from both values or by copying another
 * AsnDetail field by field.
 */
package com.ixmenex.fnf.webservice.model;

public class AsnDetail {

        public String DT_PREENT;
        public String CD_PREENTBILL;

        public AsnDetail(String DT_PREENT, String CD_PREENTBILL) {
                this.DT_PREENT = DT_PREENT;
                this.CD_PREENTBILL = CD_PREENTBILL;
        }
        /**
         * Copies both strings from detail; a null detail throws NullPointerException.
         */
        public AsnDetail(AsnDetail detail) {
                this.DT_PREENT = detail.DT_PREENT;
                this.CD_PREENTBILL = detail.CD_PREENTBILL;
        }

}
