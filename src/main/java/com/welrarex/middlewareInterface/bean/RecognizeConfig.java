/*
 * Immutable recognition options; DEFAULT asks for five results, with sv on and accurate off.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * 识别配置: how many results, whether to verify against the similarity threshold, and whether to
 * wait for a still item.
 */
public class RecognizeConfig {
    /**
     * This one instance can be shared because every field is final.
     */
    public static final RecognizeConfig DEFAULT = new RecognizeConfig(5, true, false);

    private final int top_k;
    private final boolean sv;
    private final boolean accurate;

    public RecognizeConfig(int top_k, boolean sv, boolean accurate) {
        this.top_k = top_k;
        this.sv = sv;
        this.accurate = accurate;
    }

    public int getTop_k() {
        return top_k;
    }

    public boolean isSv() {
        return sv;
    }

    public boolean isAccurate() {
        return accurate;
    }
}
