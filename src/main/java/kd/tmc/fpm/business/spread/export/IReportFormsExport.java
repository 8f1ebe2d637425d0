/*
 * Defines the export contract, where export gives a success flag with a URL or a message, and
 * uploadFileToCache gives attachment metadata. The default helpers turn a message into a UTF-8
 * stream and save a stream to the temp file cache, returning the URL the cache assigns.
 */
package kd.tmc.fpm.business.spread.export;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public interface IReportFormsExport {

	/**
	 * 导出
	 *
	 * @return 成功标识，操作结果
	 */
	Tuple<Boolean, String> export();

	/**
	 * 执行导出并返回文件上传缓存信息
	 * @return 文件信息Map
	 */
	Map<String,Object> uploadFileToCache();

	/**
	 * 返回输入流
	 *
	 * @param message 展示信息
	 * @return 输入流
	 */
	default InputStream showMessage(String message) {
		return new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 创建文件到tmp包中
	 *
	 * @param inputStream 输入流
	 * @param fileName    文件名
	 * @return url
	 * @throws IOException IO异常
	 */
	default String createTmpfile(InputStream inputStream, String fileName)
			throws IOException {
		String url = null;
		// Passed to saveAsUrl as the expiry for the saved temp file.
		int expiredTime = 10000;
		try {
			//输出到临时文件
			url = CacheFactory.getCommonCacheFactory().getTempFileCache()
					.saveAsUrl(fileName, inputStream, expiredTime);
		} catch (Exception e) {
			// Any failure from the cache, not only IO, is rethrown as KDBizException with the file
			// name and the cause's message.
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("生成Excel临时文件失效：%1$s，%2$s。",
									"IReportFormsExport_0", "tmc-fpm-business"), fileName,
							e.getMessage()));
		} finally {
			// The stream is closed here on success or failure, so the caller gives up the stream
			// and must not read it afterwards.
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return url;
	}
}
