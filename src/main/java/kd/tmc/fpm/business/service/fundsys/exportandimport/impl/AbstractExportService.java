/*
 * Turns bytes supplied by a subclass into a temporary downloadable file and records its URL and a
 * success flag. export asks getExportData for the content, wraps it in a stream and hands it, with
 * getExportFileName, to the temporary file cache. Callers read isSuccess and getUrl only after
 * export returns.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.service.fundsys.exportandimport.IExportService;

/**
 * @description : 导出服务
 */
public abstract class AbstractExportService implements IExportService {
    private boolean success;
    private String url;
    private static final Log logger = LogFactory.getLog(AbstractExportService.class);

    @Override
    public void export() {
        byte[] exportData = getExportData();

        // No data is not an error: success stays false and url stays null. An empty array is not
        // null and still produces a file.
        if (exportData == null) {
            logger.info("没有可导出的数据.");
            return;
        }
        try {
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(exportData)) {
                this.createExportFile(inStream, this.getExportFileName());
            }
        } catch (IOException e) {
            // Only closing the stream can throw IOException here; it is logged, not rethrown.
            logger.error(e.getMessage(), e);
        }
    }


    private void createExportFile(ByteArrayInputStream inStream, String fileName) {
        // 临时文件的超时时间
        final int timeout = 10000;
        try {
            // 调用底层接口生成临时文件
            this.url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, timeout);
            // Set only after the URL is assigned, so success being true always comes with a URL.
            this.success = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The failure is logged and rethrown with the file name and cause message filled into
            // the template; success stays false.
            throw new KDBizException(String.format(ResManager.loadKDString("生成导出临时文件失败：%1$s，%2$s。", "AbstractExportService_0", "tmc-fpm-business", new Object[0]), fileName, e.getMessage()));
        }
    }

    @Override
    public boolean isSuccess() {
        return this.success;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    protected abstract byte[] getExportData();

    protected abstract String getExportFileName();
}
