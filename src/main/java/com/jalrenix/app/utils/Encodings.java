/*
 * Holds a shared UTF-8 Charset constant for code that encodes text.
 */
package com.jalrenix.app.utils;

import java.nio.charset.Charset;

public abstract class Encodings {
    public static final Charset utf8 = Charset.forName("UTF-8");
}
