/*
 * Imports one or more uploaded body-system files, each named by a temp-file download URL, and
 * reports an outcome for each file. The constructor builds one ordered chain of handlers that all
 * share a single context built on one id pool. upload() reads each URL in turn and decodes its
 * payload into lists of DynamicObject keyed by entity name. It then points the context at that
 * file's system and gives each handler the list for its entity. A failure is caught and recorded
 * per URL, so one bad file does not stop the rest, and getStatus() and getMessage() later merge
 * these failures with errors the handlers left in the context.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.metadata.util.GzipUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.bodysysimport.BodySysImportInfo;
import kd.tmc.fpm.business.service.fundsys.exportandimport.IBodySysImportService;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.IBodySystemImportHandler;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.AuxiliaryFieldImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.BodySysImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.ControlStrategyImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.DetailPlanFieldImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.DimensionImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.DimensionMemberImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.ExecuteTimeImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.InnerCancelRuleImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.MatchRuleImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.MetricMemberImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.ReportCheckRuleImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.ReportReadyImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.SubjectMemberImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl.TemplateImportHandlerImpl;
import kd.tmc.fpm.business.service.fundsys.exportandimport.idpool.BodySystemImportIdPool;

import org.apache.commons.io.IOUtils;

/**
 * @Description: 实现体系导入接口
 */
public class BodySysImportServiceImpl implements IBodySysImportService {

    private final List<String> urlList;
    /**
     * Per-URL file details, filled while a file is read; a URL that fails before its temp file is
     * found has no entry.
     */
    private final Map<String, FileInfo> bodySysImportMap;
    private final List<IBodySystemImportHandler> bodySystemImportHandlerList;
    private final BodySysImportContext bodySysImportContext;
    /**
     * First error message recorded for each URL that failed.
     */
    private final Map<String, String> errorInfoMap;
    /**
     * Starts as SUCCESS and is changed only by addErrorInfo, to SOME_SUCCESS or FAILED.
     */
    private IBodySysImportService.Status status;
    private static final Log logger = LogFactory.getLog(String.class);

    /**
     * urlList must be non-null because its size is read at once. Handlers run for every file in
     * the order they are added here, and every one receives the same context instance.
     */
    public BodySysImportServiceImpl(BodySysImportInfo bodySysImportInfo, List<String> urlList) {
        this.urlList = urlList;
        this.errorInfoMap = new HashMap<>(urlList.size());
        this.bodySysImportMap = new HashMap<>(urlList.size());
        this.status = IBodySysImportService.Status.SUCCESS;

        this.bodySystemImportHandlerList = new ArrayList<>(16);
        BodySystemImportIdPool bodySystemImportIdPool = new BodySystemImportIdPool();
        this.bodySysImportContext = new BodySysImportContext(bodySystemImportIdPool);
        bodySystemImportHandlerList.add(new BodySysImportHandlerImpl(bodySysImportContext, bodySysImportInfo));
        bodySystemImportHandlerList.add(new DimensionImportHandlerImpl(bodySysImportContext));
        bodySystemImportHandlerList.add(new DimensionMemberImportHandlerImpl(bodySysImportContext));
        bodySystemImportHandlerList.add(new SubjectMemberImportHandlerImpl(bodySysImportContext));
        bodySystemImportHandlerList.add(new MetricMemberImportHandlerImpl(bodySysImportContext));
        bodySystemImportHandlerList.add(new DetailPlanFieldImportHandlerImpl(bodySysImportContext));
        bodySystemImportHandlerList.add(new AuxiliaryFieldImportHandlerImpl(bodySysImportContext));
        bodySystemImportHandlerList.add(new TemplateImportHandlerImpl(bodySysImportContext));
        bodySystemImportHandlerList.add(new InnerCancelRuleImportHandlerImpl(bodySysImportContext));
        bodySystemImportHandlerList.add(new ReportCheckRuleImportHandlerImpl(bodySysImportContext));
        bodySystemImportHandlerList.add(new ReportReadyImportHandlerImpl(bodySysImportContext));
        bodySystemImportHandlerList.add(new MatchRuleImportHandlerImpl(bodySysImportContext));
        bodySystemImportHandlerList.add(new ExecuteTimeImportHandlerImpl(bodySysImportContext));
        bodySystemImportHandlerList.add(new ControlStrategyImportHandlerImpl(bodySysImportContext));
    }

    @Override
    public void upload() {
        // A null or empty list does nothing, and the status stays SUCCESS.
        if (EmptyUtil.isEmpty(urlList)) {
            return;
        }
        for (String url : urlList) {
            // Each URL is handled on its own: any exception is logged and stored against that URL,
            // and the loop goes on to the next one.
            try {
                doUpload(url);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                addErrorInfo(url, e.getMessage());
            }
        }
    }

    /**
     * putIfAbsent keeps the first message for a URL. The status comes from comparing failed URLs
     * with all URLs. With 3 URLs, one failure gives 1 of 3, which is SOME_SUCCESS, and only when
     * all 3 have failed does it become FAILED.
     */
    private void addErrorInfo(String url, String message) {
        errorInfoMap.putIfAbsent(url, message);
        int size = errorInfoMap.size();
        if (size == urlList.size()) {
            status = IBodySysImportService.Status.FAILED;
            return;
        }
        status = IBodySysImportService.Status.SOME_SUCCESS;
    }

    /**
     * registerImportInfo runs before any handler, so the context is switched to this file's system
     * name first; getMessage later asks the context for errors by that same name. A handler whose
     * entity has no rows in this file is skipped.
     */
    private void doUpload(String url) {
        Map<String, List<DynamicObject>> data = getData(url);
        registerImportInfo(url, data);
        for (IBodySystemImportHandler bodySystemImportHandler : bodySystemImportHandlerList) {
            String handleEntity = bodySystemImportHandler.getHandleEntity();
            List<DynamicObject> dynamicObjectList = data.get(handleEntity);
            if (EmptyUtil.isEmpty(dynamicObjectList)) {
                continue;
            }
            bodySystemImportHandler.handler(dynamicObjectList);
        }
    }

    /**
     * Only the first row of the system entity is used for the name. If the file has no such rows,
     * the method only warns, and the context is not switched for this file.
     */
    private void registerImportInfo(String url, Map<String, List<DynamicObject>> data) {
        List<DynamicObject> dynamicObjectList = data.get("fpm_bodysysmanage");
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            logger.warn("导入文件中没有对应的体系。");
            return;
        }
        DynamicObject dynamicObject = dynamicObjectList.get(0);
        FileInfo fileInfo = bodySysImportMap.computeIfAbsent(url, FileInfo::new);
        fileInfo.setBodySysName(dynamicObject.getString("name"));
        bodySysImportContext.switchImportFile(fileInfo.getBodySysName());
    }

    /**
     * The query string is split on '&' and then '='. For example, configKey=a&id=b gives the keys
     * configKey and id, which locate the cached temp file. A URL with no query, or a parameter
     * without '=', throws here, and upload records that as the URL's error.
     */
    private Map<String, List<DynamicObject>> getData(String url) {
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try {
            String[] reqParams = new URL(url).getQuery().split("&");
            Map<String, String> map = new HashMap<>(16);
            for (String param : reqParams) {
                String[] p = param.split("=");
                map.put(p[0], p[1]);
            }
            TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
            // A null content means the temp file is no longer in the cache, so the import of this
            // URL stops with a user-facing message.
            if (Objects.isNull(content)) {
                throw new KDBizException(ResManager.loadKDString("文件不存在，临时文件已被删除，请重新上传文件。", "BodySysImportServiceImpl_0", "tmc-fpm-business"));
            }
            // The file name is stored before decoding, so a later failure message can still name
            // the file through the fallback in getBodySysName.
            FileInfo fileInfo = bodySysImportMap.computeIfAbsent(url, FileInfo::new);
            fileInfo.setFileName(content.getFilename());
            try (InputStream inputStream = content.getInputStream()) {
                // The payload is decoded in three steps: it is read as UTF-8 text, gunzipped as
                // text, then Base64-deserialized into the entity-keyed map. The stream is closed
                // by try-with-resources.
                String contentText = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                String uncompress = GzipUtils.uncompress(contentText, StandardCharsets.UTF_8.name());
                return (Map<String, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64(uncompress);
            }
        } catch (MalformedURLException e) {
            // A bad URL is reported with the URL in a localized message, and an I/O failure is
            // reported with its own message.
            throw new KDBizException(String.format(ResManager.loadKDString("解析上传文件：“%1$s”失败，请稍后再试或联系管理员。", "BodySysImportServiceImpl_1", "tmc-fpm-business"), url));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public Status getStatus() {
        // A run with no failed URL still reports SOME_SUCCESS when the context holds handler
        // errors; otherwise it reports the status set by addErrorInfo.
        return status.isSuccess()
                && bodySysImportContext.hasError() ?
                IBodySysImportService.Status.SOME_SUCCESS : status;
    }

    @Override
    public List<String> getMessage() {
        // Returns one message per entry of urlList, in the same order.
        List<String> messageList = new ArrayList<>(urlList.size());
        for (String url : urlList) {
            messageList.add(getMessage(url));
        }
        return messageList;
    }

    private String getMessage(String url) {
        String msg = errorInfoMap.get(url);
        // files that failed before being read have no registered info
        FileInfo fileInfo = bodySysImportMap.getOrDefault(url, new FileInfo(url));
        StringBuilder sb = new StringBuilder();
        // Every message begins with the system name, which falls back to the file name, followed
        // by a colon.
        sb.append(fileInfo.getBodySysName()).append(":");
        // A URL-level failure takes precedence: its message is returned, and context errors for
        // the same system are not added.
        if (EmptyUtil.isNoEmpty(msg)) {
            sb
                    .append(ResManager.loadKDString("导入失败", "BodySysImportServiceImpl_2", "tmc-fpm-business"))
                    .append(",").append(msg);
            return sb.toString();
        }
        sb.append(ResManager.loadKDString("导入成功", "BodySysImportServiceImpl_3", "tmc-fpm-business"));
        // A successful file can still carry partial errors collected by the handlers under its
        // system name.
        String errorMsg = bodySysImportContext.getErrorMsg(fileInfo.getBodySysName());
        if (EmptyUtil.isNoEmpty(errorMsg)) {
            sb.append(",").append(errorMsg);
        }
        return sb.toString();
    }

    /**
     * Holds what is known about one URL's file: the file name from the temp cache and the system
     * name from the decoded data.
     */
    static class FileInfo {
        private String url;
        private String fileName;
        private String bodySysName;

        public FileInfo(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getBodySysName() {
            // Falls back to the file name when the file held no system name.
            return EmptyUtil.isEmpty(bodySysName) ? fileName : bodySysName;
        }

        public void setBodySysName(String bodySysName) {
            this.bodySysName = bodySysName;
        }
    }
}
