package com.teltatec.eqb.util;

/**
 * 文件下载完成回调
 */
public interface Downloadi {
    void downloadfile(String path);
}
