/*
 * Calls a bound client can make on the download service: queue one file or a list, and read or set
 * a notice flag.
 */
package com.mellevik.dushusheng.service;

import com.mellevik.dushusheng.model.DownloadInfoModel;

import java.util.List;

public interface DownloaderInterface {
    void downloadSingleFile(DownloadInfoModel model);

    void downloadListFile(List<DownloadInfoModel> models);

    void setNeverNoticed(boolean neverNoticed);

    boolean isNeverNoticed();
}
