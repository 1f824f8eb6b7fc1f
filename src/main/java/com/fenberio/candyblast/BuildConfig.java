package com.fenberio.candyblast;

/**
 * 编译配置类
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
