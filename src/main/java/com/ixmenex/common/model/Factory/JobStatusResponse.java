/*
 * Public-field holder for a job's status, error text, file size, progress and queue position.
 */
package com.ixmenex.common.model.Factory;

public class JobStatusResponse {
    public String JobId;
    public String Status;
    public String Error;
    public String Message;
    public Long FileSize;
    public int Progress;
    public int QueuePosition;
}
