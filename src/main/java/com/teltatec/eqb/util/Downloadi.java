/*
 * Callback through which a finished download hands on its saved path.
 */
package com.teltatec.eqb.util;

/**
 * 文件下载完成回调，下载失败时path为null
 */
public interface Downloadi {
    void downloadfile(String path);
}
