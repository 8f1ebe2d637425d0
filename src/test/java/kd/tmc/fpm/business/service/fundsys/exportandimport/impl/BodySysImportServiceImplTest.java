/*
 * Tests importing plan systems from exported files. Each test loads a report fixture plus a duty
 * org, a currency and a rate table into a cleared store, writes chosen entities into an uploaded
 * temp file, and runs the import service on the file URLs. The assertions find the imported system
 * by its new name and check that its dimensions, members and subject formulas point at new rows
 * rather than at the originals.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.Store;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.bodysysimport.BodySysImportInfo;
import kd.tmc.fpm.business.service.fundsys.exportandimport.IBodySysImportService;
import launcher.Launcher;

class BodySysImportServiceImplTest {

    /** An exported system file (entity name to rows), kept as an uploaded temp file; its download URL. */
    private static String upload(String... entities) throws Exception {
        // A LinkedHashMap keeps the entities in the order the caller names them.
        Map<String, List<DynamicObject>> file = new LinkedHashMap<>();
        for (String entity : entities) {
            // Each entity's current rows are copied into a new list, capturing the store's state
            // at upload time.
            file.put(entity, new ArrayList<>(Store.all(entity)));
        }
        // The map is serialized to Base64, then gzip-compressed as UTF-8 text, which is the form
        // the import reads back.
        String text = GzipUtils.compress(SerializationUtils.serializeToBase64(file), "UTF-8");
        // The cache returns a relative download path, which a host prefix turns into a full URL;
        // 60 is the lifetime passed to the cache.
        return "http://localhost/" + CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("sys.fpm", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 60);
    }

    private static List<DynamicObject> of(String entity, String field, Object value) {
        // The value must be non-null, since equals is called on it.
        return Store.all(entity).stream().filter(row -> value.equals(row.get(field))).collect(Collectors.toList());
    }

    /** A clean store with the report's plan system, a duty org, its currency and rate table, and the entities given;
     * the import info that names the new system and its duty org. */
    private static BodySysImportInfo load(String entities) throws Exception {
        Store.clear();
        // Replacing the fixture's first brace makes the extra entities the first keys of its
        // top-level object, so the entities text must be empty or end with a comma.
        Launcher.load(IOUtils.toString(BodySysImportServiceImplTest.class.getResourceAsStream("/kd/tmc/fpm/business/spread/report.json"), StandardCharsets.UTF_8)
                .replaceFirst("\\{", "{\"bos_org\": [{\"id\": 600, \"number\": \"O600\", \"name\": \"Duty\"}],"
                        + "\"bd_currency\": [{\"id\": 1, \"number\": \"CNY\", \"name\": \"CNY\", \"enable\": \"1\"}],"
                        + "\"bd_exratetable\": [{\"id\": 3, \"name\": \"Rates\", \"enable\": true}]," + entities));
        BodySysImportInfo info = new BodySysImportInfo();
        info.setBodySysName("Imported");
        // The duty org is loaded from the store, so it must already exist when info is built.
        info.setDutyOrgId(BusinessDataServiceHelper.loadSingle(600L, "bos_org"));
        return info;
    }

    /** Job 112: the file's system comes in as a new system under the given name and duty org, with its own dimensions
     * and members pointing at the new ones; a file that is gone fails alone. */
    @Test
    void importsSystemFromFile() throws Exception {
        BodySysImportInfo info = load("");
        String url = upload("fpm_bodysysmanage", "fpm_dimension", "fpm_member");
        BodySysImportServiceImpl service = new BodySysImportServiceImpl(info,
                List.of(url, "http://localhost/tempfile/download.do?configKey=local&id=gone"));
        service.upload();

        // One success and one failure give SOME_SUCCESS.
        assertEquals(IBodySysImportService.Status.SOME_SUCCESS, service.getStatus());
        assertEquals("Sys:导入成功", service.getMessage().get(0));
        // The missing file's message has null where a system name would be, since nothing was read
        // from it.
        assertEquals("null:导入失败,文件不存在，临时文件已被删除，请重新上传文件。", service.getMessage().get(1));
        DynamicObject system = of("fpm_bodysysmanage", "name", "Imported").get(0);
        assertEquals(600L, system.getDynamicObject("org").getLong("id"));
        List<DynamicObject> dims = Store.all("fpm_dimension").stream()
                .filter(d -> d.getDynamicObject("bodysystem").getLong("id") == system.getLong("id")).collect(Collectors.toList());
        // All five dimensions of the exported system are copied under the new system.
        assertEquals(5, dims.size());
        DynamicObject jan = of("fpm_member", "number", "2026-01").stream()
                .filter(m -> m.getDynamicObject("bodysystem").getLong("id") == system.getLong("id")).findFirst().get();
        // The imported period member's parent is not the original member 1100 but a copy with the
        // same number, FY2026.
        assertNotEquals(1100L, jan.getDynamicObject("parent").getLong("id"));
        assertEquals("FY2026", jan.getDynamicObject("parent").getString("number"));
    }

    /** A formula subject's ids are replaced one bracketed token at a time, so id 5 does not rewrite the 5 inside 15. */
    @Test
    void formulaReferencesEachNewSubject() throws Exception {
        // Shared fields of subjects in system 7 and dimension 104; each use appends an id and a
        // number and closes the object.
        String subject = "{\"dimension\": {\"id\": 104, \"_entity\": \"fpm_dimension\"}, \"bodysystem\": {\"id\": 7, \"_entity\": \"fpm_bodysysmanage\"},"
                + " \"bodysysmanage\": {\"id\": 7, \"_entity\": \"fpm_bodysysmanage\"}, \"dimtype\": \"Subjects\", \"level\": 1, ";
        // Subject 25 holds formulas that reference 5 and 15 as bracketed tokens; both ids contain
        // a 5, so a plain text replacement of 5 would also change [15].
        BodySysImportInfo info = load("\"fpm_membersubject\": [" + subject + "\"id\": 5, \"number\": \"S5\"}, " + subject + "\"id\": 15, \"number\": \"S15\"}, "
                        + subject + "\"id\": 25, \"number\": \"S25\", \"ways\": \"formula\", \"formulavalue\": \"[5]+[15]\", \"formulavalue_tag\": \"[15]-[5]\"}],");
        new BodySysImportServiceImpl(info, List.of(upload("fpm_bodysysmanage", "fpm_dimension", "fpm_member", "fpm_membersubject"))).upload();

        long system = of("fpm_bodysysmanage", "name", "Imported").get(0).getLong("id");
        Map<String, DynamicObject> imported = Store.all("fpm_membersubject").stream()
                .filter(s -> s.getDynamicObject("bodysystem").getLong("id") == system)
                .collect(Collectors.toMap(s -> s.getString("number"), s -> s));
        // The expected tokens are built from the new ids, so the assertions hold whatever ids the
        // import assigns.
        String s5 = "[" + imported.get("S5").getLong("id") + "]";
        String s15 = "[" + imported.get("S15").getLong("id") + "]";
        assertEquals(s5 + "+" + s15, imported.get("S25").getString("formulavalue"));
        // The tag formula is rewritten the same way, keeping its operand order.
        assertEquals(s15 + "-" + s5, imported.get("S25").getString("formulavalue_tag"));
    }
}
