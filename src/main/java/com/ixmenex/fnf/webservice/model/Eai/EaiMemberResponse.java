/*
 * Generic reply wrapper whose RESPONSE_DATA carries the payload type; isSuccess is true only when
 * RESPONSE_CD is exactly "200".
 */
package com.ixmenex.fnf.webservice.model.Eai;

import org.apache.commons.lang3.StringUtils;

public class EaiMemberResponse<T> {
    public String RESPONSE_CD;
    public String RESPONSE_MSG;
    public T RESPONSE_DATA;


    public EaiMemberResponse() {
    }

    public boolean isSuccess() {
        return !StringUtils.isBlank(RESPONSE_CD) && StringUtils.equals(RESPONSE_CD, "200");
    }


}
