package com.ixmenex.common.model;

/**
 * One page of a paged server answer (uids history); no caller reads its content yet.
 */
public class PageInfo<T> {
}
