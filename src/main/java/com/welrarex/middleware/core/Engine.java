/*
 * Its single constant's name selects the asset folder the model lies in.
 */
package com.welrarex.middleware.core;

/**
 * 推理引擎: names the asset folder the bundled model lies in.
 */
public enum Engine {
    MNN
}
