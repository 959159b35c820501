/*
 * User code and password fields of a login request.
 */
package com.ixmenex.common.model;

public class LoginRequest {
    public String CD_USER;
    public String DS_PASSWORD;
}
