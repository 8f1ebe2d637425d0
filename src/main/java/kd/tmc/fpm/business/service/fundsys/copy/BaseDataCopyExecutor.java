/*
 * Runs one base-data copy (e.g. a whole fund plan system with its related base data).
 */
package kd.tmc.fpm.business.service.fundsys.copy;

/**
 * 基础资料复制调用方
 */
public interface BaseDataCopyExecutor {

    void execute();
}
