package com.ixmenex.common.model;

/**
 * A department of the server's depart list; no caller reads its fields yet.
 */
public class Depart {
}
