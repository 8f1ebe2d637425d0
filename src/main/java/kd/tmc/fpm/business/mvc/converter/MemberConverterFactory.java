/*
 * Gives the member converter of a dimension type. Every converter reads the common member fields
 * (id, number, name, long number, parent, level, leaf, enable, dimension, source id, sort code);
 * org, period, subject, currency and metric members add the fields of their own kind. A period
 * member takes its period type from its report type: the detail period type when its parent has
 * the same report type, otherwise the report type's cycle. A closing subject takes its opening subject
 * (associateaccount) from the members of its dimension.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.CurrencyMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

public class MemberConverterFactory {

    /**
     * A null type gets the same result as the default branch: a plain DimMember with only the
     * common fields filled.
     */
    public static IMemberConverter createMemberConverterByDimType(DimensionType dimensionType) {
        if (dimensionType == null) {
            return new MemberConverter(DimMember::new, (row, member) -> { });
        }
        switch (dimensionType) {
            case ORG:
                return new MemberConverter(OrgMember::new, (row, member) -> {
                    OrgMember orgMember = (OrgMember) member;
                    orgMember.setEnableDate(row.getDate("enabledate"));
                    orgMember.setDisableDate(row.getDate("disabledate"));
                });
            case PERIOD:
                return new MemberConverter(PeriodMember::new, (row, member) -> {
                    PeriodMember periodMember = (PeriodMember) member;
                    periodMember.setStartDate(row.getDate("startdate"));
                    periodMember.setEndDate(row.getDate("enddate"));
                    // Only the report type's id is stored here. convertToMemberTree later compares
                    // it with the parent's id to pick the period type.
                    DynamicObject reportType = row.getDynamicObject("reporttype");
                    if (reportType != null) {
                        periodMember.setPeriodTypeId(reportType.getLong("id"));
                    }
                });
            case SUBJECTS:
                return new MemberConverter(AccountMember::new, (row, member) -> {
                    AccountMember accountMember = (AccountMember) member;
                    // Flow type, input type and period direction are looked up by stored number;
                    // the metric type below is looked up by code instead.
                    accountMember.setFlowType(ITypeEnum.getByNumber(row.getString("flowtype"), FlowType.class));
                    accountMember.setInputType(ITypeEnum.getByNumber(row.getString("inputtype"), ReportInputType.class));
                    accountMember.setPeriodDirection(ITypeEnum.getByNumber(row.getString("perioddirection"), PeriodDirection.class));
                    accountMember.setPlanAmtAuto(row.getBoolean("planamtauto"));
                });
            case CURRENCY:
                return new MemberConverter(CurrencyMember::new, (row, member) -> { });
            case METRIC:
                return new MemberConverter(MetricMember::new, (row, member) -> {
                    MetricMember metricMember = (MetricMember) member;
                    metricMember.setMetricType(MetricMemberTypeEnum.getEnumByCode(row.getString("metrictype")));
                    metricMember.setTemplateMetricType(ITypeEnum.getByNumber(row.getString("metricpresettype"), TemplateMetricType.class));
                    metricMember.setValStr(row.getString("valstr"));
                    // Matched ignoring case, so "PERCENT" and "Percent" also count. Any other
                    // value leaves the data type as the new MetricMember has it, since this code
                    // sets nothing.
                    if ("percent".equalsIgnoreCase(row.getString("datatype"))) {
                        metricMember.setDataType(MetricMember.DataType.PERCENT);
                    }
                });
            default:
                return new MemberConverter(DimMember::new, (row, member) -> { });
        }
    }

    /**
     * The supplier builds the concrete member class and the filler casts to that class. The two
     * must match, or convertToMember throws ClassCastException.
     */
    private static class MemberConverter implements IMemberConverter {

        private final Supplier<DimMember> memberSupplier;

        private final BiConsumer<DynamicObject, DimMember> typeFieldsFiller;

        MemberConverter(Supplier<DimMember> memberSupplier, BiConsumer<DynamicObject, DimMember> typeFieldsFiller) {
            this.memberSupplier = memberSupplier;
            this.typeFieldsFiller = typeFieldsFiller;
        }

        @Override
        public DimMember convertToMember(DynamicObject row) {
            DimMember member = memberSupplier.get();
            member.setId(row.getLong("id"));
            member.setNumber(row.getString("number"));
            member.setName(row.getString("name"));
            member.setLongNumber(row.getString("longnumber"));
            DynamicObject parent = row.getDynamicObject("parent");
            // With no parent reference the parent id stays null, and convertToMemberTree then
            // makes the member a root.
            member.setParentId(parent == null ? null : parent.getLong("id"));
            member.setLevel(row.getInt("level"));
            member.setLeaf(row.getBoolean("isleaf"));
            // A missing enable value counts as enabled, so only an explicit false disables the
            // member.
            member.setEnable(row.get("enable") == null || row.getBoolean("enable"));
            DynamicObject dimension = row.getDynamicObject("dimension");
            member.setDimensionId(dimension == null ? null : dimension.getLong("id"));
            // The source id may be a reference row or a plain value. A plain value must parse as a
            // long: "123" gives 123L, while "abc" throws NumberFormatException.
            Object sourceId = row.get("sourceid");
            if (sourceId instanceof DynamicObject) {
                member.setSourceId(((DynamicObject) sourceId).getLong("id"));
            } else if (sourceId != null) {
                member.setSourceId(Long.valueOf(sourceId.toString()));
            }
            member.setSortCode(row.getString("sortcode"));
            typeFieldsFiller.accept(row, member);
            return member;
        }

        @Override
        public List<DimMember> convertToMemberTree(List<DynamicObject> rows) {
            // LinkedHashMap keeps row order, so roots and each children list come out in input
            // order. If an id repeats, the later row replaces the earlier one but keeps the
            // position the id was first inserted at.
            Map<Long, DimMember> memberMap = new LinkedHashMap<>(rows.size());
            Map<Long, DynamicObject> rowMap = new LinkedHashMap<>(rows.size());
            for (DynamicObject row : rows) {
                DimMember member = convertToMember(row);
                memberMap.put(member.getId(), member);
                rowMap.put(member.getId(), row);
            }
            List<DimMember> roots = new ArrayList<>();
            for (DimMember member : memberMap.values()) {
                // A parent id that matches no row here also makes the member a root, so a partial
                // set of rows still yields a forest.
                DimMember parent = member.getParentId() == null ? null : memberMap.get(member.getParentId());
                if (parent == null) {
                    roots.add(member);
                } else {
                    member.setParent(parent);
                    parent.getChildren().add(member);
                }
            }
            // This runs as a second pass because setPeriodType reads the parent link, and the
            // associate lookup needs every member already in the map. Neither is complete until
            // the first loop ends.
            for (DimMember member : memberMap.values()) {
                if (member instanceof PeriodMember) {
                    setPeriodType((PeriodMember) member, rowMap.get(member.getId()));
                }
                if (member instanceof AccountMember) {
                    // An associate account that is not among the given rows gives null. The cast
                    // holds because the subject converter only builds AccountMember instances.
                    DynamicObject associate = rowMap.get(member.getId()).getDynamicObject("associateaccount");
                    ((AccountMember) member).setAssociateAccount(associate == null ? null : (AccountMember) memberMap.get(associate.getLong("id")));
                }
            }
            return roots;
        }

        private static void setPeriodType(PeriodMember member, DynamicObject row) {
            DynamicObject reportType = row.getDynamicObject("reporttype");
            if (reportType == null) {
                return;
            }
            // Detail applies only when the parent is a period member with the same report type id.
            // For example, a parent with type id 10 and a member whose report type id is 10 uses
            // orgreporttype. A parent with 7, or no period parent at all, uses orgreportcycle.
            boolean detail = member.getParent() instanceof PeriodMember
                    && Objects.equals(reportType.getLong("id"), ((PeriodMember) member.getParent()).getPeriodTypeId());
            String type = detail ? reportType.getString("orgreporttype") : reportType.getString("orgreportcycle");
            // The chosen column's number is resolved through PeriodType.getByNumber. A member
            // without a report type returned earlier and keeps no period type.
            member.setPeriodType(PeriodType.getByNumber(type));
        }
    }
}
