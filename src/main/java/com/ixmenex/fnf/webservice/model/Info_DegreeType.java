/*
 * Carries CD_GROUPPO, DS_INDIVIDUALPO and a boolean YN_REQUEST_AVAILABLE that defaults to false.
 */
package com.ixmenex.fnf.webservice.model;

public class Info_DegreeType {
    public String CD_GROUPPO;
    public String DS_INDIVIDUALPO;
    public boolean YN_REQUEST_AVAILABLE;
}
