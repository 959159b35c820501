package com.ixmenex.common.model;

/**
 * INFO type of a model that carries no extra data.
 */
public class NullObject {
}
