package com.jalrenix.app.utils;

import java.nio.charset.Charset;

/** Shared text-encoding constants. */
public abstract class TextEncodings {
    /** Explicit UTF-8 charset. */
    public static final Charset utf8Charset = Charset.forName("UTF-8");
}
