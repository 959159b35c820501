package com.ixmenex.common.model;

/**
 * Marks the extra data (INFO) that a product or model row carries.
 */
public interface Info {
}
