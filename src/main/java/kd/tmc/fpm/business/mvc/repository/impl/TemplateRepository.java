/*
 * Reads report templates (fpm_template) and their backups (fpm_template_bak) through
 * TemplatePOConverter. A backup is a full copy of the template row and its entries under a new id,
 * with templateid pointing at the template.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;

/**
 * Loads report templates or their backups with a filter and turns every loaded row into a
 * ReportTemplate through the shared load helper. Backing up reads the full template rows and
 * copies each one into a new backup object. Each backup and each copied entry row gets a fresh
 * global id, and templateid links the backup to its template. All backups are saved in one call,
 * and the in-memory backups are converted without being reloaded.
 */
public class TemplateRepository implements ITemplateRepository {

    private static final String TEMPLATE = "fpm_template";

    private static final String TEMPLATE_BAK = "fpm_template_bak";

    @Override
    public List<ReportTemplate> loadTemplate(List<Long> templateIds) {
        return load(TEMPLATE, new QFilter("id", "in", templateIds));
    }

    @Override
    public List<ReportTemplate> loadTemplateByPeriodType(Long systemId, Long reportPeriodId) {
        // Both conditions must hold: the template belongs to the system, and one of its report
        // type entry rows has the given period type.
        QFilter filter = new QFilter("model", "=", systemId)
                .and(new QFilter("reporttypeentry.reporttype", "=", reportPeriodId));
        return load(TEMPLATE, filter);
    }

    @Override
    public List<ReportTemplate> backupTemplateList(List<Long> templateIds) {
        DynamicObject[] templates = BusinessDataServiceHelper.load(TEMPLATE, "*", new QFilter("id", "in", templateIds).toArray());
        List<DynamicObject> backups = new ArrayList<>(templates.length);
        for (DynamicObject template : templates) {
            DynamicObject backup = BusinessDataServiceHelper.newDynamicObject(TEMPLATE_BAK);
            // The copy runs first because it also copies the template's id. The two sets after it
            // overwrite that id, so the backup gets its own key and points back at its source.
            copyValues(template, backup);
            backup.set("id", DB.genGlobalLongId());
            backup.set("templateid", template.getPkValue());
            backups.add(backup);
        }
        // All backups are saved together. When no template matched, the list is empty and an empty
        // list is returned.
        SaveServiceHelper.save(backups.toArray(new DynamicObject[0]));
        return backups.stream().map(TemplatePOConverter::convertToTemplate).collect(Collectors.toList());
    }

    @Override
    public List<ReportTemplate> loadTemplateBak(List<Long> templateBakIds) {
        return load(TEMPLATE_BAK, new QFilter("id", "in", templateBakIds));
    }

    private static List<ReportTemplate> load(String entity, QFilter filter) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "*", filter.toArray());
        return Arrays.stream(rows).map(TemplatePOConverter::convertToTemplate).collect(Collectors.toList());
    }

    /**
     * Copies every field; entry rows are copied into new rows of the target's entries.
     */
    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            // Entry collections are copied row by row, recursing so that nested entries are copied
            // too. The target entity must declare an entry with the same name.
            if (entry.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entry.getKey());
                for (DynamicObject sourceRow : (DynamicObjectCollection) entry.getValue()) {
                    DynamicObject targetRow = targetRows.addNew();
                    copyValues(sourceRow, targetRow);
                    // This is set after the recursive copy, which has copied the source row's id,
                    // so every copied row gets a new key.
                    targetRow.set("id", DB.genGlobalLongId());
                }
            } else {
                target.set(entry.getKey(), entry.getValue());
            }
        }
    }
}
