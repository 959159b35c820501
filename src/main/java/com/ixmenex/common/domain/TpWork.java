package com.ixmenex.common.domain;

/**
 * 반품 작업 유형: ORDER (본사지시, 대상 있음), FREE (자율, 대상 없음)
 */
public enum TpWork {
    ORDER,
    FREE
}
