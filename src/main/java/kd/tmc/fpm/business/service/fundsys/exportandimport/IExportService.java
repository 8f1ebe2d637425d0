/*
 * Exports data as a temporary downloadable file; after export, isSuccess and getUrl tell the
 * outcome and where to download it.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport;

/**
 * 导出服务
 */
public interface IExportService {

    void export();

    boolean isSuccess();

    String getUrl();
}
