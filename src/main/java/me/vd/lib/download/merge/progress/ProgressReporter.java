/*
 * Single-method callback that receives a progress value as a long.
 */
package me.vd.lib.download.merge.progress;

/**
 * 进度报告器
 */
public interface ProgressReporter {
    void report(long progress);
}
