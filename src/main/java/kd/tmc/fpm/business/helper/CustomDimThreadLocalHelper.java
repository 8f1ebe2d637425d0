/*
 * Holds, per thread, a lookup from custom dimension member ids to their dimension id and dimension
 * number. A CustomDimInfo is built from a number-to-dimension-id map; it immediately queries
 * fpm_member for all members of those dimensions and keeps the derived maps. set stores an
 * instance for the thread, get returns it and clean discards it.
 */
package kd.tmc.fpm.business.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.MapUtils;

@Deprecated
public class CustomDimThreadLocalHelper {

    /**
     * get on a thread where nothing was set yields a fresh empty info, never null. That info
     * resolves every member to 0 and an empty number.
     */
    private static ThreadLocal<CustomDimInfo> customDimInfoThreadLocal = ThreadLocal.withInitial(() -> new CustomDimInfo());

    public static void clean() {
        customDimInfoThreadLocal.remove();
    }

    public static CustomDimInfo get() {
        return customDimInfoThreadLocal.get();
    }

    public static void set(CustomDimInfo customDimInfo) {
        customDimInfoThreadLocal.set(customDimInfo);
    }

    public static void set(Map<String, Long> customDimNumberIdMap) {
        customDimInfoThreadLocal.set(new CustomDimInfo(customDimNumberIdMap));
    }

    /**
     *  自定义维度信息
     */
    public static class CustomDimInfo {

        private Map<String, Long> customDimNumberIdMap;

        private Map<Long, String> customIdDimNumberMap;

        private Map<Long, Long> customDimMemberDimMap;

        public CustomDimInfo() {
            this(Collections.emptyMap());
        }

        /**
         * Construction runs a database query through init, unless the map is empty.
         */
        public CustomDimInfo(Map<String, Long> customDimNumberIdMap) {
            this.customDimNumberIdMap = customDimNumberIdMap;
            this.customDimMemberDimMap = new HashMap<>(216);
            // Inverts number-to-id. If two numbers share a dimension id, Collectors.toMap throws
            // IllegalStateException, and a null map fails here as well.
            this.customIdDimNumberMap = customDimNumberIdMap.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
            init();
        }

        public Long getCustomDimIdByMemberId(Long memberId) {
            // Members outside the loaded dimensions give 0L rather than null.
            return customDimMemberDimMap.getOrDefault(memberId, 0L);
        }

        public String getDimNumberByMemberId(Long memberId) {
            // Chains two maps: member id to dimension id, then dimension id to number. For
            // example, member 7 in dimension 3, where 3 was supplied under some number, gives that
            // number. An unknown member resolves to 0L, which normally finds no number and so
            // yields an empty string.
            return customIdDimNumberMap.getOrDefault(getCustomDimIdByMemberId(memberId), "");
        }

        private void init() {
            // An empty or null input skips the query and leaves the member map empty.
            if (MapUtils.isEmpty(customDimNumberIdMap)) {
                return;
            }
            Collection<Long> customDimIds = customDimNumberIdMap.values();
            // The member's dimension reference serves both as a selected field and as the filter
            // key.
            String dimIdProp = String.join(".", "dimension", "id");
            String selectFields = String.join(",", "id", dimIdProp);
            DynamicObjectCollection query = QueryServiceHelper.query(
                    "fpm_member",
                    selectFields,
                    new QFilter[]{new QFilter(dimIdProp, "in", customDimIds)}
            );
            for (DynamicObject dy : query) {
                // If the query returns a member id twice, putIfAbsent keeps the first dimension
                // seen.
                customDimMemberDimMap.putIfAbsent(dy.getLong("id"), dy.getLong(dimIdProp));
            }
        }
    }
}
