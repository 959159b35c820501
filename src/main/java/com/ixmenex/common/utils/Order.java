package com.ixmenex.common.utils;

/**
 * 정렬 순서
 */
public enum Order {
    ASC,
    DESC
}
