package com.ixmenex.common.domain;

/**
 * 코드를 상품으로 변환하지 못했을 때 (UsAsync 가 메시지를 토스트로 보여줌)
 */
public class ProductConvertException extends Exception {

    public ProductConvertException(String message) {
        super(message);
    }
}
