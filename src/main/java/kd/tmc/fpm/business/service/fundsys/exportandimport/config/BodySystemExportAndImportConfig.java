/*
 * What a fund plan system export carries: the entities exported with a system (references to them
 * are remapped to the imported copies) and the cube sync status fields (reset to wait-sync on
 * import).
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 体系导入导出配置
 */
public class BodySystemExportAndImportConfig {

    private static final Set<String> EXPORT_ENTITIES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "fpm_bodysysmanage", "fpm_orgreporttype", "fpm_dimension", "fpm_member", "fpm_membersubject",
            "fpm_detailplanfields", "fpm_auxiliaryfield", "fpm_template", "fpm_internalcancelrule",
            "fpm_reportcheckrule", "fpm_reportpreparation", "fpm_matchrule", "fpm_executetime", "fpm_controlstrategy")));

    private static final Set<String> SHREK_SYNC_STATUS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "shreksyncstatus", "syncstatus")));

    public static Set<String> getExportEntities() {
        return EXPORT_ENTITIES;
    }

    public static Set<String> getShrekSyncStatus() {
        return SHREK_SYNC_STATUS;
    }
}
