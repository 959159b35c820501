/*
 * Plain public-field holder for a job's id, status text and file size.
 */
package com.ixmenex.common.model.Factory;

public class JobResponse {
    public String JobId;
    public String Status;
    public Long FileSize;
}
