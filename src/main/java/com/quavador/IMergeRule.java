package com.quavador;

/**
 * 本地与云端识别结果的融合策略
 */
public interface IMergeRule {
    AIResult mergeResult(AIResult local, AIResult cloud);
}
