package com.ixmenex.common.model;

/**
 * Marks a model row that names a product (style, color, size, ...).
 */
public interface Model_Product {
}
