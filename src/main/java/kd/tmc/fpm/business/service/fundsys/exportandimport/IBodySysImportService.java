/*
 * Imports fund plan systems from uploaded export files and reports the overall status and one
 * message per file.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport;

import java.util.List;

/**
 * 体系导入接口
 */
public interface IBodySysImportService {

    void upload();

    Status getStatus();

    List<String> getMessage();

    /**
     * 导入状态
     */
    enum Status {
        SUCCESS,
        SOME_SUCCESS,
        FAILED;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }
}
